package TelroTia;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Test;

/**
 * Opens the window through Viewer.main, in this JVM, and works the drawn buttons with mouse
 * events. Nothing here may reach a modal dialog: the timeout fails a test that does.
 */
public class WindowTest
{
  /** Writes a picture under target/ and answers its name relative to user.dir, as Frame1 wants. */
  static String picture(String name, int w, int h) throws Exception
  {
    File f = new File("target/window-test/" + name);
    f.getParentFile().mkdirs();
    ImageIO.write(ConverterTest.rows(w, h, BufferedImage.TYPE_INT_RGB), "gif", f);
    return f.getPath();
  }

  static void mouse(Canvas1 canvas, int id, int x, int y)
  {
    canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), 0, x, y, 1, false));
  }

  static void click(Canvas1 canvas, Rectangle button)
  {
    int x = (int)button.getCenterX(), y = (int)button.getCenterY();
    mouse(canvas, MouseEvent.MOUSE_MOVED, x, y);
    mouse(canvas, MouseEvent.MOUSE_CLICKED, x, y);
  }

  @Test(timeout = 30000)
  public void showsPictureAndWorksTheButtons() throws Exception
  {
    Viewer.main(new String[] {"-4", picture("wide.gif", 300, 200)});
    Canvas1 canvas = Viewer.frame.canvas;
    assertEquals(228, canvas.getWidth());
    assertEquals("wide  300x200 (16 gray)V 8", Frame1.statusBar.getText());

    click(canvas, Canvas1.downButtonRect);
    assertEquals("wide  300x200 (4 gray)V 8", Frame1.statusBar.getText());
    click(canvas, Canvas1.downButtonRect);
    assertEquals("wide  300x200 (B/W)V 8", Frame1.statusBar.getText());
    click(canvas, Canvas1.upButtonRect);
    click(canvas, Canvas1.upButtonRect);
    assertEquals("wide  300x200 (16 gray)V 8", Frame1.statusBar.getText());

    // A button lights under the pointer, and About's overlay goes at the next click.
    mouse(canvas, MouseEvent.MOUSE_MOVED, 180, 285);
    assertEquals(ButtonHandler.REGION_HELP_BUTTON, canvas.regionActive);
    mouse(canvas, MouseEvent.MOUSE_CLICKED, 180, 285);
    assertTrue(canvas.aboutvisible);
    mouse(canvas, MouseEvent.MOUSE_CLICKED, 100, 100);
    assertFalse(canvas.aboutvisible);

    // Dragging scrolls the 300x200 picture, never past its right edge.
    while (canvas.simage.getWidth(null) < 0)
      Thread.sleep(10);
    mouse(canvas, MouseEvent.MOUSE_PRESSED, 150, 100);
    mouse(canvas, MouseEvent.MOUSE_DRAGGED, 100, 90);
    mouse(canvas, MouseEvent.MOUSE_RELEASED, 100, 90);
    assertEquals(50, canvas.xoff);
    assertEquals(10, canvas.yoff);
    mouse(canvas, MouseEvent.MOUSE_PRESSED, 190, 100);
    mouse(canvas, MouseEvent.MOUSE_DRAGGED, 40, 100);
    mouse(canvas, MouseEvent.MOUSE_RELEASED, 40, 100);
    assertEquals(140, canvas.xoff);
  }

  @Test(timeout = 30000)
  public void opensAFileNamedWithNoOptionBeforeIt() throws Exception
  {
    Viewer.main(new String[] {picture("plain.gif", 160, 160)});
    assertEquals("plain  160x160 (16 gray)V 8", Frame1.statusBar.getText());
  }
}
