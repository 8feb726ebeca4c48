/*
 * Reads and writes the header and record list of a Palm database (.pdb) file, with every
 * multi-byte value big-endian. readPDB parses the fixed 78-byte header and then one 8-byte entry
 * per record through PalmRecordEntry, and reports a summary through the shared static MsgHandler.
 * writePDB goes the other way: it emits a header with one or two entries and leaves the
 * RandomAccessFile open at the first record's data offset. writeRecordOffset later patches the
 * second entry's offset. The getMSB and putMSB helpers do all byte-order conversion on
 * caller-supplied buffers.
 */
package TelroTia;

import java.io.RandomAccessFile;

public class PalmDB {
  /**
   * Static, so the handler set by the latest readPDB or writePDB call on any instance serves every
   * instance, including PalmRecordEntry warnings.
   */
  static MsgHandler alert;

  // .PDB header info
  protected String filename;
  protected int fileSize;
  protected String name;
  protected short flags;
  protected int creationTime;
  protected int modTime;
  protected int backTime;
  protected int modNumber;
  protected int appInfoOffset;
  protected int sortInfoOffset;
  protected int type;
  protected int creator;
  protected int uniqueIDSeed;
  protected int nextID;
  protected short numRecords;

  protected String typeString;
  protected String creatorString;
  protected PalmRecordEntry[] recordEntries;
  /**
   * Left open by both readPDB and writePDB; PalmRecordEntry reads from it at whatever its current
   * position is.
   */
  protected RandomAccessFile rfa;
  /**
   * Byte offset where the first record's data begins, set by writePDB: 86 for one record, 94 for
   * two.
   */
  protected int recStart;

  public void readPDB(MsgHandler m, String filename)
  {
    this.alert=m;
    try {
      this.filename = filename;
      rfa = new RandomAccessFile(filename, "r");

      fileSize = (int)rfa.length();
      byte[] buf = new byte[32];
      rfa.read(buf, 0, 32);
      // All 32 bytes are kept, so trailing NUL padding stays in name.
      name = new String(buf);
      rfa.read(buf, 0, 2);
      flags = getMSB16(buf, 0);
      // The 2-byte field after the flags and the 16 bytes after it are read only to move the
      // pointer to byte 52, where appInfoOffset starts.
      rfa.read(buf, 0, 2);
      rfa.read(buf, 0, 16);
      rfa.read(buf, 0, 4);
      appInfoOffset = getMSB32(buf, 0);

      rfa.read(buf, 0, 4);
      sortInfoOffset = getMSB32(buf, 0);

      rfa.read(buf, 0, 4);
      type = getMSB32(buf, 0);
      // The same four bytes are kept both as an int and as text, so infoString can print both
      // forms.
      typeString = new String(buf, 0, 4);

      rfa.read(buf, 0, 4);
      creator = getMSB32(buf, 0);
      creatorString = new String(buf, 0, 4);

      rfa.read(buf, 0, 4);
      uniqueIDSeed = getMSB32(buf, 0);

      rfa.read(buf, 0, 4);
      nextID = getMSB32(buf, 0);

      rfa.read(buf, 0, 2);
      numRecords = getMSB16(buf, 0);

      // A count of zero gives an empty array and no entry reads.
      recordEntries = new PalmRecordEntry[numRecords];

      int i;
      // Entries are read in order straight after the 78-byte header, and each constructor consumes
      // 8 bytes, so nothing may move rfa in between.
      for (i = 0; i < numRecords; i++)
        recordEntries[i] = new PalmRecordEntry(rfa);

      alert.write(MsgHandler.INFO, infoString());

    } catch (Exception e) {
      // Any failure, including a missing file, is only reported: fields read so far keep their
      // values and readPDB returns normally.
      e.printStackTrace();
      alert.write(MsgHandler.WARN, e.toString());
    }
  }

  // writes a new .pdb header and record list
  protected int writePDB(MsgHandler m, String filename, short numRecords)
  {
    this.alert=m;
    byte[] buf;
    byte[] nameBuf;

    try {
      this.filename = filename;

      rfa = new RandomAccessFile(filename, "rw");
      // An older, longer file of the same name would otherwise keep its tail.
      rfa.setLength(0);

      // name must be set before the call; bytes past 32 are dropped, and shorter names are
      // NUL-padded by the loops below.
      nameBuf = this.name.getBytes();
      buf = new byte[32];
      for (int i=0; i<32; i++) buf[i]=(byte)0;
      for (int i=0; i < nameBuf.length && i < 32; i++) buf[i] = nameBuf[i];
      rfa.write(buf, 0, 32);

      putMSB16(buf, 0, 0);
      rfa.write(buf, 0, 2);

      putMSB16(buf, 0, 0);  // version
      rfa.write(buf, 0, 2);

      buf[0] = 6;           // creation time
      buf[1] = (byte)209;
      buf[2] = 68;
      buf[3] = (byte)174;
      rfa.write(buf, 0, 4);

      // buf still holds the four creation-time bytes, so the modification date is written equal to
      // them.
      rfa.write(buf, 0, 4);        //modification date
      // Fills bytes 44 to 59, which readPDB treats as skipped bytes plus appInfoOffset and
      // sortInfoOffset, so both offsets read back as 0.
      writeZeros(rfa, 16);

      // typeString must encode to at least four bytes, and only the first four are written.
      buf = typeString.getBytes();
      rfa.write(buf, 0, 4);
      // The creator code is fixed here, replacing any value read or set earlier.
      creatorString = "View";
      buf = creatorString.getBytes();
      rfa.write(buf, 0, 4);
      // buf is now the 4-byte creator array, reused as scratch for the zero seed.
      putMSB32(buf, 0, 0);	// unique ID seed
      rfa.write(buf, 0, 4);

      // Fills bytes 72 to 75, which readPDB reads as nextID.
      writeZeros(rfa, 4);

      // No AppInfo or SortInfo blocks

      this.numRecords = numRecords;
      putMSB16(buf, 0, this.numRecords);
      rfa.write(buf, 0, 2);

      // The header ends at byte 78 and each entry takes 8 bytes: 78 + 8 = 86 with one entry and 78
      // + 16 = 94 with two, so record data starts right after the list.
      if (numRecords == 2)
      {
        this.recStart = 86 + 8;
      }
      else
      {
        this.recStart = 86;
      }

      // we need two entries here for thumb & main
      // attribute 0x40 -> private
      buf = new byte[8];
      putMSB32(buf, 0, this.recStart);
      // Readback takes byte 4 (0x40) as attributes and bytes 5 to 7 as the unique ID, so the two
      // entries differ only in that ID's last digit.
      putMSB32(buf, 4, 0x406F8000);
      rfa.write(buf, 0, 8);

      if (numRecords == 2)
      {
        // attribute 0x40 -> private
        putMSB32(buf, 0, 0);
        // The second entry's offset is written as 0 here; writeRecordOffset later overwrites it at
        // byte 86.
        putMSB32(buf, 4, 0x406F8001);
        rfa.write(buf, 0, 8);
      }

      // rfa stays open at the first record's data for further writing; both return paths give 0,
      // whether or not writing failed.
      rfa.seek(this.recStart);

      return 0;

    } catch (Exception e) {
      e.printStackTrace();
      alert.write(MsgHandler.WARN, e.toString());
    }
    return 0;
  }

  // assumes records in order - for use when building file
  // the records start as 1, but numbered from 0
  protected void writeRecordOffset(RandomAccessFile rfa, int recordNumber, int recordOffsetVal)
  {
    try {
       // Only record 2 has an offset to patch, because writePDB already wrote record 1's; other
       // numbers do nothing. The seek moves rfa, so the caller must seek back before writing more
       // data.
       if (recordNumber == 2)
       {
        rfa.seek(86);    // offset past header + rec 1 offset
        byte buf[] = new byte[4];
        putMSB32(buf, 0, recordOffsetVal);
        rfa.write(buf);
      }
    } catch (Exception e) {
      alert.write(MsgHandler.WARN, e.toString());
    }
  }

  // always writes to this database's own file
  protected void writeZeros(RandomAccessFile file, int numZeros)
  {
    for (int i=0; i<numZeros; i++)
    {
      try {
        // Each byte's exception is swallowed separately, so a failing write is silent.
        rfa.writeByte(0);
      } catch (Exception e) { }
    }
  }


  protected static short getMSB16(final byte[] buf, final int offset)
  {
    // Masking with 0x0FF undoes sign extension, and the cast to short makes 0x8000 and above
    // negative; for example, bytes 0x00 0x02 give 2.
    return (short)( (0x0FF & buf[offset]) * 256 + (0x0FF & buf[offset+1]) );
  }

  protected static void putMSB16(final byte[] buf, final int offset, final int val)
  {
    buf[offset]   = (byte)(val / 256 & 0xFF);
    buf[offset+1] = (byte)(val & 0xFF);
  }

  // assume no signed/unsigned problems
  protected static int getMSB32(final byte[] buf, final int offset)
  {
    // Int arithmetic wraps, so a first byte of 0x80 or more gives the same negative value as a
    // signed big-endian read; bytes 00 00 01 5E give 350.
    return ( (0x0FF & buf[offset]) * 256*256*256
           + (0x0FF & buf[offset+1]) * 256*256
           + (0x0FF & buf[offset+2]) * 256
           + (0x0FF & buf[offset+3]) );
  }

  protected static void putMSB32(final byte[] buf, final int offset, final int val)
  {
    // For example, 94 is written as 00 00 00 5E.
    buf[offset]   = (byte)(val / 256/256/256 & 0xFF);
    buf[offset+1] = (byte)(val / 256/256 & 0xFF);
    buf[offset+2] = (byte)(val / 256 & 0xFF);
    buf[offset+3] = (byte)(val & 0xFF);
  }

  protected static int getMSB24(final byte[] buf, final int offset)
  {
    // Reads the 3-byte unique ID in each record entry; the result is never negative.
    return ( (0x0FF & buf[offset]) * 256*256
           + (0x0FF & buf[offset+1]) * 256
           + (0x0FF & buf[offset+2]) );
  }

  public String infoString()
  {
    // Builds the text that readPDB sends at INFO level: the header fields, then each entry's
    // toString in file order.
    String s = "Palm DB  " +
               "Filename:" + filename +
               "  Size:" + fileSize + "\n";
    s += "----------------" + "\n";
    s += "Name: " + name + "\n";
    s += "Flags: 0x" + Integer.toHexString(flags) + "\n";

    s += "Type: 0x" + Integer.toHexString(type) +
         " (" + typeString + ")\n";
    s += "Creator: 0x" + Integer.toHexString(creator) +
         " (" + creatorString + ")\n";

    s += "UniqueIDSeed: " + uniqueIDSeed + "\n";
    s += "Next ID:" + nextID + "\n";
    s += "Num Records: " + numRecords + "\n";
    s += "\n";

    int i;
    for (i=0; i < recordEntries.length; i++)
    {
      s += recordEntries[i].toString();
    }

    return s;
  }

  protected class PalmRecordEntry
  {
    public int offset;
    public int attributes;
    public int uniqueID;

    public String toString()
    {
      String s = "Record\n-----------\n";
      s += "Offset: " + offset + "\n";
      s += "Attributes: " + Integer.toHexString(attributes) + "\n";
      s += "UniqueID: " + Integer.toHexString(uniqueID) + "\n";
      return s;
    }

    PalmRecordEntry(RandomAccessFile rfa)
    {
      byte[] buf = new byte[8];
      try {
        rfa.read(buf);
        offset = getMSB32(buf, 0);
        // The byte is sign-extended, so attribute bytes of 0x80 and above show as negative.
        attributes = buf[4];
        uniqueID = getMSB24(buf, 5);
      } catch (Exception e) {
        alert.write(MsgHandler.WARN, "PalmRecordEntry: " + e.toString() );
      }
    }
  }
}
