package TelroTia;

/*
* This class is used as a container of globals.
*/

public class Prefs
{

  /**
   * Bits per pixel; Viewer sets 1, 2 or 4.
   */
  public static int depth = 4;            // depth-- 4 bit/16 gray levels

  public static boolean gui = true;        //use gui?

  /*
  * encode image as tbmp or compressed tdat
  */
  public static boolean compression = true;

}
