package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/** Stand-in for Google Play services' sign-in calls; Auth.GoogleSignInApi implements them. */
public interface GoogleSignInApi {
  Intent getSignInIntent(GoogleApiClient client);

  OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client);

  PendingResult<Status> signOut(GoogleApiClient client);

  GoogleSignInResult getSignInResultFromIntent(Intent data);
}
