package com.google.firebase.iid;

import android.app.IntentService;
import android.content.Intent;

/**
 * Plain stand-in of Firebase's FirebaseInstanceIdService (not the real SDK): push delivery is a
 * host service. The push host starts the service (action com.google.firebase.INSTANCE_ID_EVENT)
 * when the token is new, and onTokenRefresh runs on the service's worker thread.
 */
public class FirebaseInstanceIdService extends IntentService {
  public FirebaseInstanceIdService() {
    super("FirebaseInstanceIdService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    onTokenRefresh();
  }

  public void onTokenRefresh() {
  }
}
