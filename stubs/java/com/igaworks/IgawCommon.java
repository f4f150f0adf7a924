package com.igaworks;

import android.app.Activity;

/** Stand-in for the IGAWorks analytics SDK's session calls: plain, nothing is recorded or sent. */
public class IgawCommon {
  public static void protectSessionTracking(Activity activity) {
  }

  public static void startSession(Activity activity) {
  }

  public static void endSession() {
  }

  public static void registerReferrer(Activity activity) {
  }
}
