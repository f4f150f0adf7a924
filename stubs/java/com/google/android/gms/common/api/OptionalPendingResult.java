package com.google.android.gms.common.api;

/** Stand-in for Google Play services' result that may already be done (silent sign-in). */
public class OptionalPendingResult<R> extends PendingResult<R> {
  private final boolean done;

  public OptionalPendingResult(R result, boolean done) {
    super(result);
    this.done = done;
  }

  public boolean isDone() {
    return done;
  }

  public R get() {
    return result;
  }
}
