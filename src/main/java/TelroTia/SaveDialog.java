/*
 * Asks where and how to save a .pdb image: a native save-file chooser appears first, then a modal
 * form for the image name, the compression flag and a note. Both windows are shown from inside the
 * constructor and block until they close, so the caller reads the results through the getters once
 * it returns. Dismissing the chooser returns before the form is built. Cancelling the form sets
 * canceled, so getFilename returns null, while OK only closes it.
 */
package TelroTia;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class SaveDialog extends Dialog
{
  Label infoLabel = new Label("16 Gray Levels");
  // for local .pdb file
  Label nameLabel = new Label("Image Name:");
  TextField nameTextbox = new TextField(32);
  Button okButton = new Button("OK");
  Button cancelButton = new Button("Cancel");
  /**
   * Starts from the global default, which -u on the command line turns off.
   */
  Checkbox zcheck = new Checkbox("Compressed", Prefs.compression);
  Label noteLabel = new Label("Note:");
  TextField noteTextbox = new TextField(32);

 boolean canceled = false;
 String fname;
 FileDialog fdialog;

 /*
 ** Returns note
 */
 public String getNote()
 {
   return noteTextbox.getText();
 }

 /*
 ** Returns name
 */
 public String getName()
 {
   // Overrides Component.getName, so the dialog's component name becomes the typed image name.
   return nameTextbox.getText();
 }

 /*
 ** Returns compression status
 */
 public boolean getCompress()
 {
   return zcheck.getState();
 }

 /*
 ** Returns directory
 */
 public String getDirectory()
 {
   // Directory chosen in the file chooser, returned even if the form was later cancelled.
   return fdialog.getDirectory();
 }

  // ok button clicked
  void okButton_actionPerformed(ActionEvent e) {
    // Closing without setting canceled is what marks acceptance.
    dispose();
  }

 public String getFilename()
 {
    if(canceled) return(null);
    return fname;
 }
  // cancel button clicked
  void cancelButton_actionPerformed(ActionEvent e) {
    cancel();
  }

  // cancel action
  void cancel() {
    canceled = true;
    dispose();
  }

  SaveDialog(Frame parent, String infoString, String nameString, String noteString)
  {
    super(parent, "Save .pdb file", true);
    fdialog = new FileDialog(parent, "Save .pdb file",FileDialog.SAVE);
    // Proposes nameString plus .pdb as the default file name.
    fdialog.setFile("" + nameString + ".pdb");
    fdialog.show();
    fname = fdialog.getFile();
    // A null or empty result means the chooser was dismissed; the form is never built or shown,
    // and getFilename returns what the chooser gave.
    if(fname == null || fname.length() == 0)
      return;


    setLayout(new GridBagLayout());
    GridBagConstraints gc = new GridBagConstraints();
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        okButton_actionPerformed(e);
      }
    });
    cancelButton.setLabel("Cancel");

    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cancelButton_actionPerformed(e);
      }
    });

    gc.insets = new Insets(5,5,5,5);
    // gc is reused and changed for each component; REMAINDER ends the row, so each field below
    // gets its own line unless gridwidth is reset to 1, as it is for nameLabel.
    gc.gridwidth = gc.REMAINDER;
    gc.fill = gc.HORIZONTAL;

    infoLabel.setText(infoString);
    add(infoLabel, gc);

    gc.anchor = gc.WEST;
    gc.gridwidth = 1;
    add(nameLabel, gc);

    gc.gridwidth = gc.REMAINDER;
    nameTextbox.setText(nameString);
    add(nameTextbox, gc);

    gc.gridwidth = gc.REMAINDER;
    gc.fill = gc.HORIZONTAL;
    add(zcheck, gc);

    add(noteLabel, gc);
    noteTextbox.setText(noteString);
    add(noteTextbox, gc);

    gc.gridwidth = 4;
    gc.fill = gc.HORIZONTAL;
    // A blank label widens the layout so the button row beneath it has room.
    add(new Label("                               "), gc);

    // buttons
    gc.fill = gc.NONE;
    gc.gridx = 1;
    gc.gridwidth = 1;
    gc.ipadx = 20;
    add(okButton, gc);
    gc.gridx = 2;
    add(cancelButton, gc);

    pack();
    // Modal, so this blocks until OK or Cancel calls dispose.
    show();
  }

}
