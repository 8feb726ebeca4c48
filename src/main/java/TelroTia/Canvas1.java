/*
 * Draws the device background with a 160 by 160 screen area, shows a loaded image inside that area
 * and tracks the pointer over button regions. Hovering a button marks it active and copies its
 * area from the active background, and a later click passes that index to the frame, which must
 * implement ButtonHandler. An image larger than the screen is panned in three steps: a press
 * records an anchor, each drag computes a clamped pending shift, and the release adds that shift
 * to the committed offset. paint redraws only the part named by the clip, so each repaint request
 * is sized to one tracked rectangle.
 */
package TelroTia;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class Canvas1 extends Canvas implements MouseListener, MouseMotionListener
{
  // Bounding rectangles of button regions in image.
  //
  final static Rectangle loadButtonRect   = new Rectangle(24,277,28,25);
  static Rectangle saveButtonRect         = new Rectangle(62,284,29,25);
  static Rectangle upButtonRect           = new Rectangle(99,279,28,16);
  static Rectangle downButtonRect         = new Rectangle(99,305,28,16);
  /**
   * Zero width and height, so Rectangle.contains never matches it and the none region cannot be
   * activated by the pointer.
   */
  static Rectangle noneButtonRect         = new Rectangle(135,286,0,0);
  static Rectangle aboutButtonRect        = new Rectangle(173,279,28,23);
  static Rectangle exitButtonRect         = new Rectangle(164, 3,31, 14);

  // Bounding rectangles of the regions redrawn highlighted when a button is active.
  //
  static Rectangle loadActiveRect         = new Rectangle(12, 260, 42, 43);
  static Rectangle saveActiveRect         = new Rectangle(54, 267, 37, 42);
  /**
   * Up and down share one highlight area, so activating either one redraws the same region.
   */
  static Rectangle upActiveRect           = new Rectangle(92, 248, 42, 77);
  static Rectangle downActiveRect         = new Rectangle(92, 248, 42, 77);
  static Rectangle noneActiveRect         = new Rectangle( 0,0,0,0);
  static Rectangle aboutActiveRect        = new Rectangle(171, 259, 44, 44);
  static Rectangle exitActiveRect         = new Rectangle(135, 1, 63, 26);

  /**
   * The order must match the ButtonHandler constants, because a region index is used directly as
   * the subscript here in paint and in the mouse handlers.
   */
  Rectangle[] buttonRects = { loadButtonRect, saveButtonRect, upButtonRect,
    downButtonRect, noneButtonRect, aboutButtonRect, exitButtonRect };
  Rectangle[] activeRects = { loadActiveRect, saveActiveRect, upActiveRect,
    downActiveRect, noneActiveRect, aboutActiveRect, exitActiveRect };
  
  Image bgimage, bgimage2; // Two versions of Palm image
  boolean aboutvisible;    // Whether or not to draw the "about" image
  Image simage;            // Image that we load and display

  /**
   * xanchor and yanchor hold the press point and are -1 after a release; xoff and yoff are the
   * committed top-left of the visible window within the image; diffx and diffy are the pending
   * shift of the current drag.
   */
  int xanchor,yanchor,xoff,yoff,diffx,diffy,lastdiffx,lastdiffy;

  Rectangle screen;
  Frame frame;
  Clipboard clipboard;

  ButtonHandler handler;
  MsgHandler alert;

  int regionActive; // Which button is current active - need this to de-highlight.

  public Canvas1( MsgHandler alert, Frame f ) 
  {
    super();
    this.alert = alert;
    screen = new Rectangle(PALMV_SCREEN_X,PALMV_SCREEN_Y,
                           PALMV_SCREEN_W,PALMV_SCREEN_H);
    addMouseListener(this);
    addMouseMotionListener(this);

    // -1 means no region is highlighted; paint and the mouse handlers test for it before indexing
    // the arrays.
    regionActive = -1;
    frame = f;
    // The frame must implement ButtonHandler, or this cast throws ClassCastException.
    handler = (ButtonHandler) frame;

    clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
  }

  static int PALMV_SCREEN_X = 33;
  static int PALMV_SCREEN_Y = 40;
  static int PALMV_SCREEN_W = 160;
  static int PALMV_SCREEN_H = 160;

  public void setBackgroundImage(Image newbg, Image newbg2 )
  {
    this.bgimage = newbg;
    this.bgimage2 = newbg2;
    this.repaint();
  }

  public void setScreenImage(Image newimage)
  {
    // A new image starts with no pan offset and no drag in progress, so it shows its top-left
    // corner.
    xoff=yoff=diffx=diffy=lastdiffx=lastdiffy=0;
    this.simage = newimage;
    // The width-1 and height-1 sizes keep the clip strictly inside screen, so paint takes its
    // screen-only branch.
    repaint(screen.x,screen.y,screen.width-1,screen.height-1);
  }

  public void setAboutVisible(boolean aboutvisible)
  {
    this.aboutvisible = aboutvisible;
    repaint(screen.x,screen.y,screen.width-1,screen.height-1);
  }

  public void update( Graphics g ) {
    // Calls paint without clearing first, so earlier pixels stay wherever paint draws nothing.
    paint(g);
  }

  /**
   * Right and bottom edges are compared strictly: screen (33,40,160,160) holds a clip of
   * (33,40,159,159) because 33+159=192 is less than 193, but not a clip of the full width 160.
   */
  boolean rectContainsRect( Rectangle enclosing, Rectangle enclosed )
  {
    if (enclosed.x >= enclosing.x && 
        enclosed.x+enclosed.width < enclosing.x+enclosing.width)
      if (enclosed.y >= enclosing.y && 
        enclosed.y+enclosed.height < enclosing.y+enclosing.height)
        return true;
      else
        return false;
    else
      return false;
  }
 
  public void paint( Graphics g) 
  {
    // We only update the screen region if the region to be updated is outside
    // the screen (b/c the dragging around will perform the update there).
    //
    if (!rectContainsRect(screen,g.getClipBounds()))
    {
      // A clip inside the highlighted button's area is refilled from the active background alone;
      // the screen image is not touched.
      if (regionActive != -1 && rectContainsRect(activeRects[regionActive],g.getClipBounds()))
      {
        Rectangle r = activeRects[regionActive];
        g.drawImage(bgimage2, r.x,r.y,r.x+r.width-1,r.y+r.height-1,
                              r.x,r.y,r.x+r.width-1,r.y+r.height-1, this);
        return;
      }

      // A clip inside any other highlight area, such as one left by a button that just lost the
      // pointer, is refilled from the background matching its state.
      for (int i=0 ; i<ButtonHandler.REGION_COUNT ; i++)
      {
        if (rectContainsRect(activeRects[i],g.getClipBounds()))
        {
          Rectangle r = activeRects[i];
          Image drawing = (regionActive==i) ? bgimage2 : bgimage;
          g.drawImage(drawing,r.x,r.y,r.x+r.width-1,r.y+r.height-1,
                              r.x,r.y,r.x+r.width-1,r.y+r.height-1, this);
          return;
        }
      }

      // Any larger clip repaints the whole background and then falls through, so the screen image
      // and about view are drawn over it.
      g.drawImage(bgimage, 0,0,bgimage.getWidth(this),bgimage.getHeight(this), this);
    }
    else
    {
      // Only draw background if there is no screen image.  If there is a
      // screen image, then it will necessarily cover the background.
      //
      if (simage!=null || aboutvisible)
      {
      }
      else
      {
        g.drawImage(bgimage, 
                    screen.x,screen.y,
                    screen.x+screen.width-1,screen.y+screen.height-1,
                    screen.x,screen.y,
                    screen.x+screen.width-1,screen.y+screen.height-1, this);
      }
    }
    // Confines all image drawing below to the screen, so a panned or oversized image cannot spill
    // onto the device frame.
    g.setClip(screen.x,screen.y,PALMV_SCREEN_W,PALMV_SCREEN_H);
    if (simage != null)
    {
      if (!imageIsDraggable())
      {
        g.drawImage(simage, screen.x,screen.y,
                    simage.getWidth(this)-1,simage.getHeight(this)-1, this);
      }
      else
      {
        // Copies a 160 by 160 window whose top-left in the image is the committed offset plus the
        // pending shift; for xoff 100 and diffx 40 the window starts at image column 140.
        g.drawImage(simage, screen.x,screen.y,
                    screen.x+PALMV_SCREEN_W-1,
                    screen.y+PALMV_SCREEN_H-1,
                    xoff+diffx,yoff+diffy,
                    xoff+diffx+PALMV_SCREEN_W-1,
                    yoff+diffy+PALMV_SCREEN_H-1, this);
      }
    }

    if (aboutvisible)
    {
      // The about view is the screen area of the active background, drawn over any image.
      g.drawImage(bgimage2, 
                  screen.x,screen.y,
                  screen.x+PALMV_SCREEN_W-1,
                  screen.y+PALMV_SCREEN_H-1,
                  screen.x,screen.y,
                  screen.x+PALMV_SCREEN_W-1,
                  screen.y+PALMV_SCREEN_H-1, this);
    }
  }

  boolean imageIsDraggable()
  {
    return simage != null && (simage.getHeight(this) > PALMV_SCREEN_H ||
                              simage.getWidth(this) > PALMV_SCREEN_W);
  }

  public void mouseClicked( MouseEvent e )
  {
    if (aboutvisible)
    {
      aboutvisible = false;
      repaint(screen.x,screen.y,screen.width-1,screen.height-1);
      return;
    }

    // The button acted on is the one mouseMoved highlighted, not one looked up from this click's
    // point; handleButton may block in a modal dialog before returning.
    if (regionActive != -1)
       handler.handleButton(regionActive);
    
    for (int i=0 ; i<ButtonHandler.REGION_COUNT ; i++)
    {
      if (buttonRects[i].contains(e.getPoint()))
      {
        regionActive = i;
        repaint(activeRects[i].x,activeRects[i].y,
                activeRects[i].width-1,activeRects[i].height-1);
        break;
      }
    }
  }

  public void mouseEntered( MouseEvent e ){}
  public void mouseExited( MouseEvent e ){}

  public void mousePressed( MouseEvent e )
  {
    // A drag is anchored only when the press is inside the screen and the image can be panned;
    // otherwise the anchor keeps its value, which is -1 after any earlier release.
    if (screen.contains(e.getPoint()))
    {
      if (!imageIsDraggable())
        return;

      xanchor = e.getX();
      yanchor = e.getY();
    }
  }

  public void mouseReleased( MouseEvent e )
  {
    // Commits the drag: the pending shift joins the offset and is cleared, so the next drag starts
    // from the new view.
    yanchor = xanchor = -1;
    
    xoff += diffx;
    yoff += diffy;
    
    diffx = diffy = 0;
    lastdiffx = lastdiffy = 0;
  }

  public void mouseDragged( MouseEvent e )
  {
    if (xanchor == -1) return;
    
    if (screen.contains(e.getPoint()))
    {
      if (!imageIsDraggable())
        return;

      int dx = e.getX() - xanchor;
      int dy = e.getY() - yanchor;

      // Clamps dx so the new offset xoff-dx stays between 0 and image width minus screen width:
      // with a 300-wide image, xoff 100 and a drag of -80, xoff-dx+160 is 340, so dx becomes
      // 100-300+160=-40 and the view stops at column 140.
      if (xoff - dx < 0)
        dx = xoff;
      else if (xoff - dx + screen.width > simage.getWidth(this))
        dx = xoff - simage.getWidth(this) + screen.width;

      if (yoff - dy < 0)
        dy = yoff;
      else if (yoff - dy + screen.height > simage.getHeight(this))
        dy = yoff - simage.getHeight(this) + screen.height;
      
      // This is an optimization that we check for.
      //
      if (lastdiffx == -dx && lastdiffy == -dy)
        return;

      // Stored negated: moving the pointer left (dx negative) moves the window right within the
      // image, so the picture follows the pointer.
      diffx = -dx;
      diffy = -dy;
      lastdiffx = diffx;
      lastdiffy = diffy;

     repaint(screen.x,screen.y,screen.width-1,screen.height-1);
    }
  }

  public void mouseMoved( MouseEvent e )
  {
    int i;

    // Leaving the active button clears the highlight, restores the arrow cursor and repaints the
    // old area, which paint now fills from the normal background.
    if (regionActive != -1)
    {
      if (buttonRects[regionActive].contains(e.getPoint()))
      {
        return;
      }
      else
      {
        int oldActive = regionActive;
        regionActive = -1;
        frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        repaint(activeRects[oldActive].x,activeRects[oldActive].y,
                activeRects[oldActive].width-1,activeRects[oldActive].height-1);
      }
    }
    
    // Over a pannable image or the about view, the arrow cursor is kept and the button search is
    // skipped.
    if (screen.contains(e.getPoint()))
    {
      if (aboutvisible)
      {
        frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        return;
      }
      else if (simage != null)
        if (simage.getWidth(this) > screen.width || simage.getHeight(this) > screen.height)
        {
          frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
          return;
        }
    }

    // Highlights the first button containing the pointer and shows the hand cursor; i reaching
    // REGION_COUNT means none matched.
    for (i=0 ; i<ButtonHandler.REGION_COUNT ; i++)
    {
      if (buttonRects[i].contains(e.getPoint()))
      {
        regionActive = i;
        frame.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        repaint(activeRects[i].x,activeRects[i].y,
                activeRects[i].width-1,activeRects[i].height-1);
        break;
      }
    }

    if (i >= ButtonHandler.REGION_COUNT)
      frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }

  /**
   * Only sets a red background; the screen rectangle, frame, handler and mouse listeners are set
   * up by the two-argument constructor alone.
   */
  private void jbInit() throws Exception {
    this.setBackground(Color.red);
  }

  /** Construct the panel */
  public Canvas1() {
    try {
       jbInit();
    }
    catch(Exception e) {
       e.printStackTrace();
    }
  }
}
