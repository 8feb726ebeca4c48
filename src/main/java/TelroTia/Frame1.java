/*
 * Runs the windowed viewer: loads the device backgrounds and icon from resources, places the
 * canvas and a status bar, and opens the first command-line file if one is given. Button indexes
 * from the canvas arrive in handleButton, which dispatches to open, save, gray-level change, about
 * and exit. The loaded PImage is held in pi; open clears it first, and save, gray-level change and
 * the status bar all read it.
 */
package TelroTia;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.image.ImageProducer;
import java.io.File;
import java.net.URL;

public class Frame1 extends Frame implements ButtonHandler
{
  /**
   * Static, so one status label is shared by every Frame1.
   */
  static Label statusBar = new Label();

  Canvas1 canvas;
  BorderLayout borderLayout1 = new BorderLayout();

  String currentDirectory;
  private PImage pi;

  // Main Palm image backgrounds - one for "normal" mode, one for "button pressed"
  // mode.
  //
  Image bgimage, bgimage2;

  MsgHandler alert = new MsgHandler(this);
  String[] args;

  /**Component initialization*/
  private void jbInit() throws Exception 
  {
    canvas = new Canvas1(alert,this);

    // Each image is waited for before use, so its size is known when addNotify sizes the window; a
    // missing resource throws, is printed, and skips the images after it.
    MediaTracker mt = new MediaTracker(this);
    URL rURL = getClass().getResource("PalmV.jpg");
    try 
    { 
      Image img = Toolkit.getDefaultToolkit().createImage( (ImageProducer) rURL.getContent());
      mt.addImage(img,0);
      mt.waitForID(0);
      bgimage = img;

      URL rURL2 = getClass().getResource("PalmVActive.jpg");
      Image img2 = Toolkit.getDefaultToolkit().createImage( (ImageProducer) rURL2.getContent());
      mt.addImage(img2,0);
      mt.waitForID(0);
      bgimage2 = img2;
      
      canvas.setBackgroundImage(bgimage,bgimage2);

      URL rURL3 = getClass().getResource("ViewerIcon.gif");
      Image img3 = Toolkit.getDefaultToolkit().createImage( (ImageProducer) rURL3.getContent());
      mt.addImage(img3,0);
      mt.waitForID(0);
      this.setIconImage(img3);
    }
    catch ( Exception ex ) { ex.printStackTrace(); }

    this.setLayout(borderLayout1);
    this.setBackground(SystemColor.control);
    this.setTitle("Java PalmV Image Viewer");
    statusBar.setBackground(SystemColor.control);
    statusBar.setText("No image loaded.");
    canvas.setBackground(SystemColor.control);
    this.add(canvas, BorderLayout.CENTER);
    this.add(statusBar, BorderLayout.SOUTH);
  }

  //Overridden so we can exit when window is closed
  protected void processWindowEvent(WindowEvent e) {
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      fileExit_actionPerformed(null);
    }
  }
  
  // Overridden to paint without clearing the background first
  public void update( Graphics g ) {
    paint(g);
  }

  public void fileExit_actionPerformed(ActionEvent e) 
  {
    System.exit(0); 
  }

  public void fileOpen_actionPerformed(ActionEvent e) 
  {
    FileDialog d = new FileDialog(this, "Load Image (pdb,gif,jpg)");
    // The dialog always starts in the working directory, not in the folder of the last file
    // opened.
    currentDirectory = System.getProperty("user.dir", File.separator);
    d.setDirectory(currentDirectory);
    d.show();
    String filename = d.getFile();
    String fullname = d.getDirectory()+filename;
    alert.write(MsgHandler.INFO,"open filename="+filename+"\n      path="+fullname);

    // getFile() returns null when the dialog is cancelled, and then the current image stays.
    if (filename != null)
    {
      pi = null;
      canvas.setScreenImage(null);
      fileOpen(fullname);
    }
  }

  /**
   * Chooses the reader by suffix: only a lowercase .pdb is read as a database file, while .gif and
   * .jpg are accepted in either case and read through a file URL.
   */
  private void fileOpen( String filename ) 
  {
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
      // When the PImage constructor throws, pi keeps its value on entry, which both callers leave
      // null.
      if (pi != null)
      {
        statusBar.setText(pi.toString());
        canvas.setScreenImage(pi.getImage());
      }
    }
    else if (filename.endsWith(".gif") || filename.endsWith(".GIF") ||
             filename.endsWith(".jpg") || filename.endsWith(".JPG"))
    {
      try 
      { 
        URL rURL = new URL("file://localhost/"+filename);
        pi = new PImage(alert, rURL);
      }
      catch ( Exception ex ) 
      { 
        alert.write(MsgHandler.ERROR,"Unable to create new image"); 
        ex.printStackTrace();
      }
      if (pi != null)
      {
        statusBar.setText(pi.toString());
        canvas.setScreenImage(pi.getImage());
      }
    }
    else
      alert.write(MsgHandler.ERROR,"Unsupported file type: "+filename);
  }

  public void fileSave_actionPerformed(ActionEvent e) 
  {
    // Nothing can be saved until an image has loaded.
    if (pi == null)
      return;

    // Ensure that the encoded image will fit into the 64K limit
    // on PDB records.
    //
    if (pi.getSize() > 63600)
    {
      alert.write(MsgHandler.ERROR,
        "Image is too large to use on Palm; greater than 64KB");
      return;
    }

    // The dialog starts from the image's description, name and note; a null filename skips the
    // save.
    SaveDialog d = new SaveDialog(this, pi.toString(), pi.getName(), pi.getNote());
    String filename = d.getFilename();

    if (filename != null)
    {
      pi.setName(d.getName());
      pi.setNote(d.getNote());
      Prefs.compression = d.getCompress();

      statusBar.setText( "Saving...");
      alert.write(MsgHandler.INFO,"Saving "+filename+" image name="+d.getName());
      String path = d.getDirectory()+ File.separator + filename;
      pi.writePDB(path);

      statusBar.setText(pi.toString());
    }
  }

  public void changeGrayLevels(boolean up)
  {
    if (pi != null)
    {
      // The display and status text are refreshed only when PImage reports that the levels
      // changed.
      if (pi.changeGrayLevels(up))
      {
        canvas.setScreenImage(pi.getImage());
        statusBar.setText(pi.toString());
      }
    }
  }

  public void addNotify() {
    super.addNotify();
    Insets insets = getInsets();
    this.show();
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    Rectangle bounds = new Rectangle();
    // Sizes the window to the background image plus the frame insets and the status bar, centred
    // on the display; for a 1024-wide display and a 300-wide window, x is 512-150=362. Needs
    // bgimage loaded by jbInit.
    bounds.width = bgimage.getWidth(this) + insets.left + insets.right;
    bounds.height = bgimage.getHeight(this) + insets.top + insets.bottom +
        statusBar.getBounds().height;
    bounds.x = screen.width / 2 - bounds.width / 2;
    bounds.y = screen.height / 2 - bounds.height / 2;

    this.setBounds(bounds);
  }

  public void helpAbout_actionPerformed (ActionEvent e) 
  {
    // The canvas hides the overlay again on the next click.
    canvas.setAboutVisible(true);
  }

  public void handleButton(int which)
  {
    // REGION_NONE_BUTTON falls to the default case and does nothing.
    switch (which)
    {
      case ButtonHandler.REGION_LOAD_BUTTON:
        fileOpen_actionPerformed(null);
        break;

      case ButtonHandler.REGION_SAVE_BUTTON:
        fileSave_actionPerformed(null);
        break;
 
      case ButtonHandler.REGION_UP_BUTTON:
        changeGrayLevels(true);
        break;
      
      case ButtonHandler.REGION_DOWN_BUTTON:
        changeGrayLevels(false);
        break;

      case ButtonHandler.REGION_HELP_BUTTON:
        helpAbout_actionPerformed(null);
        break;
  
      case ButtonHandler.REGION_EXIT_BUTTON:
        fileExit_actionPerformed(null);
        break;

      default:
        break;
    }
  }

  /**Construct the frame*/
  public Frame1(String[] args ) 
  {
    this.args = args;
    // Needed so that processWindowEvent receives the close event.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try 
    {
      jbInit();
      // Only the first argument is opened; a relative name is taken from user.dir.
      if (args.length > 0)
        fileOpen(new File(args[0]).getAbsolutePath());
    }
    catch(Exception e) 
    {
      e.printStackTrace();
    }
  }
}
