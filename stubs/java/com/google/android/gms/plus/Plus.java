package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

/** Stand-in for the Google+ API handle, which MainActivity adds to its sign-in client; it does nothing. */
public final class Plus {
  public static final Api<Void> API = new Api<Void>();
}
