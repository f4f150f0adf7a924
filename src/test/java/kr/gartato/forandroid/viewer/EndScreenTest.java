/*
 * Tests the viewer's end screen for episode 1003 of novel 100: the site's banner and the
 * horizontal list of recommended novels. Both tests open the episode through OverlayMenuTest.open
 * and then tap. A tap finishes the viewer with a result intent whose key is "moveUrl" and whose
 * url is the target. Tapping a novel also sends a click log to the TestSite server, which clickLog
 * finds.
 */
package kr.gartato.forandroid.viewer;

import static kr.gartato.forandroid.viewer.OverlayMenuTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import kr.gartato.forandroid.R;
import kr.gartato.forandroid.TestSite;
import kr.gartato.forandroid.database.ApiConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The end of an episode: the site's banner and the recommended novels. */
@RunWith(RobolectricTestRunner.class)
public class EndScreenTest {
  @Before
  public void setUp() {
    TestSite.start();
  }

  /** The first click log the site received after the first skipped logs. */
  static Map<String, String> clickLog(int skipped) {
    // Returns null when no novel_viewer_click entry lies past the skipped ones. Skipping lets a
    // test ignore logs written before its own tap.
    List<Map<String, String>> logs = TestSite.server().logs;
    for (int i = skipped; i < logs.size(); i++) {
      if ("novel_viewer_click".equals(logs.get(i).get("scope"))) return logs.get(i);
    }
    return null;
  }

  @Test
  public void recommendedNovelIsLoggedAndOpened() {
    ViewerActivity a = open("1001", "100", "1003");
    assertEquals(View.VISIBLE, a.findViewById(R.id.ly_benner).getVisibility());
    HorizontalListView novels = a.findViewById(R.id.hlv_banner);
    assertEquals(View.VISIBLE, novels.getVisibility());
    assertEquals(2, novels.getAdapter().getCount());
    View first = novels.getChildAt(0);
    assertEquals("검은 탑의 계약", ((TextView) first.findViewById(R.id.tv_novel_title)).getText().toString());
    assertEquals("무협, 액션", ((TextView) first.findViewById(R.id.tv_novel_cate)).getText().toString());

    // The log count before the tap, so clickLog looks only at what the tap sends.
    int logs = TestSite.server().logs.size();
    long t = SystemClock.uptimeMillis();
    // The centre of the first child, in the list's own coordinates, where the touch events land.
    float x = first.getLeft() + first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
    // The list takes a down and an up 50 ms apart as a tap; performClick on the child would bypass
    // its touch handling.
    novels.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    novels.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    assertTrue(a.isFinishing());
    Intent result = shadowOf(a).getResultIntent();
    assertEquals("moveUrl", result.getStringExtra("key"));
    // A recommendation links through mainUrl, while the banner below links through baseUrl.
    assertEquals(ApiConfig.mainUrl + "?menu=novel&id=200", result.getStringExtra("url"));
    // The log is sent in the background and can arrive after the viewer has already finished.
    TestSite.idleUntil(() -> clickLog(logs) != null);
    assertEquals("200", clickLog(logs).get("nvSrl"));
    assertEquals("1001", clickLog(logs).get("UXID"));
  }

  @Test
  public void bannerOpensItsLink() {
    ViewerActivity a = open("1001", "100", "1003");
    View banner = a.findViewById(R.id.iv_banner_img);
    assertEquals(View.VISIBLE, banner.getVisibility());
    banner.performClick();
    assertTrue(a.isFinishing());
    assertEquals("moveUrl", shadowOf(a).getResultIntent().getStringExtra("key"));
    assertEquals(ApiConfig.baseUrl + "?menu=event&id=8", shadowOf(a).getResultIntent().getStringExtra("url"));
  }
}
