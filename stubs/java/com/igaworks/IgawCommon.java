// A plain stand-in of IGAWorks analytics (session tracking): the calls are accepted and nothing is sent.
package com.igaworks;

import android.app.Activity;

public class IgawCommon {
  public static void startSession(Activity activity) {
  }

  public static void endSession() {
  }

  public static void protectSessionTracking(Activity activity) {
  }

  public static void registerReferrer(Activity activity) {
  }
}
