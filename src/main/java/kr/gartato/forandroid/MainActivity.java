/*
 * Hosts the site in a WebView and connects it to native features: launch routing, the chapter
 * viewer, QR scanning, memos, Google sign-in, file uploads, ad popups, bookmark sync and version
 * checks. onCreate configures the WebView and picks the first URL from the launch intent or saved
 * preferences. It then starts background tasks, whose onPostExecute callbacks show dialogs on the
 * UI thread. Navigation passes through MainWebViewClient.shouldOverrideUrlLoading, which turns
 * certain URLs into native screens started for a result. onActivityResult maps each request code
 * (1 viewer, 2 settings, 3 QR, 9001 Google, fileChooserRequestCode uploads) back into a WebView
 * load, while page script reaches native code through JsBridge and handler; state is shared
 * through preference keys such as UXID, lastUrl, favor_url and curNvSrl and through flags on this
 * activity.
 */
package kr.gartato.forandroid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings.Secure;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;
import com.google.zxing.client.android.CaptureActivity;
import com.igaworks.IgawCommon;
import com.igaworks.adbrix.IgawAdbrix;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kr.gartato.forandroid.database.ApiClient;
import kr.gartato.forandroid.database.ApiConfig;
import kr.gartato.forandroid.database.BookmarkDatabase;
import kr.gartato.forandroid.database.Prefs;
import kr.gartato.forandroid.database.WebClient;
import kr.gartato.forandroid.memo.MemoMain;
import kr.gartato.forandroid.viewer.ViewerActivity;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the click listener for the popup views and the connection-failure listener
 * that enableAutoManage requires for the Google client.
 */
@SuppressWarnings("deprecation")
@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi", "ParserError" })
public class MainActivity extends AppCompatActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener
{
	/* Static Variables */
	private static int cameraPermissionRequest = 0;
	
	/* Custom Classes */
	private BookmarkDatabase appStore = new BookmarkDatabase(this);
	// Kept in a field so readCookieValue and the page callbacks share one instance.
	private MainWebViewClient webViewClient;

	/* Context */
	private Context activityContext;
	
	/* WebView */
	private WebView webView;
	
	/* File Uploader */
	private ValueCallback<Uri> fileUploadCallback = null;
	// Pending WebView upload callbacks: the single-Uri form for older platforms and the array form
	// set by onShowFileChooser on Lollipop and later. Each is answered once, with null when the
	// chooser is cancelled, and then cleared, so that the page's file input can open again.
	private ValueCallback<Uri[]> fileUploadCallbackLollipop = null;
	
	/* UI Components */
	private LinearLayout networkErrorLayout;
	// Popup overlay container; it becomes visible only when PopupTask decides to show an ad, and
	// onClick hides it again.
	private LinearLayout popupLayout;
	// Long-close button; PopupTask sets its label from adPopupLimit, and tapping it stores
	// popupCloseInfo under popLong.
	private TextView closeLongTextView;
	// Refresh spinner. It is non-null only from onPageStarted of a requested reload until
	// onPageFinished or domLoaded dismisses it and sets it back to null.
	private ProgressDialog loadingDialog = null;

	/* Image Loader */
	protected ImageLoader imageLoader;
	// Shared display options built in onCreate and used for the popup image.
	private DisplayImageOptions imageOptions;	
	private ImageLoadingListener imageLoadingListener = new ImageFadeListener();
	// Adds a one-time fade to images once they finish loading.
	private static class ImageFadeListener extends SimpleImageLoadingListener {
		/**
		 * The list is static, so it lives as long as the process: each URL fades in only the first
		 * time it loads, and later displays of that URL appear at once.
		 */
		static final List<String> shownImageUrls = Collections.synchronizedList(new LinkedList<String>());
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
			// A failed load passes a null bitmap, and the placeholder then stays without any
			// animation.
			if (loadedBitmap != null) {
				ImageView imageView = (ImageView) view;
				if (!shownImageUrls.contains(imageUri)) {
					// Fade lasts 500 ms; the URL is recorded right after, so repeated loads skip
					// the animation.
					FadeInBitmapDisplayer.animate(imageView, 500);
					shownImageUrls.add(imageUri);
				}
			}
		}
	}
	
	/* Popup */
	private ImageView popupImageView;
	// Target loaded when the popup image is tapped; PopupTask sets it from adLink.
	private String popupLink = "";
	// Format adSrl!@#limit!@#day, set by PopupTask and written to popLong only when the long-close
	// button is tapped.
	private String popupCloseInfo = "";
	
	/* App Version */
	private String versionName = "";
	// Fallback value; onCreate replaces it with the installed versionName when the package info
	// can be read, and it is sent as appVer on site URLs.
	private String appVersion = "3.7.4";

	/* Flags and Variables */
	private int fileChooserRequestCode = 0x005F;
	// Set to 1 by onReceivedError; the next onPageStarted clears it instead of hiding the network
	// error layout.
	private int pageErrorFlag = 0;
	// 1 while a login POST is in flight, so shouldOverrideUrlLoading does not post again;
	// onPageFinished resets it to 0.
	private int loginPostFlag = 0;
	// Set by onPageStarted on a login redirect URL; onPageFinished consumes it to run the
	// post-login steps once.
	private int loginPageFlag = 0;
	// Last known orientation, so onConfigurationChanged resizes the popup only on an actual flip.
	private int lastOrientation;
	// Raw popup image size from the server response, kept so the aspect ratio can be recomputed
	// after rotation.
	private int popupImageHeight = 0;
	private int popupImageWidth = 0;
	// Time of the last back press, used to detect two presses within 500 ms.
	private long lastBackPressTime = 0;
	// Time of the last chapter open, used to throttle action=view navigations to one per 500 ms.
	private long lastViewClickTime = 0;
	// Set by the refresh button; it makes the page callbacks show and then dismiss loadingDialog.
	private boolean reloadRequested = false;
	// True from the start of a login page load until its first console message, which then starts
	// a fresh loginError log.
	private boolean loginErrorPending = false;
	// When true, chapter opens skip the 500 ms throttle; it is restored from a pref and toggled
	// from page script.
	private boolean doubleClickUnlocked = false;
	
	/* Google Login */
	private GoogleApiClient googleApiClient;

	/* Message Handler */
	Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            // Created on the main thread with no explicit Looper, so messages run on the UI
            // thread. JsBridge methods are called off that thread and post here. Codes: 0 external
            // link, 1 link with device id, 2 memo, 3 QR scanner, 4 bookmark list.
            switch(msg.what) {
            case 0: // External Links
            	// msg.obj is the full URL; whichever app handles ACTION_VIEW opens it.
            	Intent externalLink = new Intent(Intent.ACTION_VIEW, Uri.parse(msg.obj.toString()));
				startActivity(externalLink);
            	break;
            case 1: // External Link with Device ID
            	String linkData = msg.obj.toString();
            	// obj arrives as base!@#name from outLink(nvSrl, neSrl), and the opened URL is
            	// base + name + "=" + device id. For example, the parts "P" and "K" give
            	// "PK=<id>".
            	String[] linkInfoList = linkData.split("!@#");
            	String deviceId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
                // Device-id fallback used throughout: ANDROID_ID, else Build.SERIAL read by
                // reflection, else the literal text "null".
                if (deviceId == null)
                {
                    try
                    {
                        deviceId = (String) Build.class.getField("SERIAL").get(null);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        deviceId = "null";
                    }
                }
            	Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkInfoList[0] + linkInfoList[1] + "=" + deviceId));
            	startActivity(linkIntent);
            	break;
            case 2: // Memo
            	startActivity(new Intent(activityContext, MemoMain.class));
            	break;
            case 3: // QR Code
            	// Without camera permission this only asks for it; the scanner opens on a later
            	// request once the permission is granted.
            	if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            	    ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.CAMERA}, cameraPermissionRequest);
            	} else {
            		Intent i = new Intent(activityContext, CaptureActivity.class);
                	// Request code 3 sends the scan to the QR branch of onActivityResult.
                	startActivityForResult(i, 3);
            	}
            	break;
            	
            case 4: // Bookmark
            	HashMap<String, String> bookmarkInfo = new HashMap<String, String>();
            	// Read from the site cookie; it is "0" when the cookie is absent.
            	String UXID = getCookieValue("UXID");
            	bookmarkInfo.put("nvSrl", msg.obj.toString());
            	bookmarkInfo.put("bookmarkType", "passivity");
            	bookmarkInfo.put("uxid", UXID);
            	// Looks up passivity bookmarks for this novel and user; a null result shows an
            	// alert instead of loading the list.
            	HashMap<String,String> bookmarks = appStore.getBookmarkNeSrls(bookmarkInfo);
            	if (bookmarks != null) {
                	// The stored neSrl value becomes NeSrlList and is sent together with the
                	// novel's nvSrl.
                	webView.loadUrl(ApiConfig.bookmarkListUrl + "&NeSrlList=" + bookmarks.get("neSrl").toString() + "&nvSrl=" + msg.obj.toString());
            	} else {
            		(new AlertDialog.Builder(MainActivity.this))
                    .setTitle("알림")
                    .setMessage("북마크가 존재하지 않습니다.")
                    .setPositiveButton("확인", null)
                    .show();
            	}
            	break;
        	default: break;
            }
        }
    };
	
	/* Google Connection Failed Callback */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Failures are ignored here; the method exists because enableAutoManage in onCreate
		// registers this activity as the listener.
		return;
	}

	/* Activity State: On Create */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Order matters: views and WebView settings are prepared before the first loadUrl, and the
		// last-chapter prefs are copied into dialog closures before being reset to 0 near the end.
		super.onCreate(savedInstanceState);

		/* Layout Initialize */
		setContentView(R.layout.activity_main);
		
		/* Activity Context */
		activityContext = this;
		
		/* Root Device Check */
		try {
			// If starting su throws, the empty catch lets startup continue unchanged. If it
			// starts, a non-cancelable dialog appears whose only button finishes the activity.
			Runtime.getRuntime().exec("su");
            (new AlertDialog.Builder(activityContext))
            .setMessage("루팅된 단말기에서는 노블랜드 앱을 사용하실 수 없습니다.")
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int index) {
                	MainActivity.this.finish();
                }
            })
            .setCancelable(false).create().show();
		} catch (Exception ex) {
			
		}
		
        /* Session Tracking */
        IgawCommon.protectSessionTracking(this);

        /* Clear expired and session cookies */
		CookieSyncManager.createInstance(this);
        // Clearing expired and session cookies at every launch leaves only persistent cookies from
        // earlier runs.
        CookieManager.getInstance().removeExpiredCookie();
        CookieManager.getInstance().removeSessionCookie();
        
        /* Prepare Google Login */
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestEmail()
        .build();
        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and routes failures to onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this)
        .enableAutoManage(this, this)
        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
        .addApi(Plus.API)
        .build();
        
        /* Prepare Image Cache & Viewer */
        imageLoader = ImageLoader.getInstance();
        // Default loader configuration. Images are cached in memory and on disk, and loading,
        // empty-URI and failure all show none_image.
        imageLoader.init(ImageLoaderConfiguration.createDefault(MainActivity.this));
        imageOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.mipmap.none_image)
        .showImageForEmptyUri(R.mipmap.none_image)
        .showImageOnFail(R.mipmap.none_image)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .displayer(new RoundedBitmapDisplayer(0))
        .build();
        
		/* App Version */
        try {
			// On success appVersion follows the installed version, so the version check and URL
			// parameters use the real value.
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			appVersion = versionName;
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}
        
		/* Device ID */
		String deviceId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
        // The result is stored under device_id; onKeyDown compares the current URL with home URLs
        // built from this stored value.
        if (deviceId == null)
        {
            try
            {
                deviceId = (String) Build.class.getField("SERIAL").get(null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                deviceId = "null";
            }
        }

		// Saved for later lookups; the handler and the navigation buttons recompute the same value
		// themselves.
		Prefs.setPref(activityContext, "device_id", deviceId);
		
        /* Font */
        Typeface nanumGothic = Typeface.createFromAsset(getAssets(), "font/nanumgothicbold.ttf");
        
        /* View Components */
        networkErrorLayout = (LinearLayout)findViewById(R.id.ly_network_error);
        popupLayout = (LinearLayout)findViewById(R.id.ly_all_popup);
        TextView networkTextView = (TextView)findViewById(R.id.tv_error_msg);
        closeLongTextView = (TextView)findViewById(R.id.tv_close_long);
        TextView closeTextView = (TextView)findViewById(R.id.tv_close);
        popupImageView = (ImageView)findViewById(R.id.iv_pop_up);

        /* Apply Font */
        networkTextView.setTypeface(nanumGothic);
        closeTextView.setTypeface(nanumGothic);
        closeLongTextView.setTypeface(nanumGothic);

        closeLongTextView.setOnClickListener(this);
        closeTextView.setOnClickListener(this);
        popupImageView.setOnClickListener(this);
        /* Chapter view lock */
		lastViewClickTime = System.currentTimeMillis();
		// Restores the lock state that JsBridge.doubleClickUnLock and doubleClickLock persist, so
		// it survives restarts.
		doubleClickUnlocked = Prefs.getPrefBoolean(activityContext, "doubleClickUnLock");
        
        /* Initialize Web Components */
		webViewClient = new MainWebViewClient();
        // The client and chrome client must be attached before any load so that every navigation
        // and dialog passes through them.
        webView = (WebView)findViewById(R.id.webView);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new MainChromeClient());
        webView.setVerticalScrollbarOverlay(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
        // Exposed to page script as window.HybridApp; see JsBridge for the callable methods.
        webView.addJavascriptInterface(new JsBridge(), "HybridApp");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Window-level hardware acceleration is enabled on every version except KitKat.
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lollipop and later block HTTP subresources on HTTPS pages and accept third-party
            // cookies in this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager cookieManager = CookieManager.getInstance(); 
            cookieManager.setAcceptCookie(true);  
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	// A fixed 100% text zoom keeps page text at its designed size whatever the system font
        	// scale is.
        	webView.getSettings().setTextZoom(100);
        }

        /* Load initial view URL */
        Intent initIntent = getIntent();
        // A url extra from the starting intent takes priority over the intro/lastUrl choice below.
        String externalUrl = initIntent.getStringExtra("url");
        if (externalUrl != null)
        {
        	// Picks the separator: "page?id=5" becomes "page?id=5&app_type=a&UDID=…", while "page"
        	// becomes "page?app_type=a&UDID=…".
        	String connector = (externalUrl.contains("?") ? "&" : "?");
        	loadLinkedUrl(externalUrl + connector + "app_type=a" + "&" + "UDID=" + deviceId + "&appVer=" + appVersion);
        } else {
        	// The base URL loads only while introCheck still holds introStart. Once it is set to
        	// introEnd just below, launches reopen the lastUrl saved by onPageFinished.
        	if (Prefs.getPref(activityContext, "introCheck").equals("introStart")) {
        		webView.loadUrl(ApiConfig.baseUrl + "?app_type=a" + "&" + "UDID=" + deviceId + "&appVer=" + appVersion);
        	} else {
        		webView.loadUrl(Prefs.getPref(activityContext, "lastUrl"));
        	}
        	Prefs.setPref(MainActivity.this, "introCheck", "introEnd");
        }
        
		/* URL Schema Launcher */
		Intent intent = getIntent();
		String action = intent.getAction();
		// Deep links: host main is handed to onNewIntent, exactly like a later intent. Other hosts
		// open the viewer when nvSrl is non-empty, and otherwise load the lodeUrl parameter.
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri data = intent.getData();
			if (data.getHost() != null && data.getHost().equals("main")) {
				onNewIntent(intent);
			} else {
				/* Viewer */
				String neSrl = data.getQueryParameter("neSrl");
				String nvSrl = data.getQueryParameter("nvSrl");
				if (nvSrl != null && !nvSrl.equals("")) {
			        openViewer(nvSrl, neSrl);
				} else {
					// lodeUrl carries & as !@, so "a=1!@b=2" becomes "a=1&b=2" before
					// loadLinkedUrl chooses between the WebView and an external app.
					loadLinkedUrl(data.getQueryParameter("lodeUrl").replace("!@", "&"));
				}
			}
		}
		
        /* New User Guide */
        String uxidToCheckExpire = CookieManager.getInstance().getCookie(ApiConfig.baseUrl);
        // Shown only when appFirst is unset and the base URL has no cookies at all; appFirst is
        // set right after, so the guide appears once.
        if (!Prefs.getPrefBoolean(activityContext, "appFirst") && uxidToCheckExpire == null) {
            (new AlertDialog.Builder(activityContext))
            .setMessage("노블랜드 앱이 처음이신가요?\n회원 가입을 통해 더욱 알차게 노블랜드를 즐겨보세요 !\n원하지 않으시면 나중에 좌측 상단메뉴 로그인 창을 통해 회원가입을 하실 수 있습니다.")
            .setPositiveButton("나중에할래요", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int index) {
                	// Nothing
                }
            })
            .setNegativeButton("회원가입", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int index) {
                	// Marks the POST as in flight, so shouldOverrideUrlLoading does not post again
                	// when the login URL passes through it.
                	loginPostFlag = 1;
                    // UDID here comes from the userId pref, not from the device id computed above.
                    String parameters = "type=a&UDID=" + Prefs.getPref(activityContext, "userId") + "&push_key=" + Prefs.getPref(activityContext,"pushKey");
                    webView.postUrl(ApiConfig.loginUrl, EncodingUtils.getBytes(parameters, "UTF-8"));
                }
            })
            .setCancelable(false).create().show();
	    	Prefs.setPref(activityContext, "appFirst", true);
        }
        
	    /* Check App Version */
	    new VersionCheckTask().execute();
	    
	    /* Pending Error Log */
        if (appStore.hasNetworkState("p")) {
            (new AlertDialog.Builder(activityContext))
            .setMessage("프로그램 오류가 발생하였습니다.\n오류 코드 및 내역을 노블랜드에 보내하시겠습니까?")
            .setPositiveButton("예", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int index) {
                	// Yes sends the pending log in the background; no calls
                	// updatePendingState("n") instead of sending.
                	ErrorLogTask task = new ErrorLogTask();
                	task.execute();
                }
            })
            .setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int index) {
                	appStore.updatePendingState("n");
                }
            })
            .setCancelable(false).create().show();
	    } else {
	    	/* Last Read Chapter */
	    	if (Prefs.getPrefInt(activityContext, "curNvSrl") > 0) {
	    		// Copied into final locals because the prefs are reset to 0 further down before
	    		// the user answers; the button still opens the saved chapter.
	    		final String nvSrl = String.valueOf(Prefs.getPrefInt(activityContext, "curNvSrl"));
	    		final String neSrl = String.valueOf(Prefs.getPrefInt(activityContext, "curNeSrl"));
	    		(new AlertDialog.Builder(activityContext))
	            .setMessage("앗! 보시던 작품이 있습니다.\n이어서 보시겠습니까?")
	            .setPositiveButton("괜찮아요!", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface d, int index) {
	                	// Nothing
	                }
	            })
	            .setNegativeButton("이어볼래요!", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface d, int index) {
	                	// Open Read Chapter
	                	openViewer(nvSrl, neSrl);
	                	// Open Novel Info
	                	webView.loadUrl(ApiConfig.baseUrl + "?menu=novel&id=" + nvSrl);
	                }
	            }).setCancelable(false).create().show();
	    	}

	    	/* Popup Request */
	    	new PopupTask().execute();
	    }
	    
	    /* View Port Helper */
	    lastOrientation = Resources.getSystem().getConfiguration().orientation;
	    
	    /* Clear Last Read Chapter */
	    Prefs.setPref(activityContext, "curNvSrl", 0);
    	// Both keys are cleared on every launch after being read; the viewer's logingError result
    	// reads them again in onActivityResult.
    	Prefs.setPref(activityContext, "curNeSrl", 0);
    	/* Bookmark Sync */
	    bookmark_sync();
	}

	/* Activity Destroy */
	@Override
	protected void onDestroy() {
		// Expired and session cookies are dropped and the cookie store is synced, so the next
		// launch starts from persistent cookies only.
		super.onDestroy();

		/* Clear cookies on exit */
		CookieManager.getInstance().removeExpiredCookie();
		CookieManager.getInstance().removeSessionCookie();
		CookieSyncManager.getInstance().sync();
	}

	/* Device Button Actions */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Consumes the back key; any other key returns false and keeps its default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Presses more than 500 ms apart navigate. A press within 500 ms of the previous one
			// goes to the exit dialog in the else branch.
			if(System.currentTimeMillis() > lastBackPressTime + 500) {
				/* Exit Message */
				lastBackPressTime = System.currentTimeMillis();
				// Counts as home when the URL equals one of the base-URL forms this class loads,
				// such as base?app_type=a&UDID=<id>&appVer=<version>; back then asks whether to
				// exit.
				if (ApiConfig.baseUrl.equals(webView.getUrl())
						|| webView.getUrl().equals(ApiConfig.baseUrl + "?app_type=a")
						|| webView.getUrl().equals(ApiConfig.baseUrl + "?app_type=a&appVer=" + appVersion)
						|| webView.getUrl().equals(ApiConfig.baseUrl + "?app_type=a&UDID=" + Prefs.getPref(activityContext, "device_id"))
						|| webView.getUrl().equals(ApiConfig.baseUrl + "?app_type=a&UDID=" + Prefs.getPref(activityContext, "device_id") + "&appVer=" + appVersion)) {
					(new AlertDialog.Builder(activityContext)).setTitle("종료").setMessage("종료 하시겠습니까?").setPositiveButton("예", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int index) {
							finish();
						}
					}).setNegativeButton("아니요", null).show();
				} else {
					// Off home, back steps through history; once history is empty it loads the
					// full home URL.
					if (webView.canGoBack()) {
						webView.goBack();
					} else {
						webView.loadUrl(ApiConfig.baseUrl + "?app_type=a&UDID=" + Prefs.getPref(activityContext, "device_id") + "&appVer=" + appVersion);
					}
				}
				return true;
			} else {
				if(System.currentTimeMillis() <= lastBackPressTime + 500) {
					(new AlertDialog.Builder(activityContext)).setTitle("종료").setMessage("종료 하시겠습니까?").setPositiveButton("예", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int index) {
							finish();
						}
					}).setNegativeButton("아니요", null).show();
					return true;
				}
			}
		}
		return false;
	}

	/* Bottom Navigation Button Actions */
	public void onNavigationClick(View v) {
		switch (v.getId()) {
		case R.id.main_bottom_web_navi_favor_imageButton:
			// The favorites button opens the saved favor_url, or homeUrl when none has been saved.
			String favor_url_navi = Prefs.getPref(activityContext, "favor_url");
			if (favor_url_navi == null || favor_url_navi.equals("")) {
	        	webView.loadUrl(ApiConfig.homeUrl);
	        } else {
	        	webView.loadUrl(favor_url_navi);
	        }
			break;
		case R.id.main_bottom_web_navi_back_imageButton:
			if (webView.canGoBack()) {
				webView.goBack();
			}
			break;
		case R.id.main_bottom_web_navi_forward_imageButton:
			if (webView.canGoForward()) {
				webView.goForward();
			}
			break;
		case R.id.main_bottom_web_navi_home_imageButton: {
			// The home button recomputes the device id with the same fallback chain instead of
			// reading the stored pref.
			String UDID = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
			if (UDID == null) {
	            try {
	                UDID = (String) Build.class.getField("SERIAL").get(null);
	            } catch (Exception e) {
	                e.printStackTrace();
	                UDID = "null";
	            }
	        }
			webView.loadUrl(ApiConfig.baseUrl + "?app_type=a" + "&" + "UDID=" + UDID + "&appVer=" + appVersion);
			break;
		}
		case R.id.main_bottom_web_navi_refresh_imageButton:
			// Setting the flag before reload makes onPageStarted show the spinner for this load.
			reloadRequested = true;
			webView.reload();
			break;
		case R.id.main_bottom_info_imageButton:
			Intent i = new Intent(this, SettingActivity.class);
			// Request code 2: a settings result with no intent resets the WebView to the home page
			// in onActivityResult.
			startActivityForResult(i, 2);
			break;
		}
	}

	/* Activity Result */
	@TargetApi(android.os.Build.VERSION_CODES.KITKAT)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
		super.onActivityResult(requestCode, resultCode, intent);
    	// A non-OK result answers any pending upload callback with null and returns, so nothing
    	// below runs for a cancelled screen.
    	if (resultCode != Activity.RESULT_OK) {
			if (fileUploadCallback != null) {
				fileUploadCallback.onReceiveValue(null);
				fileUploadCallback = null;
			}
			if (fileUploadCallbackLollipop != null) {
				fileUploadCallbackLollipop.onReceiveValue(null);
				fileUploadCallbackLollipop = null;
			}
			return;
    	}
		if (resultCode == Activity.RESULT_OK) {
			/* File Chooser Result */
            if(requestCode == fileChooserRequestCode) {
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // With no waiting callback the result belongs to no upload and is ignored.
                    if(fileUploadCallbackLollipop == null) {
                        super.onActivityResult(requestCode, resultCode, intent);
                        return;
                    }
                    Uri[] results = null; 
                    if (resultCode == Activity.RESULT_OK) {
                        // Only the single data URI is used; a null data string passes null, which
                        // the page treats as no file chosen.
                        String dataString = intent.getDataString(); 
                        if(dataString != null) { 
                            results = new Uri[]{ Uri.parse(dataString) }; 
                        } 
                    } 
                    fileUploadCallbackLollipop.onReceiveValue(results); 
                    fileUploadCallbackLollipop = null;
            	} else {
                    if(fileUploadCallback == null) {
                        super.onActivityResult(requestCode, resultCode, intent);
                        return;
                    }
                    Uri result = null;
                    // The pre-Lollipop callback receives the raw data URI, or null when the intent
                    // is missing.
                    if (resultCode == Activity.RESULT_OK && intent != null) {
                        result = intent.getData();
                    } 
                    fileUploadCallback.onReceiveValue(result);
                    fileUploadCallback = null;
            	}
            }
    		/* Google Login Result */
    		if(requestCode == 9001) {
                // Sign-in data is posted as siteType=G with the account id, email and display
                // name, encoded as UTF-8 bytes.
                GoogleSignInAccount acct = Auth.GoogleSignInApi.getSignInResultFromIntent(intent).getSignInAccount();
                String name = acct.getDisplayName();
                String email = acct.getEmail();
    			String parameters = "siteType=" + "G" + "&mbId="+ acct.getId() + "&mbEmail=" + email + "&mbNick=" + name;
    			webView.postUrl(ApiConfig.loginPostUrl, EncodingUtils.getBytes(parameters, "UTF-8"));
    		}
    		/* Viewer Result Handler */
    		if (requestCode == 1) {
    			// A viewer closed without result data returns to the favorites page, or to homeUrl
    			// when none is set.
    			if (intent == null) {
    				String favor_url_viewer = Prefs.getPref(activityContext, "favor_url");
	    			if (favor_url_viewer == null || favor_url_viewer.equals("")) {
	    	        	webView.loadUrl(ApiConfig.homeUrl);
	    	        } else {
	    	        	webView.loadUrl(favor_url_viewer);
	    	        }
    			} else {
    				/* Write Recommendation */
    				if (intent.getStringExtra("key").equals("recom")) {
    					// The viewer's key extra chooses the follow-up: recom opens a
    					// recommendation form for the novel; moveUrl, login, auth and reload map
    					// to page loads; logingError offers to resume the chapter saved in
    					// curNvSrl/curNeSrl.
    					webView.loadUrl(ApiConfig.baseUrl + "?menu=board&action=write&boSrl=88&recomm_nvsrl=" + intent.getStringExtra("nvSrl"));
    				} else if (intent.getStringExtra("key").equals("moveUrl")) {
    					/* Open Moved URL */
    					webView.loadUrl(intent.getStringExtra("url"));
    				} else if (intent.getStringExtra("key").equals("login")) {
    					/* Need to Login : Open Login URL */
    					webView.loadUrl(ApiConfig.loginUrl);
    				} else if (intent.getStringExtra("key").equals("auth")) {
    					/* Membership Auth */
    					webView.loadUrl(ApiConfig.baseUrl + "?app_type=a" + "&menu=member&action=membership&step=korea");
    				} else if (intent.getStringExtra("key").equals("logingError")) {
    					/* Login Error Handler */
    					if (Prefs.getPrefInt(activityContext, "curNvSrl") > 0) {
				    		// Copied into final locals before the prefs are cleared below, so the
				    		// resume button opens the chapter that was saved.
				    		final String nvSrl = String.valueOf(Prefs.getPrefInt(activityContext, "curNvSrl"));
				    		final String neSrl = String.valueOf(Prefs.getPrefInt(activityContext, "curNeSrl"));
				    		(new AlertDialog.Builder(activityContext))
				            .setMessage("앗! 보시던 작품이 있습니다.\n이어서 보시겠습니까?")
				            .setPositiveButton("괜찮아요!", new DialogInterface.OnClickListener() {
				                @Override
				                public void onClick(DialogInterface d, int index) {
				                	// Nothing
				                }
				            })
				            .setNegativeButton("이어볼래요!", new DialogInterface.OnClickListener() {
				                @Override
				                public void onClick(DialogInterface d, int index) {
				                	// Open Read Chapter
				                	openViewer(nvSrl, neSrl);
				                }
				            }).setCancelable(false).create().show();
					    	Prefs.setPref(activityContext, "curNvSrl", 0);
					    	Prefs.setPref(activityContext, "curNeSrl", 0);
				    	}
    				} else if (intent.getStringExtra("key").equals("reload")) {
    					String nvSrl = intent.getStringExtra("nvSrl");
    					// The novel page is reloaded only when the current page is already a novel
    					// page; otherwise nothing changes.
    					if (webView.getUrl().contains(ApiConfig.novelPathMarker)) {
    						webView.loadUrl(ApiConfig.baseUrl + "?menu=novel&id=" + nvSrl);
    					}
    				}
    			}
    		}
    		/* Settings Result Handler */
    		if (requestCode == 2 && intent == null) {
				// A settings result with no intent clears history, cache and the view, then loads
				// the home URL with a freshly computed device id.
				webView.clearHistory();
				webView.clearCache(true);
				webView.clearView();
				/* Device ID */
				String deviceId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
		        if (deviceId == null) {
		            try {
		                deviceId = (String) Build.class.getField("SERIAL").get(null);
		            } catch (Exception e) {
		                e.printStackTrace();
		                deviceId = "null";
		            }
		        }
		        webView.loadUrl(ApiConfig.baseUrl + "?app_type=a" + "&UDID=" + deviceId + "&appVer=" + appVersion);
    		}
    		/* QR Code Reader Result Handler */
    		if ((requestCode == 2 || requestCode == 3) && intent != null) {
				// Results from settings (2) and the scanner (3) that carry an intent both arrive
				// here and read SCAN_RESULT.
				String link = intent.getStringExtra("SCAN_RESULT");
				String linkHost = Uri.parse(link).getHost();
				// The host must match exactly or end in a dot-prefixed suffix, so hosts that only
				// contain the name fall through to the external branch.
				if (linkHost != null && (linkHost.equals("webnovel.example") || linkHost.endsWith(".webnovel.example"))) {
					/* Site QR Code: post device id */
					String parameters;
					String deviceId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
    				if (deviceId == null) {
    		            try {
    		                deviceId = (String) Build.class.getField("SERIAL").get(null);
    		            } catch (Exception e) {
    		                e.printStackTrace();
    		                deviceId = "null";
    		            }
    		        }
    				parameters = "UDID=" + deviceId;
					// For links under the novel host, only the last path segment is kept as the
					// novel id: a link ending in "/123" posts UDID to base?menu=novel&id=123.
					if(link.contains("http://novel.webnovel.example/")){
						String[] temp = link.split("/");
						webView.postUrl(ApiConfig.baseUrl + "?menu=novel&id="+temp[temp.length - 1], EncodingUtils.getBytes(parameters, "UTF-8"));
					} else {
						webView.postUrl(link, EncodingUtils.getBytes(parameters, "UTF-8"));
					}
					// Site codes stop here, so they are never also opened in an external app.
					return;
				}
				// Any other http or https result opens in an external viewer; other scanned text
				// is ignored.
				if (link.contains("http://") || link.contains("https://")) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
					startActivity(i);
				}
    		}
		}
    }

	/* Button Click Handler on Pop-Up */
	public void onClick(View v) {
		switch (v.getId()) {
			// tv_close_long stores popupCloseInfo and falls through to tv_close; both then reach
			// the shared hide below.
			case R.id.tv_close_long:
				Prefs.setPref(activityContext, "popLong", popupCloseInfo);
			case R.id.tv_close:
				/* Nothing */
			break;
			// Tapping the image loads its link in the WebView and hides the popup.
			case R.id.iv_pop_up:
				/* Move to Popup Link */
				webView.loadUrl(popupLink);
			break;
			default:
			// Other views return early, so the popup stays as it is.
			return;
		}		
		popupLayout.setVisibility(View.GONE);
	}

	/* Statusbar Height */
	public int getStatusBarHeight() {
	    // Returns 0 on xlarge screens or when the platform has no status_bar_height dimension.
	    int result = 0;
	    if ((getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
	        int resourceId = getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
	        if (resourceId > 0) {
	            result = getApplicationContext().getResources().getDimensionPixelSize(resourceId);
	        }
	    }
	    return result;
	}
	
	/* View Port Setup Helper */
	@SuppressWarnings("deprecation")
	public void onConfigurationChanged(Configuration newConfig) {
		// Only a real flip between portrait and landscape while the popup is visible resizes the
		// image; lastOrientation is updated in both cases.
		super.onConfigurationChanged(newConfig);
	   	if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			if(lastOrientation == Configuration.ORIENTATION_PORTRAIT) {
				if (popupLayout.getVisibility() == View.VISIBLE) {
					/* Popup View Click Field Fixer */
					int popupViewHeight = popupLayout.getHeight();
					// The width is the old layout height plus the status bar, and the height keeps
					// the image ratio. Layout height 1000, status bar 60 and a 1200×600 image give
					// 1060×530.
					int popupImageViewHeight = (popupViewHeight + getStatusBarHeight()) * popupImageHeight / popupImageWidth;
					int popupImageViewWidth = popupLayout.getHeight() + getStatusBarHeight();
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(popupImageViewWidth, popupImageViewHeight);
					popupImageView.setLayoutParams(params);
				}
			}
			lastOrientation = Configuration.ORIENTATION_LANDSCAPE;
		} else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if(lastOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (popupLayout.getVisibility() == View.VISIBLE) {
					/* Popup View Click Field Fixer */
					int popupViewHeight = popupLayout.getHeight();
					int popupImageViewHeight = (popupViewHeight + getStatusBarHeight()) * popupImageHeight / popupImageWidth;
					int popupImageViewWidth = popupLayout.getHeight() + getStatusBarHeight();
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(popupImageViewWidth, popupImageViewHeight);
					popupImageView.setLayoutParams(params);
				}
			}
			lastOrientation = Configuration.ORIENTATION_PORTRAIT;
		}
	}

    /* Version Check Task */
	private class VersionCheckTask extends AsyncTask<Void, Void, Integer> {
	  
		/**
		 * doInBackground returns 10 when the request throws and otherwise this value, 0.
		 */
		public int resultCode = 0;
		private JSONArray mArray = null;
        private final ProgressDialog progress = new ProgressDialog(MainActivity.this);
        
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			
			try {
				// The request sends app_type=a; the second map lists the field names read from
				// each item element of the response.
				Map<String, String> versionCheckData = new HashMap<String, String>();
				versionCheckData.put("app_type", "a");
				
				Map<String, String> versionCheckParam = new HashMap<String, String>();
				versionCheckParam.put("type", "");
				versionCheckParam.put("version", "");
				versionCheckParam.put("msg", "");
				versionCheckParam.put("update", "");
				versionCheckParam.put("market", "");
				
				WebClient post = new WebClient(ApiConfig.versionCheckUrl);
				// The parsed items land in mArray, which onPostExecute reads on the UI thread.
				mArray = post.requestXmlArray("", versionCheckData, versionCheckParam, "item", "UTF-8");
			} catch (Exception e) {
				ApiConfig.logError("", "GET:" + e);
				ApiConfig.logError("", "GET:" + e.toString());
				ApiConfig.logError("", "GET:" + e.getLocalizedMessage());
				return 10;
			}
			return resultCode;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// A failed request asks the activity for managed dialog 10 and skips the version
			// check.
			if (result == 10) {
				showDialog(10);
			} else {
			
				if(mArray != null) {
	        		try {
	        			// Any item with an error field ends the check without a prompt, whatever
	        			// the error text says.
	        			if(mArray.getJSONObject(0).getString("error").contains("java.net.UnknownHostException")) {
	        				
	        			} else if(mArray.getJSONObject(0).getString("error").contains("java.net.SocketException")) {
	        				
	        			} else if(mArray.getJSONObject(0).getString("error").contains("java.net.SoketTimeoutException")) {
	        				
	        			}
	        				
	        			
	        		} catch (JSONException ex) {
						// The version comparison sits in this catch: an item without an error
						// field makes the getString above throw JSONException, and only then are
						// versions compared.
						try {
				            String nServerVerCode = mArray.getJSONObject(0).getString("version");
				            nServerVerCode = nServerVerCode.replace(".", "");
				            // Dots are removed and the digits compared as integers: server "3.8.0"
				            // gives 380 against the current "3.7.4" as 374, so an update is
				            // offered.
				            int nServerVerCode_int = Integer.valueOf(nServerVerCode);
				            int nCurVerCode = Integer.valueOf(versionName.replace(".", ""));
				            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);
				            Date dayOfThisDate = new Date();
				            // Today's date in yyyy-MM-dd form, compared with the day stored in
				            // updateCheck.
				            final String today = df.format(dayOfThisDate);
				            String lastUpdateCheck = Prefs.getPref(activityContext, "updateCheck");
				            if(lastUpdateCheck == null) { lastUpdateCheck = ""; }
				            // updateCheck holds the day of the last optional prompt, so that
				            // prompt appears at most once a day.
				            if (nCurVerCode < nServerVerCode_int && !lastUpdateCheck.equals(today)) {
				            	/* Market Page */
				            	final String appPackageName = mArray.getJSONObject(0).getString("market");
				            	
				            	/* Optional Update */
				            	if(mArray.getJSONObject(0).getString("update").equals("0")) {
				            		// Only the optional branch records the day. The mandatory
				            		// branch below appears on every launch while the version is
				            		// behind, except on a day already recorded.
				            		Prefs.setPref(activityContext, "updateCheck", today);
				            		String updateMgg = "새로운 버전이 있습니다.\n업데이트 하시겠습니까?";
				            		// The literal text "null" in msg means there are no release
				            		// notes to append.
				            		if(!mArray.getJSONObject(0).getString("msg").equals("null"))
				            		{
				            			updateMgg = "새로운 버전이 있습니다.\n업데이트 하시겠습니까?\n업데이트 내용\n" + mArray.getJSONObject(0).getString("msg");
				            		}
				    				(new AlertDialog.Builder(activityContext)).setMessage(updateMgg).setPositiveButton("나중에할래요", new DialogInterface.OnClickListener() {
				    					public void onClick(DialogInterface dialog, int which) { }
				    				}).setNegativeButton("업데이트", new DialogInterface.OnClickListener() {
				    					public void onClick(DialogInterface dialog, int which) {
				    						// The update button opens the store page for the
				    						// package named in the response and finishes this
				    						// activity.
				    						Intent versionIntent = new Intent("android.intent.action.VIEW");
				    						versionIntent.setData(Uri.parse("market://details?id=" + appPackageName));
				    						startActivity(versionIntent);
				    						finish();
				    				    }}).setCancelable(false).create().show();
				            	} else {
				            		// Mandatory update: the only button opens the store page and
				            		// finishes the activity, so the app cannot continue on this
				            		// version.
				            		String updateMgg = "새로운 버전으로 업데이트 후 사용 사능합니다.";
				            		if(!mArray.getJSONObject(0).getString("msg").equals("null"))
				            		{
				            			updateMgg = "새로운 버전으로 업데이트 후 사용 사능합니다.\n업데이트 내용\n" + mArray.getJSONObject(0).getString("msg") ;
				            		}
				            		(new AlertDialog.Builder(activityContext))
									.setMessage(updateMgg)
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											Intent notice = new Intent("android.intent.action.VIEW");
											notice.setData(Uri.parse("market://details?id=" + appPackageName));
											startActivity(notice);
											finish();
	                                   }
	                                }).setCancelable(false).create().show();
				            	}
				            }
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		}
	}
	
    /* Push Key Register Task */
	private class PushKeyTask extends AsyncTask<Void, Void, Integer> {
		public int resultCode = 0;
		private JSONArray mArray = null;

		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// UDID
				String deviceId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
		        if (deviceId == null) {
		            try {
		                deviceId = (String) Build.class.getField("SERIAL").get(null);
		            } catch (Exception e) {
		                e.printStackTrace();
		                deviceId = "null";
		            }
		        }
				
		        // Registers the push key with UDID, the pushKey and UXID prefs and type a at
		        // errorCodeUrl. The response is parsed but not kept, and onPostExecute does
		        // nothing.
		        Map<String, String> pushKeyData = new HashMap<String, String>();
		        pushKeyData.put("UDID", deviceId);
		        pushKeyData.put("push_key", Prefs.getPref(activityContext, "pushKey"));
		        pushKeyData.put("UXID", Prefs.getPref(activityContext, "UXID"));
		        pushKeyData.put("type", "a");
		        
		        Map<String, String> pushKeyParam = new HashMap<String, String>();
				pushKeyParam.put("errorCode", "");
				
				WebClient post = new WebClient(ApiConfig.errorCodeUrl);
				post.requestXmlArray("", pushKeyData, pushKeyParam, "item", "UTF-8");
			} catch (Exception e) {
				// Failures are swallowed; the user sees nothing and the registration is not
				// retried here.
				return 10;
			}
			return resultCode;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			
		}
	}

    /* Error Log Task */
	private class ErrorLogTask extends AsyncTask<Void, Void, Integer> {
		public int resultCode = 0;
		private JSONArray mArray = null;

		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// Sends the UXID cookie, the OS release, the app version and the pending log text
				// to errorLogUrl.
				Map<String, String> errorLogData = new HashMap<String, String>();
				errorLogData.put("uxid", getCookieValue("UXID"));
				errorLogData.put("version", Build.VERSION.RELEASE);
				errorLogData.put("appVer", versionName);
				// The log is URL-encoded as UTF-8 before being handed to WebClient.
				errorLogData.put("logText", URLEncoder.encode(appStore.drainPendingNetworkLog("p"),"utf-8"));
				WebClient post = new WebClient(ApiConfig.errorLogUrl);
				post.requestXmlArray("", errorLogData, new HashMap<String, String>(), "item", "UTF-8");
			} catch (Exception e) {
				ApiConfig.logError("", "GET:" + e);
				ApiConfig.logError("", "GET:" + e.toString());
				ApiConfig.logError("", "GET:" + e.getLocalizedMessage());
				// On failure the task only logs the error; the pending state is left as it was.
				return 10;
			}
			return resultCode;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			
		}
	}

    /* Popup Task */
	private class PopupTask extends AsyncTask<String, Void, Integer> {
		
		public int resultCode = 0; // Success
	    /**
	     * Starts as an empty map, so a failed request leaves nothing to read in onPostExecute.
	     */
	    Map<String, Object> responseData = new HashMap<String, Object>();
	    
		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected Integer doInBackground(String... uxidToLoadPopup) {


			try {
				Map<String, String> requestData = new HashMap<String, String>();
				// Asks for mobile Android popups for the user in the UXID cookie ("0" when logged
				// out).
				requestData.put("adType", "mobile|android");
				requestData.put("UXID", getCookieValue("UXID"));
				
				Map<String, String> responseItemParam = new HashMap<String, String>();
				responseItemParam.put("parserKey", "UTF-8");
				responseItemParam.put("returnCode", "result");
				
				ApiClient post = new ApiClient(ApiConfig.baseUrl + "_Views/" + "ajax_main_popup.php");
				// The response map is expected to hold a data map with either a constant entry or
				// a res JSON string.
				responseData = post.requestPost("", requestData, responseItemParam, "item", "UTF-8", getApplicationContext());
				
			} catch (Exception e) {
				ApiConfig.logError("", "GET:" + e);
				ApiConfig.logError("", "GET:" + e.toString());
				ApiConfig.logError("", "GET:" + e.getLocalizedMessage());
				return 10;
			}
			
			return resultCode;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// On failure no popup is shown and nothing is logged to the user.
			if (result == 10) {
				/* Exception */
			} else {
				/* Success */
				Map<String, Object> data = (Map<String, Object>)responseData.get("data");
				// A data map whose constant entry is non-null means no popup: toString succeeds
				// and nothing else runs. A missing entry throws, and the catch below is the path
				// that shows the popup.
				try {
					data.get("constant").toString();
				} catch (Exception ee) {
					JSONArray jarray;
					try {
						// Only the first object of the res array is used.
						jarray = new JSONArray(data.get("res").toString());
						JSONObject jsonObject = jarray.getJSONObject(0);
						long nAdTimeExpire = Long.valueOf(jsonObject.get("adTimeExpire").toString());
						long nRealTime = Long.valueOf(jsonObject.get("nowTime").toString());

						// Both times come from the server, so the device clock plays no part in
						// expiry.
						if( nRealTime <= nAdTimeExpire) {
							/* Not Expired Pop-Up */
							boolean nShowPopup = true;
							String adPopupLimit = jsonObject.get("adPopupLimit").toString();
							Calendar calendar = Calendar.getInstance();
							// Year, month + 1 and day are joined without padding. before1, before2
							// and the day stored in popLong use the same recipe, so stored and
							// computed days compare string to string.
							String today = String.valueOf(calendar.get(Calendar.YEAR)) + String.valueOf(calendar.get(Calendar.MONTH) + 1) + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));						
							calendar.add(Calendar.DATE,-1);
							String before1 = String.valueOf(calendar.get(Calendar.YEAR)) + String.valueOf(calendar.get(Calendar.MONTH) + 1) + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
							calendar.add(Calendar.DATE,-1);
							String before2 = String.valueOf(calendar.get(Calendar.YEAR)) + String.valueOf(calendar.get(Calendar.MONTH) + 1) + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
							// Prepared for the long-close button, which saves it to popLong.
							popupCloseInfo = jsonObject.get("adSrl").toString() + "!@#" + adPopupLimit + "!@#" + today;
							String popupHistory = Prefs.getPref(activityContext, "popLong");
							if(popupHistory != null && !popupHistory.equals("")) {
								// The stored history is adSrl!@#limit!@#day from an earlier
								// long-close tap on a popup.
								String[] historyField = popupHistory.split("!@#");
								// "1d" hides the same ad for the rest of the day it was closed.
								if(historyField[0].equals(jsonObject.get("adSrl").toString()) && historyField[1].equals("1d") && historyField[2].equals(today)) {
									nShowPopup = false;
								}
								// "3d" hides it on the closing day and the two days after.
								if(historyField[0].equals(jsonObject.get("adSrl").toString()) && historyField[1].equals("3d") && (historyField[2].equals(today) || historyField[2].equals(before1) || historyField[2].equals(before2))) {
									nShowPopup = false;
								}
								// "f" hides that ad for good; a new adSrl shows again.
								if(historyField[0].equals(jsonObject.get("adSrl").toString()) && historyField[1].equals("f")) {
									nShowPopup = false;
								}
							}
							if(nShowPopup) {
								/* Close Button */
								if (adPopupLimit.equals("1d")) {
									closeLongTextView.setText("하루동안 보지 않기");
								} else if (adPopupLimit.equals("3d")) {
									closeLongTextView.setText("3일간 보지 않기");
								} else {
									closeLongTextView.setText("다시 보지 않기");
								}
								/* Pop-Up Size */
								int nPopupImageHeight = webView.getWidth() * Integer.valueOf(jsonObject.get("height").toString()) / Integer.valueOf(jsonObject.get("width").toString());
								int nPopupImageWidth = webView.getWidth();
								// Raw sizes are kept for onConfigurationChanged to rescale after
								// rotation.
								popupImageHeight = Integer.valueOf(jsonObject.get("height").toString());
								popupImageWidth = Integer.valueOf(jsonObject.get("width").toString());
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(nPopupImageWidth, nPopupImageHeight);
								popupImageView.setLayoutParams(params);
								/* Image */
								imageLoader.displayImage(ApiConfig.imageBaseUrl + jsonObject.get("adFile").toString(), popupImageView, imageOptions, imageLoadingListener);
								/* Popup Link Address */
								popupLink = jsonObject.get("adLink").toString();
								/* View Pop-Up */
								popupLayout.setVisibility(View.VISIBLE);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/* Bookmark Sync Dialog */
	private void bookmark_sync() {
		DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    
	    String UXID = Prefs.getPref(activityContext, "UXID");
	    
		// The device size is widthxheight in pixels, such as 1080x1920. The returned array goes
		// whole to BookmarkSyncTask as its six parameters.
		final String[] bookmarks = appStore.getPassivityBookmarks((dm.widthPixels + "x" + dm.heightPixels), UXID);
		// Offered only to a logged-in user (UXID neither empty nor "0") who has local passivity
		// bookmarks; cancel deletes those bookmarks.
		if (!UXID.equals("") && !UXID.equals("0") && bookmarks != null) {
			(new AlertDialog.Builder(this)).setMessage("설정된 책갈피 목록을 동기화하시겠습니까?")
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					new BookmarkSyncTask().execute(bookmarks);
				}
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int index) {
					appStore.deletePassivityBookmark(Prefs.getPref(activityContext, "UXID"));
				}
			}).setCancelable(false).create().show();
		}
	}
	
	/* Bookmark Sync Task */
	private class BookmarkSyncTask extends AsyncTask<String, Void, Integer> {

		public int resultCode = 0; // Success
		
		@Override
		protected void onPreExecute() {
			
		}
		
	    Map<String, Object> responseData = new HashMap<String, Object>();
	    
		@Override
		protected Integer doInBackground(String... param) {
			try {
				Map<String, String> requestData = new HashMap<String, String>();
				requestData.put("service", "novel.mobile");
				requestData.put("scope", "bookmark-sync");
				// Parameter order: nvSrl, neSrl, font size, offset, uxidArray, device size,
				// matching the array built by getPassivityBookmarks.
				requestData.put("nvSrl", param[0]);
				requestData.put("neSrl", param[1]);
				requestData.put("font_size", param[2]);
				requestData.put("offset", param[3]);
				requestData.put("UXID", Prefs.getPref(activityContext, "UXID"));
				requestData.put("uxidArray", param[4]);
				requestData.put("deviceSize", param[5]);
				
				Map<String, String> responseItemParam = new HashMap<String, String>();
				responseItemParam.put("parserKey", "UTF-8");
				responseItemParam.put("returnCode", "result");
				
				ApiClient post = new ApiClient(ApiConfig.bookmarkSyncUrl);
				responseData = post.requestPost("", requestData, responseItemParam, "item", "UTF-8", getApplicationContext());
			} catch (Exception e) {
				ApiConfig.logError("AsyncPostBookMarkSysDataTask", "GET:" + e);
				ApiConfig.logError("AsyncPostBookMarkSysDataTask", "GET:" + e.toString());
				ApiConfig.logError("AsyncPostBookMarkSysDataTask", "GET:" + e.getLocalizedMessage());
				return 10;
			}
			return resultCode;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			/* Remove Bookmark once the site has it */
			if ("success".equals(responseData.get("result"))) {
				// A failed request leaves responseData empty, so result is null and the local
				// bookmarks are kept for the next sync.
				appStore.deletePassivityBookmark(Prefs.getPref(activityContext, "UXID"));
			}
		}
	}
	
	/* Cookie Value Reader */
    private String getCookieValue(String cookieName) {

        // Returns the first cookie for the base URL whose trimmed text starts with cookieName, or
        // "0" when there is no cookie or no match. Splitting on the first "=" keeps values that
        // contain "=": "a=1; UXID=ab=" gives "ab=".
        String cookie = CookieManager.getInstance().getCookie(ApiConfig.baseUrl);
        String value = "0";
        if (cookie == null) {
        	return value;
        }
        String[] cookies = cookie.split(";");
        for (String c : cookies) {
        	if (c.trim().indexOf(cookieName) == 0) {
        		String[] keyValue = c.trim().split("=", 2);
        		// A matching cookie without "=" stops the search and leaves "0".
        		if (keyValue.length > 1) {
        			value = keyValue[1];
        		}
        		break;
        	}
        }
    	
    	return value;
    }

	/* Invoke WebView method by name */ 
	private void callWebViewMethod(String name) {
		// Looks up a public no-argument WebView method by name and invokes it. It does nothing
		// when webView is null, and reflection errors are only printed.
		Method method;
		if (webView != null) {
			try {
				method = WebView.class.getMethod(name, new Class[] {});
				method.invoke(webView, new Object[] {});
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	/* Chrome Client */
	@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
	private class MainChromeClient extends WebChromeClient {
		
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			// On login pages every console message is appended to the loginError pref, as message,
			// level and source on separate lines.
			if (webView.getUrl().contains("menu=member&action=login")) {
				String errorLog = Prefs.getPref(activityContext, "loginError");
				// The first message after a login page starts loading replaces the old log instead
				// of adding to it.
				if(loginErrorPending) {
					errorLog = "";
				}
				loginErrorPending = false;
				errorLog = errorLog + consoleMessage.message() + "\n" + consoleMessage.messageLevel() + "\n" + consoleMessage.sourceId();
				Prefs.setPref(activityContext, "loginError", errorLog);
			}
			return super.onConsoleMessage(consoleMessage);
		}
		
		/**
		 * Returning true means the app handles the alert. The dialog cannot be cancelled, so the
		 * result is always confirmed and page script resumes.
		 */
		@Override public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		    (new AlertDialog.Builder(view.getContext())).setMessage(message)
		    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int index) {
                    result.confirm();
                }})
		    .setCancelable(false).create().show();
		    return true;
		};
		
		/**
		 * Each button resolves the JsResult once, and the dialog cannot be dismissed otherwise, so
		 * the page's confirm call always gets an answer.
		 */
		@Override public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		    (new AlertDialog.Builder(view.getContext())).setMessage(message)
		    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int index) {
                    result.confirm();
                }})
         	.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }})
		    .setCancelable(false).create().show();
		    return true;
		};
		
		public boolean onShowFileChooser(
                WebView view, ValueCallback<Uri[]> filePath, WebChromeClient.FileChooserParams fileChooserParams) {         
                // A callback still waiting is answered with null before it is replaced, so the
                // WebView never has two open requests.
                if (fileUploadCallbackLollipop != null) {
                	fileUploadCallbackLollipop.onReceiveValue(null);
                }
                fileUploadCallbackLollipop = filePath;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				// Only images are offered; the pick returns to onActivityResult under
				// fileChooserRequestCode.
				startActivityForResult(Intent.createChooser(i, "File Chooser"), fileChooserRequestCode);
				return true;
          }
	}
	
	// Tracks page state through the load callbacks and redirects selected URLs to native screens
	// or external apps.
	private class MainWebViewClient extends WebViewClient {

		/* Cookie Value Reader */
		public String readCookieValue(String cookieName) {
			// Uses the same matching rule and "0" default as getCookieValue.
			String cookie = CookieManager.getInstance().getCookie(ApiConfig.baseUrl);
			String value = "0";
			if (cookie == null) {
				return value;
			}
			String[] cookies = cookie.split(";");
			for (String c : cookies) {
				if (c.trim().indexOf(cookieName) == 0) {
					String[] keyValue = c.trim().split("=", 2);
					if (keyValue.length > 1) {
						value = keyValue[1];
					}
					break;
				}
			}
			return value;
		}
		
		/* Page Load Finished */
		@Override
        public void onPageFinished(WebView view, String url){

		    // Dismisses the refresh spinner only for a requested reload whose dialog is still
		    // showing; domLoaded may have dismissed it already.
		    if (loadingDialog != null && reloadRequested) {
				if (loadingDialog.isShowing()) {
					reloadRequested = false;
		            loadingDialog.dismiss();
		            loadingDialog = null;
	            }
			}
	    	
			// After the cookie sync, the finished URL is saved as lastUrl for the next launch, and
			// loginPostFlag is reset, which re-arms login-post interception.
			CookieSyncManager.getInstance().sync();
			
			/* Final Load URL */
			Prefs.setPref(activityContext, "lastUrl", view.getUrl());
			/* Initialize */
        	loginPostFlag = 0;
        	/* After Login Check */
        	if(loginPageFlag == 1) {
        		/* Adbrix Event Record */
                IgawAdbrix.firstTimeExperience("loginComplete");

                // After a login lands on the after-login page or the base URL, the push key is
                // registered when the stored UXID is empty or differs from the cookie.
                if (url.equals(ApiConfig.afterLoginUrl) || url.equals(ApiConfig.baseUrl) || url.contains(ApiConfig.afterLoginPath)) {
                	/* Push Key Send */
                    if (Prefs.getPref(activityContext, "UXID") == null || Prefs.getPref(activityContext, "UXID").equals("")) {
                    	// Stores the cookie UXID first, because PushKeyTask reads it from prefs.
                    	Prefs.setPref(activityContext, "UXID", readCookieValue("UXID"));
                    	PushKeyTask task = new PushKeyTask();
                        task.execute();
                    } else {
                    	if (!Prefs.getPref(activityContext, "UXID").equals(readCookieValue("UXID"))) {
                        	Prefs.setPref(activityContext, "UXID", readCookieValue("UXID"));
                        	PushKeyTask task = new PushKeyTask();
                            task.execute();
                    	}
                    }
                }
                // Login may change the user, so the bookmark sync prompt is re-evaluated after the
                // UXID update.
                bookmark_sync();
                // Cleared so the post-login work runs once per login redirect.
                loginPageFlag = 0;
        	}
        }
	    
		@Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon)
	    {
	        super.onPageStarted(view, url, favicon);

		    // Only the first page start after a refresh request creates the spinner; later starts
		    // reuse the existing one.
		    if (loadingDialog == null && reloadRequested) {
		    	loadingDialog = new ProgressDialog(MainActivity.this);
		    	loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    	loadingDialog.setMessage("새로고침 중...");
		    	loadingDialog.setCancelable(false);
		    	loadingDialog.show();
			}
	    	
			// After an error the flag is set, so the next start clears it and leaves the error
			// layout as it is; normal starts hide that layout.
			if (pageErrorFlag == 0) {
				if(networkErrorLayout.getVisibility() == View.VISIBLE) {
					networkErrorLayout.setVisibility(View.GONE);
				}
			} else {
		    	pageErrorFlag = 0;
			}

			// Reaching a login redirect URL arms the post-login steps in onPageFinished.
			if (url.equals(ApiConfig.loginRedirectUrl1) || url.equals(ApiConfig.loginRedirectUrl2)) {
				loginPageFlag = 1;
			}
			// Each login page load begins a fresh loginError log for onConsoleMessage.
			if (url.contains("menu=member&action=login")) {
				loginErrorPending = true;
				Prefs.setPref(activityContext, "loginError", "");
			}

			// Loading the logout URL clears the stored UXID, which disables bookmark sync prompts.
			if (url.equals(ApiConfig.logoutUrl)) {
				Prefs.setPref(activityContext, "UXID", "");
			}
	    }
		
	    /* Error Handler */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			// Any failed load except the plain home URL itself jumps to home, so a failing home
			// page does not reload in a loop.
			if (!failingUrl.equals(ApiConfig.baseUrl + "?app_type=a")) {
				webView.loadUrl(ApiConfig.baseUrl + "?app_type=a");
			}

			// Set after the reload is requested; the reload's onPageStarted sees it and keeps the
			// error layout.
			pageErrorFlag = 1;
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Pages with certificate errors are never loaded.
			handler.cancel();
		}

		@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Keeps default resource loading.
			return super.shouldInterceptRequest(view, url);
		}
		
		@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public boolean shouldOverrideUrlLoading(WebView nativeView, String url) {

			// Lowercased copy for the case-insensitive checks below; the original url is still
			// used for exact matches and external launches. Checks run in order and the first
			// match wins.
			String curUrl = url.toLowerCase();
			
			/* Login Page Post */
			if (url.equals(ApiConfig.loginUrl) && loginPostFlag == 0) {
	        	// Only the first navigation to loginUrl becomes a POST with type, UDID and
	        	// push_key. The flag stops the POST's own navigation from being caught again until
	        	// onPageFinished resets it.
	        	loginPostFlag = 1;
				String parameters = "type=a&UDID=" + Prefs.getPref(activityContext, "userId") + "&push_key=" + Prefs.getPref(activityContext,"pushKey");
				webView.postUrl(ApiConfig.loginUrl, EncodingUtils.getBytes(parameters, "UTF-8"));
				return true;
	        }
			
			/* Mail URL */
			if (url.startsWith("mailto:")) {
				// mailto links go to a mail app instead of the WebView.
				Intent sendEmail = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				startActivity(sendEmail);
				return true;
			}
			
			/* Intent & Market URL */
			if (url.startsWith("intent:") || url.startsWith("market:")) {
				Intent kakaoTalk;
				// The intent: prefix is stripped and the rest viewed directly. For the chat
				// package checked here, its store page opens instead when that app has no launch
				// intent.
				if (!url.contains("com.kakao.talk")) {
					kakaoTalk = new Intent(Intent.ACTION_VIEW);
					kakaoTalk.setData(Uri.parse(url.replace("intent:", "")));
				} else {
					if (getPackageManager().getLaunchIntentForPackage("com.kakao.talk") == null) {
						kakaoTalk = new Intent(Intent.ACTION_VIEW);
						kakaoTalk.setData(Uri.parse("market://details?id=com.kakao.talk"));
					} else {
						kakaoTalk = new Intent(Intent.ACTION_VIEW);
						kakaoTalk.setData(Uri.parse(url.replace("intent:", "")));
					}
				}
				// When no app can handle the link it is only logged; the navigation is still
				// consumed.
				try {
					startActivity(kakaoTalk);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			}

			/* Default Favorite URL */
		    if (url.equals(ApiConfig.homeUrl) || url.equals(ApiConfig.favorAltUrl1) || url.equals(ApiConfig.favorAltUrl2) || url.equals(ApiConfig.favorAltUrl3)) {
		    	// homeUrl redirects to the saved favorite when one exists; the three alternative
		    	// URLs are saved as the favorite and then loaded normally unless a later check
		    	// matches.
		    	if (url.equals(ApiConfig.homeUrl)) {
					String favor_url = Prefs.getPref(activityContext, "favor_url");
					if (favor_url == null || favor_url.equals("")) {
						
					} else {
						webView.loadUrl(favor_url);
						return true;
					}
		    	} else {
		    		Prefs.setPref(activityContext, "favor_url", url);
		    	}
		    }

			/* Order Retention Tracking */
		    if (curUrl.contains("menu=order_mobile")) {
		        // Order pages are recorded as a retention event, and navigation continues.
		        IgawAdbrix.retention("order_mobile");
		    }
		    
		    /* Chapter View Action Fixer */
			if (curUrl.contains("action=view")) {
				// A chapter opens at most once per 500 ms unless unlocked; a blocked navigation
				// still returns true, so the click is dropped.
				if(System.currentTimeMillis() > lastViewClickTime + 500 || doubleClickUnlocked) {
					/* New Viewer */
					lastViewClickTime = System.currentTimeMillis();
					Intent intent;
					// Pairs are split after "?": "?menu=novel&action=view&id=12&entry_id=34"
					// yields nvSrl "12" and neSrl "34". The first key keeps its "?" and never
					// matches.
					String[] queryParams = curUrl.substring(curUrl.indexOf("?")).split("&");
					
					Prefs.setPref(activityContext, "viewPage", "yes");
					
					intent = new Intent(activityContext, ViewerActivity.class);
					
					/* Pass UXID */
					String UXID = readCookieValue("UXID");
					// readCookieValue returns "0" rather than null, so this branch is a fallback
					// only.
					if (UXID == null) {
						UXID = "0";
					}
					intent.putExtra("UXID", UXID);
		        	
		        	for(String rs : queryParams) {
						String[] pair = rs.trim().split("=");
						if (pair.length > 1) {
							String key = pair[0];
							String value = pair[1];
							/* nvSrl = id */
							if(key.equals("id")) {
								intent.putExtra("nvSrl", value);
							}
							/* neSrl = entry_id */
							if(key.equals("entry_id")) {
								intent.putExtra("neSrl", value);
							}
						}
		        	}
		        	// Request code 1 sends the viewer's result to the viewer branch of
		        	// onActivityResult.
		        	startActivityForResult(intent, 1);
		        	return true;
				}
				return true;
			}
			
			/* Memo Creator Action Fixer */
			if (curUrl.contains("action=memo")) {
				// Memo links open the native memo screen instead of the page.
				Intent intent = new Intent(activityContext, MemoMain.class);
            	startActivity(intent);
            	return true;
			}

			/* QR Code Reader Action Fixer */
			if (curUrl.contains("action=qrcode")) {
				// Same permission gate as handler case 3; the scan result arrives under request
				// code 3.
				if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				    ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.CAMERA}, cameraPermissionRequest);
				} else {
					Intent i = new Intent(activityContext, CaptureActivity.class);
					startActivityForResult(i, 3);
				}
				return true;
			}
			
			/* Bookmark Action Fixer */
			if (curUrl.contains("action=bookmark")) {
				
				// Bookmark links are swallowed without action; page script uses
				// JsBridge.bookmark_list instead.
				return true;
			}
			
			/* URL Scheme Action Fixer */
			if (curUrl.contains("mmuntar=blank")) {
				
				/* Google Login */
				if (curUrl.contains("action=login_ios_google")) {
        			// Silent sign-in answers immediately only when an account is already signed
        			// in; otherwise the interactive flow starts.
        			final OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
        			// With a ready result, the user confirms the remembered account or switches
        			// account, which signs out first.
        			if (opr.isDone()) {
        				final GoogleSignInAccount acct = opr.get().getSignInAccount();
        				final String name = acct.getDisplayName();
        				final String email = acct.getEmail();
        				final String parameters = "siteType=" + "G" + "&mbId="+ acct.getId() + "&mbEmail=" + email + "&mbNick=" + name;
        				final String alertText = "'" + email + "' 계정으로 로그인 하시겠습니까?";
        				(new AlertDialog.Builder(MainActivity.this)).setMessage(alertText).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int which) {
        						webView.postUrl(ApiConfig.loginPostUrl, EncodingUtils.getBytes(parameters, "UTF-8"));
							}
						}).setNegativeButton("다른 계정으로 로그인 하기", new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int which) {
        	        			switchGoogleAccount();
        	                }
        				}).setCancelable(false).create().show();
			        } else {
			        	startGoogleSignIn();
        			}
			    } else {
			    	// Other links marked mmuntar=blank open in an external app.
			    	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    			startActivity(i);
			    }
				return true;
			}
			
			/* Payment */
			if (curUrl.contains("menu=payment")) {
				// Payment opens in an external browser with menu=order_mobile and the UXID cookie
				// as payuxid, and is recorded as a retention event.
				Uri uri = Uri.parse(ApiConfig.paymentUrl).buildUpon()
						.appendQueryParameter("menu", "order_mobile")
						.appendQueryParameter("payuxid", readCookieValue("UXID"))
						.build();
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
				IgawAdbrix.retention("order_mobile");
				return true;
			}
			
			/* Default Return : Nothing */
            return false;
		}
	}

	/* Activity Life Cycle Actions */
    @Override
    protected void onNewIntent(Intent intent) {
		// Intents without data are ignored. Host main loads the base URL with the remaining query;
		// any other host loads lodeUrl.
		if(intent.getDataString() != null) {
			Uri data = intent.getData();
			String munLinkType = data.getQueryParameter("munLinkType");
			if (data.getHost() != null) {
				if(data.getHost().equals("main")) {
					// For igworks links the intent is made current before registerReferrer, so the
					// library can read its data.
					if(munLinkType.equals("igworks")) {
						/* Keep the intent for referrer registration */
						setIntent(intent);
						IgawCommon.registerReferrer(this);
					}
					String query = data.getQuery();
					// Removes only the munLinkType pair: "munLinkType=igworks&menu=novel" becomes
					// "&menu=novel", which is appended after appVer.
					query = query.replace("munLinkType=" + munLinkType, "");
					webView.loadUrl(ApiConfig.baseUrl + "?app_type=a&appVer=" + appVersion + "&" + query);
					return;
				}
			}
			// "!@" stands for "&" in lodeUrl.
			loadLinkedUrl(data.getQueryParameter("lodeUrl").replace("!@", "&"));
		}
    }

	/* Open a linked URL: site pages in the WebView, others in an external app */
	private void loadLinkedUrl(String url) {
		Uri target = Uri.parse(url);
		String scheme = target.getScheme();
		String host = target.getHost();
		String siteHost = Uri.parse(ApiConfig.baseUrl).getHost();
		if (host != null && siteHost != null
				&& ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& (host.equalsIgnoreCase(siteHost)
						|| host.toLowerCase(Locale.US).endsWith("." + siteHost.toLowerCase(Locale.US)))) {
			webView.loadUrl(url);
		} else {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, target));
			} catch (ActivityNotFoundException e) {
				// When no external app can handle the link it is only logged, and nothing loads.
				e.printStackTrace();
			}
		}
	}
	
	/* onPause */
	@Override
	protected void onPause() {
	    /* On pause life cycle */
		super.onPause();
		/* Pause WebView timers */
		webView.pauseTimers();
		/* For Session Tracking */
		IgawCommon.endSession();
		/* OnPause and Sync webview */
		callWebViewMethod("onPause");
		// Pausing timers, calling the WebView's onPause and stopping cookie sync here pairs with
		// the reverse steps in onResume.
		CookieSyncManager.getInstance().stopSync();
	}
	
	
	/* onResume */
	@Override
	protected void onResume() {
	    /* On resume life cycle */
		super.onResume();
		/* Resume WebView timers */
		webView.resumeTimers();
		/* For Session Tracking */
		IgawCommon.startSession(this);
		/* Resume and Sync webview */
		callWebViewMethod("onResume");
		// The reverse of onPause: timers, the WebView and cookie sync restart, and a new analytics
		// session begins.
		CookieSyncManager.getInstance().startSync();
	}
	
	/* Start Google Login */
    private void startGoogleSignIn() {
        // Request code 9001 returns the chosen account to the Google branch of onActivityResult.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, 9001);
    }
    
    /* Switch Google Account */
    private void switchGoogleAccount() {
        // Signing out first makes the next sign-in show the account picker instead of reusing the
        // previous account.
        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
        	@Override
        	public void onResult(Status status) {
        		startGoogleSignIn();
            }
        });
    }
    
    /* Open Reader Function */
    public void openViewer(String nvSrl, String neSrl) {
		Intent intent;
		// Same launch as the chapter-view URL handler: sets viewPage, passes the UXID cookie and
		// both serials, and uses request code 1.
		Prefs.setPref(activityContext, "viewPage", "yes");
		intent = new Intent(activityContext, ViewerActivity.class);
		/* Pass UXID */
		String UXID = getCookieValue("UXID");
		intent.putExtra("UXID", UXID);
		intent.putExtra("nvSrl", nvSrl);
		intent.putExtra("neSrl", neSrl);
		startActivityForResult(intent, 1);
    }

    /* Java-Script Call Functions */
    private class JsBridge
    {
    	
    	/**
    	 * JsBridge methods run on a WebView background thread, so anything touching the UI is
    	 * posted to handler as a message code.
    	 */
    	@JavascriptInterface
        public void outLink(String addr)
        {
    		// Copied into a new String and sent as message 0, an external link.
    		String target = new String (addr);
       		Message msg = handler.obtainMessage();
    		msg.what = 0;
            msg.obj = target;
            handler.sendMessage(msg);
        }

    	@JavascriptInterface
        public void outLink(String nvSrl, String neSrl)
        {
    		// Despite the parameter names, these are the URL base and the query name for message
    		// 1, joined with "!@#".
    		String target = new String (nvSrl);
    		Message msg = handler.obtainMessage();
    		msg.what = 1;
    		msg.obj = target + "!@#" + neSrl;
    		handler.sendMessage(msg);
        }

    	@JavascriptInterface
		public void qrcodeAction() {
    		Message msg = handler.obtainMessage();
    		msg.what = 3;
    		handler.sendMessage(msg);
		}

    	@JavascriptInterface
		public void bookmark_list(String nvSrl) {
    		Message msg = handler.obtainMessage();
    		msg.what = 4;
    		msg.obj = nvSrl;
    		handler.sendMessage(msg);
		}

    	@JavascriptInterface
		public void memoAction() {
    		Message msg = handler.obtainMessage();
    		msg.what = 2;
    		handler.sendMessage(msg);
		}

    	@JavascriptInterface
		public void pushKeySend() {
			// Refreshes the UXID pref from the cookie before PushKeyTask reads it.
			Prefs.setPref(activityContext, "UXID", getCookieValue("UXID"));
        	PushKeyTask task = new PushKeyTask();
            task.execute();
		}
    	
    	@JavascriptInterface
		public void igworksAction(String para1, String para2) {
            // Forwards a named event to the analytics library; unrecognized first arguments are
            // ignored.
            if(para1.equals("firstTimeExperience")) {
                IgawAdbrix.firstTimeExperience(para2);
            }
            if(para1.equals("retention")) {
                IgawAdbrix.retention(para2);
            }
    	}
    	
        @JavascriptInterface
        public void cleanCookie()
        {
        	// Removes every cookie, including persistent ones, and syncs the change at once.
        	CookieSyncManager cookieSyncManager = 
                CookieSyncManager.createInstance(MainActivity.this);
        	CookieManager cookieManager = CookieManager.getInstance();
        	cookieManager.setAcceptCookie(true);
        	cookieManager.removeAllCookie();
        	cookieSyncManager.sync();
        }
        
        @JavascriptInterface
        public void doubleClickUnLock()
        {
        	// Persisted for the next launch and applied right away to the chapter throttle in
        	// shouldOverrideUrlLoading.
        	Prefs.setPref(activityContext, "doubleClickUnLock", true);
        	doubleClickUnlocked = true;
        }
        
        @JavascriptInterface
        public void doubleClickLock()
        {
        	Prefs.setPref(activityContext, "doubleClickUnLock", false);
        	doubleClickUnlocked = false;
        }
        
        @JavascriptInterface
        public void domLoaded()
        {
        	// Lets the page end the refresh spinner as soon as its DOM is ready, with the same
        	// checks as onPageFinished.
        	if (loadingDialog != null && reloadRequested) {
				if (loadingDialog.isShowing()) {
					reloadRequested = false;
		            loadingDialog.dismiss();
		            loadingDialog = null;
	            }
			}
        }
    }
}
