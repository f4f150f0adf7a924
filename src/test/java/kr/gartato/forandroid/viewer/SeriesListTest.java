/*
 * Opens the viewer's episode list from the overlay menu and checks its rows, its closing, a tap
 * that switches episode, the server bookmark mark, and loading of a second page of rows. showList
 * waits on the adapter's row count, since rows arrive only after looper work. row reads one row by
 * having the adapter build a fresh view. Tests that add episodes or bookmarks on the site server
 * remove them in finally, so the next test sees the novel as before.
 */
package kr.gartato.forandroid.viewer;

import static kr.gartato.forandroid.viewer.OverlayMenuTest.idle;
import static kr.gartato.forandroid.viewer.OverlayMenuTest.novel;
import static kr.gartato.forandroid.viewer.OverlayMenuTest.open;
import static kr.gartato.forandroid.viewer.OverlayMenuTest.tapMiddle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.CookieManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import kr.gartato.forandroid.R;
import kr.gartato.forandroid.TestSite;
import kr.gartato.forandroid.database.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import site.SiteServer;

/** The episode list beside the viewer: its rows, its paging, and a tap that opens an episode. */
@RunWith(RobolectricTestRunner.class)
public class SeriesListTest {
  @Before
  public void setUp() {
    TestSite.start();
  }

  static String row(ListView list, int position, int id) {
    // A null convertView makes the adapter build a new row, so the text comes from the adapter's
    // data for that position and not from a recycled view.
    return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
  }

  /** Opens the episode list from the overlay menu and waits until it holds the given number of rows. */
  static ListView showList(ViewerActivity a, int rows) {
    tapMiddle(a);
    a.findViewById(R.id.overlay_bottom_05_imageButton).performClick();
    ListView list = a.findViewById(R.id.listView);
    // Idles until the count matches; with rows 50, for example, it also waits out the first page
    // of a longer list.
    TestSite.idleUntil(() -> list.getAdapter().getCount() == rows);
    return list;
  }

  @Test
  public void listShowsTheEpisodesNewestFirstAndATapOpensOne() {
    ViewerActivity a = open("1001", "100", "1003");
    ListView list = showList(a, 5);
    // The screen lock view covers the viewer while the list is open.
    assertEquals(View.VISIBLE, a.findViewById(R.id.viewer_screen_lock_view).getVisibility());
    // Newest first: row 0 is episode 5 and row 4 is episode 1.
    assertEquals("5", row(list, 0, R.id.txtOrder));
    assertEquals("5. 5화 바람이 멈춘 날", row(list, 0, R.id.txtSubject));
    assertEquals(" 무료 ", row(list, 0, R.id.txtFree));
    assertEquals("1", row(list, 4, R.id.txtOrder));

    // Position 3 of five newest-first rows is episode 2, neSrl 1002; opening it saves the neSrl to
    // Prefs and drops the lock view.
    list.performItemClick(list.getAdapter().getView(3, null, list), 3, 0);
    TestSite.idleUntil(() -> "1002".equals(novel(a).get("neSrl")));
    idle();
    assertEquals("1002", Prefs.getString(a, "neSrl"));
    assertEquals(View.GONE, a.findViewById(R.id.viewer_screen_lock_view).getVisibility());
  }

  @Test
  public void aReaderWithNoSiteCookieGetsTheListAndClosesIt() {
    ViewerActivity a = open("1001", "100", "1003");
    // The cookies go after the viewer has opened, so the list request is sent without the site
    // cookie and still fills five rows.
    CookieManager.getInstance().removeAllCookies(null);
    showList(a, 5);
    // Tapping the lock view closes the list.
    a.findViewById(R.id.viewer_screen_lock_view).performClick();
    assertEquals(View.GONE, a.findViewById(R.id.viewer_screen_lock_view).getVisibility());
  }

  @Test
  public void anEpisodeAddedSinceTheListWasLastOpenedIsNumberedFromTheNewTop() {
    ViewerActivity a = open("1001", "100", "1003");
    ListView list = showList(a, 5);
    // The list is closed before the server changes, so the next showList opens it again.
    a.findViewById(R.id.viewer_screen_lock_view).performClick();

    SiteServer.Novel novel = TestSite.server().novels.get("100");
    SiteServer.Episode e = new SiteServer.Episode();
    e.novel = novel;
    e.neSrl = "19006";
    e.no = 6;
    e.subject = "6화 새 회차";
    // The new episode shares the registration time of episode 5, which is at index 4.
    e.timeReg = novel.episodes.get(4).timeReg;
    novel.episodes.add(e);
    try {
      // The reopened list must hold six rows, with the new episode on top and episode 1 pushed
      // down to row 5.
      showList(a, 6);
      assertEquals("6. 6화 새 회차", row(list, 0, R.id.txtSubject));
      assertEquals("1. 1화 낯선 문", row(list, 5, R.id.txtSubject));
    } finally {
      // Removes the added episode from the shared novel whatever the asserts did.
      novel.episodes.remove(e);
    }
  }

  @Test
  public void theServerBookmarkIsMarkedInTheListOpenedFromAnotherEpisode() {
    ViewerActivity marked = open("1001", "100", "1002");
    tapMiddle(marked);
    // The overlay bookmark button sends the bookmark to the server, where it is keyed "1001:1002".
    marked.findViewById(R.id.overlay_bookmark_imageButton).performClick();
    TestSite.idleUntil(() -> TestSite.server().bookmarks.containsKey("1001:1002"));
    try {
      ViewerActivity a = open("1001", "100", "1004");
      ListView list = showList(a, 5);
      for (int i = 0; i < 5; i++) {
        View icon = list.getAdapter().getView(i, null, list).findViewById(R.id.ivBookmark);
        // Only row 3, episode 1002 in the newest-first list, shows the icon, although the viewer
        // now shows 1004.
        assertEquals(i == 3 ? View.VISIBLE : View.GONE, icon.getVisibility());
      }
    } finally {
      TestSite.server().bookmarks.remove("1001:1002");
    }
  }

  @Test
  public void scrollingToTheEndLoadsTheNextFiftyEpisodes() {
    // Novel 300 gets 52 older episodes for this test (old 51 the oldest), so its list has two
    // pages of 50.
    SiteServer.Novel novel = TestSite.server().novels.get("300");
    List<SiteServer.Episode> episodes = novel.episodes;
    for (int i = 0; i < 52; i++) {
      SiteServer.Episode e = new SiteServer.Episode();
      e.novel = novel;
      e.neSrl = String.valueOf(39000 + i);
      e.no = 100 + i;
      e.subject = "old " + i;
      e.timeReg = episodes.get(0).timeReg;
      // Each insert at index 0 leaves old 51 first in the server's list and old 0 at index 51; all
      // share the registration time of the episode that was first before.
      episodes.add(0, e);
    }
    try {
      ViewerActivity a = open("1001", "300", "3002");
      // The first page holds 50 rows.
      ListView list = showList(a, 50);
      // Selecting the last row of the first page makes the list ask for the next page; the 55 rows
      // are the 52 added plus the novel's other three.
      list.setSelection(49);
      TestSite.idleUntil(() -> list.getAdapter().getCount() == 55);
      // The second page holds the five oldest episodes.
      assertTrue(row(list, 50, R.id.txtSubject).endsWith("old 51"));
      assertTrue(row(list, 54, R.id.txtSubject).endsWith("old 47"));
    } finally {
      // The 52 added are exactly the first 52 entries, since each went in at index 0.
      episodes.subList(0, 52).clear();
    }
  }
}
