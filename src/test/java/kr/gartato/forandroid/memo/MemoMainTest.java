/*
 * Exercises the memo list MemoMain and the editor MemoView against the local site's memo store.
 * The tests cover paging and pull-to-refresh, deleting several checked rows, and editing, deleting
 * or writing a memo. Each test seeds memos on the server, waits with TestSite.idleUntil for the
 * list to fill, then clicks through the screens. It passes the editor's result back to the list by
 * hand with receiveResult, since Robolectric does not route it between activities.
 */
package kr.gartato.forandroid.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.CookieManager;

import com.google.common.util.concurrent.Uninterruptibles;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import kr.gartato.forandroid.R;
import kr.gartato.forandroid.TestSite;
import kr.gartato.forandroid.database.ApiConfig;
import site.SiteServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MemoMainTest {
  @Before
  public void setUp() {
    TestSite.start();
    // The server's memo map is shared by all tests, so it is cleared so that each test sees only
    // its own seeds.
    TestSite.server().memos.clear();
    CookieManager.getInstance().setCookie(ApiConfig.COOKIE_URL, "UXID=1001");
    CookieManager.getInstance().setCookie(ApiConfig.COOKIE_URL, "AUTHSIGN=sign");
  }

  /**
   * The content is 1235 characters with one newline. The list shows 1,234 for it, and in the edit
   * test the 13-character "new body\n100%" shows as 12.
   */
  static void seed(int nmSrl, String subject) {
    SiteServer.Memo m = new SiteServer.Memo();
    m.nmSrl = nmSrl;
    m.uxid = "1001";
    m.subject = subject;
    m.content = "x".repeat(1233) + "\ny";
    // The date check below allows the 14th or 15th and any hour, since the local time zone decides
    // them; only the minute, 40, is fixed.
    m.timeReg = m.timeMod = 1500000000000L;
    TestSite.server().memos.put(nmSrl, m);
  }

  static String row(ListView list, int position, int id) {
    // The row is built from the adapter rather than taken from the visible children, so positions
    // off screen can be read too.
    View row = list.getAdapter().getView(position, null, list);
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  @Test
  public void listPagesOnScrollAndReloadsOnPull() {
    // Memos 501 to 520 are seeded; the list shows the highest nmSrl first, so 520 with its < and &
    // is row 0 and memo 19 is row 1.
    for (int i = 1; i <= 20; i++) seed(500 + i, i == 20 ? "a < b & c" : "memo " + i);
    // The first page comes back only once the screen is up, as on a slow network.
    CountDownLatch shown = new CountDownLatch(1);
    // Each AsyncTask runs on a new thread that waits on the latch, so no reply can arrive before
    // setup() has returned.
    ShadowPausedAsyncTask.overrideExecutor(r -> new Thread(() -> {
      Uninterruptibles.awaitUninterruptibly(shown);
      r.run();
    }).start());
    MemoMain main = Robolectric.buildActivity(MemoMain.class).setup().get();
    shown.countDown();
    ListView list = (ListView) main.findViewById(R.id.list);
    // The first page holds 15 rows.
    TestSite.idleUntil(() -> list.getCount() == 15);
    assertEquals("a < b & c", row(list, 0, R.id.txt_title));
    assertEquals("memo 19", row(list, 1, R.id.txt_title));
    assertTrue(row(list, 0, R.id.txt_date).matches("2017-07-1[45] (\uc624\uc804|\uc624\ud6c4) \\d\\d:40 \\| \uae00\uc790\uc218 : 1,234"));

    // Selecting the last loaded row triggers the next page, which adds the remaining five memos.
    list.setSelection(14);
    TestSite.idleUntil(() -> list.getCount() == 20);
    assertEquals("memo 1", row(list, 19, R.id.txt_title));

    // 600 is above every seeded number, so after the refresh it must come first.
    seed(600, "newest");
    list.setSelection(0);
    shadowOf(Looper.getMainLooper()).idle();
    SwipeRefreshLayout swype = (SwipeRefreshLayout) main.findViewById(R.id.swype);
    long t = SystemClock.uptimeMillis();
    // The touch goes down near the top and drags 590 pixels in 20-pixel steps, enough for the
    // layout to start refreshing.
    swype.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
    for (int y = 20; y <= 600; y += 20) {
      swype.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
    }
    swype.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
    // The pull starts the spinner; its end animation, which Robolectric doesn't run, calls the listener.
    assertTrue(swype.isRefreshing());
    ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swype, "mListener")).onRefresh();
    // A refresh loads the first page again, 15 rows with the new memo on top, and clears the
    // spinner when done.
    TestSite.idleUntil(() -> list.getCount() == 15 && row(list, 0, R.id.txt_title).equals("newest"));
    assertFalse(swype.isRefreshing());

    main.findViewById(R.id.ly_back).performClick();
    assertTrue(main.isFinishing());
  }

  @Test
  public void selectedMemosAreDeletedTogether() {
    for (int i = 1; i <= 3; i++) seed(700 + i, "memo " + i);
    MemoMain main = Robolectric.buildActivity(MemoMain.class).setup().get();
    ListView list = (ListView) main.findViewById(R.id.list);
    TestSite.idleUntil(() -> list.getChildCount() == 3);
    View bar = main.findViewById(R.id.ly_del_view);
    assertEquals(View.GONE, bar.getVisibility());
    // Rows hold 703, 702 and 701. Clicking row 1 a second time unchecks it, leaving rows 0 and 2
    // checked, so the count reads 2.
    for (int i : new int[] {0, 1, 2, 1}) {
      list.getChildAt(i).findViewById(R.id.ly_del_check).performClick();
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(View.VISIBLE, bar.getVisibility());
    assertEquals("2\uac1c ", ((TextView) main.findViewById(R.id.tv_del_cnt)).getText().toString());
    assertEquals(R.mipmap.memo_chc_on, shadowOf(list.getChildAt(0).findViewById(R.id.iv_del_check).getBackground()).getCreatedFromResId());
    assertEquals(R.mipmap.memo_chc_off, shadowOf(list.getChildAt(1).findViewById(R.id.iv_del_check).getBackground()).getCreatedFromResId());

    // The bar asks for confirmation, and the positive button deletes both checked memos on the
    // server, leaving only 702.
    bar.performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    TestSite.idleUntil(() -> list.getCount() == 1);
    assertEquals("memo 2", row(list, 0, R.id.txt_title));
    assertEquals(Collections.singleton(702), TestSite.server().memos.keySet());
    assertEquals(View.GONE, bar.getVisibility());
    assertEquals("\uc0ad\uc81c \ub418\uc5c8\uc2b5\ub2c8\ub2e4.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void openedMemoIsEditedSavedAndItsRowUpdated() {
    seed(801, "old <title>");
    seed(802, "other");
    MemoMain main = Robolectric.buildActivity(MemoMain.class).setup().get();
    ListView list = (ListView) main.findViewById(R.id.list);
    TestSite.idleUntil(() -> list.getChildCount() == 2);
    // Row 1 is memo 801 because 802 sorts above it; the editor gets its number as the string extra
    // "idx".
    list.performItemClick(list.getChildAt(1), 1, 0);
    Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
    assertEquals("801", open.getStringExtra("idx"));

    MemoView editor = Robolectric.buildActivity(MemoView.class, open).setup().get();
    TextView title = (TextView) editor.findViewById(R.id.et_title);
    TextView content = (TextView) editor.findViewById(R.id.et_content);
    TestSite.idleUntil(() -> title.getText().toString().equals("old <title>"));
    // The delete button shows only for an existing memo, while the write test checks that it is
    // hidden.
    assertEquals(View.VISIBLE, editor.findViewById(R.id.ibtn_del).getVisibility());
    title.setText("new & title");
    content.setText("new body\n100%");
    // Saving an existing memo keeps the editor open and only shows a toast, unlike saving a new
    // one.
    editor.findViewById(R.id.ibtn_state).performClick();
    TestSite.idleUntil(() -> "new body\n100%".equals(TestSite.server().memos.get(801).content));
    assertEquals("new & title", TestSite.server().memos.get(801).subject);
    TestSite.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("\uc218\uc815\ub418\uc5c8\uc2b5\ub2c8\ub2e4."));
    assertFalse(editor.isFinishing());

    editor.findViewById(R.id.ly_back).performClick();
    assertTrue(editor.isFinishing());
    // The editor's own result is handed to the list, which updates row 1 in place with the new
    // title and count.
    shadowOf(main).receiveResult(open, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    assertEquals("new & title", row(list, 1, R.id.txt_title));
    assertTrue(row(list, 1, R.id.txt_date).endsWith(" : 12"));
  }

  @Test
  public void memoEditedThenDeletedLeavesTheList() {
    seed(811, "kept");
    seed(812, "edited then deleted");
    MemoMain main = Robolectric.buildActivity(MemoMain.class).setup().get();
    ListView list = (ListView) main.findViewById(R.id.list);
    TestSite.idleUntil(() -> list.getChildCount() == 2);
    // Row 0 is 812, the higher number.
    list.performItemClick(list.getChildAt(0), 0, 0);
    Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
    MemoView editor = Robolectric.buildActivity(MemoView.class, open).setup().get();
    TextView title = (TextView) editor.findViewById(R.id.et_title);
    TestSite.idleUntil(() -> title.getText().toString().equals("edited then deleted"));
    title.setText("edited");
    editor.findViewById(R.id.ibtn_state).performClick();
    TestSite.idleUntil(() -> "edited".equals(TestSite.server().memos.get(812).subject));
    editor.findViewById(R.id.ibtn_del).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Confirming the delete finishes the editor once the server has answered.
    TestSite.idleUntil(editor::isFinishing);

    // After this result the list reloads and no longer shows 812.
    shadowOf(main).receiveResult(open, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    TestSite.idleUntil(() -> list.getCount() == 1);
    assertEquals("kept", row(list, 0, R.id.txt_title));
  }

  @Test
  public void newMemoIsWrittenAndTheListReloaded() {
    MemoMain main = Robolectric.buildActivity(MemoMain.class).setup().get();
    ListView list = (ListView) main.findViewById(R.id.list);
    main.findViewById(R.id.ly_write).performClick();
    Intent write = shadowOf(main).getNextStartedActivityForResult().intent;
    // The write button opens MemoView with viewType "write" and no memo number.
    assertEquals("write", write.getStringExtra("viewType"));

    MemoView editor = Robolectric.buildActivity(MemoView.class, write).setup().get();
    assertEquals(View.GONE, editor.findViewById(R.id.ibtn_del).getVisibility());
    ((TextView) editor.findViewById(R.id.et_title)).setText("first");
    ((TextView) editor.findViewById(R.id.et_content)).setText("hello");
    editor.findViewById(R.id.ibtn_state).performClick();
    // Saving a new memo finishes the editor with RESULT_OK.
    TestSite.idleUntil(editor::isFinishing);
    assertEquals("first", TestSite.server().memos.values().iterator().next().subject);
    assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

    // Passing RESULT_OK with no data makes the list load again, and it now shows the one new memo.
    shadowOf(main).receiveResult(write, Activity.RESULT_OK, null);
    TestSite.idleUntil(() -> list.getCount() == 1);
    assertEquals("first", row(list, 0, R.id.txt_title));
  }
}
