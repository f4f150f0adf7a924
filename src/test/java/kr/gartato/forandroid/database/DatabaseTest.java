/*
 * Exercises BookmarkDatabase and Prefs directly on the Robolectric application, with no server.
 * The tests cover several prefs accessor names over one store, the auto bookmark upsert, the
 * ten-minute purchase overlap window, the repeat-request limit with its p-to-n log states, and the
 * API log that empties on read.
 */
package kr.gartato.forandroid.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;


import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * JUnit builds a new instance per test, so each test opens the database again on that test's
   * application context.
   */
  private final BookmarkDatabase db = new BookmarkDatabase(context);

  @Test
  public void prefsNamesShareOneStore() {
    // An unset key reads as "", not null.
    assertEquals("", Prefs.getPref(context, "UXID"));
    Prefs.setPref(context, "UXID", "u1");
    // setPref, putString, setInt, put and putBoolean write to the same store that the other
    // getters read, whatever the pair is called.
    assertEquals("u1", Prefs.getString(context, "UXID"));
    Prefs.putString(context, "mbSelfAuth", "Y");
    assertEquals("Y", Prefs.getValue(context, "mbSelfAuth"));
    Prefs.setInt(context, "curNvSrl", 7);
    Prefs.put(context, "curNeSrl", 8);
    assertEquals(7, Prefs.getPrefInt(context, "curNvSrl"));
    assertEquals(8, Prefs.getInt(context, "curNeSrl"));
    Prefs.putBoolean(context, "guide2", true);
    assertTrue(Prefs.getPrefBoolean(context, "guide2"));
  }

  /**
   * Each call builds a new map for one auto bookmark on novel 1, episode 2; only the user and
   * offset vary.
   */
  private static HashMap<String, String> bookmark(String uxid, String offset) {
    HashMap<String, String> map = new HashMap<>();
    map.put("nvSrl", "1");
    map.put("neSrl", "2");
    map.put("type", "scroll");
    map.put("font_size", "19");
    map.put("offset", offset);
    map.put("uxid", uxid);
    map.put("bookmarkType", "auto");
    return map;
  }

  @Test
  public void autoBookmarkIsUpsertedAndClaimedByTheLoggedInUser() {
    assertNull(db.getBookmark(bookmark("u1", "")));
    // The bookmark saved with an empty uxid is then saved again for u1, and the read below shows
    // one row for u1 holding the later offset, 250.
    db.saveBookmark(bookmark("", "100"));
    db.saveBookmark(bookmark("u1", "250"));
    assertEquals("250", db.getBookmark(bookmark("u1", "")).get("offset"));
    // A different user sees nothing, so the row belongs to u1 only.
    assertNull(db.getBookmark(bookmark("u2", "")));
  }

  private static HashMap<String, String> purchase() {
    HashMap<String, String> map = new HashMap<>();
    map.put("uxid", "u1");
    map.put("nvSrl", "1");
    map.put("neSrl", "2");
    return map;
  }

  @Test
  public void overlapCheckHoldsForTenMinutesOnTheTwentyFourHourClock() {
    db.saveOverlapCheck(purchase());
    // A check saved just now falls inside the window, so hasOverlapAfter is true.
    assertTrue(db.hasOverlapAfter(purchase()));
    // A purchase eleven minutes ago, stamped as saveOverlapCheck stamps (yyMMddHHmm).
    Calendar old = Calendar.getInstance();
    old.add(Calendar.MINUTE, -11);
    db.deleteOverlapCheck(purchase());
    ContentValues values = new ContentValues();
    values.put("uxid", "u1");
    values.put("nvSrl", "1");
    values.put("neSrl", "2");
    // yyMMddHHmm uses the 24-hour hour, so 14:05 is stored as ...1405 rather than ...0205. An
    // afternoon stamp eleven minutes back stays below the current value and counts as before the
    // window.
    values.put("insert_date", Long.valueOf(new SimpleDateFormat("yyMMddHHmm").format(old.getTime())));
    db.getWritableDatabase().insert("check_overlap", null, values);
    assertFalse(db.hasOverlapAfter(purchase()));
    assertTrue(db.hasOverlapBefore(purchase()));
  }

  @Test
  public void repeatedRequestsAreRefusedAndTheirLogMovesThroughItsStates() {
    // The first fifteen calls for one URL are allowed; the sixteenth is refused and recorded with
    // state "p".
    for (int i = 0; i < 15; i++) {
      assertTrue(db.checkNetworkRequest("http://a/?x=1&"));
    }
    assertFalse(db.checkNetworkRequest("http://a/?x=1&"));
    assertTrue(db.hasNetworkState("p"));
    db.updatePendingState("n");
    assertFalse(db.hasNetworkState("p"));
    // Draining returns lines that start with the URL and a space, and removes the "n" rows, so the
    // check after it is false.
    assertTrue(db.drainPendingNetworkLog("n").startsWith("http://a/?x=1& "));
    assertFalse(db.hasNetworkState("n"));
  }

  @Test
  public void apiLogIsDrainedOnce() {
    assertFalse(db.hasApiLogs());
    db.logApiCall("url", "text");
    assertTrue(db.hasApiLogs());
    // Each drained row is {url, text}; after one drain the log is empty.
    assertEquals("url", db.drainApiLog().get(0)[0]);
    assertFalse(db.hasApiLogs());
  }
}
