package com.google.android.gms.auth.api.signin;

/** Stand-in for Google Play services' signed-in account. */
public final class GoogleSignInAccount {
  private final String id;
  private final String email;
  private final String displayName;

  public GoogleSignInAccount(String id, String email, String displayName) {
    this.id = id;
    this.email = email;
    this.displayName = displayName;
  }

  public String getId() {
    return id;
  }

  public String getEmail() {
    return email;
  }

  public String getDisplayName() {
    return displayName;
  }
}
