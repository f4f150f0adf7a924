package kr.gartato.forandroid.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;

import kr.gartato.forandroid.R;
import kr.gartato.forandroid.database.BookmarkDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MemoViewTest {
  private final BookmarkDatabase db = new BookmarkDatabase(RuntimeEnvironment.getApplication());

  static ActivityController<MemoView> open(String viewType, String idx) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemoView.class)
        .putExtra("viewType", viewType).putExtra("idx", idx);
    return Robolectric.buildActivity(MemoView.class, intent).setup();
  }

  static TextView view(MemoView a, int id) {
    return (TextView) a.findViewById(id);
  }

  static void confirm(int button) {
    ShadowDialog.getLatestDialog().findViewById(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void draftIsSavedAsYouTypeAndOfferedOnTheNextWrite() {
    MemoView a = open("write", "0").get();
    view(a, R.id.et_title).setText("t1");
    view(a, R.id.et_content).setText("ab\ncd");
    assertEquals("4", view(a, R.id.tv_text_cnt).getText().toString());
    assertNull(db.loadMemo("0", null)[0]);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals("t1", db.loadMemo("0", null)[0]);
    a.finish();

    // preview, back to the dialog, then restore
    MemoView b = open("write", "0").get();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    confirm(R.id.btn_confirm3);
    assertEquals(View.VISIBLE, b.findViewById(R.id.ly_pre_view).getVisibility());
    assertEquals("ab\ncd", view(b, R.id.tv_pre_content).getText().toString());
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
    assertEquals("", view(a, R.id.et_title).getText().toString());
    view(a, R.id.et_content).setText("body");
    save.performClick();
    AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("제목을 입력해주세요", shadowOf(warning).getMessage().toString());
    warning.dismiss();
    view(a, R.id.et_title).setText("title");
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
    title.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
    assertTrue(title.onKeyPreIme(KeyEvent.KEYCODE_BACK, back));
    assertFalse(a.isFinishing());
    title.onKeyPreIme(KeyEvent.KEYCODE_BACK, back);
    assertTrue(a.isFinishing());

    MemoView b = open("write", "0").get();
    b.findViewById(R.id.ly_back).performClick();
    assertTrue(b.isFinishing());
  }
}
