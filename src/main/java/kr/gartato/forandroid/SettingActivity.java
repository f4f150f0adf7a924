/*
 * A settings screen offering three actions, chosen by view id in onSettingClick. The first reports
 * stored errors and logs to the server, the second clears WebView cookies, and the third opens a
 * QR scanner once camera permission is held. Each report is sent by its own AsyncTask, which
 * builds a form map from getUxid's cookie value, the OS release and appVersion, then posts it
 * through WebClient. logStore holds the pending network-state entries and API logs that the
 * dialogs either send or drop. A scanner result or a reset is passed back to the calling activity
 * with setResult, and the screen then finishes.
 */
package kr.gartato.forandroid;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.gartato.forandroid.database.ApiConfig;
import kr.gartato.forandroid.database.BookmarkDatabase;
import kr.gartato.forandroid.database.Prefs;
import kr.gartato.forandroid.database.WebClient;

public class SettingActivity extends Activity {

  /**
   * Created with the activity object itself. It backs the unexpected-termination and API-log
   * prompts and the tasks that send them.
   */
  private BookmarkDatabase logStore = new BookmarkDatabase(this);
  /**
   * Filled from versionName in onCreate. It stays "" if the package lookup fails, and is sent as
   * appVer in every report.
   */
  private String appVersion = "";

  /**
   * Returns the text after the first '=' of the first cookie whose name starts with
   * "UXID". Returns null when no such cookie exists or it has no value ("UXID=").
   */
  protected String getUxid() {
    CookieManager cookieManager = CookieManager.getInstance();
    String currentUxid = null;

    String cookieString = cookieManager.getCookie(ApiConfig.COOKIE_URL);
    if (cookieString == null) {
      return currentUxid;
    }
    String[] cookies = cookieString.split(";");
    for (String cookie : cookies) {
      String c = cookie.trim();
      if (c.indexOf("UXID") == 0) {
        // Splitting with a limit of 2 keeps any later '=' in the value: "UXID=a=b" yields "a=b".
        String[] data = c.split("=", 2);
        if (data.length > 1) {
          currentUxid = data[1];
        }
        break;
      }
    }
    return currentUxid;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only a RESULT_OK from a started activity, in practice the scanner started with request code
    // 0, is forwarded with its data. A cancelled scan leaves this screen open.
    if(resultCode == RESULT_OK) {
      setResult(RESULT_OK, data);
      finish();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.setting_layout);

    Typeface font = Typeface.createFromAsset(getAssets(),"font/nanumgothicbold.ttf");
    TextView txtAppSetting = (TextView) findViewById(R.id.txtAppSetting);
    TextView txtProgramInfo = (TextView) findViewById(R.id.txtProgramInfo);
    TextView txtqrcode = (TextView) findViewById(R.id.txtqrcode);

    try {
      PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
      appVersion = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    txtAppSetting.setTypeface(font);
    txtProgramInfo.setTypeface(font);
    txtqrcode.setTypeface(font);
  }

  @SuppressLint("Override")
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    // Request code 0 is the camera permission request made from the QR code row.
    switch (requestCode) {
      case 0: {
        // An empty grantResults, as when the request is interrupted, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          Intent intent = new Intent(getApplicationContext(), com.google.zxing.client.android.CaptureActivity.class);
          intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
          startActivityForResult(intent, 0);

        } else {
          new AlertDialog.Builder(SettingActivity.this)
              .setMessage("카메라 사용 권한이 없습니다.")
              .setPositiveButton("닫기", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // Dismissing the denial dialog closes the whole settings screen, not just the
                  // dialog.
                  finish();
                }
              })
              .setCancelable(false)
              .create()
              .show();
        }
        return;
      }
    }
  }

  public void onSettingClick(View v) {
    AlertDialog.Builder builder;
    switch (v.getId()) {
      // This row can open up to three independent dialogs in one tap: login error, unexpected
      // termination, and API logs. They are shown in that order, each on top of the one before.
      case R.id.ly_error:
        String errMsg = Prefs.getString(this, "loginError");
        // Only a non-empty stored login error is offered. "No" clears it at once, and "Yes" clears
        // it when LoginErrorTask finishes.
        if (!errMsg.equals("")) {
          new AlertDialog.Builder(SettingActivity.this)
              .setMessage("로그인 화면 오류를 글나래에 전송 하시겠습니까?")
              .setPositiveButton("예", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  new LoginErrorTask().execute();
                }
              })
              .setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  Prefs.putString(SettingActivity.this, "loginError", "");
                }
              })
              .setCancelable(false)
              .create()
              .show();
        }

        // Offered while logStore holds network-state entries marked "n". "Yes" lets SendLogTask
        // take and send them in one request.
        if (logStore.hasNetworkState("n")) {
          new AlertDialog.Builder(SettingActivity.this)
              .setMessage("예기치 않은 종료가 있었습니다. 글나래로 해당 내용을 전송하시겠습니까?")
              .setPositiveButton("예", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  new SendLogTask().execute();
                }
              })
              .setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // Declining takes the pending "n" entries out (state "c") without sending them.
                  logStore.drainPendingNetworkLog("n");
                }
              })
              .setCancelable(false)
              .create()
              .show();
        }

        // "Yes" sends each API log entry as its own request through ConnectLogsTask. "No" calls
        // updatePendingState with "n" rather than draining the entries.
        if (logStore.hasApiLogs()) {
          new AlertDialog.Builder(SettingActivity.this)
              .setMessage("통신 전송 로그를 글나래로 전송하시겠습니까?")
              .setPositiveButton("예", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  new ConnectLogsTask().execute();
                }
              })
              .setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  logStore.updatePendingState("n");
                }
              })
              .setCancelable(false)
              .create()
              .show();
        }
        break;
      case R.id.ly_clean:
        builder = new AlertDialog.Builder(SettingActivity.this)
            .setMessage("앱 정보를 초기화 하시겠습니까?")
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {

                // CookieSyncManager.createInstance must run before sync() can be called on it.
                // Removing all cookies also removes the UXID that getUxid reads, so reports sent
                // later carry a null uxid until new cookies are set.
                CookieSyncManager cookieSyncMngr = CookieSyncManager
                    .createInstance(SettingActivity.this);
                CookieManager cookieManager = CookieManager
                    .getInstance();
                cookieManager.setAcceptCookie(true);
                cookieManager.removeAllCookie();
                cookieSyncMngr.sync();

                // RESULT_OK with no data tells the caller that the app data was reset.
                setResult(RESULT_OK);
                finish();
              }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Do Nothing.

              }
            });
        builder.setCancelable(false).create().show();
        break;
      case R.id.ly_qrcode:
        // The permission is checked on each tap. When it is granted, the scanner starts with
        // request code 0, the code onActivityResult forwards.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
          Intent intent = new Intent(getApplicationContext(), com.google.zxing.client.android.CaptureActivity.class);
          intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
          startActivityForResult(intent, 0);
        } else {
          builder = new AlertDialog.Builder(SettingActivity.this)
              .setMessage("QR 코드 인식을 하기 위해서 카메라 권한이 필요합니다.")
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  // Request code 0 routes the answer to the matching case in
                  // onRequestPermissionsResult, which starts the scanner or closes the screen.
                  ActivityCompat.requestPermissions(SettingActivity.this,
                      new String[]{Manifest.permission.CAMERA}, 0);
                }
              })
              .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
              });
          builder.setCancelable(false).create().show();
        }
        break;
    }
  }

  /**
   * Sends the stored login error in a single request. It returns 0 normally and 10 when anything
   * throws, but onPostExecute clears the stored error whatever the result, so a failed upload is
   * not offered again.
   */
  private class LoginErrorTask
      extends AsyncTask<Void, Integer, Integer> {

    public int resultCode = 0;

    protected void onPreExecute() {
    }

    @Override
    protected Integer doInBackground(Void... params) {
      return sendLoginErrorLog(params);
    }

    protected Integer sendLoginErrorLog(Void... params) {
      try {
        Map<String, String> value = new HashMap<String, String>();
        // getUxid runs on the background thread here. With no UXID cookie, the map holds a null
        // uxid.
        value.put("uxid", getUxid());
        value.put("version", android.os.Build.VERSION.RELEASE);
        value.put("appVer", appVersion);
        // Only the stored error is URL-encoded before the prefix is added, so an error "a b"
        // becomes "loginPageError : a+b".
        value.put("logText", "loginPageError : " + URLEncoder.encode(Prefs.getString(SettingActivity.this, "loginError"), "utf-8"));
        WebClient wc = new WebClient(ApiConfig.ERROR_LOG_URL);
        wc.requestXmlArray("", value, new HashMap<String, String>(), "item", "UTF-8");
      } catch (Exception e) {
        ApiConfig.log("", "GET:" + e);
        ApiConfig.log("", "GET:" + e.toString());
        ApiConfig.log("", "GET:" + e.getLocalizedMessage());
        // 10 marks a failed send. Nothing in the shown code reads the returned value.
        return 10;
      }
      return resultCode;
    }

    protected void onPostExecute(Integer result) {
      Prefs.putString(SettingActivity.this, "loginError", "");
    }
  }

  /**
   * Sends all pending "n" network-state entries, joined by drainPendingNetworkLog into one text,
   * as a single URL-encoded request.
   */
  private class SendLogTask
      extends AsyncTask<Void, Integer, Integer> {

    public int resultCode = 0;

    protected void onPreExecute() {
    }

    @Override
    protected Integer doInBackground(Void... params) {
      return sendLog(params);
    }

    protected Integer sendLog(Void... params) {
      try {
        Map<String, String> value = new HashMap<String, String>();
        value.put("uxid", getUxid());
        value.put("version", android.os.Build.VERSION.RELEASE);
        value.put("appVer", appVersion);
        // The entries are drained, and so taken out of the pending state, before the request is
        // made. A request that then throws does not put them back.
        value.put("logText", URLEncoder.encode(logStore.drainPendingNetworkLog("n"), "utf-8"));

        WebClient wc = new WebClient(ApiConfig.ERROR_LOG_URL);
        wc.requestXmlArray("", value, new HashMap<String, String>(), "item", "UTF-8");
      } catch (Exception e) {
        ApiConfig.log("", "GET:" + e);
        ApiConfig.log("", "GET:" + e.toString());
        ApiConfig.log("", "GET:" + e.getLocalizedMessage());
        return 10;
      }
      return resultCode;
    }

    protected void onPostExecute(Integer result) {
    }
  }

  /**
   * Drains the stored API logs and sends each entry as its own request to CONNECT_LOG_URL. Each
   * entry is an array with the connected URL at index 0 and the log text at index 1.
   */
  private class ConnectLogsTask
      extends AsyncTask<Void, Integer, Integer> {

    public int resultCode = 0;

    protected void onPreExecute() {
    }

    @Override
    protected Integer doInBackground(Void... params) {
      return sendConnectLogs(params);
    }

    protected Integer sendConnectLogs(Void... params) {
      try {
        List<String[]> connectLog = logStore.drainApiLog();
        // A null or empty list sends nothing and returns 0.
        if (connectLog != null && connectLog.size() > 0) {
          for (int i = 0; i < connectLog.size(); i++) {
            Map<String, String> value = new HashMap<String, String>();
            // The cookie is read again for each entry, so every request carries the UXID current
            // at the moment it is sent.
            value.put("uxid", getUxid());
            value.put("version", android.os.Build.VERSION.RELEASE);
            value.put("appVer", appVersion);
            value.put("connectUrl", connectLog.get(i)[0]);
            value.put("logText", connectLog.get(i)[1]);

            WebClient wc = new WebClient(ApiConfig.CONNECT_LOG_URL);
            wc.requestXmlArray("", value, new HashMap<String, String>(), "item", "UTF-8");
          }
        }
      } catch (Exception e) {
        ApiConfig.log("!!", "GET:" + e);
        ApiConfig.log("!!", "GET:" + e.toString());
        ApiConfig.log("!!", "GET:" + e.getLocalizedMessage());
        // An exception ends the loop, so entries after the failing one are not sent. They were
        // already drained above.
        return 10;
      }
      return resultCode;
    }

    protected void onPostExecute(Integer result) {
    }
  }
}
