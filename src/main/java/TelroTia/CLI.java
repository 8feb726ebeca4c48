package TelroTia;

import java.io.File;
import java.net.URL;
import java.util.Random;

public class CLI
{
  private PImage pi;

  MsgHandler alert = new MsgHandler();

  public void fileOpen( String filename ) 
  {
    // Reset first so that a failed or unsupported load leaves pi null, which the constructor
    // checks to skip the file.
    pi = null;

    if (filename != null)
    {
      alert.write(MsgHandler.INFO,filename);

      // Only a lowercase ".pdb" matches, while GIF and JPG accept either case.
      if (filename.endsWith(".pdb"))
      {
        try 
        { 
          pi = new PImage(alert, filename);
        }
        catch ( Exception ex ) 
        {
          alert.write(MsgHandler.ERROR,"Unable to create new image");
          ex.printStackTrace();
        }
      }
      else if (filename.endsWith(".gif") || filename.endsWith(".GIF") ||
               filename.endsWith(".jpg") || filename.endsWith(".JPG"))
      {
        try 
        { 
          URL url = new URL("file://localhost/"+filename);
          pi = new PImage(alert, url);
        }
        catch ( Exception ex ) 
        { 
          alert.write(MsgHandler.ERROR,"Unable to create new image"); 
          ex.printStackTrace();
        }
      }
      else
      {
        alert.write(MsgHandler.ERROR,"Unsupported file type: "+filename);
      }
    }
  }

  public void fileSave(String filename) 
  {
    // With nothing loaded, saving does nothing.
    if (pi == null)
      return;

    if (filename != null)
    {
      alert.write(MsgHandler.INFO,"Saving "+filename);
      pi.writePDB(filename);
    }
  }

  public void changeGrayLevels(boolean up)
  {
    if (pi != null)
    {
      if (pi.changeGrayLevels(up))
      {
      }
    }
  }

  public CLI(String[] filenames) 
  {
    for (int i = 0; i < filenames.length; i++) 
    {
      String filenameIn = filenames[i];
      String filenameOut = null;

      // If input is .pdb, create random filename to use as a temp file.
      // Otherwise, create output filename based on input filename.
      //
      if (filenameIn.endsWith(".pdb"))
      {
        // A .pdb input is converted in place. The result is written under a random temporary name
        // in the input's folder, then renamed over the input.
        Random rand = new Random();
        filenameOut = new File(filenameIn).getAbsoluteFile().getParent()+File.separator+
                      rand.nextLong()+".pdb";
      }
      else
      {
        // The part after the last dot is replaced, or ".pdb" added where there is no dot. For
        // example, "photo.jpg" becomes "photo.pdb".
        int dot = filenameIn.lastIndexOf(".");
        filenameOut = 
          filenameIn.substring(0, (dot < 0) ? filenameIn.length() : dot).concat(".pdb");
      }

      // Relative names are resolved against user.dir.
      if (!filenameIn.startsWith(File.separator))
        filenameIn = System.getProperty("user.dir", "/")+File.separator+
                     filenameIn;
      
      if (!filenameOut.startsWith(File.separator))
        filenameOut = System.getProperty("user.dir", "/")+File.separator+
                      filenameOut;

      fileOpen(filenameIn);

      // Skip files that could not be loaded; the error was already reported. A .pdb that could not
      // be read leaves its PImage without an image.
      if (pi == null || pi.getImage() == null)
        continue;

      // Levels from -1, -2 or -4; an image with fewer levels keeps its own.
      pi.setGrayLevels(1 << Prefs.depth);

      // Ensure that the encoded image will fit into the 64K limit
      // on PDB records.
      //
      if (pi.getSize() > 63600)
      {
        alert.write(MsgHandler.ERROR,
          "Image is too large to use on Palm; greater than 64KB");
      }
      else
      {
        fileSave(filenameOut);

        if (filenameIn.endsWith(".pdb"))
        {
          if (!new File(filenameOut).renameTo(new File(filenameIn)))
            alert.write(MsgHandler.ERROR,"Could not rename temporary file");
        }
      }
    }

    // Exits once the whole batch is done, even if some files failed.
    System.exit(0);
  }
}
