/*
 * Button region indexes 0 to 6 and their count of 7, used directly as subscripts of Canvas1's
 * rectangle arrays, plus the callback that receives the index of a clicked region.
 */
package TelroTia;

public interface ButtonHandler
{
  public void handleButton(int which);

  public static final int REGION_LOAD_BUTTON = 0;
  public static final int REGION_SAVE_BUTTON = 1;
  public static final int REGION_UP_BUTTON = 2;
  public static final int REGION_DOWN_BUTTON = 3;
  public static final int REGION_NONE_BUTTON = 4;
  public static final int REGION_HELP_BUTTON = 5;
  public static final int REGION_EXIT_BUTTON = 6;

  public static final int REGION_COUNT = 7;
}
