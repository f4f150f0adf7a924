package com.google.firebase.iid;

import java.util.UUID;

/**
 * Plain stand-in of Firebase instance-id (not the real SDK): push delivery is a host service. The
 * token is made once, on the first getToken, and kept for the life of the process.
 */
public class FirebaseInstanceId {
  private static final FirebaseInstanceId instance = new FirebaseInstanceId();
  private String token;

  public static FirebaseInstanceId getInstance() {
    return instance;
  }

  public synchronized String getToken() {
    if (token == null) {
      token = UUID.randomUUID().toString();
    }
    return token;
  }
}
