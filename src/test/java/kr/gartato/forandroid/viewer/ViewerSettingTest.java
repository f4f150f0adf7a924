/*
 * Robolectric tests that change the viewer's settings panel by real clicks, then check that the
 * text view, the page background and the controls take the new values once the panel closes. The
 * shared helpers open the panel and close it: a middle tap shows the overlay, its first bottom
 * button opens the panel, and the exit icon closes it, followed by one second of looper time for
 * the fade. Each test starts the test site first. The dual-page tests run in a large landscape
 * configuration. The colour test builds ColorPic from the captured intent and hands its result
 * back to the viewer.
 */
package kr.gartato.forandroid.viewer;

import static kr.gartato.forandroid.viewer.OverlayMenuTest.idle;
import static kr.gartato.forandroid.viewer.OverlayMenuTest.novel;
import static kr.gartato.forandroid.viewer.OverlayMenuTest.open;
import static kr.gartato.forandroid.viewer.OverlayMenuTest.tapMiddle;
import static kr.gartato.forandroid.viewer.OverlayMenuTest.text;
import static kr.gartato.forandroid.viewer.ReadAloudTest.shown;
import static kr.gartato.forandroid.viewer.ViewerActivityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import kr.gartato.forandroid.R;
import kr.gartato.forandroid.TestSite;
import kr.gartato.forandroid.viewer.fragment.ColorPic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings panel and the colour picker: closing the panel lays the text out with the new settings. */
@RunWith(RobolectricTestRunner.class)
public class ViewerSettingTest {
  /**
   * Runs before every test, because the open(...) calls and the TestSite lookups below depend on
   * the site being started.
   */
  @Before
  public void setUp() {
    TestSite.start();
  }

  static void openSettings(ViewerActivity a) {
    // The overlay menu has to be showing before its first bottom button can be clicked, so the
    // middle tap comes first and idle() runs afterwards, before any test clicks inside the panel.
    tapMiddle(a);
    a.findViewById(R.id.overlay_bottom_01_imageButton).performClick();
    idle();
  }

  /** The close button, then the panel's fade-out. */
  static void closeSettings(ViewerActivity a) {
    a.findViewById(R.id.exitIcon).performClick();
    // One second of looper time covers the fade-out, so the panel fragment is already removed when
    // the caller asserts.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  /**
   * Clicks the ids in the order given. Each id must resolve to a view in a's current layout, or
   * findViewById returns null and performClick throws.
   */
  static void click(Activity a, int... ids) {
    for (int id : ids) a.findViewById(id).performClick();
  }

  @Test
  public void closingThePanelLaysTheTextOutWithTheNewSettings() {
    ViewerActivity a = open("1001", "300", "3003");
    TextView page = a.findViewById(R.id.viewer_content_textView);
    // The starting size is 19, so one press of the size-up button should give 20.
    assertEquals(19f, page.getTextSize(), 0f);
    openSettings(a);
    // One click each for size up, the first typeface, spacing up, margin up, the fifth theme, the
    // second pattern, paged mode, menu layout B and volume-key paging. The assertions after
    // closing check each of them.
    click(a, R.id.viewer_setting_right_textSize_imageButton, R.id.viewer_setting_textStyle_imageButton1,
        R.id.viewer_setting_right_interval_imageButton, R.id.viewer_setting_right_marginSize_imageButton,
        R.id.viewer_setting_theme_imageButton5, R.id.rl_pattern02, R.id.viewer_setting_left_pageType_imageButton,
        R.id.viewer_setting_right_controlTypeB_imageButton, R.id.viewer_setting_left_volume_imageButton);
    // The panel's labels change while it is still open, before any relayout of the text.
    assertEquals("20", text(a, R.id.viewer_setting_center_textSize_textView));
    assertEquals("160%", text(a, R.id.viewer_setting_center_interval_textView));
    assertEquals("20", text(a, R.id.viewer_setting_center_marginSize_textView));
    closeSettings(a);

    assertNull(a.getFragmentManager().findFragmentByTag("setting"));
    // The loading dialog shown while laying out goes once the page is drawn.
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    // The bitmap's side is a.pageIndex, the same value the page-height check below is measured
    // against. createBitmap needs it to be positive.
    page.draw(new Canvas(Bitmap.createBitmap(a.pageIndex, a.pageIndex, Bitmap.Config.ARGB_8888)));
    idle();
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertEquals(20f, page.getTextSize(), 0f);
    assertNotEquals(Typeface.DEFAULT, page.getTypeface());
    // A line-spacing multiplier of 1.6 is the 160% shown on the label, and the 20 px left margin
    // matches the margin label.
    assertEquals(1.6f, page.getLineSpacingMultiplier(), 0.001f);
    assertEquals(20, ((LinearLayout.LayoutParams) page.getLayoutParams()).leftMargin);
    // The black theme: light text on a black page.
    assertEquals(0xffF7FBFA, page.getCurrentTextColor());
    View content = a.findViewById(R.id.viewer_content_linearLayout);
    // The theme also recolours the content layout's background, which must be a plain
    // ColorDrawable for this cast to succeed.
    assertEquals(0xff140F13, ((ColorDrawable) content.getBackground()).getColor());
    assertEquals(View.VISIBLE, a.findViewById(R.id.iv_pattern).getVisibility());
    // Paged: the text view is one page high.
    assertEquals(a.pageIndex - 40, page.getHeight());
    // Menu layout B.
    assertEquals(View.VISIBLE, a.findViewById(R.id.ly_control_type_b_1).getVisibility());
    assertEquals(View.GONE, a.findViewById(R.id.ly_control_type_a_1).getVisibility());
    // The volume keys turn pages now.
    assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
  }

  @Test
  public void afterTheLongEpisodeTheNextOneIsLaidOutWithTheNewSettings() {
    // The fourth bottom button moves on from episode 3001. The wait ends only when the loaded
    // novel map reports neSrl 3002, so the settings below change after the new episode is in
    // place.
    ViewerActivity a = open("1001", "300", "3001");
    tapMiddle(a);
    a.findViewById(R.id.overlay_bottom_04_imageButton).performClick();
    TestSite.idleUntil(() -> "3002".equals(novel(a).get("neSrl")));
    idle();
    openSettings(a);
    click(a, R.id.viewer_setting_right_textSize_imageButton);
    closeSettings(a);
    TextView page = a.findViewById(R.id.viewer_content_textView);
    assertEquals(20f, page.getTextSize(), 0f);
    // Only the first ten characters are compared. That is enough to show the text came from
    // episode 3002, and it does not depend on where the page breaks.
    assertEquals(TestSite.server().episodes.get("3002").content.substring(0, 10), text(a, R.id.viewer_content_textView).substring(0, 10));
  }

  @Test
  @Config(qualifiers = "xlarge-land")
  public void dualPageOnATabletWhereReadingAloudIsRefused() {
    ViewerActivity a = open("1001", "300", "3001");
    openSettings(a);
    // The view-type row appears in this large landscape configuration, and the click below
    // switches to two pages.
    assertEquals(View.VISIBLE, a.findViewById(R.id.viewer_setting_viewType_layout).getVisibility());
    click(a, R.id.viewer_setting_right_viewType_imageButton);
    closeSettings(a);
    // Two-page mode shows the second content layout and the iv_page_gravite image, and fills the
    // second text view.
    assertEquals(View.VISIBLE, a.findViewById(R.id.viewer_content_linearLayout2).getVisibility());
    assertEquals(View.VISIBLE, a.findViewById(R.id.iv_page_gravite).getVisibility());
    assertFalse(text(a, R.id.viewer_content_textView2).isEmpty());

    // The TTS button sits on the overlay, so another middle tap is needed first. In two-page mode
    // the button only raises the refusal toast and leaves rl_tts_view hidden.
    tapMiddle(a);
    a.findViewById(R.id.btn_tts).performClick();
    assertEquals("두쪽 보기 모드에서는 읽어주기 기능을 지원 하지 않습니다.", ShadowToast.getTextOfLatestToast());
    assertEquals(View.GONE, a.findViewById(R.id.rl_tts_view).getVisibility());
  }

  @Test
  @Config(qualifiers = "xlarge-land")
  @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a device, so rows wrap
  public void dualPageShowsEveryRowOnceAndInOrder() {
    // The page-view preference is written through an unrelated Activity before the viewer is
    // built, so the viewer opens already in two-page mode without using the panel.
    ViewerPrefs.setPageView(Robolectric.buildActivity(Activity.class).get(), 2);
    ViewerActivity a = open("1001", "300", "3001");
    StringBuilder spreads = new StringBuilder();
    // A swipe to the left turns the spread; past the last one the pages stay.
    for (String left = null; !text(a, R.id.viewer_content_textView).equals(left);
        touch(a.findViewById(R.id.viewer_all_content_linearLayout), 200, 100)) {
      left = text(a, R.id.viewer_content_textView);
      spreads.append(shown(a));
    }
    // All whitespace is stripped from the episode text, so the check ignores where rows wrap. It
    // still requires every character to appear once, in order, across the spreads.
    assertEquals(novel(a).get("neContent").toString().replaceAll("\\s", ""), spreads.toString());
  }

  @Test
  public void colourPickerSetsTheUserTextColour() {
    ViewerActivity a = open("1001", "300", "3003");
    openSettings(a);
    // Tapping the user text-colour swatch starts ColorPic with type 0 in its intent.
    a.findViewById(R.id.ly_user_pic_text).performClick();
    Intent pick = shadowOf(a).getNextStartedActivity();
    assertEquals(ColorPic.class.getName(), pick.getComponent().getClassName());
    assertEquals(0, pick.getIntExtra("type", -1));

    // Robolectric records started intents but does not launch them, so the picker is built from
    // the captured intent.
    ColorPic picker = Robolectric.buildActivity(ColorPic.class, pick).setup().get();
    EditText hex = picker.findViewById(R.id.et_color_text);
    // The field is focused before typing, and the looper is advanced 300 ms so that any delayed
    // handling of the typed hex runs before OK is pressed.
    hex.requestFocus();
    hex.setText("3366cc");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    picker.findViewById(R.id.btn_ok).performClick();
    assertTrue(picker.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    int colour = ViewerPrefs.getUserTextColor(picker);
    // The six digits 3366cc come back with a full alpha byte, giving 0xff3366cc. The use-colour
    // flag is set to 1 alongside it.
    assertEquals(0xff3366cc, colour);
    assertEquals(1, ViewerPrefs.getUseTextColor(picker));

    // The picker's result is delivered to the viewer by hand, as the activity stack would do on a
    // device.
    shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    assertEquals(View.GONE, a.findViewById(R.id.tv_user_color3).getVisibility());
    closeSettings(a);
    assertEquals(colour, ((TextView) a.findViewById(R.id.viewer_content_textView)).getCurrentTextColor());
  }
}
