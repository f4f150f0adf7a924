package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

/** Stand-in for Google Play services' client: it connects to nothing, so it never fails. */
public class GoogleApiClient {
  public interface OnConnectionFailedListener {
    void onConnectionFailed(ConnectionResult result);
  }

  public static final class Builder {
    public Builder(Context context) {
    }

    public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
      return this;
    }

    public Builder addApi(Api<?> api) {
      return this;
    }

    public <O> Builder addApi(Api<O> api, O options) {
      return this;
    }

    public GoogleApiClient build() {
      return new GoogleApiClient();
    }
  }
}
