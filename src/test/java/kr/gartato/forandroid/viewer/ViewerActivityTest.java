/*
 * Runs ViewerActivity under Robolectric against the site server, opening episodes by intent. The
 * tests cover layout in scroll and paged modes, page turns by touch and keys, part loading,
 * bookmarks, setting changes, load errors, timeouts, rotation and release of resources. open waits
 * for the episode values, then frame draws the window and idles, so work posted by drawing has run
 * before any assert. Viewer settings are written straight to the viewerPrefs file before a viewer
 * opens, and private fields such as currentPage and pageCount are read by reflection through
 * field. The controller field keeps the last started activity's controller for lifecycle calls.
 */
package kr.gartato.forandroid.viewer;

import static kr.gartato.forandroid.viewer.ViewerSettingTest.closeSettings;
import static kr.gartato.forandroid.viewer.ViewerSettingTest.openSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.gartato.forandroid.TestSite;
import kr.gartato.forandroid.database.ApiConfig;
import kr.gartato.forandroid.database.BookmarkDatabase;
import kr.gartato.forandroid.database.Prefs;
import kr.gartato.forandroid.textjustify.TextViewEx;
import site.SiteServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {
  /**
   * Preference file for the viewer settings these tests set, such as gartato_page1 for paged mode
   * and gartato_page_view for two pages per screen.
   */
  private final SharedPreferences viewerPrefs =
      RuntimeEnvironment.getApplication().getSharedPreferences("com.gartato.tr.auth.pref1", 0);
  /**
   * Replaced by every start, so lifecycle calls act on the viewer opened last.
   */
  private ActivityController<ViewerActivity> controller;

  @Before
  public void setUp() {
    TestSite.start();
    // Signs the reader in as 1001 through the site cookie; tests that need no cookie remove it.
    CookieManager.getInstance().setCookie(ApiConfig.COOKIE_URL, "UXID=1001");
  }

  private ViewerActivity start(String nvSrl, String neSrl) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class);
    // The viewer takes its reader, novel and episode from these extras.
    intent.putExtra("UXID", "1001");
    intent.putExtra("nvSrl", nvSrl);
    intent.putExtra("neSrl", neSrl);
    // setup takes the activity through create, start and resume, so it is on screen when returned,
    // though the episode may still be loading.
    controller = Robolectric.buildActivity(ViewerActivity.class, intent).setup();
    return controller.get();
  }

  /** Opens the episode and waits for entry-view, its layout and the first drawn frame. */
  private ViewerActivity open(String nvSrl, String neSrl) {
    ViewerActivity viewer = start(nvSrl, neSrl);
    // getValues stays null until the episode's data have arrived, as the unbought-episode test
    // shows.
    TestSite.idleUntil(() -> viewer.getValues() != null);
    frame(viewer);
    return viewer;
  }

  /** Draws the window as a frame would, then runs what the drawing and the next 200 ms posted. */
  static void frame(Activity activity) {
    // A 1x1 bitmap is enough, since only the draw pass and what it posts matter, not the pixels.
    activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
  }

  static void touch(View view, float downX, float upX) {
    long t = SystemClock.uptimeMillis();
    // Down and up at y 100, 50 ms apart: equal downX and upX make a tap, different ones a
    // horizontal swipe.
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, downX, 100, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, upX, 100, 0));
    // idle runs what the gesture posted, such as the page change.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static boolean key(ViewerActivity viewer, int keyCode) {
    // Calls onKeyDown directly and idles 600 ms so that delayed key work has run; the return value
    // tells whether the viewer consumed the key.
    boolean handled = viewer.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    return handled;
  }

  /** The latest alert shown, leaving out the progress dialogs. */
  private static AlertDialog alert() {
    List<android.app.Dialog> shown = ShadowAlertDialog.getShownDialogs();
    // Scans from the newest dialog back and returns the first one still showing, or null.
    for (int i = shown.size() - 1; i >= 0; i--) {
      // ProgressDialog is itself an AlertDialog, so it must be left out explicitly for the loading
      // dialog never to be returned.
      if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog
          && !(shown.get(i) instanceof android.app.ProgressDialog)) {
        return (AlertDialog) shown.get(i);
      }
    }
    return null;
  }

  private static void click(AlertDialog alert, int which) {
    alert.getButton(which).performClick();
    // idle lets the button's handler, and what it posts, run.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static Object field(ViewerActivity viewer, String name) {
    try {
      Field f = ViewerActivity.class.getDeclaredField(name);
      // The fields read are private; a wrong name fails the test with an AssertionError.
      f.setAccessible(true);
      return f.get(viewer);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  private static int page(ViewerActivity viewer) {
    return (Integer) field(viewer, "currentPage");
  }

  private static String text(TextView view) {
    return view.getText().toString();
  }

  private void pagedMode() {
    // commit writes at once, so a viewer opened next sees paged mode.
    viewerPrefs.edit().putInt("gartato_page1", 1).commit();
  }

  @Test
  public void mainActivityOpensTheEpisodeWithItsTextAndPicturesInScrollMode() {
    // As MainActivity does: the UXID comes with the extras (no cookie here) and viewPage is "yes".
    CookieManager.getInstance().removeAllCookies(null);
    Prefs.setPref(RuntimeEnvironment.getApplication(), "viewPage", "yes");
    ViewerActivity viewer = open("100", "1002");

    // Opening records a read of 1002 by reader 1001 on the server and stores the current novel and
    // episode in Prefs, and viewPage is set back to "no".
    assertTrue(TestSite.server().reads.contains("1001:1002"));
    assertEquals(100, Prefs.getInt(viewer, "curNvSrl"));
    assertEquals(1002, Prefs.getInt(viewer, "curNeSrl"));
    assertEquals("1002", Prefs.getString(viewer, "neSrl"));
    assertEquals("no", Prefs.getString(viewer, "viewPage"));
    assertFalse(((android.app.Dialog) field(viewer, "loadingDialog")).isShowing());

    // The text before the first picture, then picture 1, the text after it, picture 2 and the rest.
    assertTrue(text(viewer.leftTextView).startsWith("문 너머에는 그림 한 장이"));
    // Five children: text, picture, text, picture, text.
    assertEquals(5, viewer.contentLayout.getChildCount());
    ImageView picture = (ImageView) viewer.contentLayout.getChildAt(1);
    // Picture views take ids from 28672 and later text views from 32768, each counted from 1 in
    // episode order.
    assertEquals(28672 + 1, picture.getId());
    // A positive height shows that the picture was sized and not left at zero.
    assertTrue(picture.getLayoutParams().height > 0);
    TextViewEx after = (TextViewEx) viewer.findViewById(32768 + 1);
    assertTrue(text(after).trim().startsWith("유나가 손을 뻗자"));
    assertTrue(text((TextView) viewer.findViewById(32768 + 2)).contains("작가의 말"));
    // With the whole episode in one part, the end-of-episode screen is visible.
    assertEquals(View.VISIBLE, viewer.findViewById(kr.gartato.forandroid.R.id.ly_benner).getVisibility());
  }

  @Test
  public void resumingInScrollModeKeepsTheTextBeforeTheFirstPictureInTheFirstView() {
    ViewerActivity viewer = open("100", "1002");
    String first = text(viewer.leftTextView);
    // After a pause, a resume and a frame, the first view and the text after picture 1 must be
    // unchanged.
    controller.pause().resume();
    frame(viewer);
    assertEquals(first, text(viewer.leftTextView));
    assertTrue(text((TextView) viewer.findViewById(32768 + 1)).trim().startsWith("유나가 손을 뻗자"));
  }

  @Test
  public void pagedModeShowsOnePageAndItsPictures() {
    pagedMode();
    ViewerActivity viewer = open("100", "1002");

    // More than one page, so the first page holds only the opening, and the text found in the last
    // scroll-mode view (32768 + 2) is not on it.
    assertTrue((Integer) field(viewer, "pageCount") > 1);
    assertTrue(text(viewer.leftTextView).startsWith("문 너머에는"));
    assertFalse(text(viewer.leftTextView).contains("작가의 말"));
    // The page's pictures lie over the page, in the single-page overlay.
    assertTrue(((android.view.ViewGroup) field(viewer, "leftOverlay")).getChildCount() > 0);
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a device, so rows wrap
  public void pagedModeShowsEachCharacterOfTheEpisodeOnceInOrder() {
    pagedMode();
    ViewerActivity viewer = open("100", "1003");
    View content = viewer.findViewById(kr.gartato.forandroid.R.id.viewer_all_content_linearLayout);
    // Starting from -1, the loop records each page once and stops when a tap leaves the page
    // unchanged; with pages 0, 1 and 2 it appends all three and ends when the tap on page 2 keeps
    // page 2.
    StringBuilder pages = new StringBuilder();
    // A tap on the right third turns the page; past the last one the page stays.
    for (int page = -1; page != page(viewer); touch(content, content.getWidth() - 5, content.getWidth() - 5)) {
      page = page(viewer);
      pages.append(ReadAloudTest.shown(viewer));
    }
    // Every character of bookContent, white space aside, shows exactly once and in order across
    // the pages.
    assertEquals(((String) field(viewer, "bookContent")).replaceAll("\\s", ""), pages.toString());
  }

  @Test
  @Config(qualifiers = "xlarge")
  public void dualPageModeShowsTwoPagesSideBySide() {
    // Paged mode with two pages per screen, on an xlarge screen.
    viewerPrefs.edit().putInt("gartato_page1", 1).putInt("gartato_page_view", 2).commit();
    ViewerActivity viewer = open("300", "3001");
    View content = viewer.findViewById(kr.gartato.forandroid.R.id.viewer_all_content_linearLayout);
    // One tap turns a whole spread, so the current page goes from 0 to 2.
    touch(content, content.getWidth() - 5, content.getWidth() - 5);

    assertEquals(2, page(viewer));
    assertEquals(View.VISIBLE, viewer.rightTextView.getVisibility());
    String left = text(viewer.leftTextView);
    String right = text(viewer.rightTextView);
    String book = (String) field(viewer, "bookContent");
    assertFalse(left.isEmpty());
    assertFalse(right.isEmpty());
    // The right page goes on where the left one stops.
    int leftStart = book.indexOf(left.substring(0, 60));
    // The left page's first 60 characters are found past index 0, since page 2 is not the first.
    assertTrue(leftStart > 0);
    // The right page must start after the point where the left page's last 60 characters begin, so
    // it continues the left page and does not repeat it.
    assertTrue(book.indexOf(right.substring(0, 60)) > leftStart + left.length() - 60);
    int[] leftAt = new int[2];
    int[] rightAt = new int[2];
    viewer.leftTextView.getLocationInWindow(leftAt);
    viewer.rightTextView.getLocationInWindow(rightAt);
    assertTrue(viewer.rightTextView.getWidth() > 0);
    // The right view lies wholly to the right of the left one.
    assertTrue(rightAt[0] >= leftAt[0] + viewer.leftTextView.getWidth());
  }

  @Test
  public void aLongEpisodeLoadsItsPartsAsYouScrollDown() {
    ViewerActivity viewer = open("300", "3001");
    // One flag per part, set to 1 once loaded: 3001 comes in three parts, only the first is loaded
    // at open, and the second part's view stays hidden until it loads.
    int[] loaded = (int[]) field(viewer, "pageLoadedFlags");
    assertEquals(3, loaded.length);
    assertEquals(1, loaded[0]);
    assertEquals(0, loaded[1]);
    assertEquals(View.GONE, viewer.findViewById(32768 + 1).getVisibility());

    // Scrolling to the bottom of the content and drawing a frame loads the next part.
    viewer.scrollView.scrollTo(0, viewer.scrollView.getChildAt(0).getHeight());
    frame(viewer);
    assertEquals(1, loaded[1]);
    assertEquals(0, loaded[2]);
    TextViewEx part = (TextViewEx) viewer.findViewById(32768 + 1);
    assertEquals(View.VISIBLE, part.getVisibility());
    assertFalse(text(part).isEmpty());
    // The end screen stays hidden while a part remains.
    assertEquals(View.GONE, viewer.findViewById(kr.gartato.forandroid.R.id.ly_benner).getVisibility());

    // A second scroll to the new bottom loads the last part.
    viewer.scrollView.scrollTo(0, viewer.scrollView.getChildAt(0).getHeight());
    frame(viewer);
    assertEquals(1, loaded[2]);
    // With the last part shown, the end-of-episode screen follows it.
    assertEquals(View.VISIBLE, viewer.findViewById(kr.gartato.forandroid.R.id.ly_benner).getVisibility());
  }

  @Test
  public void aLongEpisodeEndingInABlankLineOpensInParts() {
    SiteServer.Episode episode = TestSite.server().episodes.get("3003");
    String content = episode.content;
    // 101 lines of 100 characters and a blank line: the second part's cut falls in the last two
    // line breaks.
    episode.content = ("등대 ".repeat(33) + "\n").repeat(101) + "\n";
    try {
      ViewerActivity viewer = open("300", "3003");
      // Even with the cut at the trailing line breaks, the episode still splits into three parts
      // and the first view starts with its text.
      assertEquals(3, ((int[]) field(viewer, "pageLoadedFlags")).length);
      assertTrue(text(viewer.leftTextView).startsWith("등대 등대"));
    } finally {
      // Restores the shared episode's content.
      episode.content = content;
    }
  }

  @Test
  public void pagesTurnByTapSwipeAndVolumeKeys() {
    pagedMode();
    // gartato_volume1 set to 1 makes the volume keys turn pages;
    // volumeKeysChangeTheVolumeWhenNotSetToTurnPages shows them without it.
    viewerPrefs.edit().putInt("gartato_volume1", 1).commit();
    ViewerActivity viewer = open("300", "3001");
    View content = viewer.findViewById(kr.gartato.forandroid.R.id.viewer_all_content_linearLayout);
    int width = content.getWidth();
    String first = text(viewer.leftTextView);

    // A tap 5 pixels from the right edge goes forward.
    touch(content, width - 5, width - 5);
    assertEquals(1, page(viewer));
    assertNotEquals(first, text(viewer.leftTextView));
    // A swipe from 80% to 20% of the width goes forward, and one from 20% to 80% goes back.
    touch(content, width * 0.8f, width * 0.2f);
    assertEquals(2, page(viewer));
    touch(content, width * 0.2f, width * 0.8f);
    assertEquals(1, page(viewer));
    // A tap near the left edge goes back, reaching page 0 and its first text again.
    touch(content, 5, 5);
    assertEquals(0, page(viewer));
    assertEquals(first, text(viewer.leftTextView));
    // A tap in the middle keeps the page and shows the bottom bar.
    touch(content, width / 2f, width / 2f);
    assertEquals(0, page(viewer));
    assertEquals(View.VISIBLE, viewer.bottomBar.getVisibility());

    // Volume down goes forward and volume up goes back, each reported as handled.
    assertTrue(key(viewer, KeyEvent.KEYCODE_VOLUME_DOWN));
    assertEquals(1, page(viewer));
    assertTrue(key(viewer, KeyEvent.KEYCODE_VOLUME_UP));
    assertEquals(0, page(viewer));
  }

  @Test
  public void beforeAnEpisodeIsShownVolumeKeysAndNextOrPreviousAskForItAgain() {
    // 1001 has not bought 2005: the purchase panel shows, and no episode.
    ViewerActivity viewer = start("200", "2005");
    // The purchase fragment shows in place of the episode, so getValues stays null.
    TestSite.idleUntil(() -> viewer.getFragmentManager().findFragmentByTag("purchase") != null);
    assertNull(viewer.getValues());
    List<Runnable> held = new ArrayList<>();
    // From here AsyncTasks are kept in the list and not run, so each request can be counted.
    ShadowPausedAsyncTask.overrideExecutor(held::add);
    assertFalse(key(viewer, KeyEvent.KEYCODE_VOLUME_DOWN));
    assertFalse(key(viewer, KeyEvent.KEYCODE_VOLUME_UP));
    // Each key is left unhandled yet starts one more request for the episode.
    assertEquals(2, held.size());
    // As the comment panel's buttons ask.
    for (String action : new String[] {"next", "pre"}) {
      Map<String, Object> values = new HashMap<>();
      values.put("action", action);
      // restoreValues with action next or pre asks again the same way, one request each, four in
      // all.
      viewer.restoreValues(values);
    }
    assertEquals(4, held.size());
  }

  @Test
  public void volumeKeysChangeTheVolumeWhenNotSetToTurnPages() {
    pagedMode();
    ViewerActivity viewer = open("300", "3001");

    // Without gartato_volume1 the key is not consumed and the page stays at 0.
    assertFalse(key(viewer, KeyEvent.KEYCODE_VOLUME_DOWN));
    assertEquals(0, page(viewer));
  }

  @Test
  public void theAutoBookmarkKeepsThePageForTheNextOpen() {
    pagedMode();
    ViewerActivity viewer = open("300", "3001");
    View content = viewer.findViewById(kr.gartato.forandroid.R.id.viewer_all_content_linearLayout);
    // Three taps reach page 3.
    for (int i = 0; i < 3; i++) {
      touch(content, content.getWidth() - 5, content.getWidth() - 5);
    }
    String third = text(viewer.leftTextView);
    HashMap<String, String> key = new HashMap<>();
    key.put("nvSrl", "300");
    key.put("neSrl", "3001");
    key.put("bookmarkType", "auto");
    key.put("uxid", "1001");
    // The auto bookmark is looked up by novel, episode, type and reader.
    Map<String, String> bookmark = new BookmarkDatabase(viewer).getBookmark(key);
    // The saved offset is the page number times the page height; for example, page 3 with
    // ly_onpage 800 pixels tall stores "2400".
    assertEquals(String.valueOf(3 * viewer.findViewById(kr.gartato.forandroid.R.id.ly_onpage).getHeight()),
        bookmark.get("offset"));
    // The first viewer is destroyed before reopening, and the new open must start on page 3 with
    // the same text.
    controller.pause().stop().destroy();

    ViewerActivity again = open("300", "3001");
    assertEquals(3, page(again));
    assertEquals(third, text(again.leftTextView));
  }

  @Test
  public void aSmallerLineGapOnAPagePastTheNewLastShowsTheNewLastPage() {
    pagedMode();
    ViewerActivity viewer = open("300", "3001");
    // Keeps the current gap so it can be restored after measuring.
    float gap = ViewerPrefs.getLineGap(viewer);
    ViewerPrefs.setLineGap(viewer, 1.0f);
    // Opening at gap 1.0 gives the page count at the smallest gap used here.
    int fewer = (Integer) field(open("300", "3001"), "pageCount");
    ViewerPrefs.setLineGap(viewer, gap);
    viewer = open("300", "3001");
    // At the saved gap the episode must run to at least two more pages, so page index fewer exists
    // and lies past the new last page.
    assertTrue((Integer) field(viewer, "pageCount") > fewer + 1);
    View content = viewer.findViewById(kr.gartato.forandroid.R.id.viewer_all_content_linearLayout);
    // fewer taps land on page index fewer.
    for (int i = 0; i < fewer; i++) {
      touch(content, content.getWidth() - 5, content.getWidth() - 5);
    }
    assertEquals(fewer, page(viewer));

    openSettings(viewer);
    // Each click on the left interval button lowers the gap, so clicking until it is at most 1.0
    // reaches the gap measured above.
    while (ViewerPrefs.getLineGap(viewer) > 1.0f) {
      ViewerSettingTest.click(viewer, kr.gartato.forandroid.R.id.viewer_setting_left_interval_imageButton);
    }
    closeSettings(viewer);
    assertEquals(fewer, field(viewer, "pageCount"));
    // With fewer pages the indices run from 0 to fewer - 1, so the viewer moves to the new last
    // page; with fewer at 10 it goes from page 10 to 9, and that page has text.
    assertEquals(fewer - 1, page(viewer));
    assertFalse(text(viewer.leftTextView).isEmpty());
  }

  @Test
  public void closingTheViewerReleasesTheSpeechEngineAndTheCallListener() {
    ViewerActivity viewer = open("100", "1001");
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    TelephonyManager phone = (TelephonyManager) viewer.getSystemService(Context.TELEPHONY_SERVICE);
    PhoneStateListener listener = shadowOf(phone).getListener();
    // Opening registers the viewer's phone listener for the call state.
    assertEquals(PhoneStateListener.LISTEN_CALL_STATE, shadowOf(phone).getEventFlags());
    controller.pause().stop().destroy();
    // Destroy shuts the engine down and unregisters the same listener object by setting its flags
    // to LISTEN_NONE.
    assertTrue(shadowOf(tts).isShutdown());
    assertSame(listener, shadowOf(phone).getListener());
    assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone).getEventFlags());
  }

  @Test
  public void theGuideShowsOnTheFirstTwoEpisodesOnly() {
    for (int shown = 0; shown < 2; shown++) {
      ViewerActivity viewer = open("100", "1001");
      // Each of the first two opens starts ViewerActivityGuide, and running the guide raises
      // viewCnt to 1, then to 2.
      Intent guide = shadowOf(viewer).getNextStartedActivity();
      assertEquals(ViewerActivityGuide.class.getName(), guide.getComponent().getClassName());
      Robolectric.buildActivity(ViewerActivityGuide.class, guide).setup();
      assertEquals(shown + 1, Prefs.getInt(viewer, "viewCnt"));
    }
    ViewerActivity viewer = open("100", "1001");
    // On the third open no guide starts.
    assertNull(shadowOf(viewer).getNextStartedActivity());
  }

  @Test
  public void aLoadErrorEndsTheFirstOpenButOnlyClosesAfterAJump() {
    ViewerActivity viewer = open("100", "1001");
    // A jump inside the open viewer to episode 9999, which the server does not have.
    Map<String, Object> jump = new HashMap<>();
    jump.put("neSrl", "9999");
    viewer.mergeValues(jump);
    TestSite.idleUntil(() -> alert() != null);
    AlertDialog alert = alert();
    assertEquals("존재하지 않는 회차입니다.", shadowOf(alert).getMessage().toString());
    click(alert, AlertDialog.BUTTON_NEGATIVE);
    // Dismissing the alert leaves the viewer open on the episode it already shows.
    assertFalse(viewer.isFinishing());

    // viewPage "yes" marks a first open, as MainActivity sets it.
    Prefs.setPref(viewer, "viewPage", "yes");
    ViewerActivity missing = start("100", "9999");
    TestSite.idleUntil(() -> alert() != null);
    alert = alert();
    assertEquals("존재하지 않는 회차입니다.", shadowOf(alert).getMessage().toString());
    click(alert, AlertDialog.BUTTON_NEGATIVE);
    // On a failed first open, the negative button finishes the viewer with RESULT_OK and a reload
    // result for novel 100.
    assertTrue(missing.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(missing).getResultCode());
    Intent result = shadowOf(missing).getResultIntent();
    assertEquals("reload", result.getStringExtra("key"));
    assertEquals("100", result.getStringExtra("nvSrl"));
  }

  @Test
  public void aServerThatDoesNotAnswerIn20SecondsAsksToWaitOrReport() {
    List<Runnable> held = new ArrayList<>();
    // Holding AsyncTasks keeps the first request from ever being answered.
    ShadowPausedAsyncTask.overrideExecutor(held::add);
    ViewerActivity viewer = start("100", "1001");
    assertEquals(1, held.size());

    // No alert at 19 seconds; by 21 seconds the 20-second timer has shown the wait-or-report
    // alert.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
    assertNull(alert());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    AlertDialog alert = alert();
    assertTrue(shadowOf(alert).getMessage().toString().startsWith("서버와의 통신이 원할 하지 않습니다."));

    // Waiting shows the loading dialog again and asks once more 20 seconds later.
    click(alert, AlertDialog.BUTTON_NEUTRAL);
    assertTrue(((android.app.Dialog) field(viewer, "loadingDialog")).isShowing());
    assertNull(alert());
    // Another 21 seconds bring the alert back.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
    alert = alert();
    assertNotNull(alert);

    // Reporting finishes the viewer with the key "logingError".
    click(alert, AlertDialog.BUTTON_POSITIVE);
    assertTrue(viewer.isFinishing());
    assertEquals("logingError", shadowOf(viewer).getResultIntent().getStringExtra("key"));
  }

  @Test
  public void rotationLaysThePagesOutAgainInTheSameViewer() {
    pagedMode();
    ViewerActivity viewer = open("300", "3001");
    // Measures from before rotation, for comparison.
    int width = viewer.viewWidth;
    int height = viewer.pageIndex;
    int pages = (Integer) field(viewer, "pageCount");

    // The land qualifier plus a configuration change rotate the screen.
    RuntimeEnvironment.setQualifiers("+land");
    controller.configurationChange();
    frame(viewer);

    // The same activity instance takes the change, so the viewer is not recreated.
    assertSame(viewer, controller.get());
    // The two measures swap: viewWidth takes the former pageIndex, and pageIndex the former
    // viewWidth.
    assertEquals(height, viewer.viewWidth);
    assertEquals(width, viewer.pageIndex);
    // The rotated layout gives more pages, and the shown text starts with the expected opening
    // line.
    assertTrue((Integer) field(viewer, "pageCount") > pages);
    assertTrue(text(viewer.leftTextView).startsWith("해가 질 무렵"));
  }

  @Test
  public void backClosesTheMenuFirstThenReturnsReloadToMainActivity() {
    ViewerActivity viewer = open("100", "1001");
    // Shows the menu as a middle tap would.
    viewer.bottomBar.setVisibility(View.VISIBLE);

    // The first back only hides the menu.
    key(viewer, KeyEvent.KEYCODE_BACK);
    assertEquals(View.GONE, viewer.bottomBar.getVisibility());
    assertFalse(viewer.isFinishing());

    // The second back finishes with a reload result for novel 100 and resets curNvSrl to 0.
    key(viewer, KeyEvent.KEYCODE_BACK);
    assertTrue(viewer.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
    assertEquals("reload", shadowOf(viewer).getResultIntent().getStringExtra("key"));
    assertEquals("100", shadowOf(viewer).getResultIntent().getStringExtra("nvSrl"));
    assertEquals(0, Prefs.getInt(viewer, "curNvSrl"));
  }
}
