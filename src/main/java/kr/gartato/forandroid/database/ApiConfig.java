/*
 * Builds every server address from the one baseUrl when the class loads, so an alias and the name
 * it copies always hold the same string. Screens read their endpoints from here. The three log
 * helpers pass straight through to android.util.Log, and mergeDefaults lays a request's own values
 * over its default parameters.
 */
package kr.gartato.forandroid.database;

import android.util.Log;

import java.util.HashMap;

/**
 * The site's addresses, all derived from one site address. The system property "gartato.site" points
 * it at another host (this machine, for the site stand-in); "gartato.logReceiver" does the same for
 * the log receiver. Several names share one address: each is the name one screen reads it under.
 */
public class ApiConfig {
  /**
   * Read once, when the class first loads: the system property must be set before any code touches
   * ApiConfig, or the default stays for the whole process. Every address below is baseUrl plus a
   * suffix such as "?menu=..." or "_Api/...", so baseUrl must end in a slash.
   */
  public static final String baseUrl = System.getProperty("gartato.site", "http://mm.webnovel.example/");

  /* Cookie host: the site whose cookies hold UXID and AUTHSIGN. */
  public static final String COOKIE_URL = baseUrl;
  public static final String cookieUrl = baseUrl;
  public static final String cookieDomain = baseUrl;
  public static final String SITE_URL = baseUrl;
  public static final String BASE_URL = baseUrl;
  public static final String mainUrl = baseUrl;

  /* WebView pages. */
  public static final String homeUrl = baseUrl + "?menu=favor";
  public static final String favorAltUrl1 = baseUrl + "?menu=favor&tab=1";
  public static final String favorAltUrl2 = baseUrl + "?menu=favor&tab=2";
  public static final String favorAltUrl3 = baseUrl + "?menu=favor&tab=3";
  public static final String loginUrl = baseUrl + "?menu=member&action=login";
  public static final String loginPostUrl = baseUrl + "?menu=member&action=login_sns";
  public static final String loginRedirectUrl1 = baseUrl + "?menu=member&action=login&app_type=a";
  public static final String loginRedirectUrl2 = baseUrl + "?menu=member&action=login_sns";
  public static final String afterLoginUrl = baseUrl + "?app_type=a";
  /**
   * Unlike the names around it, this holds only a piece of a query with no host, as does
   * novelPathMarker below.
   */
  public static final String afterLoginPath = "action=login_ok";
  public static final String logoutUrl = baseUrl + "?menu=member&action=logout";
  public static final String bookmarkListUrl = baseUrl + "?menu=bookmark&action=list";
  public static final String paymentUrl = baseUrl;
  public static final String CHARGE_URL = paymentUrl;
  public static final String novelPathMarker = "menu=novel";
  /**
   * Lives under the same host, so pointing gartato.site elsewhere moves the images too.
   */
  public static final String imageBaseUrl = baseUrl + "_Data/";

  /* The novel.mobile API (ApiClient); the posted service and scope choose the call. */
  public static final String apiUrl = baseUrl + "_Api/novel.mobile.php";
  /**
   * These names all equal apiUrl, so changing apiUrl moves every one of them.
   */
  public static final String apiServer = apiUrl;
  public static final String API_URL = apiUrl;
  public static final String NOVEL_API_URL = apiUrl;
  public static final String REPLY_API_URL = apiUrl;
  public static final String PURCHASE_URL = apiUrl;
  public static final String bookmarkSyncUrl = apiUrl;
  public static final String walletApiUrl = baseUrl + "_Api/member.mobile.php";
  public static final String API_KEY = "";

  /* The memo API (ApiClient); memo_type chooses the call. */
  public static final String LIST_API_URL = baseUrl + "_Api/memo.php";
  /**
   * Delete, view and save all post to the same memo.php as the list call.
   */
  public static final String DELETE_API_URL = LIST_API_URL;
  public static final String memoViewUrl = LIST_API_URL;
  public static final String memoSaveUrl = LIST_API_URL;

  /* XML endpoints (WebClient). */
  public static final String versionCheckUrl = baseUrl + "_App/version.php";
  public static final String errorCodeUrl = baseUrl + "_App/push_key.php";
  public static final String PUSH_REGISTER_URL = errorCodeUrl;
  public static final String errorLogUrl = baseUrl + "_App/error_log.php";
  public static final String ERROR_LOG_URL = errorLogUrl;
  public static final String CONNECT_LOG_URL = baseUrl + "_App/connect_log.php";
  public static final String logUrl = baseUrl + "_App/viewer_log.php";
  public static final String LOG_URL = logUrl;

  /* The log receiver (WebClient.requestJsonMap). */
  public static final String logReceiverUrl =
      System.getProperty("gartato.logReceiver", "https://rblogger-receiver-apne1.recobell.io/rest/logs");

  /**
   * Thin wrappers: log writes at info level, logError at error level and logDebug at debug level,
   * each under the caller's tag.
   */
  public static void log(String tag, String msg) {
    Log.i(tag, msg);
  }

  public static void logError(String tag, String msg) {
    Log.e(tag, msg);
  }

  public static void logDebug(String tag, String msg) {
    Log.d(tag, msg);
  }

  /** A copy of defaults with every entry of values put over it: values win, defaults fill the gaps. */
  public static HashMap<String, Object> mergeDefaults(HashMap<String, Object> defaults, HashMap<String, Object> values) {
    // Copying first leaves both arguments unchanged; defaults may not be null, because the HashMap
    // copy constructor throws on null.
    HashMap<String, Object> merged = new HashMap<String, Object>(defaults);
    // With null values the result is just a copy of defaults. Example: defaults {page=1, size=20}
    // with values {size=50} gives {page=1, size=50}.
    if (values != null) {
      merged.putAll(values);
    }
    return merged;
  }
}
