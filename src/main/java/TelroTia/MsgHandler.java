/*
 * Reports messages by level. With a frame, errors and warnings open a modal dialog with an OK
 * button; without a frame, or at other levels, the message goes to standard output as title and
 * text. Both paths drop levels above WARN, so INFO and DEBUG messages produce no output.
 */
package TelroTia;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class MsgHandler 
{
  public static final int ERROR = 0;
  public static final int WARN  = 1;
  public static final int INFO  = 2;
  public static final int DEBUG = 3;

  private static final int debugLevel = WARN;

  /**
   * Indexed by level, so the level must be 0 to 3.
   */
  private static final String[] title = 
  {
    "Error", "Warning", "Info", "Debug"
  };

  private static Dialog infoDialog;

  private Frame f = null;

  public MsgHandler() 
  {
  }

  public MsgHandler(Frame f) 
  {
    this.f = f;
  }

  public void write(int level,String s)
  {
    if (f != null && level < INFO)
      alert(f,level,s);
    else
      alert(level,s);
  }

  private void alert(Frame f, int level, String s)
  {
    if (level > debugLevel)
      return;

    // The modal dialog blocks show until OK disposes it through the shared static field, which
    // holds the most recently created dialog.
    infoDialog = new Dialog(f, title[level], true);
    Label l = new Label(s);
    Button b = new Button("OK");
    GridBagLayout g = new GridBagLayout();
    infoDialog.setLayout(g);
    GridBagConstraints c = new GridBagConstraints();
    b.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        MsgHandler.okButton_actionPerformed(e);
      }
    });
    c.gridwidth = GridBagConstraints.REMAINDER; //end row
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(5,5,5,5);
    infoDialog.add(l, c);
    c.fill = GridBagConstraints.NONE;
    c.gridx = 1;
    c.gridwidth = 1;
    c.ipadx = 20;
    infoDialog.add(b);
    infoDialog.pack();
    infoDialog.show();
  }

  private void alert(int level, String s)
  {
    if (level > debugLevel)
      return;

    System.out.print(title[level]);
    System.out.println(": "+s);
  }

  public static void okButton_actionPerformed(ActionEvent event) {
    infoDialog.dispose();
  }
}
