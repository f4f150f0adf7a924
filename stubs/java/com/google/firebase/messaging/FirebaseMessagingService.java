package com.google.firebase.messaging;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in of Firebase's FirebaseMessagingService (not the real SDK): push delivery is a
 * host service. The push host hands in a data message by starting the service (action
 * com.google.firebase.MESSAGING_EVENT) with the message's data as string extras, and
 * onMessageReceived runs on the service's worker thread.
 */
public class FirebaseMessagingService extends IntentService {
  public FirebaseMessagingService() {
    super("FirebaseMessagingService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Map<String, String> data = new HashMap<String, String>();
    Bundle extras = intent.getExtras();
    if (extras != null) {
      for (String key : extras.keySet()) {
        data.put(key, extras.getString(key));
      }
    }
    onMessageReceived(new RemoteMessage(data));
  }

  public void onMessageReceived(RemoteMessage remoteMessage) {
  }
}
