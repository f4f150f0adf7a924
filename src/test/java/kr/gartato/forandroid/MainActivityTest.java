/*
 * Robolectric tests of MainActivity against the local test site that TestSite starts before each
 * test. Each test starts the activity and acts through its WebView client, chrome client,
 * JavaScript bridge, keys, buttons or activity results. It then checks the intents started, the
 * URL the WebView loaded, the posts made, the preferences and what the site recorded. The static
 * helpers are shared with other screens' tests; work that the activity posts to the main thread or
 * runs in AsyncTasks becomes visible only after idle or drainTasks.
 */
package kr.gartato.forandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.zxing.client.android.CaptureActivity;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kr.gartato.forandroid.database.ApiConfig;
import kr.gartato.forandroid.database.BookmarkDatabase;
import kr.gartato.forandroid.database.Prefs;
import kr.gartato.forandroid.memo.MemoMain;
import kr.gartato.forandroid.viewer.ViewerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** A login cookie as the site sets it: with an expiry, so the start's session-cookie clean keeps it. */
  static final String LOGIN = "UXID=1001; Expires=Thu, 31 Dec 2099 00:00:00 GMT";

  @Before
  public void setUp() {
    // Starting the site here gives every test an endpoint for the version check, popup, sync and
    // log calls that MainActivity makes when it starts.
    TestSite.start();
  }

  // ----- helpers shared with the other screens' tests -----

  /** The showing dialog whose message contains text, or null. */
  static Dialog dialog(String text) {
    // getShownDialogs also lists dialogs already dismissed, hence the isShowing check. Dialogs
    // without an android.R.id.message view, such as custom layouts, never match, and the first
    // match wins.
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      TextView message = d.findViewById(android.R.id.message);
      if (d.isShowing() && message != null && message.getText().toString().contains(text)) return d;
    }
    return null;
  }

  /** Clicks a dialog's button: android.R.id.button1 (positive) or button2 (negative). */
  static void click(Dialog d, int button) {
    // The idle afterwards lets whatever the button's handler posted run before the caller asserts.
    d.findViewById(button).performClick();
    idle();
  }

  static void idle() {
    // Runs the tasks now queued on the main looper, so posted UI work has happened by the time the
    // test checks.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits until every AsyncTask started so far has run and its result has been handed over. */
  static void drainTasks() {
    // SERIAL_EXECUTOR runs tasks one at a time in the order given, so the marker runs only after
    // every background step queued before it; the final idle then delivers the results those tasks
    // posted to the main thread.
    AtomicBoolean done = new AtomicBoolean();
    AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
    TestSite.idleUntil(done::get);
    idle();
  }

  static WebView web(Activity a) {
    return a.findViewById(R.id.webView);
  }

  static String url(Activity a) {
    return shadowOf(web(a)).getLastLoadedUrl();
  }

  static String home(Activity a) {
    // The expected home page: with device_id d1 it is baseUrl +
    // "?app_type=a&UDID=d1&appVer=3.7.4".
    return ApiConfig.baseUrl + "?app_type=a&UDID=" + Prefs.getPref(a, "device_id") + "&appVer=3.7.4";
  }

  /** Records the WebView's postUrl calls ("url body"), which Robolectric's WebView drops. */
  static List<String> posts(WebView web) throws Exception {
    List<String> posts = new ArrayList<>();
    Class<?> type = Class.forName("android.webkit.WebViewProvider");
    // Swaps the WebView's hidden provider for a proxy that records each postUrl as its URL, a
    // space and the body read as UTF-8, then forwards every call to the real provider. Call it
    // before the action; the returned list fills as posts happen.
    Object provider = ReflectionHelpers.getField(web, "mProvider");
    ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        (proxy, method, args) -> {
          if (method.getName().equals("postUrl")) posts.add(args[0] + " " + new String((byte[]) args[1], StandardCharsets.UTF_8));
          return method.invoke(provider, args);
        }));
    return posts;
  }

  static MainActivity start(Intent intent) {
    // setup() takes the activity through create, start, postCreate, resume and visible, so the
    // dialogs and page loads made at start have already begun.
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  static MainActivity start() {
    return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
  }

  private static Intent next(Activity a) {
    // Each call takes one started intent off the shadow's record, so the same intent is never seen
    // twice; it returns null when none is left.
    return shadowOf(a).getNextStartedActivity();
  }

  private static boolean route(MainActivity a, String url) {
    // Asks the WebView's client directly: true means the activity handled the URL itself, false
    // lets the WebView load it.
    return shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), url);
  }

  private static Object js(MainActivity a, String name, String... args) throws Exception {
    Object bridge = shadowOf(web(a)).getJavascriptInterface("HybridApp");
    Class<?>[] types = new Class<?>[args.length];
    java.util.Arrays.fill(types, String.class);
    // Finds the public method that takes as many Strings as were given, so an argument count that
    // matches no bridge method throws NoSuchMethodException.
    Method m = bridge.getClass().getMethod(name, types);
    m.setAccessible(true);
    Object result = m.invoke(bridge, (Object[]) args);
    // Lets any work the call posted run before the result is returned.
    idle();
    return result;
  }

  private static HashMap<String, String> passivityBookmark(String nvSrl, String neSrl) {
    // A passivity bookmark for user 1001 at scroll offset 500 and font size 19, the values the
    // sync test reads back from the site.
    HashMap<String, String> b = new HashMap<>();
    b.put("nvSrl", nvSrl);
    b.put("neSrl", neSrl);
    b.put("type", "scroll");
    b.put("font_size", "19");
    b.put("offset", "500");
    b.put("uxid", "1001");
    b.put("bookmarkType", "passivity");
    return b;
  }

  // ----- start -----

  @Test
  public void launcherOpensTheHomePage() {
    // IntroActivity must record introStart and finish before MainActivity starts. MainActivity
    // then turns the flag to introEnd, which is why a later start without the launcher reopens
    // lastUrl instead of the home page.
    Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
    Intent main = next(intro);
    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    assertTrue(intro.isFinishing());

    MainActivity a = start(main);
    assertEquals(home(a), url(a));
    assertEquals("introEnd", Prefs.getPref(a, "introCheck"));
    // Started again without the launcher, it reopens the last page.
    Prefs.setPref(a, "lastUrl", ApiConfig.baseUrl + "?menu=novel&id=100");
    assertEquals(ApiConfig.baseUrl + "?menu=novel&id=100", url(start()));
  }

  @Test
  public void firstRunOffersSignupOnce() throws Exception {
    // userId and pushKey must be set before start, because the signup answer posts them as UDID
    // and push_key.
    Prefs.setPref(RuntimeEnvironment.getApplication(), "userId", "dev1");
    Prefs.setPref(RuntimeEnvironment.getApplication(), "pushKey", "key1");
    MainActivity a = start();
    List<String> posts = posts(web(a));
    // button2 is the answer that posts the login page; posts.get(0) is the first post after the
    // recorder was installed.
    click(dialog("앱이 처음이신가요"), android.R.id.button2);
    assertEquals(ApiConfig.loginUrl + " type=a&UDID=dev1&push_key=key1", posts.get(0));

    ShadowDialog.reset();
    // A second start in the same process shows no signup dialog, so the first start left a record
    // that the offer was made.
    start();
    assertNull(dialog("앱이 처음이신가요"));
  }

  @Test
  public void versionCheckOffersOrForcesTheUpdate() {
    SiteServer site = TestSite.server();
    // The site reports a newer version than the app's 3.7.4, which brings up the update dialog.
    site.site.setProperty("version.version", "3.8.0");
    try {
      MainActivity a = start();
      // The check runs off the main thread, so the test waits for the dialog instead of asserting
      // straight away.
      TestSite.idleUntil(() -> dialog("새로운 버전이 있습니다") != null);
      TextView message = dialog("새로운 버전이 있습니다").findViewById(android.R.id.message);
      assertTrue(message.getText().toString().endsWith("업데이트 내용\n버그 수정"));
      click(dialog("새로운 버전이 있습니다"), android.R.id.button2);
      assertEquals("market://details?id=kr.gartato.forandroid", next(a).getDataString());
      assertTrue(a.isFinishing());

      // Asked once a day: a second start the same day asks nothing.
      ShadowDialog.reset();
      start();
      drainTasks();
      assertNull(dialog("새로운 버전"));

      // A forced update leaves no way but the market.
      site.site.setProperty("version.update", "1");
      // Clearing updateCheck removes the once-a-day record, so this start asks the site again.
      Prefs.setPref(a, "updateCheck", "");
      MainActivity b = start();
      drainTasks();
      Dialog forced = dialog("새로운 버전으로 업데이트 후 사용");
      assertEquals(View.GONE, forced.findViewById(android.R.id.button2).getVisibility());
      click(forced, android.R.id.button1);
      assertEquals("market://details?id=kr.gartato.forandroid", next(b).getDataString());
      assertTrue(b.isFinishing());
    } finally {
      // Restores the site's values so later tests start with no update pending.
      site.site.setProperty("version.version", "3.7.4");
      site.site.setProperty("version.update", "0");
    }
  }

  @Test
  public void resumesTheLastChapter() {
    Prefs.setPref(RuntimeEnvironment.getApplication(), "curNvSrl", 100);
    Prefs.setPref(RuntimeEnvironment.getApplication(), "curNeSrl", 1002);
    MainActivity a = start();
    // curNvSrl is already 0 while the dialog is still open, so the offer is made only once,
    // whichever answer is chosen.
    assertEquals(0, Prefs.getPrefInt(a, "curNvSrl"));
    click(dialog("보시던 작품이 있습니다"), android.R.id.button2);
    Intent viewer = next(a);
    assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
    assertEquals("100", viewer.getStringExtra("nvSrl"));
    assertEquals("1002", viewer.getStringExtra("neSrl"));
    // Opening the viewer marks viewPage as yes and loads the novel's page behind it.
    assertEquals("yes", Prefs.getPref(a, "viewPage"));
    assertEquals(ApiConfig.baseUrl + "?menu=novel&id=100", url(a));
  }

  @Test
  public void mainPopupIsShownAndClosed() {
    MainActivity a = start();
    View popup = a.findViewById(R.id.ly_all_popup);
    TestSite.idleUntil(() -> popup.getVisibility() == View.VISIBLE);
    // The popup image is sized to the WebView's width.
    assertEquals(web(a).getWidth(), a.findViewById(R.id.iv_pop_up).getLayoutParams().width);
    TextView closeLong = a.findViewById(R.id.tv_close_long);
    assertEquals("하루동안 보지 않기", closeLong.getText().toString());

    // The picture opens the ad's link.
    a.findViewById(R.id.iv_pop_up).performClick();
    assertEquals(ApiConfig.baseUrl + "?menu=event&id=7", url(a));
    assertEquals(View.GONE, popup.getVisibility());

    // "Don't show for a day" keeps it away on the next start, the same day.
    MainActivity b = start();
    View popupB = b.findViewById(R.id.ly_all_popup);
    TestSite.idleUntil(() -> popupB.getVisibility() == View.VISIBLE);
    b.findViewById(R.id.tv_close_long).performClick();
    Calendar c = Calendar.getInstance();
    // popLong holds the popup id 7, the text 1d, and the year, month (counted from 1) and day
    // joined with no padding, the three parts separated by !@#.
    assertEquals("7!@#1d!@#" + c.get(Calendar.YEAR) + (c.get(Calendar.MONTH) + 1) + c.get(Calendar.DAY_OF_MONTH),
        Prefs.getPref(b, "popLong"));
    assertEquals(View.GONE, popupB.getVisibility());
    MainActivity d = start();
    // drainTasks lets the popup request finish, so the GONE check does not come too early.
    drainTasks();
    assertEquals(View.GONE, d.findViewById(R.id.ly_all_popup).getVisibility());
  }

  @Test
  public void bookmarksAreSyncedToTheSite() {
    BookmarkDatabase db = new BookmarkDatabase(RuntimeEnvironment.getApplication());
    // One local bookmark and a UXID give the start something to sync.
    db.saveBookmark(passivityBookmark("100", "1002"));
    Prefs.setPref(RuntimeEnvironment.getApplication(), "UXID", "1001");
    // With the network down the sync fails and the bookmarks are kept for the next start.
    start();
    drainTasks();
    ProxySelector network = ProxySelector.getDefault();
    // Every connection now goes through a proxy at port 1 on this machine, so the sync request
    // fails and the bookmark stays local.
    ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 1)));
    try {
      click(dialog("책갈피 목록을 동기화"), android.R.id.button1);
      drainTasks();
    } finally {
      ProxySelector.setDefault(network);
    }
    assertNotNull(db.getPassivityBookmarks("1x1", "1001"));
    ShadowDialog.reset();
    start();
    click(dialog("책갈피 목록을 동기화"), android.R.id.button1);
    drainTasks();
    // Taken off the site again, so that later openings of this episode start at its top.
    Map<String, String> synced = TestSite.server().bookmarks.remove("1001:1002");
    assertEquals("500", synced.get("offset"));
    assertEquals("19", synced.get("font_size"));
    // After a successful sync, the local passivity bookmarks for user 1001 are gone.
    assertNull(db.getPassivityBookmarks("1x1", "1001"));
  }

  @Test
  public void pendingErrorLogIsSentOnStart() {
    BookmarkDatabase db = new BookmarkDatabase(RuntimeEnvironment.getApplication());
    // Sixteen records of the same request leave a pending error report, which the next start
    // offers to send.
    for (int i = 0; i < 16; i++) {
      db.checkNetworkRequest(ApiConfig.apiUrl + "?flood");
    }
    // Counting the site's logs first makes the new entry the one at that index.
    int logs = TestSite.server().logs.size();
    start();
    click(dialog("프로그램 오류가 발생하였습니다"), android.R.id.button1);
    drainTasks();
    Map<String, String> log = TestSite.server().logs.get(logs);
    assertEquals("/_App/error_log.php", log.get("path"));
    assertTrue(log.get("logText").startsWith(ApiConfig.apiUrl + "?flood "));
    // Sending clears the p network state.
    assertFalse(db.hasNetworkState("p"));
  }

  @Test
  public void deepLinksOpenTheViewerOrThePage() {
    // param links open the viewer at once, with nvSrl and neSrl as string extras.
    MainActivity a = start(new Intent(Intent.ACTION_VIEW, Uri.parse("gartato://param?nvSrl=200&neSrl=2003")));
    Intent viewer = next(a);
    assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
    assertEquals("200", viewer.getStringExtra("nvSrl"));
    assertEquals("2003", viewer.getStringExtra("neSrl"));

    MainActivity b = start(new Intent(Intent.ACTION_VIEW,
        Uri.parse("gartato://main?munLinkType=push&menu=novel&id=100")));
    // A push link drops munLinkType and appends the rest of its query after the home query, which
    // gives the double ampersand shown.
    assertEquals(ApiConfig.baseUrl + "?app_type=a&appVer=3.7.4&&menu=novel&id=100", url(b));

    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    // newIntent reuses the running activity. lodeUrl carries !@ in place of & so the URL survives
    // inside the outer query, and the & is restored before loading.
    c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("gartato://link?lodeUrl=" + ApiConfig.baseUrl + "?menu=novel!@id=300")));
    assertEquals(ApiConfig.baseUrl + "?menu=novel&id=300", url(c.get()));
    // A lodeUrl on another host goes to an outside app through an intent instead of loading in the
    // WebView.
    c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("gartato://link?lodeUrl=http://other.example/a")));
    assertEquals("http://other.example/a", next(c.get()).getDataString());
  }

  // ----- the WebView's links -----

  @Test
  public void siteLinksOpenTheViewerMemoAndQrScanner() throws Exception {
    MainActivity a = start();
    // The viewer intent's UXID comes from this cookie.
    CookieManager.getInstance().setCookie(ApiConfig.COOKIE_URL, LOGIN);
    // Waits past the half-second window so the first chapter tap is not taken for a double tap.
    Thread.sleep(510);
    assertTrue(route(a, ApiConfig.baseUrl + "?menu=novel&action=view&id=100&entry_id=1003"));
    Intent viewer = next(a);
    assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
    assertEquals("100", viewer.getStringExtra("nvSrl"));
    assertEquals("1003", viewer.getStringExtra("neSrl"));
    assertEquals("1001", viewer.getStringExtra("UXID"));
    // A second tap within half a second is dropped, unless the page unlocked double taps.
    assertTrue(route(a, ApiConfig.baseUrl + "?menu=novel&action=view&id=100&entry_id=1004"));
    assertNull(next(a));

    assertTrue(route(a, ApiConfig.baseUrl + "?action=memo"));
    assertEquals(MemoMain.class.getName(), next(a).getComponent().getClassName());

    assertTrue(route(a, ApiConfig.baseUrl + "?action=qrcode"));
    // Without the camera permission the qrcode link only asks for it; once granted, the same link
    // opens the scanner.
    assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    assertTrue(route(a, ApiConfig.baseUrl + "?action=qrcode"));
    assertEquals(CaptureActivity.class.getName(), next(a).getComponent().getClassName());

    // The login link is posted with the device and push key, in place of the page's own load.
    Prefs.setPref(a, "userId", "dev1");
    Prefs.setPref(a, "pushKey", "key1");
    List<String> posts = posts(web(a));
    assertTrue(route(a, ApiConfig.loginUrl));
    assertEquals(ApiConfig.loginUrl + " type=a&UDID=dev1&push_key=key1", posts.get(0));

    // A plain novel page is not overridden, so the WebView loads it itself.
    assertFalse(route(a, ApiConfig.baseUrl + "?menu=novel&id=100"));
  }

  @Test
  public void outsideLinksLeaveTheApp() {
    MainActivity a = start();
    // The payment link below reads this cookie's UXID, which shows up as payuxid.
    CookieManager.getInstance().setCookie(ApiConfig.COOKIE_URL, LOGIN);
    assertTrue(route(a, "mailto:help@webnovel.example"));
    assertEquals(Intent.ACTION_SENDTO, next(a).getAction());
    assertTrue(route(a, "market://details?id=some.app"));
    assertEquals("market://details?id=some.app", next(a).getDataString());
    assertTrue(route(a, "intent://send#Intent;package=com.kakao.talk;end"));
    assertEquals("market://details?id=com.kakao.talk", next(a).getDataString());
    assertTrue(route(a, ApiConfig.baseUrl + "?menu=payment"));
    assertEquals(ApiConfig.paymentUrl + "?menu=order_mobile&payuxid=1001", next(a).getDataString());
    assertTrue(route(a, "http://other.example/?mmuntar=blank"));
    assertEquals("http://other.example/?mmuntar=blank", next(a).getDataString());

    // The favourite page: a tab is remembered and the favourites link opens it.
    assertFalse(route(a, ApiConfig.favorAltUrl2));
    assertTrue(route(a, ApiConfig.homeUrl));
    assertEquals(ApiConfig.favorAltUrl2, url(a));

    // A link into an app that no activity answers leaves the app running on its page.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertTrue(route(a, "intent://scan/#Intent;scheme=zxing;package=com.google.zxing.client.android;end"));
    assertFalse(a.isFinishing());
  }

  @Test
  public void googleLoginPostsTheSignedInAccount() throws Exception {
    MainActivity a = start();
    List<String> posts = posts(web(a));
    assertTrue(route(a, ApiConfig.baseUrl + "?mmuntar=blank&action=login_ios_google"));
    // The login link starts sign-in for a result, with request code 9001.
    ShadowActivity.IntentForResult signIn = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(Auth.SIGN_IN_ACTION, signIn.intent.getAction());
    assertEquals(9001, signIn.requestCode);
    Intent result = new Intent().putExtra("id", "g42").putExtra("email", "r@mail.example").putExtra("displayName", "Reader");
    // Feeding the result straight to onActivityResult skips the real sign-in; id, email and
    // displayName are posted as mbId, mbEmail and mbNick with siteType G.
    a.onActivityResult(9001, Activity.RESULT_OK, result);
    assertEquals(ApiConfig.loginPostUrl + " siteType=G&mbId=g42&mbEmail=r@mail.example&mbNick=Reader", posts.get(0));
  }

  @Test
  public void fileChooserHandsThePickedFileToThePage() {
    MainActivity a = start();
    List<Uri[]> picked = new ArrayList<>();
    // picked::add is the callback the page would hold; returning true means the activity took over
    // the chooser.
    assertTrue(shadowOf(web(a)).getWebChromeClient().onShowFileChooser(web(a), picked::add, null));
    ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
    Uri photo = Uri.parse("content://media/external/images/media/7");
    // The result's data Uri is handed back as a one-element array.
    a.onActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(photo));
    assertArrayEquals(new Uri[] {photo}, picked.get(0));
  }

  // ----- the app's own controls -----

  @Test
  public void bottomBarNavigates() {
    MainActivity a = start();
    a.findViewById(R.id.main_bottom_web_navi_favor_imageButton).performClick();
    assertEquals(ApiConfig.homeUrl, url(a));
    // Back calls goBack only when the WebView reports history, so history is set here.
    shadowOf(web(a)).setCanGoBack(true);
    a.findViewById(R.id.main_bottom_web_navi_back_imageButton).performClick();
    assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
    a.findViewById(R.id.main_bottom_web_navi_home_imageButton).performClick();
    assertEquals(home(a), url(a));
    a.findViewById(R.id.main_bottom_web_navi_refresh_imageButton).performClick();
    assertEquals(1, shadowOf(web(a)).getReloadInvocations());
    a.findViewById(R.id.main_bottom_info_imageButton).performClick();
    ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(SettingActivity.class.getName(), settings.intent.getComponent().getClassName());
    // Settings opens for a result, with request code 2.
    assertEquals(2, settings.requestCode);
  }

  @Test
  public void backKeyGoesBackOrAsksToExit() throws Exception {
    MainActivity a = start();
    web(a).loadUrl(ApiConfig.baseUrl + "?menu=novel&id=100");
    shadowOf(web(a)).setCanGoBack(true);
    // With history, Back goes back and returns true without asking.
    assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, null));
    assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
    assertNull(dialog("종료 하시겠습니까?"));
    // A second press at once asks to exit.
    assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, null));
    click(dialog("종료 하시겠습니까?"), android.R.id.button2);
    // button2 declines, so the activity keeps running.
    assertFalse(a.isFinishing());

    // With no history it goes home; on the home page it asks to exit.
    Thread.sleep(600);
    shadowOf(web(a)).setCanGoBack(false);
    a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
    // With no history and not on the home page, Back loads the home page.
    assertEquals(home(a), url(a));
    Thread.sleep(600);
    a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
    click(dialog("종료 하시겠습니까?"), android.R.id.button1);
    assertTrue(a.isFinishing());
  }

  @Test
  public void viewerResultsChooseThePage() {
    MainActivity a = start();
    // Request code 1 is the viewer's result; with no data the favourites home page loads.
    a.onActivityResult(1, Activity.RESULT_OK, null);
    assertEquals(ApiConfig.homeUrl, url(a));
    a.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("key", "recom").putExtra("nvSrl", "100"));
    // recom opens the board's write form with the novel as recomm_nvsrl.
    assertEquals(ApiConfig.baseUrl + "?menu=board&action=write&boSrl=88&recomm_nvsrl=100", url(a));
    a.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("key", "moveUrl").putExtra("url", ApiConfig.baseUrl + "?menu=x"));
    assertEquals(ApiConfig.baseUrl + "?menu=x", url(a));
    a.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("key", "login"));
    assertEquals(ApiConfig.loginUrl, url(a));
    a.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("key", "auth"));
    assertEquals(ApiConfig.baseUrl + "?app_type=a&menu=member&action=membership&step=korea", url(a));
    // reload refreshes a novel page only.
    a.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("key", "reload").putExtra("nvSrl", "200"));
    // reload is ignored here because the current page is not novel 200.
    assertEquals(ApiConfig.baseUrl + "?app_type=a&menu=member&action=membership&step=korea", url(a));
    web(a).loadUrl(ApiConfig.baseUrl + "?menu=novel&id=200&page=2");
    a.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("key", "reload").putExtra("nvSrl", "200"));
    // On that novel's page, reload loads the bare novel URL and drops page=2.
    assertEquals(ApiConfig.baseUrl + "?menu=novel&id=200", url(a));
    // logingError offers the chapter the viewer was on.
    Prefs.setPref(a, "curNvSrl", 300);
    Prefs.setPref(a, "curNeSrl", 3002);
    a.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("key", "logingError"));
    click(dialog("보시던 작품이 있습니다"), android.R.id.button2);
    assertEquals("3002", next(a).getStringExtra("neSrl"));
    // Like the offer made at start, this clears curNvSrl.
    assertEquals(0, Prefs.getPrefInt(a, "curNvSrl"));
  }

  @Test
  public void javascriptBridgeCalls() throws Exception {
    MainActivity a = start();
    // The bridge is for the site's scripts: a secure page takes no script over plain http.
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web(a).getSettings().getMixedContentMode());
    // pushKeySend later stores this cookie's UXID as the UXID preference.
    CookieManager.getInstance().setCookie(ApiConfig.COOKIE_URL, LOGIN);
    js(a, "memoAction");
    assertEquals(MemoMain.class.getName(), next(a).getComponent().getClassName());
    js(a, "outLink", "http://other.example/event");
    assertEquals("http://other.example/event", next(a).getDataString());
    js(a, "outLink", "http://other.example/?ref=", "dev");
    // With a second argument of dev, outLink appends = and the device_id to the link.
    assertEquals("http://other.example/?ref=dev=" + Prefs.getPref(a, "device_id"), next(a).getDataString());

    js(a, "bookmark_list", "100");
    // With no local bookmark for novel 100, a message dialog appears instead of a page load.
    assertNotNull(dialog("북마크가 존재하지 않습니다."));
    new BookmarkDatabase(a).saveBookmark(passivityBookmark("100", "1003"));
    js(a, "bookmark_list", "100");
    // The saved episode ids go into NeSrlList after the list URL.
    assertEquals(ApiConfig.bookmarkListUrl + "&NeSrlList=1003&nvSrl=100", url(a));

    Prefs.setPref(a, "pushKey", "key9");
    js(a, "pushKeySend");
    drainTasks();
    // The site records push keys by device id.
    assertEquals("key9", TestSite.server().pushKeys.get(Prefs.getPref(a, "device_id")).get("push_key"));
    assertEquals("1001", Prefs.getPref(a, "UXID"));

    // Unlocked, two quick taps on chapters both open (the last started comes first).
    js(a, "doubleClickUnLock");
    route(a, ApiConfig.baseUrl + "?menu=novel&action=view&id=100&entry_id=1001");
    route(a, ApiConfig.baseUrl + "?menu=novel&action=view&id=100&entry_id=1002");
    assertEquals("1002", next(a).getStringExtra("neSrl"));
    assertEquals("1001", next(a).getStringExtra("neSrl"));
    // The unlock is kept as the doubleClickUnLock preference.
    assertTrue(Prefs.getPrefBoolean(a, "doubleClickUnLock"));

    js(a, "cleanCookie");
    // cleanCookie leaves no cookie for the site.
    assertNull(CookieManager.getInstance().getCookie(ApiConfig.COOKIE_URL));
  }

  @Test
  public void javascriptAlertAndConfirmAreDialogs() {
    MainActivity a = start();
    // A JsResult with an empty receiver lets the test read whether confirm or cancel was called.
    JsResult alert = new JsResult(r -> { });
    assertTrue(shadowOf(web(a)).getWebChromeClient().onJsAlert(web(a), ApiConfig.baseUrl, "저장되었습니다", alert));
    click(dialog("저장되었습니다"), android.R.id.button1);
    // The positive button confirms the alert.
    assertTrue(alert.getResult());
    JsResult confirm = new JsResult(r -> { });
    assertTrue(shadowOf(web(a)).getWebChromeClient().onJsConfirm(web(a), ApiConfig.baseUrl, "삭제할까요?", confirm));
    click(dialog("삭제할까요?"), android.R.id.button2);
    // The negative button cancels the confirm.
    assertTrue(shadowOf(confirm).wasCancelled());
  }
}
