/*
 * Robolectric tests of the viewer's comment screen. Each test seeds comments straight into
 * TestSite.server()'s episode lists, logs in through a UXID cookie, opens ViewerActivity for an
 * episode, and reaches the CommentFragment tagged "reply" through the overlay's second bottom
 * button. Interaction uses real clicks, touch events and alert buttons. Outcomes are checked both
 * on screen and in the server's comment lists. Helpers wait on conditions with TestSite.idleUntil
 * and advance the looper past fades, and child activities such as ReplySubActivity and WebReport
 * are built by hand from the intents the viewer records.
 */
package kr.gartato.forandroid.viewer.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import kr.gartato.forandroid.R;
import kr.gartato.forandroid.TestSite;
import kr.gartato.forandroid.database.ApiConfig;
import kr.gartato.forandroid.viewer.ViewerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import site.SiteServer;

/** The comment screen of the viewer (CommentFragment and ReplySubActivity) against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {
  /**
   * Set by open. Every helper reads it, so comments(), fragment(), list() and row() only work
   * after open has run in the current test.
   */
  private ViewerActivity viewer;

  @Before
  public void setUp() {
    TestSite.start();
  }

  /** Logs in as uxid (not for ""), opens the episode in the viewer and its comment screen. */
  private CommentFragment open(String uxid, String nvSrl, String neSrl) {
    // An empty uxid sets no cookie, which leaves the session logged out for the tests that open
    // with "".
    if (!uxid.isEmpty()) CookieManager.getInstance().setCookie(ApiConfig.COOKIE_URL, "UXID=" + uxid);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class)
        .putExtra("nvSrl", nvSrl).putExtra("neSrl", neSrl);
    viewer = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
    // The wait ends once getValues() is non-null. Later tests read the current episode from its
    // "novel" map.
    TestSite.idleUntil(() -> viewer.getValues() != null);
    return comments();
  }

  /** Taps the overlay's comment button and waits for the list's first load. */
  private CommentFragment comments() {
    viewer.findViewById(R.id.overlay_bottom_02_imageButton).performClick();
    // The wait needs the fragment attached, its view inflated and no progress dialog showing, so
    // list() is read only after the first load.
    TestSite.idleUntil(() -> fragment() != null && fragment().getView() != null && !loading());
    return fragment();
  }

  private CommentFragment fragment() {
    return (CommentFragment) viewer.getFragmentManager().findFragmentByTag("reply");
  }

  private boolean loading() {
    // Only a visible ProgressDialog counts as loading. The message alerts handled by answer count
    // as not loading.
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    return d instanceof ProgressDialog && d.isShowing();
  }

  private ListView list() {
    return (ListView) fragment().getView().findViewById(R.id.reply_middle_listView);
  }

  /** Waits for the alert with this message, taps its button (OK, else the "확인" one) and idles. */
  private void answer(String message) {
    TestSite.idleUntil(() -> {
      AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
      return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
    });
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    // Some alerts carry only a negative button, so the positive button is used only when it exists
    // and is visible.
    View ok = d.getButton(DialogInterface.BUTTON_POSITIVE);
    (ok != null && ok.getVisibility() == View.VISIBLE ? ok : d.getButton(DialogInterface.BUTTON_NEGATIVE)).performClick();
    settle();
  }

  /** Runs the main looper on past the 500 ms fades. */
  private static void settle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  private static SiteServer.Comment comment(String neSrl, String uxid, String content) {
    SiteServer.Episode e = TestSite.server().episodes.get(neSrl);
    SiteServer.Comment c = new SiteServer.Comment();
    // The number is 90000 plus the count of comments across all episodes, so each call gets a new
    // ncSrl as long as comments are only added. For example, with three comments stored the next
    // one is 90003.
    c.ncSrl = 90000 + TestSite.server().episodes.values().stream().mapToInt(o -> o.comments.size()).sum();
    c.uxid = uxid;
    // The author must exist in users, otherwise this lookup returns null and reading nick throws.
    c.nick = TestSite.server().users.get(uxid).nick;
    c.content = content;
    // Left empty, unlike the "Y" that a locked comment gets on the server.
    c.secret = "";
    c.timeReg = System.currentTimeMillis() / 1000;
    e.comments.add(c);
    return c;
  }

  private View row(int position, int id) {
    ListView list = list();
    // Turns an adapter position into a child index by subtracting the first visible position. The
    // position must be on screen, or getChildAt returns null.
    return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
  }

  /**
   * Sends a down event, moves in 20-pixel steps, then an up event, all at x 4 with one timestamp.
   * For example, 400 to 100 sends moves at 380, 360, and so on down to 120, then the up at 100.
   */
  private void drag(ListView list, int fromY, int toY) {
    long t = SystemClock.uptimeMillis();
    list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 4, fromY, 0));
    for (int y = fromY - 20; y > toY; y -= 20) {
      list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 4, y, 0));
    }
    list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 4, toY, 0));
  }

  @Test
  public void listShowsThirtyInTheirOrderAndAnUpwardDragAtItsEndLoadsTheNextPage() {
    // Tops episode 3002 up to 35 comments by user 1002, whatever it held before. The first page of
    // 30 then leaves 5 for the next page.
    for (int i = TestSite.server().episodes.get("3002").comments.size(); i < 35; i++) comment("3002", "1002", "c" + i);

    CommentFragment f = open("1001", "300", "3002");

    // The title counts all 35 comments even though only 30 are loaded.
    assertEquals("댓글(35)", ((TextView) f.getView().findViewById(R.id.reply_top_subject_textView)).getText().toString());
    assertEquals(30, list().getAdapter().getCount());
    // Comment 10 follows comment 9.
    for (int i = 0; i < 30; i++) {
      // Each row is built through getView with a null convertView, so rows that are off screen are
      // checked too.
      assertEquals(TestSite.server().episodes.get("3002").comments.get(i).content,
          ((TextView) list().getAdapter().getView(i, null, list()).findViewById(R.id.txtComment)).getText().toString());
    }
    // Selecting the last loaded row puts the list at its end, where the upward drag asks for the
    // next page.
    list().setSelection(29);
    settle();
    drag(list(), 400, 100);
    TestSite.idleUntil(() -> list().getAdapter().getCount() == 35);
  }

  @Test
  public void anUpwardDragOverAnEpisodeWithNoCommentsKeepsTheScreen() {
    open("1001", "100", "1003");
    // Episode 1003 starts with no comments here, so the drag runs over an empty list.
    assertEquals(0, list().getAdapter().getCount());
    drag(list(), 400, 100);
    settle();
    assertTrue(fragment().isVisible());
  }

  @Test
  public void writeNeedsLoginAndSelfAuth() {
    // The first attempt is logged out and must be refused with the login alert.
    open("", "100", "1001").getView().findViewById(R.id.reply_bottom_reply_register_button).performClick();
    answer("로그인 후 이용하실 수 있습니다.");

    // User 1002 gets the self-auth prompt instead. Confirming it finishes the viewer with key
    // "auth" in its result, and no comment is stored.
    open("1002", "100", "1001").getView().findViewById(R.id.reply_bottom_reply_register_button).performClick();
    answer("해당 메뉴를 이용하시려면\n최초 1회 본인 인증이 필요합니다.\n본인 인증을 진행하시겠습니까?");
    assertTrue(viewer.isFinishing());
    assertEquals("auth", shadowOf(viewer).getResultIntent().getStringExtra("key"));
    assertTrue(TestSite.server().episodes.get("1001").comments.isEmpty());
  }

  @Test
  public void secretCommentIsWrittenWithTheEpisodeTokenAndShown() {
    CommentFragment f = open("1001", "100", "1004");
    // The lock is toggled before sending, so the server stores the comment with secret "Y". The
    // ampersand must come back unchanged, both in the record and in the row.
    f.getView().findViewById(R.id.ibtn_lock).performClick();
    ((EditText) f.getView().findViewById(R.id.reply_bottom_reply_editText)).setText("비밀 & 댓글");
    f.getView().findViewById(R.id.reply_bottom_reply_register_button).performClick();
    answer("댓글이 등록되었습니다.");
    TestSite.idleUntil(() -> list().getAdapter().getCount() == 1);

    SiteServer.Comment c = TestSite.server().episodes.get("1004").comments.get(0);
    assertEquals("비밀 & 댓글", c.content);
    assertEquals("Y", c.secret);
    settle();
    assertEquals("비밀 & 댓글", ((TextView) row(0, R.id.txtComment)).getText().toString());
    assertEquals(View.VISIBLE, row(0, R.id.iv_secret).getVisibility());
  }

  @Test
  public void votesCountOnOthersCommentsOnly() {
    // Rows follow the stored order, as the first test shows, so row 0 is the other user's comment
    // and row 1 is the logged-in user's own.
    SiteServer.Comment theirs = comment("1005", "1002", "theirs");
    comment("1005", "1001", "mine");
    open("1001", "100", "1005");
    settle();

    row(0, R.id.ly_good).performClick();
    // The wait ends when the row's count reads 1. The server's counter on that comment must match.
    TestSite.idleUntil(() -> "1".equals(((TextView) row(0, R.id.tv_good)).getText().toString()));
    assertEquals(1, theirs.good);

    row(1, R.id.ly_bad).performClick();
    // A vote on one's own comment is refused on the device with a toast.
    assertEquals("자신의 댓글은 투표 하실 수 없습니다.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void replyIsWrittenInReplySubActivityAndShown() {
    SiteServer.Comment parent = comment("3003", "1002", "parent");
    CommentFragment f = open("1001", "300", "3003");
    settle();

    // The reply button starts ReplySubActivity for a result, so the intent is taken from the
    // started-for-result record.
    row(0, R.id.ly_replay).performClick();
    Intent started = shadowOf(viewer).getNextStartedActivityForResult().intent;
    assertEquals(ReplySubActivity.class.getName(), started.getComponent().getClassName());
    ReplySubActivity reply = Robolectric.buildActivity(ReplySubActivity.class, started).setup().get();
    ((EditText) reply.findViewById(R.id.reply_sub_bottom_reply_editText)).setText("답글");
    reply.findViewById(R.id.reply_bottom_reply_register_button).performClick();
    TestSite.idleUntil(reply::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(reply).getResultCode());
    // Compares by reference: the new second comment's parent must be the very object seeded above.
    assertTrue(TestSite.server().episodes.get("3003").comments.get(1).parent == parent);

    // Handing RESULT_OK back to the viewer makes the list show the reply as a second row.
    shadowOf(viewer).receiveResult(started, Activity.RESULT_OK, null);
    TestSite.idleUntil(() -> list().getAdapter().getCount() == 2);
  }

  @Test
  public void aReplyThatCannotBePostedShowsAnErrorAndKeepsItsScreen() {
    comment("1002", "1002", "parent");
    // Opened logged out, so the reply cannot be posted.
    open("", "100", "1002");
    settle();

    row(0, R.id.ly_replay).performClick();
    ReplySubActivity reply = Robolectric.buildActivity(ReplySubActivity.class,
        shadowOf(viewer).getNextStartedActivityForResult().intent).setup().get();
    ((EditText) reply.findViewById(R.id.reply_sub_bottom_reply_editText)).setText("답글");
    reply.findViewById(R.id.reply_bottom_reply_register_button).performClick();
    // Once no progress dialog shows, the latest dialog must be a visible error alert, and the
    // reply screen stays open.
    TestSite.idleUntil(() -> !loading());
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertFalse(d instanceof ProgressDialog);
    assertTrue(d.isShowing());
    assertFalse(reply.isFinishing());
    assertEquals(1, TestSite.server().episodes.get("1002").comments.size());
  }

  @Test
  public void deletedCommentLeavesTheScreen() {
    comment("2001", "1001", "to delete");
    open("1001", "200", "2001");
    settle();
    // getChildCount counts the row views laid out in the list, one per comment here.
    assertEquals(1, list().getChildCount());

    row(0, R.id.del_txt).performClick();
    // Deleting takes two alerts in sequence: the confirmation, then the done message.
    answer("정말 삭제 하시겠습니까?");
    answer("삭제되었습니다.");
    TestSite.idleUntil(() -> TestSite.server().episodes.get("2001").comments.isEmpty());
    settle();
    assertEquals(0, list().getChildCount());
  }

  @Test
  public void reportOpensTheReportPageForTheComment() {
    SiteServer.Comment c = comment("2002", "1002", "reported");
    open("1001", "200", "2002");
    settle();

    row(0, R.id.ly_report).performClick();
    // The report page gets the novel, episode and comment numbers as int extras, together with
    // type "comment".
    Intent report = shadowOf(viewer).getNextStartedActivityForResult().intent;
    assertEquals(WebReport.class.getName(), report.getComponent().getClassName());
    assertEquals("comment", report.getStringExtra("type"));
    assertEquals(200, report.getIntExtra("nvSrl", 0));
    assertEquals(2002, report.getIntExtra("neSrl", 0));
    assertEquals(c.ncSrl, report.getIntExtra("ncSrl", 0));
  }

  @Test
  public void headerAndFooterButtonsMoveBetweenEpisodesAndLeave() {
    CommentFragment f = open("1001", "100", "1002");
    f.getView().findViewById(R.id.ibtn_next).performClick();
    // ibtn_next loads episode 1003 and removes the comment screen. Each later step reopens it with
    // comments().
    TestSite.idleUntil(() -> "1003".equals(((Map<?, ?>) viewer.getValues().get("novel")).get("neSrl")));
    settle();
    assertNull(fragment());

    comments().getView().findViewById(R.id.ibtn_pre).performClick();
    TestSite.idleUntil(() -> "1002".equals(((Map<?, ?>) viewer.getValues().get("novel")).get("neSrl")));
    settle();
    assertNull(fragment());

    // The back button closes only the comment screen and leaves the viewer running.
    comments().getView().findViewById(R.id.reply_top_back_imageButton).performClick();
    settle();
    assertNull(fragment());
    assertFalse(viewer.isFinishing());

    // ibtn_faver, in contrast, finishes the viewer with RESULT_OK.
    comments().getView().findViewById(R.id.ibtn_faver).performClick();
    assertTrue(viewer.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
  }
}
