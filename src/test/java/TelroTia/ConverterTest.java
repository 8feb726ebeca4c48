/*
 * Tests the command-line converter end to end: each test writes GIF or JPEG pictures into a fresh
 * temporary folder, runs the converter in a child JVM with that folder as its working directory,
 * and reads the resulting .pdb files back through PImage. rows and picture build the inputs, run
 * launches the process and requires exit code 0, and read and level check the stored gray levels.
 * One test instead drives PImage directly in this JVM.
 */
package TelroTia;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the converter as a user does, "TelroTia.Viewer -l ...", in a child JVM (it ends in
 * System.exit), then reads the .pdb files back through PImage.
 */
public class ConverterTest
{
  /**
   * Each test gets a new, empty folder that is deleted afterwards, so helpPrintsUsageAndExits can
   * expect an empty listing.
   */
  @Rule public TemporaryFolder dir = new TemporaryFolder();

  /** Row y has gray 17 * (y % 15) + 8, which is level y % 15 of 16. */
  static BufferedImage rows(int w, int h, int type)
  {
    BufferedImage img = new BufferedImage(w, h, type);
    // Every band gets the same sample, so an RGB image comes out gray; for y = 20, 20 % 15 = 5
    // gives 17 * 5 + 8 = 93, and row 15 wraps back to level 0.
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
        for (int band = 0; band < img.getRaster().getNumBands(); band++)
          img.getRaster().setSample(x, y, band, 17 * (y % 15) + 8);
    return img;
  }

  File picture(String name, BufferedImage img) throws Exception
  {
    File f = new File(dir.getRoot(), name);
    // The format comes from the text after the last dot, so "b.jpg" is written as "jpg".
    ImageIO.write(img, name.substring(name.lastIndexOf('.') + 1), f);
    return f;
  }

  String run(String... args) throws Exception
  {
    // Four fixed slots hold the java binary, -cp, the classpath and the main class, and the
    // caller's arguments follow from index 4.
    String[] cmd = new String[args.length + 4];
    cmd[0] = System.getProperty("java.home") + "/bin/java";
    cmd[1] = "-cp";
    cmd[2] = System.getProperty("java.class.path");
    cmd[3] = "TelroTia.Viewer";
    System.arraycopy(args, 0, cmd, 4, args.length);
    // The working directory makes relative names in the arguments resolve inside the temp folder,
    // and merging stderr puts error messages into the returned text.
    Process p = new ProcessBuilder(cmd).directory(dir.getRoot()).redirectErrorStream(true).start();
    // Reading all output before waitFor keeps the child from blocking on a full pipe.
    String out = new String(p.getInputStream().readAllBytes(), Charset.defaultCharset());
    // The captured output is the failure message, so a nonzero exit shows what the child printed.
    assertEquals(out, 0, p.waitFor());
    return out;
  }

  static PImage read(File f)
  {
    assertTrue(f + " missing", f.exists());
    return new PImage(new MsgHandler(), f.getPath());
  }

  static int level(PImage p, int x, int y)
  {
    // Pixels are stored row by row: (80, 3) in a 160-wide image is index 3 * 160 + 80 = 560.
    return p.origdata[y * p.width + x];
  }

  @Test
  public void helpPrintsUsageAndExits() throws Exception
  {
    assertTrue(run("-h").contains("usage: telrotia(ext) [-l] [-u] [file...]"));
    // The -h option writes no file.
    assertEquals(0, dir.getRoot().list().length);
  }

  @Test
  public void convertsGifAndJpegBesideThemCompressed() throws Exception
  {
    picture("a.gif", rows(160, 160, BufferedImage.TYPE_INT_RGB));
    picture("b.jpg", rows(200, 120, BufferedImage.TYPE_BYTE_GRAY));
    run("-l", "a.gif", "b.jpg");

    PImage a = read(new File(dir.getRoot(), "a.pdb"));
    assertEquals("a", a.getName());
    assertEquals(PImage.TYPE_GRAY_16LEVEL, a.type);
    assertEquals(PImage.VERSION_GRAY_COMPRESSED, a.version);
    for (int y = 0; y < 160; y++)
      assertEquals("row " + y, y % 15, level(a, 80, y));

    // The JPEG is 200x120: the rows below it are filled with the lightest level.
    PImage b = read(new File(dir.getRoot(), "b.pdb"));
    assertEquals(200, b.getWidth());
    // The stored height is 160, not 120.
    assertEquals(160, b.getHeight());
    assertEquals(7, level(b, 100, 7));
    // Row 150 lies past the JPEG's 120 rows, so it holds the fill level 15.
    assertEquals(15, level(b, 100, 150));
  }

  @Test
  public void colourJpegConvertsToItsGrayLevel() throws Exception
  {
    BufferedImage red = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 160; y++)
      for (int x = 0; x < 160; x++)
        red.setRGB(x, y, 0xff0000);
    picture("red.jpg", red);
    run("-l", "red.jpg");
    // 0.299 * 255 = 76, and 76 * 15 / 255 = 4.
    assertEquals(4, level(read(new File(dir.getRoot(), "red.pdb")), 80, 80));
  }

  @Test
  public void savedNameAndNoteLoadBack() throws Exception
  {
    picture("a.gif", rows(160, 160, BufferedImage.TYPE_INT_RGB));
    run("-l", "a.gif");
    // What Frame1's Save does once its dialog is answered.
    PImage a = read(new File(dir.getRoot(), "a.pdb"));
    a.setName("my picture");
    a.setNote("a note");
    File saved = new File(dir.getRoot(), "saved.pdb");
    // Renaming and annotating before writePDB checks that both fields survive a save and reload.
    a.writePDB(saved.getPath());

    PImage back = read(saved);
    assertEquals("my picture", back.getName());
    assertEquals("a note", back.getNote());
    assertEquals(3, level(back, 80, 3));
  }

  @Test
  public void reencodesPdbInPlace() throws Exception
  {
    picture("x.gif", rows(160, 160, BufferedImage.TYPE_INT_RGB));
    run("-l", "x.gif");
    // The -u option rewrites the existing .pdb uncompressed, and the listing below shows that no
    // other file is left.
    run("-l", "-u", "x.pdb");

    String[] left = dir.getRoot().list();
    Arrays.sort(left);
    assertArrayEquals(new String[] {"x.gif", "x.pdb"}, left);
    PImage x = read(new File(dir.getRoot(), "x.pdb"));
    assertEquals(PImage.VERSION_GRAY_UNCOMPRESSED, x.version);
    // Row 25 holds level 25 % 15 = 10.
    assertEquals(10, level(x, 10, 25));
  }

  @Test
  public void depthOptionsSetTheGrayLevels() throws Exception
  {
    picture("a.gif", rows(160, 160, BufferedImage.TYPE_INT_RGB));
    run("-l", "-2", "a.gif");
    PImage a = read(new File(dir.getRoot(), "a.pdb"));
    assertEquals(PImage.TYPE_GRAY_4LEVEL, a.type);
    // Level 14 of 16 is 14 * 3 / 15 = 2 of 4.
    assertEquals(2, level(a, 80, 14));

    // A .pdb with fewer levels than asked keeps its own.
    run("-l", "-1", "a.pdb");
    run("-l", "-4", "a.pdb");
    // After -1 drops the file to black and white, -4 does not raise it back.
    assertEquals(PImage.TYPE_BW, read(new File(dir.getRoot(), "a.pdb")).type);
  }

  @Test
  public void failedFilesAreReportedAndTheNextConverted() throws Exception
  {
    new File(dir.getRoot(), "notes.txt").createNewFile();
    Files.write(new File(dir.getRoot(), "broken.gif").toPath(), "not a picture".getBytes());
    // A Palm database header of another type, with no records.
    byte[] other = new byte[78];
    // Bytes 60 to 63 of the 78-byte header hold the database type, which the error message
    // repeats.
    System.arraycopy("DATA".getBytes(), 0, other, 60, 4);
    Files.write(new File(dir.getRoot(), "other.pdb").toPath(), other);
    picture("a.gif", rows(160, 160, BufferedImage.TYPE_INT_RGB));

    // All the bad inputs come before a.gif in one run, and run still requires exit code 0, so
    // failures neither stop the loop nor change the exit code.
    String out = run("-l", "notes.txt", "missing.pdb", "other.pdb", "broken.gif", "a.gif");
    assertTrue(out, out.contains("Error: Unsupported file type: "));
    assertTrue(out, out.contains("Error: Not an image Database type: DATA"));
    assertTrue(out, out.contains("Error: Unable to create new image"));
    assertTrue(new File(dir.getRoot(), "a.pdb").exists());
  }

  @Test
  public void longNameIsCutAndALongerOldPdbReplaced() throws Exception
  {
    picture("a_picture_name_longer_than_32_bytes.gif", rows(160, 160, BufferedImage.TYPE_INT_RGB));
    File pdb = new File(dir.getRoot(), "a_picture_name_longer_than_32_bytes.pdb");
    Files.write(pdb.toPath(), new byte[60000]);
    run("-l", pdb.getName().replace(".pdb", ".gif"));
    // The old 60000-byte file must be truncated, not just overwritten at its start.
    assertTrue(pdb.length() < 10000);
    PImage a = read(pdb);
    // The stored name keeps the first 32 bytes.
    assertEquals("a_picture_name_longer_than_32_by", a.getName());
    assertEquals(5, level(a, 80, 5));
  }

  @Test
  public void grayLevelsChangeAfterSavingAnOddWidth() throws Exception
  {
    // What Frame1 does on Load, Save and then Down for a picture 170 wide.
    File gif = picture("odd.gif", rows(170, 160, BufferedImage.TYPE_INT_RGB));
    PImage p = new PImage(new MsgHandler(), new URL("file://localhost/" + gif.getPath()));
    p.writePDB(new File(dir.getRoot(), "odd.pdb").getPath());
    // Width 170 is padded out to 176.
    assertEquals(176, p.getWidth());
    assertTrue(p.changeGrayLevels(false));
    // Level 14 of 16 is 2 of 4; the added columns are the lightest.
    assertEquals(2, p.currdata[14 * 176 + 100]);
    // Column 172 lies past the original 170 columns, so it holds 3, the lightest of the 4 levels.
    assertEquals(3, p.currdata[14 * 176 + 172]);
  }

  @Test
  public void tooLargeImageWritesNothing() throws Exception
  {
    picture("big.gif", rows(300, 300, BufferedImage.TYPE_INT_RGB));
    assertTrue(run("-l", "big.gif").contains("Error: Image is too large to use on Palm"));
    // A 300x300 picture is refused, and no .pdb file is left behind.
    assertFalse(new File(dir.getRoot(), "big.pdb").exists());
  }
}
