/*
 * Converts pictures to and from a Palm database of type "vIMG" that holds one packed gray-level
 * image and an optional text note. A picture from a URL arrives through the ImageConsumer
 * callbacks, which convertImage waits on, and each pixel becomes one intensity level in origdata.
 * A picture from a database is unpacked into origdata by extractImageData. origdata keeps the
 * levels of the source type, while currdata holds the same pixels at currtype, derived by makeData
 * and rendered into img by makeImage. writePDB pads the width, packs currdata with encodeData, can
 * run-length compress it, and writes the header, pixel data and note; in memory a higher value is
 * brighter, while the file stores each level inverted.
 */
package TelroTia;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;

public class PImage extends PalmDB implements ImageConsumer
{
	/**
	 * Shared by every instance and by the static helpers; each constructor replaces it with its
	 * own handler.
	 */
	static MsgHandler alert;
	
	/**
	 * The numeric order BW < 4-level < 16-level is what the comparisons in changeGrayLevels rely
	 * on.
	 */
	public static final int TYPE_GRAY_4LEVEL = 0;
	public static final int TYPE_GRAY_16LEVEL = 2;
	public static final int TYPE_BW = -1;
	
	/**
	 * Versions 0 and 1 are written for both black-and-white and 4-level images, so only the type
	 * byte tells them apart.
	 */
	public static final int VERSION_NOT_COMPRESSED = 0;
	public static final int VERSION_COMPRESSED = 1;
	public static final int VERSION_GRAY_UNCOMPRESSED = 8;
	public static final int VERSION_GRAY_COMPRESSED = 9;
	
	/**
	 * Palette colours per pixel value, used by getColorModel; values rise with the index, so index
	 * 0 is the darkest.
	 */
	public static final byte red2[] = {0x00, 0x6c};
	public static final byte green2[] = {0x00, 0x7b};
	public static final byte blue2[] = {0x00, 0x66};

	public static final byte red4[] = {0x00, 0x24, 0x48, 0x6c};
	public static final byte green4[] = {0x00, 0x29, 0x52, 0x7b};
	public static final byte blue4[] = {0x00, 0x22, 0x44, 0x66};

	public static final byte red16[] = {0x00, 0x07, (byte)0x0e, (byte)0x16,
		 						0x1d, 0x24, 0x2b, 0x32,
       							0x3a, 0x41, 0x48, 0x4f,
						   		0x56, 0x5e, 0x65, 0x6c};

	public static final byte green16[] = {0x00, 0x08, 0x10, 0x18, 
									0x20, 0x28, 0x30, 0x38,
									0x40, 0x48, 0x50, 0x58, 
									0x60, 0x6c, 0x74, 0x7b};

	public static final byte blue16[] = {0x00, 0x07, 0x0e, 0x14, 
									0x1b, 0x22, 0x29, 0x30, 
									0x36, 0x3d, 0x44, 0x4b,
									0x52, 0x58, 0x5f, 0x66};
									  
	public static final byte gray2[] = 	{0x00, (byte)0xff};
	public static final byte gray4[] =	{0x00, 0x55, (byte)0xaa, (byte)0xff};
	public static final byte gray16[] =	{0x00, 0x11, 0x22, 0x33,
									 0x44, 0x55, 0x66, 0x77,
									 (byte)0x88, (byte)0x99, (byte)0xaa, (byte)0xbb,
									 (byte)0xcc, (byte)0xdd, (byte)0xee, (byte)0xff};
	/**
	 * Set by imageComplete and polled by convertImage; volatile so the polling loop sees the write
	 * made by the producer.
	 */
	volatile boolean complete;
	
	// offset 0 - image format version
	byte version;
	
	// offset 1 - image type
	byte type;
	
	int next;
	
	int noteRec;
	String note;
	
	int lastposx;
	
	int lastposy;
	
	// offset 22 - image width
	// offset 24 - image height
	int width;
	int height;
	
	//offset 26 - image data
	byte origdata[];
	/**
	 * Set to origdata itself where a method finds currtype equal to type, otherwise built by
	 * makeData or makeImageMultiple.
	 */
	byte currdata[];
	
	//type for the currdata
	int currtype;
	
	// The image
	Image img;
	
	/**
	 * Drops the last four characters as an extension and everything up to the last
	 * File.separatorChar; for "pics/cat.gif" with '/' as separator the scan stops at index 4 and
	 * the result is "cat". Without a separator the scan ends at 0 and the whole stem is kept.
	 */
	static public String extractNameFromFilename(String s)
	{
		int last = s.length() - 4;
		int first = last - 1;
		
		while(first > 0 && s.charAt(first) != File.separatorChar)
			first--;
		
		if(s.charAt(first) == File.separatorChar)
			first++;
		
		
		return s.substring(first, last);
	}
	
	/**
	 * Same as extractNameFromFilename but also stops at '/', so URLs split the same way on any
	 * platform.
	 */
	static public String extractNameFromURL(String s)
	{
		int last = s.length() - 4;
		int first = last - 1;
		
		while(first > 0 && s.charAt(first) != '/' && s.charAt(first) != File.separatorChar)
			first--;
		
		if(s.charAt(first) == '/' || s.charAt(first) == File.separatorChar)
			first++;
		
		
		return s.substring(first, last);
	}
	
	/**
	 * Returns 0 whether or not writing succeeds; failures are only reported through alert. Record
	 * 1 holds the 32-byte name, a 26-byte header and the pixel data; a second record, present only
	 * when the note is not empty, holds the note and a terminating zero. The version field is also
	 * updated, so toString reports what was written.
	 */
	protected int writePDB(String filename)
	{
		typeString = "vIMG";
		
		version = getVersion(currtype, Prefs.compression);
		
		// The record count given here must match whether a note record is written below.
		super.writePDB(alert, filename, ((note.length() == 0)?(short)1:(short)2));

		// If bw, make a multiple of 16, otherwise 8.
		if(currtype == TYPE_BW)
			makeImageMultiple(16);
		else
			makeImageMultiple(8);
		
		try
		{
			byte temp[] = new byte[32];
			for(int loop=0; loop<32; loop++) temp[loop] = 0;
			byte namebytes[] = name.getBytes();
			// The name is cut to 32 bytes; the rest stays zero and is trimmed away on reading.
			for(int loop=0; loop<namebytes.length && loop<32; loop++)
				temp[loop] = namebytes[loop];
			
			rfa.write(temp, 0, 32);
			
			for(int loop=0; loop<32; loop++) temp[loop] = 0;
			
			// offset 0 version, offset 1 type
			temp[0] = getVersion(currtype, Prefs.compression);
			// The black-and-white code -1 is stored as the byte 0xff.
			temp[1] = (byte)currtype;
			
			// offset 18-21 filled with 0xff
			temp[21] = (byte)0xff;
			temp[20] = (byte)0xff;
			temp[19] = (byte)0xff;
			temp[18] = (byte)0xff;
			
			// offset 22 width, height
			putMSB16(temp, 22, width);
			putMSB16(temp, 24, height);
			
			// Only the first 26 bytes form the header; readers take width and height from offsets
			// 22 and 24.
			rfa.write(temp, 0, 26);
			
			temp = encodeData();
			if(Prefs.compression)
				temp = compressData(temp);
			rfa.write(temp);
			
			// File position right after the pixel data, which becomes the start of the note
			// record.
			int noteofs = (int)rfa.getFilePointer();
				
			if(note.length() > 0)
			{
				temp = note.getBytes();
				rfa.write(temp);
				rfa.writeByte(0);
				writeRecordOffset(rfa, 2, noteofs);
			}

			alert.write(MsgHandler.INFO, "Wrote "+filename+" "+rfa.length()+" bytes");
			
			rfa.close();
			rfa = null;
		} catch (Exception e)
		{
			alert.write(MsgHandler.ERROR, "Unable to open "+filename+"\n"+e.toString()); 
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Pads each row up to the next multiple of m, which must be a power of two for the mask; for
	 * width 150 and m 16, 150 & 15 is 6 and the new width is 160. Padding takes the top level of
	 * each array's own type, and nothing changes when width is already a multiple.
	 */
	void makeImageMultiple(int m)
	{
		int neww;

		if((width & (m-1)) == 0)
			return;
		
		neww = width + m - (width & (m-1));

		// The padded width is also raised to at least the screen width.
		if(neww < Canvas1.PALMV_SCREEN_W)
			neww = Canvas1.PALMV_SCREEN_W;
		
		byte newd[] = new byte[neww * height];
		// origdata is widened alike, as later gray level changes read it with the new width.
		byte newo[] = new byte[neww * height];
		
		for(int y=0; y<height; y++)
		{
			for(int x=0; x<width; x++)
			{
				newd[y*neww + x] = currdata[y*width + x];
				newo[y*neww + x] = origdata[y*width + x];
			}
			
			for(int x=0; x<neww-width; x++)
			{
				newd[y*neww+width+x] = (byte)(getGrayLevels(currtype)-1);
				newo[y*neww+width+x] = (byte)(getGrayLevels(type)-1);
			}
		}

		currdata = newd;
		origdata = newo;
		width = neww;
	}

	/**
	 * BW and 4-level map to versions 0/1; every other type, 16-level included, maps to 8/9.
	 */
	protected byte getVersion(int type, boolean compress)
	{
		switch(type)
		{
			case TYPE_GRAY_4LEVEL:
				if(compress)
					return VERSION_COMPRESSED;
				else
					return VERSION_NOT_COMPRESSED;
				
			case TYPE_BW:
				if(compress)
					return VERSION_COMPRESSED;
				else
					return VERSION_NOT_COMPRESSED;
				
			default:
				if(compress)
					return VERSION_GRAY_COMPRESSED;
				else
					return VERSION_GRAY_UNCOMPRESSED;
		}
	}
	
	/**
	 * Packs currdata in row order, pixelsPerByte(currtype) pixels per byte, rounding the length
	 * up; a 160x160 BW image gives 25600/8 = 3200 bytes. When width*height is a multiple of the
	 * group size, every byte is packed straight from currdata.
	 */
	protected byte[] encodeData()
	{
		byte temp[] = new byte[8];
		
		int len = width * height;
		byte newdat[] = new byte[(len + pixelsPerByte(currtype) - 1) / pixelsPerByte(currtype)];
		
		int newoff = 0;
		
		for(int loop=0; loop<len; loop+=pixelsPerByte(currtype))
		{
			if(loop + pixelsPerByte(currtype) - 1 > len)
			{
				for(int loop2=0; loop2<len - loop; loop2++)
					temp[loop2] = currdata[loop + loop2];
				
				newdat[newoff++] = packPixels(temp, loop, currtype);
				break;
			}
			
			newdat[newoff++] = packPixels(currdata, loop, currtype);
		}
		
		return newdat;
	}

	/**
	 * Scans from offset for the first run of at least three equal bytes, capped at 128, returning
	 * its start as x and its length as width, or null when none occurs before the end. For
	 * {5,7,7,7,2} from offset 0, the 5 resets the count, the three 7s reach count 3 and the 2 ends
	 * the run, giving x=1, width 3.
	 */
	protected Rectangle findRun(byte[] data, int offset)
	{
		int idx;
		
		int count = 1;
		int len;
		int x;
		
		idx = offset;
		len = data.length;
		x = idx++;
		
		while(true)
		{
			if(idx >= len)
				break;
			
			if(data[idx] != data[x])
			{
				if(count >= 3)
					break;
				
				count = 1;
				x = idx++;
				continue;
			}
			
			idx++;
			count++;
			if(count == 128)
				break;
		}
		
		if(count < 3)
			return null;
		
		return new Rectangle(x, 0, count, 1);
	}
	
	/**
	 * A header byte below 0x80 is followed by header+1 literal bytes; a header with the top bit
	 * set repeats the next byte (header & 0x7f)+1 times, the format extractImageData decodes.
	 * {5,7,7,7,2} becomes 00 05, 82 07, 00 02.
	 */
	protected byte[] compressData(byte[] data)
	{
		// Literal runs add one header byte per 128 bytes
		byte[] buffer = new byte[data.length + data.length / 128 + 1];
		
		int bytes;
		int pixels;
		int pos = 0;
		int odx = 0;
		int idx = 0;
		Rectangle r;
		
		while(pos < data.length)
		{
			r = findRun(data, pos);
			if(r == null)
				bytes = data.length - pos;
			else
				bytes = r.x - pos;
			
			// Bytes before the run go out as literals in chunks of at most 128, so each count fits
			// in seven bits.
			while(bytes > 0)
			{
				pixels = min(128, bytes);
				
				buffer[odx++] = (byte)(pixels-1);
				
				for(int loop=0; loop<pixels; loop++)
					buffer[odx++] = data[pos++];
				
				bytes -= pixels;
			}
			
			if(r != null)
			{
				// findRun caps runs at 128, so width-1 fits the low seven bits beside the run
				// flag.
				buffer[odx++] = (byte)(0x80|(r.width-1));
				buffer[odx++] = data[r.x];
				pos += r.width;
			}
		}
		
		alert.write(MsgHandler.INFO, "Compressed "+data.length+" bytes -> "+odx+" bytes");
		byte newd[] = new byte[odx];
		for(idx=0; idx<odx; idx++)
			newd[idx] = buffer[idx];
		
		return newd;
	}
	
	int min(int i, int j) { return (i<j)?i:j; }
	int max(int i, int j) { return (i>j)?i:j; }
	
	/**
	 * Reads from the current file position, so it must follow the 26-byte header read. Each byte
	 * is unpacked by type into origdata; compressed versions are decoded as compressData writes
	 * them. A read error is reported and leaves the pixels not yet read unchanged.
	 */
	protected void extractImageData()
	{
		byte temp[] = new byte[1];
		int pos = 0;
		int len;
		int count;
		int c;
		
		try
		{
			// Uncompressed data is one packed byte per group of pixels, with no headers.
			if(version == VERSION_NOT_COMPRESSED || version == VERSION_GRAY_UNCOMPRESSED)
			{
				while(pos < height * width)
				{
					rfa.read(temp);
					extractPixels(origdata, pos, temp[0], type);
					pos += pixelsPerByte(type);
				}
				
				return;
			}
			
			while(pos < height * width)
			{
				rfa.read(temp);
				// Masked to 0..255 so the top-bit test and the counts work for negative bytes.
				c = 0xff & temp[0];
				
				if((c & 0x80) != 0)
				{
					count = (c & 0x7f)+1;
					rfa.read(temp);
					
					// A repeated byte stands for a whole group of pixels, so pos moves by
					// pixelsPerByte for each copy.
					for(int loop=0; loop<count; loop++)
					{
						extractPixels(origdata, pos, temp[0], type);
						pos += pixelsPerByte(type);
					}
				} else
				{
					len = c + 1;
					for(count=0; count<len; count++)
					{
						rfa.read(temp);
						extractPixels(origdata, pos, temp[0], type);
						pos += pixelsPerByte(type);
					}
				}
			}
		} catch (Exception e)
		{
			alert.write(MsgHandler.ERROR, "Unable to read image data\n"+e.toString());
		}
	}
	
	/**
	 * Unpacks one file byte into pixelsPerByte(type) values from pos, high bits first, each
	 * inverted so higher values are brighter. At 4 levels 0x1B (bits 00 01 10 11) gives 3, 2, 1,
	 * 0; for BW 0xA0 gives 0, 1, 0, 1, 1, 1, 1, 1.
	 */
	protected static void extractPixels(byte[] destination, int pos, byte value, int type)
	{
		int v = 0xff & value;
		
		switch(type)
		{
			case TYPE_BW:
				{
					for(int loop=0; loop<8; loop++)
					{
						destination[pos + 7 - loop] = (byte)(1 - (v & 0x01));
						v /= 2;
					}
				}
				break;
			
			case TYPE_GRAY_4LEVEL:
				{
					destination[pos] = (byte)(3-((v/64) & 3));
					destination[pos+1] = (byte)(3-((v/16) & 3));
					destination[pos+2] = (byte)(3-((v/4) & 3));
					destination[pos+3] = (byte)(3-((v/1) & 3));
				}
				break;

			case TYPE_GRAY_16LEVEL:
				{
					destination[pos] = (byte)(15-((v/16) & 15));
					destination[pos+1] = (byte)(15-(v & 15));
				}
				break;
				
			default:
				alert.write(MsgHandler.ERROR, "Invalid type");
				return;
		}
	}
	
	/**
	 * Inverse of extractPixels: the first pixel lands in the high bits and each value is inverted
	 * against the top level, so {3, 2, 1, 0} at 4 levels packs to 0x1B. Unknown types are reported
	 * and give 0.
	 */
	protected static byte packPixels(byte[] source, int pos, int type)
	{
		int v = 0;
		
		switch(type)
		{
			case TYPE_BW:
				{
					for(int loop=0; loop<8; loop++)
					{
						// Shifts after every bit but the last, so the first pixel ends in bit 7.
						v |= (1 - source[pos+loop]);
						if(loop == 7)
							break;
						v *= 2;
					}
				}
				break;
			
			case TYPE_GRAY_4LEVEL:
				{
					v |= (3 - source[pos]) * 0x40;
					v |= (3 - source[pos+1]) * 0x10;
					v |= (3 - source[pos+2]) * 0x04;
					v |= 3 - source[pos+3];
				}
				break;

			case TYPE_GRAY_16LEVEL:
				{
					v |= (15 - source[pos]) * 0x10;
					v |= 15 - source[pos+1];
				}
				break;
				
			default:
				alert.write(MsgHandler.ERROR, "Invalid type");
				return 0;
		}
		
		return (byte)v;
	}
	
	/**
	 * Returns 0 for any other type.
	 */
	protected static int pixelsPerByte(int type)
	{
		switch(type)
		{
			case TYPE_BW: return 8;
			case TYPE_GRAY_4LEVEL: return 4;
			case TYPE_GRAY_16LEVEL: return 2;
		}
		
		return 0;
	}
	
	/**
	 * An 8-bit indexed model over the palette with the matching level count; null for other types.
	 */
	protected static ColorModel getColorModel(int t)
	{
		switch(t)
		{
			case TYPE_BW:
				return new IndexColorModel(8, 2, red2, green2, blue2);
				
			case TYPE_GRAY_4LEVEL:
				return new IndexColorModel(8, 4, red4, green4, blue4);
				
			case TYPE_GRAY_16LEVEL:
				return new IndexColorModel(8, 16, red16, green16, blue16);
		}
		
		return null;
	}
	
	/**
	 * The top level, this count minus 1, is the brightest value and the fill for padding.
	 */
	static int getGrayLevels(int type)
	{
		switch(type)
		{
			case TYPE_BW: return 2;
			case TYPE_GRAY_4LEVEL: return 4;
			case TYPE_GRAY_16LEVEL: return 16;

		}
		
		return 0;
	}
	
	/**
	 * Luma from red, green and blue with weights 0.299, 0.587 and 0.114, truncated into 0..255;
	 * fully transparent pixels count as 255. Pure red 0xFF0000 gives 76.
	 */
	static int getIntensity(int rgb, int alpha)
	{
		if(alpha == 0)
			return 255;
		
		float r, g, b;
		
		r = (rgb >> 16) & 255;
		g = (rgb >> 8) & 255;
		b = (rgb >> 0) & 255;
	
		return (int)(0.299f * r + 0.587f * g + 0.114f*b);
	}
	
	/**
	 * Start the conversion from the ImageProducer into a local byte database
	 * @param	p the image producer
	 * @return 	0
	 */
	int convertImage(ImageProducer p)
	{
		// Reset before starting, since the producer may call imageComplete during startProduction
		// itself.
		complete = false;
		p.startProduction(this);
		
		try {
			// Polls every 10 ms; any completion status ends the wait, so a failed load also
			// returns here.
			do
			{
				Thread.sleep(10);
			} while(complete == false);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		p.removeConsumer(this);
		
		return 0;
	}
	
	/**
	 * Called for success and failure alike; the status is only logged.
	 */
	public void imageComplete(int status)
	{
		alert.write(MsgHandler.INFO, "TelroTia: Conversion completion status:" + status);
		complete = true;
	}
	
	/**
	 * Width and the array height are raised to at least the screen size; the height field itself
	 * is raised later by the URL constructor. Every entry starts at the top level of type, so
	 * areas the producer never fills stay at the brightest level. setPixels needs the array made
	 * here.
	 */
	public void setDimensions(int width, int height)
	{
		this.width = width;
		int nw = width;
		this.height = height;
		int nh = height;
		
		if(this.width < Canvas1.PALMV_SCREEN_W)
		{
			this.width = Canvas1.PALMV_SCREEN_W;
			nw = Canvas1.PALMV_SCREEN_W;
		}
		
		if(this.height < Canvas1.PALMV_SCREEN_H)
			nh = Canvas1.PALMV_SCREEN_H;
		
		origdata = new byte[nw * nh];
		for(int loop=0; loop< nw * nh; loop++)
			origdata[loop] = (byte)(getGrayLevels(type)-1);
		
		currdata = origdata;
	}
	
	public void setColorModel(ColorModel model)
	{
	}
	
	public void setHints(int flags)
	{
	}
	
	public void setProperties(Hashtable props)
	{
	}
	
	/**
	 * Each pixel's intensity is scaled to 0..levels-1 of type, so with 16 levels intensity 76
	 * becomes 76*15/255 = 4. Rows use the possibly widened width, matching the layout of origdata.
	 */
	public void setPixels(int x, int y, int w, int h, ColorModel model, byte pixels[], int off, int scansize)
	{
		alert.write(MsgHandler.DEBUG, "setPixels("+x+", "+y+", "+w+", "+h+", cm="+model.toString());
		
		for(int ly=0; ly<h; ly++)
		{
			for(int lx=0; lx<w; lx++)
			{
				// Indices are masked to 0..255 because the byte array is signed.
				origdata[((y + ly)*width) + x +
					lx] =
					(byte)(getIntensity(model.getRGB(pixels[off + ly * scansize + lx] & 0xff),
						model.getAlpha(pixels[off + ly * scansize + lx] & 0xff)) * (getGrayLevels(type)-1) / 255);
			}
		}
	}
	
	/**
	 * Same conversion for int pixel data, where each value goes to the model unmasked.
	 */
	public void setPixels(int x, int y, int w, int h, ColorModel model, int pixels[], int off, int scansize)
	{
		for(int ly=0; ly<h; ly++)
			for(int lx=0; lx<w; lx++)
				origdata[((y + ly)*width) + x + lx] = (byte)(getIntensity(model.getRGB(pixels[off + ly * scansize + lx]), model.getAlpha(pixels[off + ly * scansize + lx])) * (getGrayLevels(type)-1) / 255);
	}
	
	public Image getImage() { return img; }
	
	/**
	 * Rescales each value from type's levels to currtype's, rounding down: 10 of 16 levels becomes
	 * 10*3/15 = 2 at 4 levels.
	 */
	void makeData()
	{
		currdata = new byte[width * height];
		
		for(int loop=0; loop<width*height; loop++)
			currdata[loop] = (byte)((origdata[loop] * (getGrayLevels(currtype)-1)) / (getGrayLevels(type) - 1));
	}
	
	/**
	 * img is only rebuilt here, so the display follows currdata and currtype only after this runs.
	 */
	void makeImage()
	{
		MemoryImageSource source = new MemoryImageSource(width, height, getColorModel(currtype), currdata, 0, width);
		img = Toolkit.getDefaultToolkit().createImage(source);
	}
	

	/**
	 * Change the grayscale level of the image one step.
	 * @param	up true to increase the grayscale level, bw --> 4 --> 16
	 *			false to decrease the grayscale level, 16 --> 4, 4 --> bw
	 * @return 	true if changed, false otherwise
	 */
	public boolean changeGrayLevels(boolean up)
	{
		// Going up never passes type, since origdata holds no finer levels than the source.
		if(up)
		{
			// 16x16
			if(currtype == TYPE_GRAY_16LEVEL)
				return false;
			
			// 2x2, 4x4
			if(currtype < type)
			{
				// From BW the next step is 4 levels; from 4 levels, with type above it, the step
				// is to type itself, which reuses origdata.
				switch(currtype)
				{
					case TYPE_BW:
						currtype = TYPE_GRAY_4LEVEL;
						
						if(type == currtype)
							currdata = origdata;
						else
							makeData();
						makeImage();
						
						return true;
					
					default:
						currtype = type;
						currdata = origdata;
						makeImage();
						break;
				}
				
				return true;
			}
		} else
		{
			// 2x2
			if(currtype == TYPE_BW)
				return false;
			
			// Going down works from 16 or 4 levels, rebuilding currdata unless the new type equals
			// type.
			switch(currtype)
			{
				case TYPE_GRAY_16LEVEL:
					currtype = TYPE_GRAY_4LEVEL;
					makeData();
					makeImage();
				
					return true;
					
				default:
					currtype = TYPE_BW;
					if(type == currtype)
						currdata = origdata;
					else
						makeData();
					makeImage();
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Change the grayscale level of the image to the set value
	 * @param	level the new level
	 * @return 	true if ok, false if error
	 */
	public boolean setGrayLevels(int level)
	{
		
		// Level 2 selects BW, 4 selects 4-level and any other value 16 levels; a level above the
		// source type fails, and the current level returns true without work.
		switch(level)
		{
			case 2:
				if(currtype == TYPE_BW)
					break;

				currtype = TYPE_BW;
					
				if(type == currtype)
					currdata = origdata;
				else
					makeData();
				makeImage();
				break;
					
			case 4:
				if(type == TYPE_BW)
					return false;
				 
				if(currtype == TYPE_GRAY_4LEVEL)
					break;
				
				currtype = TYPE_GRAY_4LEVEL;
				
				if(type == currtype)
					currdata = origdata;
				else
					makeData();
				makeImage();
				break;
				
			default:
				if(type != TYPE_GRAY_16LEVEL)
					return false;

				if(currtype == TYPE_GRAY_16LEVEL)
					return true;
				
				currtype = TYPE_GRAY_16LEVEL;
				currdata = origdata;
				makeImage();
				break;
		}
		
		return true;
	}
	
	/**
	 * Get the width of the images.
	 * @return 	the width of the images
	 */
	public int getWidth() { return width; }
	
	/**
	 * Get the height of the images.
	 * @return 	the height of the images
	 */
	public int getHeight() { return height; }
	
	/**
	 * Names over 32 characters keep only their first 31; writePDB later cuts the name's bytes to
	 * 32.
	 */
	public void setName(String s)
	{
		if(s.length() > 32)
			name = s.substring(0, 31);
		else
			name = s;
	}
	
	public String getName()
	{
		return name;
	}
	
	/**
	 * One byte per pixel in currdata, not the packed size written to the file.
	 */
	public int getSize() { return currdata.length; }
	public String getNote() { return note; }
	public void setNote(String s) { note = s; }
	
	/**
	 * For example "cat  160x160 (16 gray)V 8".
	 */
	public String toString()
	{
		String s = name+"  ";
		s = s + width + "x" + height;
		
		switch(currtype)
		{
			case TYPE_BW:
				s = s + " (B/W)";
				break;
				
			case TYPE_GRAY_4LEVEL:
				s = s + " (4 gray)";
				break;
				
			case TYPE_GRAY_16LEVEL:
				s = s + " (16 gray)";
				break;
				
			default:
				s = s + " (type "+currtype+")";
		}

		s = s + "V "+version;
		
		return s;
	}
	
	/**
	 * Expects the URL content to be an ImageProducer and converts it to 16 levels, starting with
	 * the uncompressed gray version. Height and width are raised to at least the screen size so
	 * they match the padded origdata.
	 */
	public PImage(MsgHandler msg, URL url)
	{
		alert = msg;
		
		
		type = TYPE_GRAY_16LEVEL;
		typeString = "vIMG";
		
		version = getVersion(type, false);
		currtype = type;
		name = extractNameFromURL(url.toString());
		note = "";
		
		alert.write(MsgHandler.INFO, "PImage URL = "+url.toString()+" name="+name);

	    try
	    {
	    	// Load the image
			Frame1.statusBar.setText("Loading...");

			// Blocks until the producer reports completion.
			convertImage((ImageProducer) url.getContent());
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Nothing was delivered: the callers report the failure and keep no image.
		if(origdata == null)
			throw new IllegalStateException("No image data in "+url);
		
		if(height < Canvas1.PALMV_SCREEN_H)
			height = Canvas1.PALMV_SCREEN_H;

		if(width < Canvas1.PALMV_SCREEN_W)
			width = Canvas1.PALMV_SCREEN_W;
		
		// Create an image to display
		MemoryImageSource source = new MemoryImageSource(width, height, getColorModel(type), origdata, 0, width);
		img = Toolkit.getDefaultToolkit().createImage(source);
		
		alert.write(MsgHandler.INFO, "image loaded");
	}
	
	/**
	 * readPDB parses the record list, then record 0 supplies the name, header and pixels, and the
	 * note follows. An early return or error leaves later fields unset, and errors are sent to
	 * alert.
	 */
	public PImage(MsgHandler msg, String fullname)
	{
		alert = msg;
		super.readPDB(msg, fullname);
		
		if(rfa == null)
			return;
		
		if(typeString.compareTo("vIMG") != 0)
		{
			alert.write(MsgHandler.ERROR, "Not an image Database type: "+typeString);
			return;
		}

		if(recordEntries.length < 1)
			return;
		
		try
		{
			Frame1.statusBar.setText("Loading...");
			
			// Get the initial record
			rfa.seek(recordEntries[0].offset);
			
			byte header[] = new byte[32];
			rfa.read(header, 0, 32);
			// trim removes the zero padding writePDB adds after the name.
			name = new String(header);
			name = name.trim();
			
			// Read into buffer
			rfa.read(header, 0, 26);
			
			// offset 0
			version = header[0];
			type = header[1];
			
			// offset 22
			width = getMSB16(header, 22);
			height = getMSB16(header, 24);
			
			// Make the origdata array
			origdata = new byte[width*height];
			// Both arrays start at the file's own type.
			currdata = origdata;
			currtype = type;
			
			// Fill in the origdata array
			extractImageData();
			
			// Create an image to display
			MemoryImageSource source = new MemoryImageSource(width, height, getColorModel(type), origdata, 0, width);
			img = Toolkit.getDefaultToolkit().createImage(source);
			
			// The note is read from where the pixel data ended, which is where writePDB places it.
			if(recordEntries.length > 1)
			{
		 		byte[] temp = new byte[256];
		 		// Reads at most 256 bytes of note; trim drops its terminating zero.
		 		int len = rfa.read(temp);
		 		note = new String(temp, 0, len).trim();
				alert.write(MsgHandler.INFO, "note: "+len+" bytes\n"+note);
			} else
				note = "";
			rfa.close();
		} catch (Exception e)
		{
			alert.write(MsgHandler.ERROR, "Unable to open "+fullname+"\n"+e.toString()); 
		}
	}
}
