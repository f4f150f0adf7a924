/*
 * Writes the introCheck preference first, because MainActivity reads it when it is created, then
 * starts MainActivity and finishes itself so Back does not lead here again.
 */
package kr.gartato.forandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import kr.gartato.forandroid.database.Prefs;

/* Launcher: marks a fresh start, so MainActivity opens the home page, and hands over to it */
public class IntroActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Prefs.setPref(this, "introCheck", "introStart");
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
