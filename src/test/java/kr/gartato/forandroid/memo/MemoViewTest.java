/*
 * Drives the memo editor activity MemoView under Robolectric against the TestSite server and the
 * local BookmarkDatabase that holds drafts. Each test opens the editor through open with a
 * viewType ("write" or "update") and an idx, types into its fields or clicks its buttons, and then
 * checks the views, the dialogs, the draft row in the database and the server's memo map. setUp
 * must run before each test: it starts TestSite, empties its memos and sets the UXID cookie.
 * confirm clicks a button on the latest dialog and drains the main looper so the effects of the
 * click can be seen.
 */
package kr.gartato.forandroid.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.time.Duration;

import kr.gartato.forandroid.R;
import kr.gartato.forandroid.TestSite;
import kr.gartato.forandroid.database.ApiConfig;
import kr.gartato.forandroid.database.BookmarkDatabase;
import kr.gartato.forandroid.database.ConfirmDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MemoViewTest {
  /**
   * Built on the same application context as the activity, so loadMemo reads back the drafts
   * MemoView writes; index 0 holds the title and index 1 the content.
   */
  private final BookmarkDatabase db = new BookmarkDatabase(RuntimeEnvironment.getApplication());

  @Before
  public void setUp() {
    TestSite.start();
    // MemoMainTest.seed writes into the same server map, so leftovers from other tests would break
    // the isEmpty check after a delete.
    TestSite.server().memos.clear();
    CookieManager.getInstance().setCookie(ApiConfig.COOKIE_URL, "UXID=1001");
  }

  static ActivityController<MemoView> open(String viewType, String idx) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemoView.class)
        .putExtra("viewType", viewType).putExtra("idx", idx);
    // setup() takes the activity all the way to resumed, so a draft dialog opened on start is
    // already showing when the test looks for it.
    return Robolectric.buildActivity(MemoView.class, intent).setup();
  }

  static TextView view(MemoView a, int id) {
    return (TextView) a.findViewById(id);
  }

  static void confirm(int button) {
    ShadowDialog.getLatestDialog().findViewById(button).performClick();
    // Click handlers may post work to the main looper; idling runs that work before the caller
    // asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void draftIsSavedAsYouTypeAndOfferedOnTheNextWrite() {
    MemoView a = open("write", "0").get();
    view(a, R.id.et_title).setText("t1");
    view(a, R.id.et_content).setText("ab\ncd");
    // The counter leaves out the line break: "ab\ncd" has five characters but shows 4.
    assertEquals("4", view(a, R.id.tv_text_cnt).getText().toString());
    // Typing alone stores nothing; the draft appears only after three seconds of looper time pass.
    assertNull(db.loadMemo("0", null)[0]);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals("t1", db.loadMemo("0", null)[0]);
    a.finish();

    // preview, back to the dialog, then restore
    MemoView b = open("write", "0").get();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    // btn_confirm3 opens the draft preview and btn_confirm1 restores the draft into the fields.
    confirm(R.id.btn_confirm3);
    assertEquals(View.VISIBLE, b.findViewById(R.id.ly_pre_view).getVisibility());
    assertEquals("ab\ncd", view(b, R.id.tv_pre_content).getText().toString());
    // With the preview open, back closes only the preview, so the draft dialog is still there for
    // the restore.
    b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertEquals(View.GONE, b.findViewById(R.id.ly_pre_view).getVisibility());
    assertFalse(b.isFinishing());
    confirm(R.id.btn_confirm1);
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertEquals("t1", view(b, R.id.et_title).getText().toString());
    assertEquals("ab\ncd", view(b, R.id.et_content).getText().toString());
  }

  @Test
  public void emptyTitleOrContentIsWarned() {
    MemoView a = open("write", "0").get();
    View save = a.findViewById(R.id.ibtn_state);
    view(a, R.id.et_title).setText("\uD83D\uDE00");
    // The title field drops this input entirely, so the save below hits the empty-title warning.
    assertEquals("", view(a, R.id.et_title).getText().toString());
    view(a, R.id.et_content).setText("body");
    save.performClick();
    AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("제목을 입력해주세요", shadowOf(warning).getMessage().toString());
    warning.dismiss();
    view(a, R.id.et_title).setText("title");
    // Whitespace and line breaks alone count as empty content.
    view(a, R.id.et_content).setText(" \n ");
    save.performClick();
    assertEquals("내용을 입력해주세요", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    assertFalse(a.isFinishing());
  }

  @Test
  public void backLeavesUnlessAFieldWasTouched() {
    MemoView a = open("write", "0").get();
    CoustomEditText title = (CoustomEditText) a.findViewById(R.id.et_title);
    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    // The touch marks the title as touched. The first back press is consumed without finishing,
    // and the second one leaves.
    title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    assertTrue(title.onKeyPreIme(KeyEvent.KEYCODE_BACK, back));
    assertFalse(a.isFinishing());
    title.onKeyPreIme(KeyEvent.KEYCODE_BACK, back);
    assertTrue(a.isFinishing());

    MemoView b = open("write", "0").get();
    // With no field touched, a single ly_back click finishes the editor.
    b.findViewById(R.id.ly_back).performClick();
    assertTrue(b.isFinishing());
  }

  @Test
  public void memoIsDeletedFromTheEditor() {
    MemoMainTest.seed(901, "gone");
    MemoView a = open("update", "901").get();
    // The update editor loads the memo from the server in the background, so the test waits for
    // the title to arrive.
    TestSite.idleUntil(() -> view(a, R.id.et_title).getText().toString().equals("gone"));
    a.findViewById(R.id.ibtn_del).performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    TestSite.idleUntil(a::isFinishing);
    assertTrue(TestSite.server().memos.isEmpty());
    // Besides emptying the server map, the delete finishes the editor with RESULT_OK and a toast.
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    assertEquals("\uc0ad\uc81c \ub418\uc5c8\uc2b5\ub2c8\ub2e4.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void draftOfAnEditIsKeptOnCloseAndOfferedUntilTheServerCopyIsNewer() {
    MemoMainTest.seed(902, "server title");
    ActivityController<MemoView> first = open("update", "902");
    TestSite.idleUntil(() -> view(first.get(), R.id.et_title).getText().length() > 0);
    view(first.get(), R.id.et_content).setText("my edit");
    // Pausing stores the edit at once, with no three-second delay; index 1 holds the content.
    first.pause();
    assertEquals("my edit", db.loadMemo("902", null)[1]);

    ActivityController<MemoView> second = open("update", "902");
    // The draft is newer than the server copy, so the second open offers it in a ConfirmDialog.
    TestSite.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
    // btn_confirm2 dismisses the dialog without restoring; the later pause leaves the stored draft
    // unchanged.
    confirm(R.id.btn_confirm2);
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    second.pause();
    assertEquals("my edit", db.loadMemo("902", null)[1]);

    // Setting the server copy's timeMod a minute ahead makes it newer than the draft, so the third
    // open offers no draft dialog.
    TestSite.server().memos.get(902).timeMod = System.currentTimeMillis() + 60000;
    MemoView third = open("update", "902").get();
    TestSite.idleUntil(() -> view(third, R.id.et_title).getText().length() > 0);
    assertFalse(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
  }
}
