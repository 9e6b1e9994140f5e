package iaik.cms;

/**
 * This class contains the version number and information about the debug mode
 * of IAIK-CMS.
 */
public class DebugCMS {

  /**
   * Version number.
   */
  public static final double LIBRARY_VERSION = 5.0;


  /**
   * Version number as string.
   */
  public static final String LIBRARY_VERSION_STRING = "5.0" + " MOA Version";


  /**
   * This variable is initialized to <i>true</i> iff we have printed a banner.
   */
  private static boolean bannerPrinted_ = false;


  /**
   * This class should never be instantiated.
   */
  private DebugCMS() {
  }

  static {
    // Loading the class prints the banner once; getDebugMode also calls printBanner, but the flag
    // keeps it from repeating.
    printBanner();
  }

  /**
   * Returns the debug mode of IAIK-CMS.
   *
   * @return always <i>false</i>.
   */
  public static boolean getDebugMode() {
    // The result is always false, so callers cannot turn debug output on.
    printBanner();
    return false;
  }

  /**
   * Returns the IAIK-CMS version number.
   *
   * @return the IAIK-CMS version number.
   */
  public static double getVersion() {
    return LIBRARY_VERSION;
  }


  /**
   * Returns the IAIK-CMS version number as string.
   *
   * @return the IAIK-CMS version number as string.
   */
  public static String getVersionAsString() {
    return LIBRARY_VERSION_STRING;
  }


  /**
   * Prints the license banner to System.err, once.
   */
  static synchronized void printBanner() {
    // Synchronized, so concurrent first calls print the banner only once.
    if (bannerPrinted_)
      return;
    bannerPrinted_ = true;
    String[] banner = {
           "******************************************************************************"
           ,"***                                                                        ***"
           ,"***                    Welcome to the IAIK CMS Library                     ***"
           ,"***                                                                        ***"
           ,"*** This version of IAIK CMS is licensed for use within the MOA SP/SS      ***"
           ,"*** and MOA ID context only. Any other use of this software is prohibited. ***"
           ,"*** For details please see http://licensing.example/sales/licences/.       ***"
           ,"*** This message does not appear in the registered commercial version.     ***"
           ,"***                                                                        ***"
           ,"******************************************************************************"
           ,""
          };
    System.err.println();
    for (int i = 0; i < banner.length; i++)
      System.err.println(banner[i]);
    System.err.println();
  }

}
