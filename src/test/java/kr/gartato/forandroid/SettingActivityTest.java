/*
 * Drives SettingActivity under Robolectric against the local SiteServer that TestSite runs. It
 * checks the screen's actions end to end: sending stored error and connection logs, resetting app
 * info, and handing a scanned QR code back to MainActivity. Each test sets up BookmarkDatabase,
 * Prefs or CookieManager, opens the screen with start(), clicks a row and confirms its dialogs
 * through MainActivityTest's helpers. It then checks what reached the server's shared logs list,
 * or the result the activity finished with.
 */
package kr.gartato.forandroid;

import static kr.gartato.forandroid.MainActivityTest.click;
import static kr.gartato.forandroid.MainActivityTest.dialog;
import static kr.gartato.forandroid.MainActivityTest.drainTasks;
import static kr.gartato.forandroid.MainActivityTest.home;
import static kr.gartato.forandroid.MainActivityTest.posts;
import static kr.gartato.forandroid.MainActivityTest.url;
import static kr.gartato.forandroid.MainActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;

import com.google.zxing.client.android.CaptureActivity;

import java.util.List;
import java.util.Map;

import kr.gartato.forandroid.database.ApiConfig;
import kr.gartato.forandroid.database.BookmarkDatabase;
import kr.gartato.forandroid.database.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
  @Before
  public void setUp() {
    TestSite.start();
    // errorReportsAreSent expects every log sent while this cookie is set to carry uxid 1001.
    CookieManager.getInstance().setCookie(ApiConfig.COOKIE_URL, MainActivityTest.LOGIN);
  }

  private static SettingActivity start() {
    // setup() runs the activity through create, start and resume, so its views exist before
    // findViewById is called.
    return Robolectric.buildActivity(SettingActivity.class).setup().get();
  }

  @Test
  public void errorReportsAreSent() {
    BookmarkDatabase db = new BookmarkDatabase(RuntimeEnvironment.getApplication());
    // DatabaseTest shows the sixteenth identical request is refused and kept as state "p", so this
    // loop leaves one such entry. updatePendingState("n") then moves it to "n", the state the
    // error report sends.
    for (int i = 0; i < 16; i++) {
      db.checkNetworkRequest(ApiConfig.apiUrl + "?flood");
    }
    db.updatePendingState("n");
    db.logApiCall(ApiConfig.apiUrl + "?a", "reply a");
    db.logApiCall(ApiConfig.apiUrl + "?b", "reply b");
    // A stored login error is expected to be sent and then cleared to "" at the end of the test.
    Prefs.setPref(RuntimeEnvironment.getApplication(), "loginError", "login failed");
    List<Map<String, String>> logs = TestSite.server().logs;
    // The server's logs list outlives each test, so only the entries added after this index are
    // checked.
    int before = logs.size();

    SettingActivity s = start();
    // Clicking the error row brings up three confirmation dialogs in turn, and each is accepted
    // with button1, the positive button.
    s.findViewById(R.id.ly_error).performClick();
    click(dialog("로그인 화면 오류"), android.R.id.button1);
    click(dialog("예기치 않은 종료"), android.R.id.button1);
    click(dialog("통신 전송 로그"), android.R.id.button1);
    // The sends run as background tasks, so they must finish before the list is counted.
    drainTasks();

    // Four posts: one for the login error, one for the refused flood request and one for each of
    // the two API calls.
    assertEquals(before + 4, logs.size());
    StringBuilder sent = new StringBuilder();
    for (Map<String, String> log : logs.subList(before, logs.size())) {
      assertEquals("1001", log.get("uxid"));
      // error_log posts have no connectUrl, so it joins as the text "null" in the lines checked
      // below.
      sent.append(log.get("path")).append(' ').append(log.get("connectUrl")).append(' ').append(log.get("logText")).append('\n');
    }
    assertTrue(sent.toString(), sent.toString().contains("/_App/error_log.php null loginPageError : login failed\n"));
    assertTrue(sent.toString(), sent.toString().contains("/_App/error_log.php null " + ApiConfig.apiUrl + "?flood "));
    assertTrue(sent.toString(), sent.toString().contains("/_App/connect_log.php " + ApiConfig.apiUrl + "?a reply a\n"));
    assertTrue(sent.toString(), sent.toString().contains("/_App/connect_log.php " + ApiConfig.apiUrl + "?b reply b\n"));
    assertEquals("", Prefs.getPref(s, "loginError"));
  }

  @Test
  public void loginErrorIsSentWithNoLoginCookie() {
    // With no cookies at all, the login error must still be sent even though no user is attached.
    CookieManager.getInstance().removeAllCookie();
    Prefs.setPref(RuntimeEnvironment.getApplication(), "loginError", "login failed");
    List<Map<String, String>> logs = TestSite.server().logs;
    int before = logs.size();
    start().findViewById(R.id.ly_error).performClick();
    click(dialog("로그인 화면 오류"), android.R.id.button1);
    drainTasks();
    assertEquals(before + 1, logs.size());
    // The sent text is "loginPageError : " followed by the stored pref value.
    assertEquals("loginPageError : login failed", logs.get(before).get("logText"));
  }

  @Test
  public void resetAppInfoClearsCookiesAndReloadsHome() {
    SettingActivity s = start();
    s.findViewById(R.id.ly_clean).performClick();
    click(dialog("앱 정보를 초기화"), android.R.id.button1);
    // Resetting removes the cookies and finishes with RESULT_OK and no data intent, which
    // MainActivity handles below.
    assertNull(CookieManager.getInstance().getCookie(ApiConfig.COOKIE_URL));
    assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
    assertNull(shadowOf(s).getResultIntent());
    assertTrue(s.isFinishing());

    MainActivity a = MainActivityTest.start();
    web(a).loadUrl(ApiConfig.baseUrl + "?menu=novel&id=100");
    // Request code 2 with RESULT_OK and null data makes MainActivity clear the WebView history and
    // go back home, even though a novel page is loaded.
    a.onActivityResult(2, Activity.RESULT_OK, null);
    assertTrue(shadowOf(web(a)).wasClearHistoryCalled());
    assertEquals(home(a), url(a));
  }

  @Test
  public void qrScanResultReachesTheMainScreen() throws Exception {
    // With the camera permission already granted, the click goes straight to the scanner, which
    // getNextStartedActivityForResult can then see.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    SettingActivity s = start();
    s.findViewById(R.id.ly_qrcode).performClick();
    ShadowActivity.IntentForResult scan = shadowOf(s).getNextStartedActivityForResult();
    assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
    assertEquals("QR_CODE_MODE", scan.intent.getStringExtra("SCAN_MODE"));
    Intent scanned = new Intent().putExtra("SCAN_RESULT", "http://novel.webnovel.example/300");
    // The scanner's reply is passed back to SettingActivity, which finishes with RESULT_OK and
    // hands the scan on as its own result intent.
    shadowOf(s).receiveResult(scan.intent, Activity.RESULT_OK, scanned);
    assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
    assertTrue(s.isFinishing());

    // The main screen opens the novel's page with the device id; another link opens outside.
    MainActivity a = MainActivityTest.start();
    List<String> posts = posts(web(a));
    a.onActivityResult(2, Activity.RESULT_OK, shadowOf(s).getResultIntent());
    // The scanned site link ending in /300 is rewritten to the baseUrl novel page with id=300 and
    // loaded as a POST whose body is UDID= plus the stored device id.
    assertEquals(ApiConfig.baseUrl + "?menu=novel&id=300 UDID=" + Prefs.getPref(a, "device_id"), posts.get(0));
    a.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://other.example/x"));
    // A link on another host is not loaded in the WebView; it is handed to an outside activity as
    // the intent's data.
    assertEquals("https://other.example/x", shadowOf(a).getNextStartedActivity().getDataString());
    // So does a link on another host that only has the site's domain in its name: no device id is posted to it.
    a.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "http://webnovel.example.other.example/x"));
    assertEquals("http://webnovel.example.other.example/x", shadowOf(a).getNextStartedActivity().getDataString());
    // Only the first scan produced a POST, so neither foreign link got the device id.
    assertEquals(1, posts.size());
  }
}
