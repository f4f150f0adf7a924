/*
 * Verifies that the viewer shows every character of an episode exactly once: in paged mode with
 * pictures between the rows, and in scroll mode across the parts of a long episode. drawn renders
 * a view into a bitmap canvas and collects, keyed by baseline y in the parent, the text the shadow
 * Canvas recorded. The TreeMap keeps rows top to bottom, and merge joins pieces drawn on the same
 * baseline. content is the expected text, the episode's neContent with all whitespace removed.
 */
package kr.gartato.forandroid.viewer;

import static kr.gartato.forandroid.viewer.OverlayMenuTest.idle;
import static kr.gartato.forandroid.viewer.OverlayMenuTest.novel;
import static kr.gartato.forandroid.viewer.OverlayMenuTest.open;
import static kr.gartato.forandroid.viewer.OverlayMenuTest.pagedMode;
import static kr.gartato.forandroid.viewer.ViewerActivityTest.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;
import java.util.TreeMap;

import kr.gartato.forandroid.R;
import kr.gartato.forandroid.TestSite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What the viewer draws of an episode, row by row, against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeTextTest {
  @Before
  public void setUp() {
    TestSite.start();
  }

  /** Draws v and adds the text of its rows whose baselines, in v's parent, lie from top to bottom. */
  private static void drawn(View v, int top, int bottom, Map<Float, String> rows) {
    Canvas c = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
    v.draw(c);
    for (int i = 0; i < shadowOf(c).getTextHistoryCount(); i++) {
      // Adding v.getTop() moves the baseline into parent coordinates, so rows from several part
      // views share one axis.
      float y = v.getTop() + shadowOf(c).getDrawnTextEvent(i).y;
      // The range is half-open: a baseline equal to bottom is left for the next screen.
      if (y >= top && y < bottom) rows.merge(y, shadowOf(c).getDrawnTextEvent(i).text, String::concat);
    }
  }

  private static String content(ViewerActivity a) {
    return novel(a).get("neContent").toString().replaceAll("\\s", "");
  }

  @Test
  public void pagedModeShowsEachRowOnceWithThePicturesBetween() {
    pagedMode();
    // Volume keys are set to turn pages, which the loop below relies on.
    ViewerPrefs.setVolume(Robolectric.buildActivity(Activity.class).get(), 1);
    ViewerActivity a = open("1001", "100", "1005");
    ViewGroup pictures = a.findViewById(R.id.rl_pageImage);
    StringBuilder seen = new StringBuilder();
    // Page by page to the last, where the key opens the bottom bar instead.
    while (a.bottomBar.getVisibility() != View.VISIBLE) {
      Map<Float, String> page = new TreeMap<>();
      drawn(a.leftTextView, Integer.MIN_VALUE, Integer.MAX_VALUE, page);
      for (int i = 0; i < pictures.getChildCount(); i++) {
        // A picture is recorded at its top margin, so it sorts between the rows around it.
        page.merge((float) ((ViewGroup.MarginLayoutParams) pictures.getChildAt(i).getLayoutParams()).topMargin,
            "{@PIC}", String::concat);
      }
      seen.append(String.join("", page.values()));
      // true means the key was handled, either turning the page or, on the last page, opening the
      // bottom bar that ends the loop.
      assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
      idle();
    }
    // The screen does not show picture numbers, so {@PIC:n} becomes {@PIC}; the pattern matches
    // single digits only.
    assertEquals(content(a).replaceAll("\\{@PIC:\\d\\}", "{@PIC}"), seen.toString().replaceAll("\\s", ""));
  }

  @Test
  public void scrollingThroughTheLongEpisodeShowsEachRowOnce() {
    ViewerActivity a = open("1001", "300", "3001");
    frame(a);
    while (a.findViewById(32768 + 2).getVisibility() != View.VISIBLE) { // its last part
      // Scrolling to the bottom brings in the next part; the loop repeats until the last part is
      // visible.
      a.scrollView.scrollTo(0, a.contentLayout.getHeight());
      frame(a);
    }
    // A screen at a time, keeping its last line in view; on each, the rows that lie wholly on it.
    Map<Float, String> rows = new TreeMap<>();
    int height = a.scrollView.getHeight();
    int line = a.leftTextView.getLineHeight();
    // Screens step by one line less than their height, so each screen repeats the previous
    // screen's last line. With a 400 px screen and 20 px rows they start at 0, 380, 760, and y +
    // line skips the partly hidden top row.
    for (int y = 0; y < a.contentLayout.getHeight(); y += height - line) {
      a.scrollView.scrollTo(0, y);
      for (int i = 0; i < a.contentLayout.getChildCount(); i++) {
        drawn(a.contentLayout.getChildAt(i), y + line, y + height, rows);
      }
    }
    assertEquals(content(a), String.join("", rows.values()).replaceAll("\\s", ""));
  }
}
