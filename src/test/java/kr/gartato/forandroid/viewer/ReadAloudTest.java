/*
 * Drives ViewerActivity under Robolectric through reading aloud and checks what the speech engine
 * was handed against the episode text and the screen. Each test starts the site server in setUp
 * and opens an episode through OverlayMenuTest.open. It then calls startReading, which must fire
 * the engine's init callback before the read button is pressed. The spoken list kept by
 * ShadowTextToSpeech records each page given to the engine, and utterances end at once unless a
 * test wraps the progress listener. The helpers shown and scrollThrough read the screen as the
 * reader sees it, and ViewerActivityTest also uses shown.
 */
package kr.gartato.forandroid.viewer;

import static kr.gartato.forandroid.viewer.OverlayMenuTest.idle;
import static kr.gartato.forandroid.viewer.OverlayMenuTest.novel;
import static kr.gartato.forandroid.viewer.OverlayMenuTest.open;
import static kr.gartato.forandroid.viewer.OverlayMenuTest.pagedMode;
import static kr.gartato.forandroid.viewer.OverlayMenuTest.tapMiddle;
import static kr.gartato.forandroid.viewer.OverlayMenuTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import kr.gartato.forandroid.R;
import kr.gartato.forandroid.TestSite;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Reading aloud: page by page to the end, the stop button, and a ringing phone. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the site stand-in starts in the first test's sandbox
public class ReadAloudTest {
  /** Robolectric's engine, which also tells whether it is speaking: from speak to stop. */
  @Implements(TextToSpeech.class)
  public static class SpeakingTextToSpeech extends ShadowTextToSpeech {
    /**
     * True only after something has been spoken and until stop or shutdown; before the first speak
     * getLastSpokenText is null, so a fresh engine reports not speaking.
     */
    @Implementation
    protected boolean isSpeaking() {
      return getLastSpokenText() != null && !isStopped() && !isShutdown();
    }
  }

  @Before
  public void setUp() {
    TestSite.start();
  }

  /** Starts reading, with the engine ready. */
  static TextToSpeech startReading(ViewerActivity a) {
    // The viewer creates its engine while opening, so the latest instance is the one it holds;
    // onInit with SUCCESS must come first, since without it the read button only shows a toast.
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    // The middle tap brings up the overlay menu that holds the read button, and the visible
    // reading panel confirms that reading began.
    tapMiddle(a);
    a.findViewById(R.id.btn_tts).performClick();
    assertEquals(View.VISIBLE, a.findViewById(R.id.rl_tts_view).getVisibility());
    return tts;
  }

  @Test
  public void readsEveryPageInTurnToTheEnd() {
    pagedMode();
    ViewerActivity a = open("1001", "300", "3001");
    tapMiddle(a);
    // Pressing read before the engine reports init yields the toast instead of speech.
    a.findViewById(R.id.btn_tts).performClick();
    // No engine yet.
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("읽어주기 기능이 지원되지 않는"));

    TextToSpeech tts = startReading(a);
    // Each utterance ends at once here, and the next page follows.
    idle();
    List<String> spoken = shadowOf(tts).getSpokenTextList();
    // More than two utterances, with the first two different, show that the episode went out page
    // by page; joining them without white space must rebuild neContent exactly, so no page is
    // skipped or read twice.
    assertTrue(spoken.size() > 2);
    assertNotEquals(spoken.get(0), spoken.get(1));
    String all = String.join("", spoken).replaceAll("\\s", "");
    assertEquals(novel(a).get("neContent").toString().replaceAll("\\s", ""), all);
    // The page turned with the reading: the last page read is the one shown.
    assertEquals(spoken.get(spoken.size() - 1), text(a, R.id.viewer_content_textView));
    // After the last page the reading panel hides and the engine is left stopped.
    assertEquals(View.GONE, a.findViewById(R.id.rl_tts_view).getVisibility());
    assertTrue(shadowOf(tts).isStopped());
  }

  @Test
  public void aPageThatEndsAtAPictureMovedToTheNextIsRead() {
    pagedMode();
    String all = String.join("", readAll(open("1001", "100", "1002"))).replaceAll("\\s", "");
    // The spoken text must begin with episode 1002's content once its single-digit picture markers
    // and all white space are removed, so the text after a page cut at a picture is still read.
    assertTrue(all.startsWith(TestSite.server().episodes.get("1002").content.replaceAll("\\{@PIC:\\d\\}|\\s", "")));
  }

  /** Reads the whole episode that a is showing, and returns what was spoken. */
  static List<String> readAll(ViewerActivity a) {
    // idle runs each utterance as it ends at once, and each following page, until reading stops.
    TextToSpeech tts = startReading(a);
    idle();
    return shadowOf(tts).getSpokenTextList();
  }

  @Test
  public void inScrollModeAReopenedEpisodeIsReadByThePagesOfTheFirstOpen() {
    // No pagedMode here, so this runs in scroll mode, and the first open's reading is the
    // reference.
    List<String> firstOpen = readAll(open("1001", "300", "3001"));
    // The same long episode again, picked from the episode list.
    ViewerActivity a = open("1001", "300", "3001");
    Map<String, Object> shown = novel(a);
    tapMiddle(a);
    a.findViewById(R.id.overlay_bottom_05_imageButton).performClick();
    ListView list = a.findViewById(R.id.listView);
    // Three rows are expected for novel 300; position 2 is picked by index only, with no row view.
    TestSite.idleUntil(() -> list.getAdapter().getCount() == 3);
    list.performItemClick(null, 2, 0);
    // This is an identity check: it waits until the viewer holds a different novel map, and idle
    // then lets layout settle before reading again.
    TestSite.idleUntil(() -> novel(a) != shown);
    idle();
    // Equal lists mean the reopened episode was cut into the same pages, in the same order.
    assertEquals(firstOpen, readAll(a));
  }

  /** The text of the rows drawn wholly inside the window, as the reader sees it, without white space. */
  static String shown(ViewerActivity a) {
    StringBuilder text = new StringBuilder();
    View window = a.getWindow().getDecorView();
    // The decor view is drawn onto a canvas of its own size whose drawText only records rows; the
    // clip bounds at each call are those set by the view being drawn, so rows that a scroll view
    // holds outside its window are dropped.
    window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)) {
      @Override public void drawText(String row, float x, float y, Paint paint) {
        // A row counts when its baseline lies below the clip top and no lower than the clip
        // bottom, and its trimmed width fits from left to right with one pixel to spare; a row
        // whose baseline sits exactly on the clip top is left out.
        if (y > getClipBounds().top && y <= getClipBounds().bottom
            && x >= getClipBounds().left && x + paint.measureText(row.trim()) <= getClipBounds().right + 1) text.append(row);
      }
    });
    // White space is removed so that the result compares with strings however the rows wrapped.
    return text.toString().replaceAll("\\s", "");
  }

  /** What scrolling from the top to the end shows, a screen at a time. */
  static String scrollThrough(ViewerActivity a) {
    ScrollView scroll = a.findViewById(R.id.viewer_content_scrollView);
    StringBuilder text = new StringBuilder();
    // Steps one window height at a time while y is below the content height; with content 2500
    // pixels tall in a 1000-pixel window it reads at 0, 1000 and 2000.
    for (int y = 0; y < scroll.getChildAt(0).getHeight(); y += scroll.getHeight()) {
      scroll.scrollTo(0, y);
      // idle lets the scroll's listeners run, which may load the next part before the screen is
      // read.
      idle();
      text.append(shown(a));
    }
    return text.toString();
  }

  @Test
  public void inScrollModeTheShownTextStaysWhileReadingAndAfterStop() {
    ViewerActivity a = open("1001", "300", "3001");
    // Each pass to the end loads the next part, until all are there.
    String episode = null;
    // Repeats full passes until one shows the same text as the one before, which means the last
    // pass loaded nothing new.
    for (String pass = scrollThrough(a); !pass.equals(episode); pass = scrollThrough(a)) episode = pass;
    ((ScrollView) a.findViewById(R.id.viewer_content_scrollView)).scrollTo(0, 0);
    // Reading starts from the top just scrolled to; the main looper is then stepped one task at a
    // time, so the test halts right after the second page is handed over, instead of letting the
    // at-once utterances run to the end.
    TextToSpeech tts = startReading(a);
    // The next page: the text scrolled to is shown while it is read.
    while (shadowOf(tts).getSpokenTextList().size() < 2) shadowOf(Looper.getMainLooper()).runOneTask();
    // The first 20 characters of the page just handed over must be on screen, so the view scrolled
    // to it.
    assertTrue(shown(a).contains(shadowOf(tts).getLastSpokenText().replaceAll("\\s", "").substring(0, 20)));
    a.findViewById(R.id.btn_stop).performClick();
    idle();
    // After stop, a full pass must match the text seen before reading, so reading neither removed
    // nor repeated shown text.
    assertEquals(episode, scrollThrough(a));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a device, so 3001 has many pages
  public void inScrollModeEachPageReadHasItsFirstRowOnScreen() throws InterruptedException {
    ViewerActivity a = open("1001", "300", "3001");
    TextToSpeech tts = startReading(a);
    // A page takes seconds to read: meanwhile the scroll settles and the next part loads.
    UtteranceProgressListener viewer = shadowOf(tts).getUtteranceProgressListener();
    Handler main = new Handler(Looper.getMainLooper());
    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
      @Override public void onStart(String id) {}
      @Override public void onError(String id) {}
      // Each done callback is delayed by 3000 ms of looper time, so a page stays current for six
      // 500 ms idle steps while scrolling settles and the next part can load.
      @Override public void onDone(String id) { main.postDelayed(() -> viewer.onDone(id), 3000); }
    });
    int read = 0;
    // The loop ends when the viewer hides the reading panel after the last page.
    while (a.findViewById(R.id.rl_tts_view).getVisibility() == View.VISIBLE) {
      List<String> spoken = shadowOf(tts).getSpokenTextList();
      if (spoken.size() > read) {
        // Exactly one new page per check, so every page gets its own screen check.
        assertEquals(read + 1, spoken.size());
        read = spoken.size();
        String page = spoken.get(read - 1).replaceAll("\\s", "");
        assertTrue("page " + read, shown(a).contains(page.substring(0, 20)));
        Thread.sleep(101); // the scroll view tells a settled scroll by the wall clock
      }
      // Advances looper time by 500 ms per turn, so a delayed onDone fires on the sixth turn.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
    // With native text measurement the episode runs to more than 40 pages, so many scroll
    // positions and part loads were covered.
    assertTrue(read > 40);
  }

  /**
   * The SpeakingTextToSpeech shadow makes isSpeaking follow speak and stop for this test.
   */
  @Test
  @Config(shadows = SpeakingTextToSpeech.class)
  public void stopButtonAndARingingPhoneStopTheReading() {
    pagedMode();
    ViewerActivity a = open("1001", "300", "3001");
    TextToSpeech tts = startReading(a);
    // Stop comes right after the first page; idle would otherwise speak more pages, so one entry
    // proves that none followed.
    a.findViewById(R.id.btn_stop).performClick();
    idle();
    assertEquals(1, shadowOf(tts).getSpokenTextList().size());
    assertEquals(View.GONE, a.findViewById(R.id.rl_tts_view).getVisibility());

    // Starting again hands the engine one more page.
    a.findViewById(R.id.btn_tts).performClick();
    TelephonyManager phone = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
    // Setting the call state to ringing notifies the viewer's registered phone listener, and the
    // engine is already stopped before any idle.
    shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
    assertTrue(shadowOf(tts).isStopped());
    idle();
    // Two entries in all: the page spoken after the restart, and nothing after the ring.
    assertEquals(2, shadowOf(tts).getSpokenTextList().size());
    assertEquals(View.GONE, a.findViewById(R.id.rl_tts_view).getVisibility());
  }
}
