/*
 * Entry point that parses command-line switches into the Prefs globals, then passes the remaining
 * arguments as file names to either the windowed viewer or CLI. -1, -2 and -4 set the bit depth,
 * -l selects the command-line path, -u turns compression off, and -h prints usage and exits. The
 * constructor builds Frame1, sizes it and centres it on screen.
 */
package TelroTia;

import gnu.getopt.Getopt;

import java.awt.Dimension;
import java.awt.Toolkit;

/**
 *  Viewer demonstration application
 */

public class Viewer
{
   boolean packFrame = false;
   static Frame1 frame;

   /**
    * Reached only through -h, which exits right after.
    */
   private static void usage() {
      System.out.println("TelroTia v0.9");
      System.out.println("Copyright 1999 by Jane Doe");
      System.out.println("Copyright 1999-2000 by John Roe");
      System.out.println("GNU Getopt package: Copyright 1998 by Max Sample");
      System.out.println();
      System.out.println("usage: telrotia(ext) [-l] [-u] [file...]");
      System.out.println("  -l use command-line version (do not run GUI)");
      System.out.println("  -u do not use compression (default: compress images)");
      System.out.println("the (ext) above refers to .bat for Windows, .sh for sh/bash, or .app for MacOS");
      System.out.println();
   }

   public static void main(String[] args) {
      int c;
      Getopt g = new Getopt("TelroTia", args, "124luh");
      // Getopt's own error messages are off, so an unknown switch falls to the default branch and
      // is ignored.
      g.setOpterr(false);
      while ((c = g.getopt()) != -1) {
         switch(c) {
            case '1':
               Prefs.depth = 1;
               break;
            case '2':
               Prefs.depth = 2;
               break;
            case '4':
               Prefs.depth = 4;
               break;
            case 'l':
               Prefs.gui = false;
               break;
            case 'u':
               Prefs.compression = false;
               break;
            case 'h':
               usage();
               System.exit(0);
               break;
            default:
               break;
         }
      }
      // Arguments from the first non-option onward are files; for example, -l -u a.jpg gives
      // getOptind() 2 and one name.
      String[] filenames = new String[(args.length - g.getOptind())];
      if(g.getOptind() >= 0) {
         try {
            System.arraycopy(args, g.getOptind(), filenames, 0, (args.length - g.getOptind()));
         } catch(Exception e) {
            System.out.println(e.toString());
         }
      }
      // All parsing ends before this choice, so switch order does not matter, and with repeated
      // depth switches the last one wins.
      if(Prefs.gui) {
         new Viewer(filenames);
      } else {
         new CLI(filenames);
      }
   }

   //Construct the application
   public Viewer(String[] filenames) {
      frame = new Frame1(filenames);

      //Validate frames that have preset sizes
      //Pack frames that have useful preferred size info, e.g. from their layout
      if (packFrame) {
         frame.pack();
      }
      else {
         frame.validate();
      }

      //Center the window
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension frameSize = frame.getSize();
      // Clamping keeps the offsets non-negative: a 1280x900 frame on a 1024x768 screen is treated
      // as 1024x768 and placed at (0,0), while an 800x600 frame goes to (112,84).
      if (frameSize.height > screenSize.height) {
         frameSize.height = screenSize.height;
      }
      if (frameSize.width > screenSize.width) {
         frameSize.width = screenSize.width;
      }
      frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
      frame.setVisible(true);
      frame.show();
   }

}
