/*
 * Opens the app as a user would: IntroActivity first, then the MainActivity it starts, and prints
 * the loaded URL, the open dialogs with their visible buttons, and whether the main popup shows.
 */
package kr.gartato.forandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command, not a test: starts the site stand-in, launches the launcher activity in
 * Robolectric and prints what the first screen shows. Run it with mvn -B -o test -Dtest=StartScreen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
  @Test
  public void show() {
    TestSite.start();
    Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
    // The intent IntroActivity started is given to MainActivityTest.start, so MainActivity gets
    // the same extras it would get on a device.
    MainActivity main = MainActivityTest.start(shadowOf(intro).getNextStartedActivity());
    MainActivityTest.drainTasks();
    StringBuilder out = new StringBuilder("\n== First screen ==\nURL loaded: " + MainActivityTest.url(main) + "\n");
    // getShownDialogs also lists dialogs already dismissed, so only those still showing are
    // printed.
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (!d.isShowing()) continue;
      out.append("Dialog: ").append(((TextView) d.findViewById(android.R.id.message)).getText().toString().replace("\n", " "));
      // button1 is the positive button and button2 the negative; a hidden one means the dialog
      // does not offer it.
      for (int id : new int[] {android.R.id.button1, android.R.id.button2}) {
        TextView button = d.findViewById(id);
        if (button.getVisibility() == View.VISIBLE) out.append(" [").append(button.getText()).append(']');
      }
      out.append('\n');
    }
    boolean popup = main.findViewById(R.id.ly_all_popup).getVisibility() == View.VISIBLE;
    out.append("Main popup: ").append(popup ? "shown, [" + ((TextView) main.findViewById(R.id.tv_close_long)).getText()
        + "] [" + ((TextView) main.findViewById(R.id.tv_close)).getText() + "]" : "not shown").append('\n');
    System.out.println(out);
  }
}
