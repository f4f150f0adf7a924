/*
 * When Firebase issues a new push token, onTokenRefresh reads it and hands it to sendRegistration.
 * sendRegistration posts the token to the push registration URL through WebClient, together with a
 * device identifier and the UXID stored in Prefs, then saves the identifier and token back into
 * Prefs under "userId" and "pushKey".
 */
package kr.gartato.forandroid;

import android.os.Build;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.HashMap;
import java.util.Map;

import kr.gartato.forandroid.database.ApiConfig;
import kr.gartato.forandroid.database.Prefs;
import kr.gartato.forandroid.database.WebClient;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
  private void sendRegistration(String strPushKey) {
    String serial = null;
    serial = Settings.Secure.getString(getContentResolver(),
        Settings.Secure.ANDROID_ID);

    // ANDROID_ID is preferred; only when it is null is Build.SERIAL read by reflection, and if
    // that lookup throws, the literal string "null" becomes the identifier.
    if (serial == null) {
      try {
        serial = (String) Build.class.getField("SERIAL").get(null);
      } catch (Exception ignored) {
        ignored.printStackTrace();
        serial = "null";
      }
    }
    String userId = serial;

    String currentUxid;
    currentUxid = Prefs.getString(getApplicationContext(), "UXID");
    // A missing or empty stored UXID is sent as "0", so the server always receives some value for
    // it.
    if (currentUxid == null || currentUxid.equals(""))
      currentUxid = "0";

    String strInput = "";

    Map<String, String> loginInfoMap = new HashMap<String, String>();
    Map<String, String> loginErrorMap = new HashMap<String, String>();

    loginErrorMap.put("errorCode", "");
    loginInfoMap.put("UXID", currentUxid);
    loginInfoMap.put("UDID", userId);
    loginInfoMap.put("push_key", strPushKey);
    loginInfoMap.put("type", "a");

    WebClient wc;
    wc = new WebClient(ApiConfig.PUSH_REGISTER_URL);
    wc.requestXmlArray(strInput, loginInfoMap, loginErrorMap, "item", "UTF-8");

    // These writes run after the request call returns, whatever the server answered.
    Prefs.putString(getApplicationContext(), "userId", userId);
    Prefs.putString(getApplicationContext(), "pushKey", strPushKey);
  }

  @Override
  public void onTokenRefresh() {
    String strPushKey = FirebaseInstanceId.getInstance().getToken();
    sendRegistration(strPushKey);
  }
}
