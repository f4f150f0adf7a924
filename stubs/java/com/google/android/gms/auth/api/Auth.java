package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' sign-in entry point (sign-in is not rebuilt here). Nobody is
 * signed in on the device, so silent sign-in finds no account; the account is the one the sign-in
 * activity's result carries, as the extras "id", "email" and "displayName".
 */
public final class Auth {
  /** The action of the sign-in activity's intent. */
  public static final String SIGN_IN_ACTION = "com.google.android.gms.auth.api.signin.SIGN_IN";

  public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<GoogleSignInOptions>();

  public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
    @Override
    public Intent getSignInIntent(GoogleApiClient client) {
      return new Intent(SIGN_IN_ACTION);
    }

    @Override
    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
      return new OptionalPendingResult<GoogleSignInResult>(new GoogleSignInResult(null), false);
    }

    @Override
    public PendingResult<Status> signOut(GoogleApiClient client) {
      return new PendingResult<Status>(new Status());
    }

    @Override
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
      if (data == null || data.getStringExtra("id") == null) {
        return new GoogleSignInResult(null);
      }
      return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra("id"),
          data.getStringExtra("email"), data.getStringExtra("displayName")));
    }
  };

  private Auth() {
  }
}
