/*
 * Tests the viewer's overlay menu: like, subscribe, previous and next episode, recommendation,
 * comments, seek bar, bookmark, ISBN panel and report. It also supplies the helpers the other
 * viewer tests import: open, pagedMode, novel, idle, tapMiddle and text. open sets the UXID cookie
 * and the guide2 pref, starts ViewerActivity, waits until the episode's values have loaded and
 * drains the looper. A typical test opens an episode, calls tapMiddle to show the menu and clicks
 * a control. Because requests run in the background, the test then waits with TestSite.idleUntil
 * for the server state or a view to change.
 */
package kr.gartato.forandroid.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kr.gartato.forandroid.R;
import kr.gartato.forandroid.TestSite;
import kr.gartato.forandroid.database.ApiConfig;
import kr.gartato.forandroid.database.Prefs;
import kr.gartato.forandroid.viewer.fragment.WebReport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The overlay menu's buttons, seek bar, bookmark, ISBN panel and report button, against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OverlayMenuTest {
  @Before
  public void setUp() {
    TestSite.start();
  }

  /** Opens an episode as the user uxid and waits until it is shown. */
  static ViewerActivity open(String uxid, String nvSrl, String neSrl) {
    CookieManager.getInstance().setCookie(ApiConfig.COOKIE_URL, "UXID=" + uxid);
    Prefs.putBoolean(RuntimeEnvironment.getApplication(), "guide2", true);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class)
        .putExtra("UXID", uxid).putExtra("nvSrl", nvSrl).putExtra("neSrl", neSrl);
    ViewerActivity a = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
    // getValues stays null until the episode has loaded from the server.
    TestSite.idleUntil(() -> a.getValues() != null);
    idle();
    return a;
  }

  /** Reads page by page from the next open on (the reader's setting). */
  static void pagedMode() {
    // Any Activity serves as the Context for writing the preference. It takes effect on the next
    // open, so it must be called before open.
    ViewerPrefs.setPage(Robolectric.buildActivity(Activity.class).get(), 1);
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> novel(ViewerActivity a) {
    // The novel map holds the current episode's fields, such as neSrl, neContent and offset.
    return (Map<String, Object>) a.getValues().get("novel");
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A tap in the middle of the text, which opens the menu. */
  static void tapMiddle(ViewerActivity a) {
    View content = a.findViewById(R.id.viewer_all_content_linearLayout);
    float x = content.getWidth() / 2f;
    long t = SystemClock.uptimeMillis();
    // A down and an up 50 ms apart at the horizontal centre, 100 px down, make a tap on the text.
    content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
    content.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 100, 0));
    idle();
  }

  static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  @Test
  public void menuButtonsLikeSubscribeMoveAndRecommend() {
    // Clearing the likes and the subscription makes the test start from zero likes and an
    // unsubscribed novel, whatever ran before.
    TestSite.server().episodes.get("1004").likes.clear();
    TestSite.server().subscriptions.remove("1001:100");
    ViewerActivity a = open("1001", "100", "1004");
    tapMiddle(a);
    assertEquals(View.VISIBLE, a.findViewById(R.id.viewer_overlay_menu_linearLayout).getVisibility());
    assertEquals("4화 밤의 손님", text(a, R.id.overlay_top_subject_textView));
    assertEquals("바람의 정원 / 한여름", text(a, R.id.overlay_top_title_textView));
    assertEquals("0", text(a, R.id.overlay_middle_number_of_like_textView));

    a.findViewById(R.id.overlay_middle_like_linearLayout).performClick();
    // The first like adds 1001 on the server and raises the count to 1.
    TestSite.idleUntil(() -> text(a, R.id.overlay_middle_number_of_like_textView).equals("1"));
    assertTrue(TestSite.server().episodes.get("1004").likes.contains("1001"));
    a.findViewById(R.id.overlay_middle_like_linearLayout).performClick();
    // A second like brings only the toast for an already recommended episode; the count stays 1.
    TestSite.idleUntil(() -> "이미 추천하신 회차입니다.".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("1", text(a, R.id.overlay_middle_number_of_like_textView));

    View favor = a.findViewById(R.id.overlay_top_favor_imageButton);
    assertFalse(favor.isSelected());
    favor.performClick();
    TestSite.idleUntil(() -> TestSite.server().subscriptions.contains("1001:100"));

    // bottom_04 loads the next episode, 1005, and bottom_03 goes back to 1004.
    a.findViewById(R.id.overlay_bottom_04_imageButton).performClick();
    TestSite.idleUntil(() -> "1005".equals(novel(a).get("neSrl")));
    // The next episode comes with the novel subscribed.
    tapMiddle(a);
    // The favor button's selected state follows the subscription that comes with the newly loaded
    // episode.
    assertTrue(favor.isSelected());
    a.findViewById(R.id.overlay_bottom_03_imageButton).performClick();
    TestSite.idleUntil(() -> "1004".equals(novel(a).get("neSrl")));

    a.findViewById(R.id.ibtn_recom_move).performClick();
    // The recommendation button finishes the viewer with key "recom" and the novel's nvSrl.
    assertTrue(a.isFinishing());
    Intent result = shadowOf(a).getResultIntent();
    assertEquals("recom", result.getStringExtra("key"));
    assertEquals("100", result.getStringExtra("nvSrl"));
  }

  @Test
  public void commentCountBesideTheCommentButtonOpensTheComments() {
    ViewerActivity a = open("1001", "100", "1001");
    tapMiddle(a);
    a.findViewById(R.id.overlay_bottom_02_relativeLayout).performClick();
    idle();
    assertNotNull(a.getFragmentManager().findFragmentByTag("reply"));
  }

  @Test
  public void seekBarMovesThroughThePages() {
    pagedMode();
    ViewerActivity a = open("1001", "300", "3001");
    String firstPage = text(a, R.id.viewer_content_textView);
    assertFalse(firstPage.isEmpty());
    tapMiddle(a);
    SeekBar seekBar = a.findViewById(R.id.overlay_seek_seekBar);
    // Progress starts at 0 on the first page.
    assertEquals(0, seekBar.getProgress());

    // The first drag after the menu opens moves the page.
    seekBar.setProgress(50);
    idle();
    assertEquals("50%", text(a, R.id.overlay_seek_textView));
    // Progress 50 selects index 50, moves to a different page and shows "50%".
    assertEquals(50, a.getSelectedIndex());
    String middlePage = text(a, R.id.viewer_content_textView);
    assertNotEquals(firstPage, middlePage);

    seekBar.setProgress(100);
    idle();
    assertNotEquals(middlePage, text(a, R.id.viewer_content_textView));
    seekBar.setProgress(0);
    idle();
    // Going back to 0 shows exactly the first page again.
    assertEquals(firstPage, text(a, R.id.viewer_content_textView));
  }

  @Test
  public void bookmarkButtonInsertsAndDeletesTheServerBookmark() {
    TestSite.server().bookmarks.remove("1001:3001");
    ViewerActivity a = open("1001", "300", "3001");
    ScrollView scroll = a.findViewById(R.id.viewer_content_scrollView);
    // The scroll position becomes the bookmark's offset, 150 here.
    scroll.scrollTo(0, 150);
    tapMiddle(a);
    a.findViewById(R.id.overlay_bookmark_imageButton).performClick();
    // An offset of "" means no bookmark, so a non-empty value means the insert has come back.
    TestSite.idleUntil(() -> !"".equals(novel(a).get("offset")));
    assertEquals("책갈피를 끼웠습니다.", ShadowToast.getTextOfLatestToast());
    Map<String, String> mark = TestSite.server().bookmarks.get("1001:3001");
    assertEquals("150", mark.get("offset"));
    assertEquals("150", novel(a).get("offset"));
    assertEquals("19", mark.get("font_size"));
    assertEquals(a.getLabel(), mark.get("deviceSize"));
    // The long episode is read in parts, whose heights go along.
    assertEquals(a.lookupValue("300", "3001"), mark.get("ebookHArray"));
    assertTrue(mark.get("ebookHArray").matches("\\d+_\\d+(;\\d+_\\d+)*"));
    assertEquals(0f, a.findViewById(R.id.overlay_bookmark_imageView).getY(), 0f);

    a.findViewById(R.id.overlay_bookmark_imageButton).performClick();
    TestSite.idleUntil(() -> "".equals(novel(a).get("offset")));
    assertEquals("책갈피를 제거했습니다.", ShadowToast.getTextOfLatestToast());
    assertNull(TestSite.server().bookmarks.get("1001:3001"));

    // A bookmark the site no longer has: its message, and the ribbon stays.
    a.findViewById(R.id.overlay_bookmark_imageButton).performClick();
    TestSite.idleUntil(() -> !"".equals(novel(a).get("offset")));
    // Removing the bookmark on the server only, so the viewer's next click asks to delete a
    // bookmark the server no longer has.
    TestSite.server().bookmarks.remove("1001:3001");
    a.findViewById(R.id.overlay_bookmark_imageButton).performClick();
    // The progress dialog stays the latest alert until the request answers, so the test waits for
    // a different dialog.
    TestSite.idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
    assertEquals("책갈피가 없습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    assertEquals("150", novel(a).get("offset"));
  }

  @Test
  public void aBookmarkAnsweredAfterTheViewerIsGoneChangesNothingThere() {
    TestSite.server().bookmarks.remove("1001:1004");
    CookieManager.getInstance().setCookie(ApiConfig.COOKIE_URL, "UXID=1001");
    Prefs.putBoolean(RuntimeEnvironment.getApplication(), "guide2", true);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class)
        .putExtra("UXID", "1001").putExtra("nvSrl", "100").putExtra("neSrl", "1004");
    ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class, intent).setup();
    ViewerActivity a = viewer.get();
    TestSite.idleUntil(() -> a.getValues() != null);
    idle();
    tapMiddle(a);
    a.findViewById(R.id.overlay_bookmark_imageButton).performClick();
    // The viewer is destroyed while the bookmark request is still pending.
    viewer.pause().stop().destroy();
    // The task's answer is posted before a task queued after it runs.
    AtomicBoolean answered = new AtomicBoolean();
    AsyncTask.SERIAL_EXECUTOR.execute(() -> answered.set(true));
    try {
      TestSite.idleUntil(answered::get);
      idle();
      // The server stored the bookmark, but the destroyed viewer showed no toast.
      assertTrue(TestSite.server().bookmarks.containsKey("1001:1004"));
      assertNull(ShadowToast.getTextOfLatestToast());
    } finally {
      // Removed even when an assertion fails, so later tests find no bookmark for 1001:1004.
      TestSite.server().bookmarks.remove("1001:1004");
    }
  }

  @Test
  public void isbnPanelOpensAndCloses() {
    ViewerActivity a = open("1001", "300", "3002");
    tapMiddle(a);
    View isbn = a.findViewById(R.id.overlay_isbn_imageButton);
    View panel = a.findViewById(R.id.rl_isbn_info);
    assertEquals(View.VISIBLE, isbn.getVisibility());
    isbn.performClick();
    assertEquals(View.VISIBLE, panel.getVisibility());
    // The panel text is three lines: ISBN, list price and sale price.
    assertEquals("ISBN : 979-11-0000-000-0\n정가 : 12,000원\n판매가 : 10,800원", text(a, R.id.tv_isbn));
    a.findViewById(R.id.ibtn_isbn_all_close).performClick();
    assertEquals(View.GONE, panel.getVisibility());
  }

  @Test
  public void reportButtonOpensTheNovelsReportPage() {
    ViewerActivity a = open("1001", "100", "1002");
    tapMiddle(a);
    a.findViewById(R.id.overlay_report_imageButton).performClick();
    Intent report = shadowOf(a).getNextStartedActivity();
    assertEquals(WebReport.class.getName(), report.getComponent().getClassName());
    WebReport page = Robolectric.buildActivity(WebReport.class, report).setup().get();
    // The report page loads a URL carrying the novel and episode, with ncSrl 0.
    assertEquals(ApiConfig.baseUrl + "?menu=report&type=novel&nvSrl=100&neSrl=1002&ncSrl=0",
        shadowOf((WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
  }

  @Test
  public void reportAndRecommendationAskForSelfAuthThenBackLeaves() {
    // As user 1002, report starts no activity and shows a dialog that asks for
    // self-authentication.
    ViewerActivity a = open("1002", "100", "1001");
    tapMiddle(a);
    a.findViewById(R.id.overlay_report_imageButton).performClick();
    assertNull(shadowOf(a).getNextStartedActivity());
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("본인 인증"));
    ShadowAlertDialog.getLatestAlertDialog().dismiss();
    // The comment button shows a dialog as well and leaves the viewer open.
    a.findViewById(R.id.ly_btn_comment).performClick();
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    assertFalse(a.isFinishing());

    a.findViewById(R.id.overlay_top_back_imageButton).performClick();
    assertTrue(a.isFinishing());
    // The top back button finishes the viewer with key "reload".
    assertEquals("reload", shadowOf(a).getResultIntent().getStringExtra("key"));
  }
}
