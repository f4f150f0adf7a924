package kr.gartato.forandroid.viewer;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.b.c_2;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kr.gartato.forandroid.R;
import kr.gartato.forandroid.database.ApiClient;
import kr.gartato.forandroid.database.ApiConfig;
import kr.gartato.forandroid.database.Prefs;
import kr.gartato.forandroid.database.WebClient;
import kr.gartato.forandroid.textjustify.CustemScroolView;
import kr.gartato.forandroid.textjustify.TextViewEx;
import kr.gartato.forandroid.viewer.fragment.OverlayMenuFragment;
import kr.gartato.forandroid.viewer.fragment.SeriesListFragment;

/**
 * Lint suppression covers the whole activity, including every inner task class below.
 */
@SuppressLint({ "NewApi", "HandlerLeak" })
public class ViewerActivity
	extends FragmentActivity
	implements ViewerMenuListener, SeriesSelectListener, PageMoveListener,
	FontSettingListener, PurchaseListener, SpeechListener, AdapterView.OnItemClickListener {

	CustemScroolView scrollView;

	LinearLayout contentLayout;
	LinearLayout headerLayout;
	TextViewEx leftTextView;
	TextViewEx rightTextView;
	// Sent as ssSign by the good and prefer requests, so it stays empty unless it is assigned
	// elsewhere.
	private String sessionSign = "";

	// Every entry here is copied into the entry-view request. The nvSrl and neSrl keys are also
	// captured into novelSrl and episodeSrl, which the price request later sends.
	private HashMap<String, String> requestParams = new HashMap<String, String>();
	private Map<String, Object> novelData;
	private int pendingCount;
	// Holds the entry-view request parameters, set only after that request returns. If it is still
	// null, URLEncoder.encode throws in LogSendTask and the send returns 10.
	private String logText;
	private String appVersion;
	Handler uiHandler;
	public ProgressDialog progressDialog;
	private PriceTask priceTask;
	private Map<String, Object> failData;
	// Rebuilt with "wallet" on each wallet success. PriceTask then adds "content", so it must be
	// non-null before a price result arrives.
	private Map<String, Object> extraData;
	private String novelSrl;
	private String episodeSrl;
	private Activity activity;
	// LogSendTask truncates neContent inside this map itself, not in a copy.
	private Map<String, Object> cachedResult = null;
	FrameLayout dynamicFrame;
	c_2 displayOptions;

	SeriesListFragment seriesListFragment;
	OverlayMenuFragment overlayMenuFragment;

	public int pageIndex;

	// Posts an entry-good-new request for the current episode. On success it stores the new
	// neSumGood and rebinds the overlay menu so the count updates.
	private class GoodTask
		extends AsyncTask<String, Integer, Map<String, Object>> {

		private final ProgressDialog loadingDialog = new ProgressDialog(
			ViewerActivity.this);
		private String lastMessage = "";

		protected Map<String, Object> requestGood(String... resources) {
			try {
				// The "novel" value must be a HashMap, not just a Map. Any cast or lookup failure
				// is caught, and the task shows no toast.
				HashMap<String, Object> novel = (HashMap<String, Object>) novelData
					.get("novel");
				Map<String, String> params = new HashMap<String, String>();
				params.put("service", "novel.mobile");
				params.put("scope", "entry-good-new");
				params.put("nvSrl", (String) novel.get("nvSrl"));
				params.put("neSrl", (String) novel.get("neSrl"));
				params.put("UXID", lookupParam("UXID"));
				params.put("ssSign", sessionSign);

				Map<String, String> options = new HashMap<String, String>();
				// UTF-8 here, while entry-view uses ISO-8859-1 as its parserKey.
				options.put("parserKey", "UTF-8");
				options.put("returnCode", "result");

				ApiClient client = new ApiClient(
					ApiConfig.apiUrl);
				return client.requestPost("", params, options, "item", "UTF-8",
					getApplicationContext());
			} catch (Exception e) {
				return null;
			}
		}

		protected void showGoodResult(Map<String, Object> returnCode) {
			// Dismissed before the null check so the non-cancelable dialog also closes when the
			// request failed.
			if (loadingDialog.isShowing())
				loadingDialog.dismiss();

			if (returnCode != null) {
				Map<String, Object> data = (Map<String, Object>) returnCode
					.get("data");
				Map<String, Object> result = (Map<String, Object>) data
					.get("result");
				Toast toast = null;
				// A missing "result" throws here. Success reads the text from "msg", while every
				// other value reads "message".
				if (returnCode.get("result").toString().equals("success")) {
					((Map<String, Object>) novelData.get("novel")).put(
						"neSumGood", data.get("neSumGood").toString());
					overlayMenuFragment.bindMenu(null);

					Typeface m_typeface = Typeface.createFromAsset(getAssets(),
						"font/nanumgothic.ttf");
					View layout = getLayoutInflater().inflate(
						R.layout.custom_toast, null);
					TextView txtToast = (TextView) layout
						.findViewById(R.id.txt_toast);
					txtToast.setText((String) data.get("msg"));
					txtToast.setTypeface(m_typeface);
					toast = Toast.makeText(getApplicationContext(),
						(String) data.get("msg"), Toast.LENGTH_SHORT);
					toast.setView(layout);
					// 17 is Gravity.CENTER (CENTER_HORIZONTAL 1 | CENTER_VERTICAL 16).
					toast.setGravity(17, 0, 0);
					toast.show();

				} else {

					Typeface m_typeface = Typeface.createFromAsset(getAssets(),
						"font/nanumgothic.ttf");
					View layout = getLayoutInflater().inflate(
						R.layout.custom_toast, null);
					TextView txtToast = (TextView) layout
						.findViewById(R.id.txt_toast);
					txtToast.setText((String) data.get("message"));
					txtToast.setTypeface(m_typeface);

					toast = Toast.makeText(getApplicationContext(),
						(String) data.get("message"), Toast.LENGTH_SHORT);
					toast.setView(layout);
					toast.setGravity(17, 0, 0);
					toast.show();
				}
				cancel(true);
			}
		}

		protected Map<String, Object> doInBackground(String... resources) {
			return this.requestGood(resources);
		}

		protected void onPostExecute(Map<String, Object> returnCode) {
			showGoodResult(returnCode);
		}

		protected void onPreExecute() {
			loadingDialog.setMessage("Loading...");
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}
	}

	// Posts prefer-subscribe for the current novel and, on success, marks it preferred with the
	// string "1".
	private class PreferTask
		extends AsyncTask<String, Integer, Map<String, Object>> {

		private String lastMessage = "";

		protected Map<String, Object> requestPrefer(String... resources) {
			try {
				HashMap<String, Object> novel = (HashMap<String, Object>) novelData
					.get("novel");
				Map<String, String> params = new HashMap<String, String>();
				params.put("service", "novel.mobile");
				params.put("scope", "prefer-subscribe");
				params.put("nvSrl", (String) novel.get("nvSrl"));
				params.put("UXID", lookupParam("UXID"));
				params.put("ssSign", sessionSign);
				Map<String, String> options = new HashMap<String, String>();
				options.put("parserKey", "UTF-8");
				options.put("returnCode", "result");

				ApiClient client = new ApiClient(
					ApiConfig.apiUrl);
				return client.requestPost("", params, options, "item", "UTF-8",
					getApplicationContext());
			} catch (Exception e) {
				return null;
			}
		}

		protected void showPreferResult(Map<String, Object> returnCode) {
			// Uses the activity-wide progressDialog created in this task's onPreExecute. A second
			// PreferTask started meanwhile replaces that field.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// what=1 is sent on every outcome, including a null response, before any parsing.
			Message msg = uiHandler.obtainMessage();
			msg.what = 1;
			uiHandler.sendMessage(msg);

			if (returnCode != null) {
				Map<String, Object> data = (Map<String, Object>) returnCode
					.get("data");
				Map<String, Object> result = (Map<String, Object>) data
					.get("result");
				String message = "";

				// Success takes the text from data.result and "fail" takes it from data. Any other
				// value shows a toast with an empty message.
				if (returnCode.get("result").toString().equals("success")) {
					((HashMap<String, Object>) novelData.get("novel")).put(
						"isPrefer", "1");
					overlayMenuFragment.bindMenu(null);

					message = result.get("message").toString();
				} else if (returnCode.get("result").toString().equals("fail")) {
					message = data.get("message").toString();
				}

				Typeface m_typeface = Typeface.createFromAsset(getAssets(),
					"font/nanumgothic.ttf");
				View layout = getLayoutInflater().inflate(R.layout.custom_toast,
					null);
				TextView txtToast = (TextView) layout
					.findViewById(R.id.txt_toast);
				txtToast.setText(message);
				txtToast.setTypeface(m_typeface);

				Toast toast = Toast.makeText(getApplicationContext(), message,
					Toast.LENGTH_SHORT);
				toast.setView(layout);
				toast.setGravity(17, 0, 0);
				toast.show();
			}
		}

		protected Map<String, Object> doInBackground(String... resources) {
			return this.requestPrefer(resources);
		}

		protected void onPostExecute(Map<String, Object> returnCode) {
			showPreferResult(returnCode);
		}

		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(ViewerActivity.this, "처리 중...",
				"잠시만 기다려 주십시오.");
		}
	}

	// Holds the raw reply in response and returns the input array, or null if anything threw.
	private class EntryViewTask
		extends AsyncTask<String, Void, String[]> {

		private int retryCount = 0;
		private Map<String, Object> response = null;

		/**
		 * parameter[0] must be non-null. When it is "jump", parameter[2] must exist and is used as
		 * the episode.
		 */
		protected String[] requestEntryView(String... parameter) {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("service", "novel.mobile");
				params.put("scope", "entry-view");
				params.put("UXID", lookupParam("UXID"));
				params.put("deviceType", "A");
				for (String key : requestParams.keySet()) {
					params.put(key, (String) requestParams.get(key));
					if (key.equals("nvSrl")) {
						novelSrl = (String) requestParams.get(key);
					}
					if (key.equals("neSrl")) {
						episodeSrl = (String) requestParams.get(key);
					}
				}

				// Runs after the copy loop so the jump episode replaces any neSrl taken from
				// requestParams.
				if (parameter[0].equals("jump")) {
					params.put("neSrl", parameter[2]);
					episodeSrl = parameter[2];
				}

				// Both ids must parse as integers. Otherwise NumberFormatException makes the task
				// return null before any request is sent. The prefs are written before the
				// request, so they hold the requested episode even if the request then fails.
				Prefs.setInt(activity, "curNvSrl", Integer.valueOf(novelSrl).intValue());
				Prefs.setInt(activity, "curNeSrl", Integer.valueOf(episodeSrl).intValue());

				Map<String, String> options = new HashMap<String, String>();
				options.put("parserKey", "ISO-8859-1");
				options.put("returnCode", "result");
				ApiClient client = new ApiClient(
					ApiConfig.apiUrl);
				response = client.requestPost("", params, options, "item",
					"UTF-8", getApplicationContext());
				logText = params.toString();
				return parameter;
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected String[] doInBackground(String... parameter) {
			return requestEntryView(parameter);
		}
	}

	// Queries the wallet on its own endpoint and, on success, starts the price lookup.
	private class WalletTask
		extends AsyncTask<Void, Void, Map<String, Object>> {

		private int retryCount = 0;

		protected Map<String, Object> requestWallet(Void... unused) {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("service", "member.mobile");
				params.put("scope", "wallet");
				params.put("UXID", lookupParam("UXID"));
				Map<String, String> options = new HashMap<String, String>();
				options.put("parserKey", "UTF-8");
				options.put("returnCode", "result");
				ApiClient client = new ApiClient(
					ApiConfig.walletApiUrl);
				return client.requestPost("", params, options, "item",
					"UTF-8", getApplicationContext());
			} catch (Exception e) {
				return null;
			}

		}

		protected void showWalletResult(Map<String, Object> response) {
			// A null response does nothing, and unlike PriceTask it sends no what=1 message.
			if (response != null) {
				Map<String, Object> data = (Map<String, Object>) response
					.get("data");
				AlertDialog.Builder builder = null;
				if (response.get("result").toString().equals("success")) {
					// Any exception while reading the success payload falls back to an alert. That
					// alert finishes the activity with key "login" only when novelData is null.
					try {
						Map<String, Object> api = (Map<String, Object>) data
							.get("api");
						extraData = null;
						extraData = new HashMap<String, Object>();
						extraData.put("wallet", api);

						// Started only after extraData is rebuilt, because showPriceResult writes
						// into it.
						priceTask = new PriceTask();
						priceTask.execute(new Void[0]);
					} catch (Exception e) {
						builder = new AlertDialog.Builder(ViewerActivity.this);
						builder.setMessage("로그인을 해주세요.");
						builder.setNegativeButton("확인",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
									int which) {
									dialog.dismiss();
									if (novelData == null) {
										Intent resultIntent = new Intent();
										resultIntent
											.putExtra("key", "login");
										// -1 is Activity.RESULT_OK.
										setResult(-1, resultIntent);
										finish();
									}
								}
							});
						builder.show();
					}
				} else {
					// On wallet failure the stored current-episode ids are reset to 0.
					Message msg = uiHandler.obtainMessage();
					msg.what = 1;
					uiHandler.sendMessage(msg);

					Prefs.setInt(activity, "curNvSrl", 0);
					Prefs.setInt(activity, "curNeSrl", 0);

					builder = new AlertDialog.Builder(ViewerActivity.this);
					builder.setMessage((String) data.get("message"));
					// MWallet001 returns "login" to the caller. Any other code returns "reload"
					// with the nvSrl from the launching intent. Both finish only when novelData is
					// null.
					if (data.get("code").toString().equals("MWallet001")) {
						builder.setNegativeButton("확인",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
									int which) {
									dialog.dismiss();
									if (novelData == null) {
										Intent resultIntent = new Intent();
										resultIntent
											.putExtra("key", "login");
										setResult(-1, resultIntent);
										finish();
									}
								}
							});
					} else {
						builder.setNegativeButton("확인",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
									int which) {
									dialog.dismiss();
									if (novelData == null) {
										Intent resultIntent = new Intent();
										resultIntent
											.putExtra("key", "reload");
										resultIntent.putExtra(
											"nvSrl",
											getIntent().getStringExtra(
												"nvSrl"));
										setResult(-1, resultIntent);
										finish();
									}
								}
							});
					}
					builder.show();
				}
			}
		}

		protected Map<String, Object> doInBackground(Void... unused) {
			return this.requestWallet(unused);
		}

		protected void onPostExecute(Map<String, Object> response) {
			showWalletResult(response);
		}

		protected void onPreExecute() {
		}
	}

	// Sends novelSrl and episodeSrl as set by EntryViewTask, so it is only meaningful after an
	// entry-view request has run.
	private class PriceTask
		extends AsyncTask<Void, Void, Map<String, Object>> {

		private int retryCount = 0;

		protected Map<String, Object> requestPrice(Void... unused) {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("service", "novel.mobile");
				params.put("scope", "entry-price");
				params.put("UXID", lookupParam("UXID"));
				params.put("appVer", appVersion);
				params.put("v", "2.1");
				params.put("nvSrl", novelSrl);
				params.put("neSrl", episodeSrl);

				Map<String, String> options = new HashMap<String, String>();
				options.put("parserKey", "UTF-8");
				options.put("returnCode", "result");
				ApiClient client = new ApiClient(
					ApiConfig.apiUrl);
				return client.requestPost("", params, options, "item",
					"UTF-8", getApplicationContext());
			} catch (Exception e) {
				return null;
			}
		}

		protected void showPriceResult(Map<String, Object> response) {
			// what=1 is sent before the null check, so it fires even when the request threw.
			Message msg = uiHandler.obtainMessage();
			msg.what = 1;
			uiHandler.sendMessage(msg);

			if (response != null) {
				Map<String, Object> data = (Map<String, Object>) response
					.get("data");
				if (response.get("result").toString().equals("success")) {
					// Stores the price payload beside the wallet data before the purchase view is
					// shown.
					extraData.put("content", data);
					fadeView(dynamicFrame, true, "purchase");
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
						ViewerActivity.this);
					builder.setMessage((String) data.get("message"));
					builder.setNegativeButton("확인",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
								int which) {
								dialog.dismiss();
								if (novelData == null) {
									Intent resultIntent = new Intent();
									resultIntent.putExtra("key", "reload");
									resultIntent.putExtra(
										"nvSrl",
										getIntent().getStringExtra("nvSrl"));
									setResult(-1, resultIntent);
									finish();
								}
							}
						});
					builder.show();
				}
			}
		}

		protected Map<String, Object> doInBackground(Void... unused) {
			return this.requestPrice(unused);
		}

		protected void onPostExecute(Map<String, Object> response) {
			showPriceResult(response);
		}

		protected void onPreExecute() {
		}
	}

	// Returns 10 when building or sending the log throws, and resultCode (0) otherwise.
	private class LogSendTask
		extends AsyncTask<Void, Void, Integer> {

		public int resultCode = 0;

		protected Integer sendLog(Void[] unused) {
			try {
				String ds = "null";
				Map<String, Object> data;
				if (cachedResult != null) {
					data = ((Map<String, Object>) cachedResult.get("data"));
					if (cachedResult.get("result").toString().equals("success")) {
						Map<String, Object> data2 = (Map<String, Object>) data.get("novel");
						String neContent = data2.get("neContent").toString();
						// Keeps at most 100 characters: a 250-character text becomes 100, and a
						// 100-character text is left as is.
						if(neContent.length() >= 101) {
							neContent = neContent.substring(0, 100);
						}
						data2.put("neContent", neContent);
					}
					// A non-success result is logged with its data unshortened.
					ds = data != null ? data.toString() : "null";
				}
				Map<String, String> params = new HashMap<String, String>();
				params.put("uxid", lookupParam("UXID"));
				params.put("version", Build.VERSION.RELEASE);
				params.put("appVer", appVersion);
				params.put("logText", URLEncoder.encode(logText, "utf-8"));
				params.put("respons", URLEncoder.encode(ds, "utf-8"));
				WebClient client = new WebClient(
					ApiConfig.logUrl);
				client.requestXmlArray("", params, null, "item", "UTF-8");
			} catch (Exception e) {
				ApiConfig.logDebug("", "GET:" + e);
				ApiConfig.logDebug("", "GET:" + e.toString());
				ApiConfig.logDebug("", "GET:" + e.getLocalizedMessage());
				return 10;
			}
			return resultCode;
		}

		protected Integer doInBackground(Void... unused) {
			return sendLog(unused);
		}

		protected void onPostExecute(Integer resultCode) {
			onLogSent(resultCode);
		}

		protected void onPreExecute() {
		}

		protected void onLogSent(Integer resultCode) {
		}
	}

	// Sends a view event for the novel from the launching intent, not from novelSrl.
	private class ViewLogTask
			extends AsyncTask<String, Void, Integer> {

		public int resultCode = 0;
		Map<String, Object> response = new HashMap<String, Object>();

		protected Integer sendViewLog(String... strings) {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("cuid", "YOUR_CUID");
				params.put("pcId", "YOUR_PC_ID");
				params.put("sessionId", "YOUR_SESSION_ID");
				// pcId and sessionId were already put above. These lookups replace them, since
				// HashMap keeps the last put, while cuid keeps its literal.
				params.put("pcId", lookupParam("RB_PCID"));
				params.put("sessionId", lookupParam("RB_SSID"));
				params.put("device", "MA");
				params.put("itemId", getIntent().getStringExtra("nvSrl"));
				params.put("userId", lookupParam("UXID"));
				params.put("type", "view");
				params.put("serchTerm", "");

				Map<String, String> options = new HashMap<String, String>();
				options.put("idx", "");

				WebClient client = new WebClient("https://rblogger-receiver-apne1.recobell.io/rest/logs");
				response = client.requestJsonMap("", params, options, "item", "UTF-8");
			} catch (Exception e) {
				ApiConfig.logDebug("", "GET:" + e);
				ApiConfig.logDebug("", "GET:" + e.toString());
				ApiConfig.logDebug("", "GET:" + e.getLocalizedMessage());
				return 10;
			}
			return resultCode;
		}

		@Override
		protected Integer doInBackground(String... strings) {
			return sendViewLog(strings);
		}

		@Override
		protected void onPostExecute(Integer resultCode) {
			onViewLogSent(resultCode);
		}

		@Override
		protected void onPreExecute() {
		}

		protected void onViewLogSent(Integer resultCode) {
		}
	}

	public class CallStateListener
		extends PhoneStateListener {

		ViewerActivity activity;

		CallStateListener(ViewerActivity activity) {
			this.activity = activity;
		}

		// Stops speech playback when a call comes in
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
				// Only RINGING acts; IDLE and unlisted states leave playback running.
				case TelephonyManager.CALL_STATE_IDLE:
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					// Stops only when call handling is enabled and speech is actually playing. It
					// then records speechState 1 and speaking false.
					if (callListening && tts != null && tts.isSpeaking()) {
						ttsPanel.setVisibility(View.GONE);
						tts.stop();
						speechState = 1;
						speaking = false;
					}
					break;
			}
		}
	}

	// Fades in each image the first time it is loaded
	private static class FadeInImageListener
		extends com.a.a.b.f.c {

		/**
		 * Static, so it is shared by every listener for the life of the process. Entries are only
		 * added, never removed.
		 */
		static final List<String> fadedUrls = Collections
			.synchronizedList(new LinkedList<String>());

		@Override
		public void a(String s, View view, Bitmap bitmap) {
			// A null bitmap is not recorded, so a later successful load of the same key still goes
			// through the fade call.
			if (bitmap != null) {
				ImageView imageview = (ImageView) view;
				if (!fadedUrls.contains(s)) {
					com.a.a.b.c.b.a(imageview, 500);
					fadedUrls.add(s);
				}
			}
		}
	}
}
