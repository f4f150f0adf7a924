/*
 * Checks that TextViewEx, placed 100 px down a scrolling column below a spacer view, draws the
 * rows that fall in the viewport after the ScrollView scrolls. The TextJustifier lays out 1000
 * characters at 10 a row, which gives 100 rows of 10 px. The part's height is set from the
 * justifier's content height, and measure and layout give every view its position before drawing.
 * A Canvas subclass records the baseline y of every drawText call, and the test compares those
 * values with getLineOffsets.
 */
package kr.gartato.forandroid.textjustify;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextViewExTest {
  @Test
  public void partViewDrawsTheVisibleRowsAfterScrolling() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // A part view 100 px down the scroll column, as the viewer stacks long-text parts (scroll mode).
    ScrollView scroll = new ScrollView(activity);
    LinearLayout column = new LinearLayout(activity);
    column.setOrientation(LinearLayout.VERTICAL);
    column.addView(new View(activity), 100, 100);
    TextViewEx part = new TextViewEx(activity);
    column.addView(part);
    scroll.addView(column);
    TextJustifier tj = new TextJustifier();
    part.setTextSplitter(tj);
    part.setScrvContainer(scroll);
    // Matches the 100 px spacer above the part, so the part can tell where it begins inside the
    // scroll column.
    part.setStartHeight(100);
    tj.setWidth(100);
    tj.setHeight(400);
    tj.setPaint(new TextJustifierTest.FixedPaint());
    tj.setLineHeight(10);
    String text = "x".repeat(1000);
    // 1000 characters at 10 a row make 100 rows, 1000 px of content.
    tj.layoutText(text, 2, 0, null);
    part.setHeight(tj.getContentHeight());
    part.setTextWrapped(text, true);
    scroll.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
    scroll.layout(0, 0, 100, 400);

    List<Float> drawn = new ArrayList<Float>();
    Canvas canvas = new Canvas() {
      @Override public void drawText(String text, float x, float y, Paint paint) {
        drawn.add(y);
      }
    };
    // A first draw at scroll 0. The list is cleared afterwards, so only the draw after scrolling
    // is checked.
    part.draw(canvas);
    // Twenty rows into the part, the rows in the 400 px viewport are 20..59.
    scroll.scrollTo(0, 100 + 200);
    drawn.clear();
    part.draw(canvas);
    for (int i = 20; i < 60; i++) {
      // getLineOffsets holds each row's baseline as drawText receives it, so a visible row shows
      // up in drawn.
      assertTrue("row " + i, drawn.contains(tj.getLineOffsets().get(i)));
    }
  }
}
