package com.google.android.gms.common.api;

/** Stand-in for Google Play services' call status (sign-out's result). */
public final class Status {
}
