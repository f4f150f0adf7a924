/*
 * Fills the screen with a WebView, with JavaScript on, that loads the report page built from the
 * intent's extras. Setting a plain WebViewClient keeps followed links inside this WebView instead
 * of sending them to a browser.
 */
package kr.gartato.forandroid.viewer.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.gartato.forandroid.database.ApiConfig;

/**
 * The report page. OverlayMenuFragment's and CommentFragment's report buttons start it with "type"
 * ("novel" or "comment") and the int extras nvSrl, neSrl and ncSrl; it shows the site's report page
 * for them in a WebView.
 */
public class WebReport extends Activity {
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		// Absent int extras become 0 in the query: a call with only nvSrl 12 loads
		// ...&nvSrl=12&neSrl=0&ncSrl=0.
		webView.loadUrl(ApiConfig.baseUrl + "?menu=report&type=" + intent.getStringExtra("type")
				+ "&nvSrl=" + intent.getIntExtra("nvSrl", 0) + "&neSrl=" + intent.getIntExtra("neSrl", 0)
				+ "&ncSrl=" + intent.getIntExtra("ncSrl", 0));
	}
}
