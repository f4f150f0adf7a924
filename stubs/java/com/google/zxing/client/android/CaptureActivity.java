package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the ZXing barcode scanner screen. The camera is a device and is not rebuilt here, so
 * the screen closes at once and returns no scan (RESULT_CANCELED, no "SCAN_RESULT").
 */
public class CaptureActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setResult(RESULT_CANCELED);
    finish();
  }
}
