package com.google.firebase.messaging;

import java.util.Map;

/** Plain stand-in of Firebase's RemoteMessage (not the real SDK): a data message's key-value pairs. */
public class RemoteMessage {
  private final Map<String, String> data;

  public RemoteMessage(Map<String, String> data) {
    this.data = data;
  }

  public Map<String, String> getData() {
    return data;
  }
}
