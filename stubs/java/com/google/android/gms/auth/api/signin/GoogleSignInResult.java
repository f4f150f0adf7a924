package com.google.android.gms.auth.api.signin;

/** Stand-in for Google Play services' sign-in result: the signed-in account, or null. */
public final class GoogleSignInResult {
  private final GoogleSignInAccount account;

  public GoogleSignInResult(GoogleSignInAccount account) {
    this.account = account;
  }

  public GoogleSignInAccount getSignInAccount() {
    return account;
  }
}
