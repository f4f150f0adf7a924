/*
 * Shows one reply passed in by the launching Intent (nickname, date, content) and lets the user
 * post an answer to it. onCreate reads the "data", "novel" and "ssSign" extras, fills the views
 * and wires the buttons. The register button checks that the text holds more than spaces and
 * newlines, URL-encodes it into encodedContent, then starts ReplyWriteTask. That task shows a
 * blocking progress dialog and posts the form on a worker thread, adding the UXID cookie value.
 * showResult then either reports RESULT_OK and closes the screen or shows an alert.
 */
package kr.gartato.forandroid.viewer.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kr.gartato.forandroid.R;
import kr.gartato.forandroid.database.ApiConfig;
import kr.gartato.forandroid.database.ApiClient;

public class ReplySubActivity extends Activity {
	public static final String apiUrl = ApiConfig.REPLY_API_URL;
	
	private Map<String, Object> novelData;
	private Map<String, Object> replyData;
	private String sessionSign;
	private String replySrl;
	/**
	 * Written by the register click just before the task starts, and read later in doInBackground
	 * on the worker thread.
	 */
	private String encodedContent;
	
	// View 컴포넌트
	private TextView nameTextView;
	private TextView dateTextView;
	private TextView contentTextView;
	private EditText replyEditText;
	private Button registerButton;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	// 쿠키에서 UXID 값을 읽어옴. 첫 UXID 쿠키에 값이 없으면 null.
	protected String getUxid(){
	    CookieManager cookieManager = CookieManager.getInstance();
	    String cookieString = cookieManager.getCookie(ApiConfig.SITE_URL);
	    if(cookieString == null){
	        return null;
	    }
	    // Cookies come back as "name=value; name=value". For "a=1; UXID=abc=d", the trimmed piece
	    // "UXID=abc=d" matches, and the limit of 2 keeps "abc=d" whole.
	    String[] cookies = cookieString.split(";");
	    
	    
	    for (String cookie : cookies) {
			if(cookie.trim().indexOf("UXID") == 0){
				
				String[] splitUxid = cookie.trim().split("=", 2);
				if(splitUxid.length > 1){
						return splitUxid[1];
				}
				// Only the first piece that starts with UXID is looked at; a later one is never
				// reached.
				break;
			}
		}
	    
	    return null;
	}
	
	/**
	 * Formats the registration time as year.month.day.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer_reply_sub_layout);
		
		nameTextView = (TextView) findViewById(R.id.reply_sub_name_textView);
		dateTextView = (TextView) findViewById(R.id.reply_sub_date_textView);
		contentTextView = (TextView) findViewById(R.id.reply_sub_content_textView);
		replyEditText =  (EditText) findViewById(R.id.reply_sub_bottom_reply_editText);
		registerButton = (Button) findViewById(R.id.reply_bottom_reply_register_button);
		ImageButton closeButton = (ImageButton)findViewById(R.id.ibtn_close); 
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Intent intent = getIntent(); 
		// The extras are cast straight to HashMap. "data" must carry "ncSrl" and "ncTimeReg", or
		// onCreate throws while the screen opens.
		this.replyData  = (HashMap<String, Object>) intent.getSerializableExtra("data");
		this.novelData  = (HashMap<String, Object>) intent.getSerializableExtra("novel");
		this.sessionSign = intent.getStringExtra("ssSign");
		this.replySrl = replyData.get("ncSrl").toString();
		// ncTimeReg holds Unix seconds as text. The next step multiplies it by 1000 because Date
		// takes milliseconds.
		String timeReg = replyData.get("ncTimeReg").toString();
		// 등록일
		Date date = new Date(Long.parseLong(timeReg) *1000);
		// 등록일 표기
		String showDate = dateFormat.format(date);
		
		nameTextView.setText((String) replyData.get("ncMbNick"));
		dateTextView.setText(showDate);
		contentTextView.setText((String) replyData.get("ncContent"));
		
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Spaces and newlines are stripped only to test for emptiness, so "  \n" gives ""
				// and the alert. The text actually sent keeps its spacing.
				String checkedText = replyEditText.getText().toString().replace(" ", "").replace("\n","");
				if(checkedText.length() > 0){
					try {
						// UTF-8 form encoding turns "a b" into "a+b" and multi-byte letters into
						// %XX triples.
						encodedContent = URLEncoder.encode(replyEditText.getText().toString() , "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// A fresh task is built on each click because one AsyncTask instance can
					// execute only once.
					new ReplyWriteTask().execute(); 
					
				}else{
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(ReplySubActivity.this);
					alertDialog.setMessage("댓글을 입력해주세요.");
					alertDialog.setNegativeButton("확인", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
				}
			}
		});
	}
	
	/**
	 * 댓글 등록 AsyncTask
	 */
	private class ReplyWriteTask extends AsyncTask<Object, Integer, Map<String,Object> >{
		/**
		 * Built when the task is constructed on the click, so the dialog belongs to this
		 * activity's window.
		 */
		private final ProgressDialog progressDialog = new ProgressDialog(ReplySubActivity.this) ;
		private int counter = 0;
		@SuppressWarnings("unchecked")
		@Override
		protected Map<String, Object> doInBackground(Object... params) {
			// Any exception while building or sending the request turns into null, which
			// showResult reports as a network problem.
			try{
				Map<String, Object> novel = novelData;
				Map<String, String> data = new HashMap<String, String>();
				data.put("service", "novel.mobile"); 
				data.put("scope", "comment-write");
				// getUxid may return null here when the cookie is absent.
				data.put("UXID", getUxid());
				data.put("nvSrl", (String) novel.get("nvSrl")); 
				data.put("neSrl", (String) novel.get("neSrl")); 
				data.put("ncOptSecret", "");
				data.put("ncContent", encodedContent);
				data.put("ssSign", sessionSign);
				// The serial of the reply shown on screen, so the new comment is attached to it.
				data.put("ncSrl", replySrl);
				HashMap<String,String> param = new HashMap<String,String>();
				param.put("parserKey", "UTF-8");
				param.put("returnCode", "result");
				
				// The blocking request runs here off the UI thread. Its parsed map is what reaches
				// onPostExecute.
				return new ApiClient(ApiConfig.REPLY_API_URL).requestPost("", data, param, "item", "UTF-8", getApplicationContext());
			}catch(Exception e){
				return null;
			}
		}
		
		@SuppressWarnings("unchecked")
		protected void showResult(Map<String,Object> result){
			// Dismissed first so that any alert below is not hidden behind the progress dialog.
			if (this.progressDialog.isShowing()) {
				this.progressDialog.dismiss();
			}
				
				if(result != null){
					// "data" and its nested "result" map are read before the success test, so both
					// branches expect "data" in the response.
					Map<String, Object> subData = (Map<String, Object>)result.get("data");
					Map<String, Object> subResult = (Map<String, Object>)subData.get("result");
					
					// Posting counts as done only when the top-level result is "success" and the
					// nested constant is not "ERROR".
					if (result.get("result").toString().equals("success")) {
						//댓글 등록 성공
						if(!subResult.get("constant").toString().equals("ERROR")){
							//댓글 등록이 제대로 됨.
							Intent resultIntent = new Intent();
							resultIntent.putExtra("result", "success");
							// The caller receives RESULT_OK with no data Intent; the field is
							// cleared before the screen closes.
							setResult(RESULT_OK);
							progressDialog.dismiss();
							replyEditText.setText(null);
							finish();
						}else{
							//댓글 등록이 실패함.
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(ReplySubActivity.this);
							// The server's own message explains why the post was refused.
							alertDialog.setMessage((String)subData.get("message"));
							alertDialog.setNegativeButton("확인", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							alertDialog.show();
						}
					}else{
						//댓글 등록 실패
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(ReplySubActivity.this);
						alertDialog.setMessage((String)subData.get("message"));
						alertDialog.setNegativeButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						alertDialog.show();
					}
				}else{
					// A null result means the request failed before an answer was read. The typed
					// text stays for another try.
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(ReplySubActivity.this);
					alertDialog.setMessage("서버와의 통신이 원할 하지 않습니다.\n네트워크 연결 확인 후 재시도 부탁 드립니다.");
					alertDialog.setNegativeButton("확인", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertDialog.show();
				}
				
				cancel(true);
		}
		
		@Override
		protected void onPreExecute() {
			this.progressDialog.setMessage("처리 중...잠시만 기다려 주십시오.");
			// Not cancelable, so the user cannot dismiss it or act on the screen while the request
			// is pending.
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
		}
		
		@Override
		protected void onPostExecute(Map<String,Object> result) {
			// Runs on the UI thread, which lets showResult touch views and show dialogs.
			showResult(result);
		}
	}
}
