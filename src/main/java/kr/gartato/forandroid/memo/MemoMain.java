/*
 * Shows the signed-in user's memos as a paged list and lets the user open, write and bulk-delete
 * them. LoadMemoTask posts a page request in the background with cookie credentials and appends
 * the returned memos, highest key first, to memoList, which MemoAdapter holds by reference and
 * draws. The scroll listener asks for the next page when the last row is visible and every loaded
 * page is full; onRefresh resets all paging state, empties the list and reloads page 1. Tapping a
 * row's check area toggles that memo's "delete" flag and selectedCount, and updateHandler then
 * shows or hides the delete bar; DeleteMemoTask sends the flagged ids and reloads on success.
 * Results from MemoView either trigger a full reload or patch one row's title and character count.
 */
package kr.gartato.forandroid.memo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import kr.gartato.forandroid.R;
import kr.gartato.forandroid.database.ApiClient;
import kr.gartato.forandroid.database.ApiConfig;

@SuppressWarnings({"rawtypes", "unchecked"})
public class MemoMain extends Activity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
	private ListView listView;
	private LinearLayout deleteBar;
	private TextView deleteCountView;
	private SwipeRefreshLayout refreshLayout;
	private Typeface regularFont, boldFont; 
	private MemoAdapter adapter;
	// Each element is a one-entry map from the memo's key to its field map, so every reader
	// reaches the fields through values().toArray()[0]. The adapter holds this same list object,
	// so changes here appear after notifyDataSetChanged.
	private ArrayList<Map<String, Object>> memoList = new ArrayList<Map<String, Object>>();

	/* 변수 초기화 */
	private boolean loading = false;
	// Set when the server's "now" page equals its "lastPage"; it blocks further scroll loads until
	// a page-1 load or onRefresh clears it.
	private boolean lastPageReached = false;
	// Row that the list jumps to after the first page of a fresh load; every assignment in this
	// class sets it to 0.
	private int selectedPosition = 0;
	// 0 means no page number seen yet; -1 means a memo came without one.
	private int firstPageNo = 0; 
	private boolean pending = false; 
	private boolean ready = true; 
	private boolean scrollPending = true; 
	// Server's "now" value for the newest page loaded, 0 before any load; the scroll check
	// compares it with the number of full pages on screen.
	private int currentPage = 0;
	// Number of rows whose "delete" flag is "true"; updateHandler reads it to decide whether the
	// delete bar is shown.
	private int selectedCount = 0;
	// Kept as a string because it is posted as page_limit, and parsed to an int for the scroll
	// check.
	private String pageLimit = "15";

	// Korean locale with "a" and "hh" gives a 12-hour time with a locale AM/PM marker.
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd a hh:mm", Locale.KOREA);

	// Created with the activity on the main thread, so layout changes posted through
	// sendEmptyMessage run there; the message content is ignored.
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The list fills below the top bar, and also above the delete bar while that bar is
			// visible, so the two don't overlap.
			if (selectedCount <= 0) {
				RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				layoutParam.addRule(RelativeLayout.BELOW, R.id.top);
				refreshLayout.setLayoutParams(layoutParam);
				deleteBar.setVisibility(View.GONE);
			} else {
				deleteBar.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				layoutParam.addRule(RelativeLayout.ABOVE, R.id.ly_del_view);
				layoutParam.addRule(RelativeLayout.BELOW, R.id.top);
				refreshLayout.setLayoutParams(layoutParam);
				deleteCountView.setText(String.valueOf(selectedCount) + "\uac1c ");
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			Map<String, Object> value = memoList.get(position);
			HashMap<String, Object> memoInfo = (HashMap<String, Object>) value.values().toArray()[0];
			String nmSrl = (String)memoInfo.get("nmSrl");

			Intent intent = new Intent(getApplicationContext(), MemoView.class);
			intent.putExtra("pos", position);				/* 리스트상 위치 idx */
			intent.putExtra("idx", nmSrl);					/* 메모 idx */
			intent.putExtra("viewType", "update");	/* 상세보기 업데이트 모드로 진입 */
			// Request code 1 is shared with the write button; onActivityResult does not check the
			// request code.
			startActivityForResult(intent, 1);
		}
	};

	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if(totalItemCount == 0){
				return;
			}
			// Example with page limit 15: 30 rows and currentPage 2 give 30/15 = 2, so page 3 is
			// requested; after a short last page of 37 rows, currentPage is 3 and 37/15 = 2, so
			// nothing is requested.
			if((firstVisibleItem + visibleItemCount) == totalItemCount) {
				int listLoaded = 0;
				listLoaded = totalItemCount / Integer.parseInt(pageLimit);
				if((listLoaded == currentPage) && (!loading) && (!lastPageReached)) {
					// Set before starting the task so the many onScroll calls that follow don't
					// start duplicate loads; onPostExecute clears it.
					loading = true;
					new LoadMemoTask().execute(currentPage + 1);
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	};

	private class LoadMemoTask extends AsyncTask<Integer, Void, Map<String, Object>> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Map<String, Object> doInBackground(Integer... p) {
			// A page-1 request starts over: the list and the paging flags are reset before
			// fetching. Views may only be touched on the UI thread, where the callers have already
			// emptied and redrawn the list, so no notifyDataSetChanged here.
			if(p[0] == 1){
				memoList.clear();

				selectedPosition = 0;
				scrollPending = true;
				loading = false;
				lastPageReached = false;
			}

			try {
				Map<String,String> postData = new HashMap<String, String>();
				// Credentials come from the WebView cookie store; a missing cookie yields null.
				postData.put("uxid", getCookieValue("UXID"));
				postData.put("auth_sign", getCookieValue("AUTHSIGN"));
				postData.put("memo_type", "p");
				postData.put("page", Integer.toString(p[0]));
				postData.put("page_limit", pageLimit);

				Map<String,String> params = new HashMap<String, String>();
				params.put("parserKey", "ISO-8859-1");
				params.put("returnCode", "result");
				return new ApiClient(ApiConfig.LIST_API_URL)
						.requestPost("", postData, params, "item", "UTF-8", getApplicationContext());
			} catch(Exception e) {
				// Any failure gives null, which onPostExecute treats as no data: the list is left
				// unchanged and only the loading flag and spinner are reset.
				return null;
			}
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {

			// Only a "success" result with a non-zero totalRow changes the list; whatever happens,
			// the code after this block still clears loading and stops the refresh spinner.
			if(result != null && result.get("result").toString().equals("success")){
				Map<String, Object> data = (Map<String, Object>)result.get("data");
				Map<String, Object> memos = (Map<String, Object>)data.get("NovelMemo");

				// The sorted set orders the keys numerically and drops duplicates, so keys "7",
				// "12", "9" are added as 12, 9, 7; string order would put "12" first only by
				// chance.
				TreeSet<Integer> memoNumbers = new TreeSet<Integer>();

				Map<String, Object> pageInfo = (Map<String, Object>)data.get("paging");

				if(!pageInfo.get("totalRow").toString().equals("0")){
					String lastPage = pageInfo.get("lastPage").toString();
					String now = pageInfo.get("now").toString();

					if(lastPage.equals(now)){
						lastPageReached = true;
					}

					for(String key : memos.keySet()) {
						memoNumbers.add(Integer.parseInt(key));
					}

					for(Integer i : memoNumbers.descendingSet()) {
						Map<String, Object> memo = new HashMap<String, Object>();
						memo.put(i.toString(), memos.get(i.toString()));
						memoList.add(memo);

						Map<String, Object> memoTemp = (Map<String, Object>)memo.values().toArray()[0];

						// A missing or empty pageNo on any memo sets -1; otherwise only the first
						// pageNo seen while the field is 0 is kept.
						if(memoTemp.get("pageNo") == null || memoTemp.get("pageNo").toString().equals("")) {
							firstPageNo = -1;
						} else {
							if(firstPageNo == 0) {
								firstPageNo = Integer.valueOf(memoTemp.get("pageNo").toString());
							}
						}
					}

					// Updated after the rows are added, so the next scroll check compares the new
					// row total against this page.
					currentPage = Integer.valueOf(pageInfo.get("now").toString());
					adapter.notifyDataSetChanged();

					// Jumps to selectedPosition only on the first successful load after a reset,
					// not on every appended page.
					if (scrollPending) {
						scrollPending = false;
						listView.setSelection(selectedPosition);
					}

				}
			}

			loading = false;
			refreshLayout.setRefreshing(false);
		}
	}

	// Reads rows straight from the list passed in, which is the activity's memoList.
	public class MemoAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<Map<String, Object>> memos;
		private int selectedIndex = -1;

		public MemoAdapter(Context ct, ArrayList<Map<String, Object>> ml) {
			this.memos = ml;
			this.context = ct;
		}

		@Override
		public int getCount() {
			if (this.memos != null) {
				return this.memos.size();
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			Map<String, Object> memoMap = memos.get(position);
			HashMap<String, Object> memoInfo = (HashMap<String, Object>)memoMap.values().toArray()[0];

			// Returns the raw title, before the entity decoding that getView applies.
			return memoInfo.get("nmSubject").toString();
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; clicks and results are matched by position instead.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;

			// Child views are looked up once per inflated row and kept in its tag, so recycled
			// rows skip findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.memo_list_item, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.titleView = (TextView)convertView.findViewById(R.id.txt_title);
				viewHolder.dateView = (TextView)convertView.findViewById(R.id.txt_date);
				viewHolder.tempSaveView = (TextView)convertView.findViewById(R.id.txt_temp_save);
				viewHolder.deleteCheckLayout = (LinearLayout)convertView.findViewById(R.id.ly_del_check);
				viewHolder.checkImage = (ImageView)convertView.findViewById(R.id.iv_del_check);
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Map<String, Object> memoMap = memos.get(position);
			HashMap<String, Object> memo = (HashMap<String, Object>)memoMap.values().toArray()[0];

			String memoTitle = memo.get("nmSubject").toString();
			// &amp; is decoded after &lt; and &gt;, so an escaped "&amp;lt;" shows as the literal
			// text "&lt;".
			memoTitle = memoTitle.replace("&nbsp;", " ");
			memoTitle = memoTitle.replace("&lt;", "<");
			memoTitle = memoTitle.replace("&gt;", ">");
			memoTitle = memoTitle.replace("&amp;", "&");
			memoTitle = memoTitle.replace("&quot;", "\"");

			// nmTimeReg holds seconds and Date needs milliseconds, e.g. 1500000000 becomes
			// 1500000000000.
			long timestamp = Long.parseLong(memo.get("nmTimeReg").toString()) * 1000;
			Date date = new Date(timestamp);

			viewHolder.titleView.setText(memoTitle);
			viewHolder.dateView.setText(dateFormat.format(date) + " | \uae00\uc790\uc218 : " + formatCount(memo.get("nmSumChar").toString()));

			// Any value other than "false" shows the checked image.
			if (memo.get("delete").toString().equals("false")) {
				viewHolder.checkImage.setBackgroundResource(R.mipmap.memo_chc_off);
			} else {
				viewHolder.checkImage.setBackgroundResource(R.mipmap.memo_chc_on);
			}

			// A new listener is set on each bind so a recycled row toggles the memo at its current
			// position.
			viewHolder.deleteCheckLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Map<String, Object> value = memos.get(position);
					HashMap<String, Object> memo = (HashMap<String, Object>)value.values().toArray()[0];

					if (memo.get("delete").toString().equals("false")) {
						memo.put("delete", "true");
						selectedCount++;
					} else {
						memo.put("delete", "false");
						selectedCount--;
					}
					// The field map has already been changed in place; it is rewrapped under its
					// nmSrl key and stored back at the same position.
					Map<String, Object> memoMap = new HashMap<String, Object>();
					memoMap.put(memo.get("nmSrl").toString(), memo);
					memos.set(position, memoMap);
					adapter.notifyDataSetChanged();
					// The delete bar is updated through the handler after the count changes.
					updateHandler.sendEmptyMessage(0);
				}

			});
			return convertView;
		}
	}

	static class ViewHolder {
		public TextView titleView, dateView, tempSaveView;
		public LinearLayout deleteCheckLayout;
		public ImageView checkImage;
	}

	// An empty string gives ""; otherwise thousands are grouped, e.g. "1234567" gives "1,234,567";
	// non-numeric text throws NumberFormatException.
	protected String formatCount(String cnt) {
		if(cnt.length() == 0)
			return "";
		long count = Long.parseLong(cnt);

		return new DecimalFormat("###,###").format(count);
	}

	@Override
	public void onRefresh() {
		loading = false;
		lastPageReached = false;

		selectedPosition = 0;
		firstPageNo = 0;
		pending = false;
		ready = true;
		scrollPending = true;
		currentPage = 0;

		selectedCount = 0;

		memoList.clear();
		adapter.notifyDataSetChanged();

		updateHandler.sendEmptyMessage(0);

		new LoadMemoTask().execute(1);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// Id "0" opens MemoView for a new memo.
		case R.id.ly_write:
			Intent intent = new Intent(getApplicationContext(), MemoView.class);
			intent.putExtra("idx", "0");	/* 메모 idx */
			intent.putExtra("viewType", "write");	/* 작성 모드로 진입 */
			startActivityForResult(intent, 1);
			break;

		case R.id.ly_del_view:
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(MemoMain.this);
			// OK starts DeleteMemoTask, Cancel does nothing, and the dialog can't be dismissed
			// with the back button.
			alertDialog.setMessage("\ucd1d "+String.valueOf(selectedCount)+"\uac1c  \uba54\ubaa8\ub97c \uc0ad\uc81c\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?"+"\n"+"\uc0ad\uc81c\ub41c \uba54\ubaa8\ub294 \ubcf5\uad6c \ub418\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.")
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new DeleteMemoTask().execute();
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			}).setCancelable(false).create().show();
			break;

		case R.id.ly_back:
			finish();
			break;
		}
	}

	// A cookie matches when its trimmed text starts with the name, so "UXID" would also match a
	// cookie named "UXID2", and the first match wins. Returns null when no cookie matches or the
	// match has no "=".
	protected String getCookieValue(String cookieName) {
		CookieManager cookieManager = CookieManager.getInstance();
		String[] cookies = cookieManager.getCookie(ApiConfig.COOKIE_URL).split(";");

		for(String cookie : cookies)  {
			if(cookie.trim().indexOf(cookieName) == 0) {
				// Everything after the first "=" is returned: "A=b=c" gives "b=c".
				String values[] = cookie.trim().split("=", 2);
				if(values.length > 1) {
					return values[1];
				}
				return null;
			}
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK is handled: no extras means a full reload; otherwise the row at "pos" is
		// patched when both "pos" and "updateChar" are present.
		if(resultCode == Activity.RESULT_OK) {
			if(data == null) {
				onRefresh();
			} else {

				if(memoList == null) {

				} else {
					int pos = data.getIntExtra("pos", -1);
					int updateChar = data.getIntExtra("updateChar", -1);

					if(pos > -1 && updateChar > -1) {
						String title = data.getStringExtra("title");
						Map<String, Object> value = memoList.get(pos);
						HashMap<String, Object> memoInfo = (HashMap<String, Object>)value.values().toArray()[0];

						// Only the title and character count are patched; the other fields keep
						// their loaded values until the next reload.
						memoInfo.put("nmSubject", title);
						memoInfo.put("nmSumChar", String.valueOf(updateChar));

						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private class DeleteMemoTask extends AsyncTask<Integer, Void, Map<String, Object>> {
		@Override
		protected Map<String, Object> doInBackground(Integer... arg0) {
			try {
				Map<String,String> postData = new HashMap<String,String>();
				postData.put("uxid", getCookieValue("UXID"));
				postData.put("auth_sign", getCookieValue("AUTHSIGN"));

				String deleteSrls = "";

				// Collects flagged ids in list order, e.g. "12,9," for two flagged rows.
				for(int i = 0; i < memoList.size(); i++){
					Map<String, Object> value = memoList.get(i);
					HashMap<String, Object> memo = (HashMap<String, Object>)value.values().toArray()[0];

					if(memo.get("delete").toString().equals("true")) {
						deleteSrls += memo.get("nmSrl").toString() + ",";
					}
				}

				// Drops the trailing comma, so "12,9," becomes "12,9".
				deleteSrls = deleteSrls.substring(0,deleteSrls.length() - 1);

				postData.put("nmSrl", deleteSrls);

				postData.put("memo_type", "d");

				Map<String,String> params = new HashMap<String,String>();
				params.put("parserKey", "UTF-8");
				params.put("returnCode", "result");
				return new ApiClient(ApiConfig.DELETE_API_URL)
				.requestPost("", postData, params, "item", "UTF-8", getApplicationContext());
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// Null (any exception) and a result with constant "ERROR" show the same error dialog;
			// success shows a toast and reloads; a non-"success" result shows nothing.
			if(result == null) {
				AlertDialog.Builder dlgError = new AlertDialog.Builder(MemoMain.this);
				dlgError.setMessage("\uc0ad\uc81c \uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4. 1:1\ubb38\uc758\ub97c \ud1b5\ud574\uc11c \ud574\ub2f9 \ub0b4\uc6a9 \uc804\ub2ec\ud574\uc8fc\uc2dc\uba74 \uc870\uc18d\ud788 \ucc98\ub9ac \ud560 \uc218 \uc788\ub3c4\ub85d \ud558\uaca0\uc2b5\ub2c8\ub2e4.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).setCancelable(false).create().show();
			} else {
				Map<String, Object> memoResultInfo = (Map<String, Object>)((Map<String, Object>)result.get("data")).get("result");
				if(result.get("result").toString().equals("success")){
					if(!memoResultInfo.get("constant").toString().equals("ERROR")){
						Typeface regularFont = Typeface.createFromAsset(getAssets(), "font/nanumgothic.ttf"); 

						LayoutInflater inflater = getLayoutInflater();
						View layout = inflater.inflate(R.layout.custom_toast, null);
						TextView text = (TextView) layout.findViewById(R.id.txt_toast);
						text.setText("\uc0ad\uc81c \ub418\uc5c8\uc2b5\ub2c8\ub2e4.");
						text.setTypeface(regularFont);

						// The custom layout replaces the toast's default view and is shown
						// centered.
						Toast toast = Toast.makeText(getApplicationContext(), "\uc0ad\uc81c \ub418\uc5c8\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_SHORT);
						toast.setView(layout);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();

						onRefresh();
					} else {
						AlertDialog.Builder dlgError = new AlertDialog.Builder(MemoMain.this);
						dlgError.setMessage("\uc0ad\uc81c \uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4. 1:1\ubb38\uc758\ub97c \ud1b5\ud574\uc11c \ud574\ub2f9 \ub0b4\uc6a9 \uc804\ub2ec\ud574\uc8fc\uc2dc\uba74 \uc870\uc18d\ud788 \ucc98\ub9ac \ud560 \uc218 \uc788\ub3c4\ub85d \ud558\uaca0\uc2b5\ub2c8\ub2e4.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).setCancelable(false).create().show();
					}
				}
			}

			refreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		if(memoList == null) {
			memoList = new ArrayList<Map<String, Object>>();
			onRefresh();
		}
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views, listeners and the adapter are set up before the first load, because
		// LoadMemoTask's onPostExecute uses adapter, listView and refreshLayout.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.memo_list);

		regularFont = Typeface.createFromAsset(getAssets(), "font/nanumgothic.ttf"); 
		boldFont = Typeface.createFromAsset(getAssets(), "font/nanumgothicbold.ttf"); 

		refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swype);
		refreshLayout.setOnRefreshListener(this);

		listView = (ListView)findViewById(R.id.list);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnScrollListener(scrollListener);

		adapter = new MemoAdapter(MemoMain.this, memoList);
		listView.setAdapter(adapter);

		TextView txtMainTitle = (TextView)findViewById(R.id.tv_main_title);
		TextView txtMainWrite = (TextView)findViewById(R.id.tv_main_write);
		deleteCountView = (TextView)findViewById(R.id.tv_del_cnt);
		TextView txtMainDel = (TextView)findViewById(R.id.tv_del);

		deleteBar = (LinearLayout)findViewById(R.id.ly_del_view);
		LinearLayout writeLayout = (LinearLayout)findViewById(R.id.ly_write);
		LinearLayout backLayout = (LinearLayout)findViewById(R.id.ly_back);

		txtMainTitle.setTypeface(boldFont);
		txtMainWrite.setTypeface(regularFont);
		deleteCountView.setTypeface(boldFont);
		txtMainDel.setTypeface(boldFont);

		writeLayout.setOnClickListener(this);
		deleteBar.setOnClickListener(this);
		backLayout.setOnClickListener(this);

		new LoadMemoTask().execute(1);
	}
}
