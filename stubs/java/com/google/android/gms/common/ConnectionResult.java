package com.google.android.gms.common;

/** Stand-in for Google Play services' connection failure report; the stand-in client never fails. */
public final class ConnectionResult {
}
