/*
 * Caches the test-mode flag from SSInterProcessDataProvider after the first query; clearCache
 * makes the next isActivated call query again.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;

public class SSTestMode {

  private static Boolean isActivated = null;

  public static final String SHAREDDATA_KEY_TEST_MODE = "TESTMODE.testmode";

  public static boolean isActivated(Context ctx) {
    if (isActivated == null) {
      isActivated = SSInterProcessDataProvider.queryTestMode(ctx);
    }
    return isActivated;
  }

  public static void clearCache() {
    isActivated = null;
  }

}
