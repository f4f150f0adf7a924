package com.google.android.gms.common.api;

/** Stand-in for a Google Play services API handle, added to a GoogleApiClient; O is its options. */
public final class Api<O> {
}
