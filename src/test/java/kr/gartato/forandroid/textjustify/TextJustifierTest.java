/*
 * Checks how TextJustifier splits text into pages, using FixedPaint so that row breaks are exact:
 * at 10 px a character, the 100 px width holds 10 characters a row. justifier sets the paint,
 * width, line height and height. layoutText returns the page count at index 0 and a page's text at
 * index 1; page -1 gives the count together with the first page. Each paging test runs both with a
 * null picture map and with an empty one, so both paging paths are covered. getPagePic returns the
 * pictures placed on a page.
 */
package kr.gartato.forandroid.textjustify;

import static org.junit.Assert.assertEquals;

import android.graphics.Paint;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextJustifierTest {
  /** A fixed-width paint, 10 px a character (Robolectric's own Paint never breaks a row). */
  static class FixedPaint extends Paint {
    @Override public float measureText(String text) {
      // Width is 10 px a character whatever the characters are, so 19 characters measure 190 px.
      return 10 * text.length();
    }

    @Override public int breakText(String text, boolean forwards, float maxWidth, float[] measured) {
      // Returns how many characters fit: 25 characters at maxWidth 100 give min(25, 10) = 10.
      return Math.min(text.length(), (int) (maxWidth / 10));
    }
  }

  /** A paragraph of 8 rows at width 100: 9 characters after the indent, then 10 a row. */
  private static final String PARAGRAPH = "A".repeat(9) + "B".repeat(10) + "C".repeat(10) + "D".repeat(10)
      + "E".repeat(10) + "F".repeat(10) + "G".repeat(10) + "H".repeat(10);

  private static TextJustifier justifier(int rows) {
    TextJustifier tj = new TextJustifier();
    tj.setPaint(new FixedPaint());
    tj.setWidth(100);
    tj.setLineHeight(10);
    // Per the assertions, justifier(4) gives PARAGRAPH four pages of two rows each.
    tj.setHeight(10 * rows);
    return tj;
  }

  @Test
  public void readingPagesInOrderGivesTheRowsOfAJump() {
    // The same with and without the picture map, which takes the second copy of the paging code.
    for (Map<String, Object> pics : Arrays.asList(null, new HashMap<String, Object>())) {
      TextJustifier inOrder = justifier(4);
      // Two rows a page, four pages.
      assertEquals("4", inOrder.layoutText(PARAGRAPH, 1, -1, pics)[0]);
      inOrder.layoutText(PARAGRAPH, 1, 1, pics);
      inOrder.layoutText(PARAGRAPH, 1, 2, pics);
      // Page 3 is the last page, rows G and H. Reading pages 1 and 2 first, or jumping straight to
      // page 3 after the count, must give the same text.
      assertEquals("G".repeat(10) + "H".repeat(10) + "\n", inOrder.layoutText(PARAGRAPH, 1, 3, pics)[1]);
      TextJustifier jump = justifier(4);
      jump.layoutText(PARAGRAPH, 1, -1, pics);
      assertEquals("G".repeat(10) + "H".repeat(10) + "\n", jump.layoutText(PARAGRAPH, 1, 3, pics)[1]);
    }
  }

  @Test
  public void pageEndingByHeightOnTheLastLineGivesItsTextOnce() {
    for (Map<String, Object> pics : Arrays.asList(null, new HashMap<String, Object>())) {
      TextJustifier tj = justifier(4);
      // The first page is the indented A row plus the B row, each given once, even though the page
      // ends by height on its last line.
      assertEquals("A".repeat(9) + "B".repeat(10), tj.layoutText(PARAGRAPH, 1, -1, pics)[1]);
    }
  }

  private static Map<String, Object> pic(int n, int width, int height) {
    Map<String, Object> p = new HashMap<String, Object>();
    // Keys carry the picture number, e.g. width1, height1, src1, and the sizes are stored as
    // strings.
    p.put("width" + n, String.valueOf(width));
    p.put("height" + n, String.valueOf(height));
    p.put("src" + n, "p" + n);
    return p;
  }

  @Test
  public void pictureMovedToNextPageKeepsTheNextPictureBesideIt() {
    Map<String, Object> pics = new HashMap<String, Object>();
    // Both wider than the view, so scaled to its width: heights 100 and 50.
    pics.put("pic1", pic(1, 200, 200));
    pics.put("pic2", pic(2, 200, 100));
    TextJustifier tj = justifier(20);
    // Ten blank rows leave no room for picture 1, so it opens page 1 and picture 2 follows it there.
    assertEquals("2", tj.layoutText("\n".repeat(10) + "{@PIC:1}\n{@PIC:2}\n", 1, -1, pics)[0]);
    // Page 1's pictures come back as obj0, obj1, in the order they appear in the text.
    Map<String, Object> page = tj.getPagePic(1);
    assertEquals("p1", ((Map<?, ?>) page.get("obj0")).get("src"));
    assertEquals("p2", ((Map<?, ?>) page.get("obj1")).get("src"));
  }
}
