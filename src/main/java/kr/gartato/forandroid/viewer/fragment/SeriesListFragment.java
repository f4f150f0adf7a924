/*
 * Shows a novel's table of contents as a list that loads page by page. loadPage reads the novel
 * and current entry from the host's values, and EntryLoader posts the request in the background.
 * onPostExecute then appends the answer newest-first to the entries list, which EntryAdapter
 * shares by reference. Pages keep chaining until the entry the viewer has open appears or the last
 * page is in. After that, the scroll listener asks for the next page near the bottom. A tap stores
 * the entry and sends a jump request to the host. onAttach and onCreateView must run before
 * loadPage, which needs the host and the adapter.
 */
package kr.gartato.forandroid.viewer.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import kr.gartato.forandroid.database.Prefs;
import kr.gartato.forandroid.viewer.MapReceiver;

@SuppressLint("NewApi")
public class SeriesListFragment extends Fragment {

	/**
	 * Copied from ApiConfig and used as the endpoint for every EntryLoader request.
	 */
	public static final String API_URL = ApiConfig.API_URL;
	
	private MapReceiver viewer;
	
	/**
	 * Each element is a one-key map from the entry number string to that entry's field map; the
	 * adapter reads both the key and the value.
	 */
	private ArrayList<Map<String, Object>> entries = new ArrayList<Map<String, Object>>(); // 목차 항목
	private String novelSrl;
	private String currentEntrySrl;
	private ListView listView;
	/**
	 * Last page number handed to loadPage, starting at 1; onPostExecute asks for page + 1 and the
	 * scroll listener compares it with the row count.
	 */
	private int page = 0;
	private boolean firstLoad = true;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
	private HashMap<String, String> bookmark;
	private boolean loading = false;
	private boolean reachedEnd = false;
	/**
	 * Holds entries.size() just after the matching entry was added, so its position plus one; 0
	 * means it has not turned up yet.
	 */
	private int currentIndex = 0;
	/**
	 * pageNo of the first entry that has one, or -1 once an entry without pageNo is seen; the
	 * adapter numbers rows from it.
	 */
	private int topPageNo = 0;
	/**
	 * True from loadPage until an answer is handled; the touch listener and isRequesting read it.
	 */
	private boolean requesting = false;
	/**
	 * Lets the first chained page be drawn at once, before later pages arrive.
	 */
	private boolean initialRender = true;
	private EntryAdapter adapter;
	private Context context = null;
	
	/**
	 * Pixel size of the "new" badge, set in onCreateView from 14dp.
	 */
	private int newBadgeTextSize = 0;
	
	/**
	 * Among the small, normal, large and xlarge size values, only xlarge has this bit set, so the
	 * test is true only on xlarge screens.
	 */
	static boolean isTablet(Context context) { 
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) == Configuration.SCREENLAYOUT_SIZE_XLARGE; 
	}
	
	/**
	 * Takes the first cookie for BASE_URL whose trimmed text starts with "UXID" and returns
	 * everything after its first "=". For "a=1; UXID=ab=c" the result is "ab=c". Without cookies,
	 * or without an "=", it returns null.
	 */
	protected String getUxid() {
		CookieManager cm = CookieManager.getInstance();
		String cookies = cm.getCookie(ApiConfig.BASE_URL);
		if(cookies == null) return null;
		String[] list = cookies.split(";");
		
		for(String c : list) {
			if(c.trim().indexOf("UXID") == 0) {
				String[] uxids = c.trim().split("=", 2);
				if (uxids.length > 1) return uxids[1];
				break;
			}
		}
		
		return null;
	}
	
	/**
	 * params[0] is the novel serial and params[1] the page number as text; the result is the
	 * parsed answer map, or null if anything threw.
	 */
	private class EntryLoader extends AsyncTask<String, Object, Map<String, Object>> {
		private String errorMessage = "";

		@Override
		protected void onPreExecute() {}

		@Override
		protected Map<String, Object> doInBackground(String... params) {

			try {
				Map<String, String> postParams = new HashMap<String, String>();
				postParams.put("service", "novel.mobile");
				postParams.put("scope", "entries-simple");
				postParams.put("nvSrl", params[0]);
				postParams.put("page", params[1]);
				// May be null when no UXID cookie is set.
				postParams.put("UXID", getUxid());
				
				Map<String, String> options = new HashMap<String, String>();
				options.put("parserKey", "UTF-8");
				options.put("returnCode", "result");
				
				ApiClient apiClient = new ApiClient(API_URL);
				return apiClient.requestPost("", postParams, options, "item", "UTF-8", context);
			} catch (Exception e) { 
				return null;
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			if(result != null) {
				loading = false;
				
				Map<String, Object> data = (Map<String, Object>) result.get("data");
				Map<String, String> returnCode = (Map<String, String>) data.get("result");
				
				// Only a "success" answer adds rows; any other answer still clears requesting
				// below.
				if(result.get("result").toString().equals("success")) {
					Map<String, Object> results = (Map<String, Object>) data.get("entries");
					TreeSet<Integer> keySet = new TreeSet<Integer>();
					
					Map<String, Object> pagingInfo = (Map<String, Object>) data.get("paging");
					// Both values are compared as strings, so the end is reached when, for
					// example, lastPage "3" equals now "3".
					if(pagingInfo.get("lastPage").toString().equals(pagingInfo.get("now").toString())) {
						reachedEnd = true;
					}
					
					// 결과 리스트를 맨 앞에서 부터 보기 위해 데이터를 저장한다.
					for (String key : results.keySet()) {
						// Keys are parsed to integers so the TreeSet orders them numerically,
						// putting "10" after "9" instead of after "1".
						keySet.add(Integer.parseInt(key));
					}
					
					// 번호가 큰 회차부터 역순으로 추가
					for(Integer i : keySet.descendingSet()) {
						// Wrapping each entry in its own one-key map keeps the number paired with
						// its fields for getView.
						Map<String, Object> item = new HashMap<String, Object>();
						item.put(i.toString(), results.get(i.toString()));
						entries.add(item);
						
						HashMap<String, Object> entry = (HashMap<String, Object>) item.values().toArray()[0];
						
						// For example, a match found as the third row overall sets currentIndex to
						// 3.
						if(entry.get("neSrl").equals(currentEntrySrl)) {
							currentIndex = entries.size();
						}

						if (entry.get("pageNo") != null && !entry.get("pageNo").toString().equals("")) {
							if(topPageNo == 0) {
								topPageNo = Integer.valueOf(entry.get("pageNo").toString());
							}
						}
						else {
							topPageNo = -1;
						}
					}
					
					// 뷰의 파라미터 갱신
					adapter.setBookmark(bookmark);
					// currentIndex stays 0 until the entry the viewer has open turns up, so pages
					// are fetched one after another until it does or the last page is in. Setting
					// loading first keeps the scroll listener from requesting the same page at the
					// same time. The return leaves requesting true, and loadPage sets it again anyway.
					if(currentIndex == 0 && !reachedEnd) {
						if(initialRender) {
							adapter.notifyDataSetChanged();
							initialRender = false;
						}
						loading = true;
						loadPage(page + 1);
						return;
					}
					else {
						adapter.notifyDataSetChanged();
						
						if(firstLoad) {
							firstLoad = false;
							
							// Moves the selection five rows up so the current entry is not at the
							// very top. For example, currentIndex 20 with 50 rows selects row 15.
							// It stays unchanged only when currentIndex is at most 6 and also
							// above size − 6.
							int centerIndex = currentIndex;
							if(centerIndex <= 6 && centerIndex > (entries.size() - 6)) {}
							else {
								centerIndex -= 5;
							}
							
							listView.setSelection(centerIndex);
						}
					}
				}
				
				requesting = false;
			}
			else {
				// A request that failed before any answer leaves the list as it was, as a
				// failed answer does.
				loading = false;
				requesting = false;
			}
		}
	}
	
	/**
	 * Page 1 resets every flag and empties the list. Each call re-reads the host's values, so the
	 * bookmark and current entry follow its latest state.
	 */
	public void loadPage(int pageNo) {
		// Pages at 100 and above return before requesting is set, so the caller's loading flag
		// stays as it left it.
		if(pageNo >= 100) return;
		requesting = true;
		
		if (pageNo == 1) {
			entries.clear();
			// The adapter is told about the cleared list at once, so the ListView drops its old
			// row count before new rows arrive.
			adapter.notifyDataSetChanged();
			currentIndex = 0;
			topPageNo = 0;
			
			firstLoad = true;
			initialRender = true;
			loading = false;
			reachedEnd = false;
		}

		
		// The host's "novel" map must hold nvSrl and neSrl; "bookmark" is optional.
		HashMap<String, Object> novelInfo = (HashMap<String, Object>) viewer.getValues();
		
		if(novelInfo.containsKey("bookmark")) {
			bookmark = (HashMap<String, String>) novelInfo.get("bookmark");
		}
		else {
			bookmark = null;
		}
		
		novelSrl = ((HashMap<String, String>)novelInfo.get("novel")).get("nvSrl");
		currentEntrySrl = ((HashMap<String, String>)novelInfo.get("novel")).get("neSrl");
		// Set before the request so that onPostExecute and the scroll listener both see the page
		// just asked for.
		page = pageNo;
		
		new EntryLoader().execute(novelSrl, String.valueOf(pageNo));
	}
	
	public boolean isRequesting() {
		return requesting;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement MapReceiver, or this cast throws.
		viewer = (MapReceiver) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.viewer_series_list_layout, null);
		// Kept for ApiClient, which EntryLoader runs with this context.
		context = view.getContext();
		
		initialRender = true;
		
		listView = (ListView) view.findViewById(R.id.listView);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnScrollListener(scrollListener);
		
		adapter = new EntryAdapter(getActivity(), entries);
		listView.setAdapter(adapter);
		// While a page is being requested, each move is turned into a cancel so the list does not
		// scroll. Returning false still lets the ListView handle the event.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch ( event.getAction() & MotionEvent.ACTION_MASK ) {
			        case MotionEvent.ACTION_MOVE:
			        	if(requesting) {
			        		event.setAction(MotionEvent.ACTION_CANCEL);
			        	}
		        }
				return false;
			}
		});
		
		LinearLayout lyTabSpace = (LinearLayout) view.findViewById(R.id.ly_tablet_space);
		// The spacer is shown only on xlarge screens.
		if(isTablet(view.getContext())) {
			lyTabSpace.setVisibility(View.VISIBLE);
		}
		
		// Converts 14dp to pixels; at density 2.0 this gives 28.
		newBadgeTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, view.getContext().getResources().getDisplayMetrics());
		
		return view;
	}

	/** 회차 목록 어댑터 */
	public class EntryAdapter extends BaseAdapter {
		/**
		 * The same list object as the fragment's entries, so rows appear once the fragment
		 * notifies the adapter.
		 */
		private ArrayList<Map<String, Object>> items;
		private Context context;
		private HashMap<String, String> bookmark;
		/**
		 * Stays -1 in this class, so rows are always colored by their readCheck value.
		 */
		private int selectedPosition = -1;
		
		public EntryAdapter(Context context, ArrayList<Map<String, Object>> items) {
			this.items = items;
			this.context = context;
		}
		
		public void setBookmark(HashMap<String, String> bookmark) {
			this.bookmark = bookmark;
		}
		
		public int getCount() {
			return (items != null ? items.size() : 0);
		}

		public Object getItem(int position) {
			// Returns the entry's subject text rather than the row map.
			return ((HashMap<String, Object>) items.get(position).values().toArray()[0]).get("neSubject").toString();
		}

		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Inflates and caches child views only for a new row; recycled rows reuse the holder
			// stored in the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);

				holder = new ViewHolder();
				holder.orderView = (TextView) convertView.findViewById(R.id.txtOrder);
				holder.subjectView = (TextView) convertView.findViewById(R.id.txtSubject);
				holder.freeView = (TextView) convertView.findViewById(R.id.txtFree);
				holder.dateView = (TextView) convertView.findViewById(R.id.txtDate);
				holder.commentView = (TextView) convertView.findViewById(R.id.tv_comment_cnt);
				holder.bookmarkIcon = (ImageView)convertView.findViewById(R.id.ivBookmark);
				holder.newIcon = (ImageView)convertView.findViewById(R.id.ivIconNew);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			
			
			HashMap<String, Object> entry = (HashMap<String, Object>) items.get(position).values().toArray()[0];
			// The map's only key is the entry number shown in the order column.
			String entryKey = (String) (items.get(position).keySet().toArray()[0]);
			holder.orderView.setText(entryKey);
			
			String subject = entry.get("neSubject").toString();
			subject = subject.replace("&nbsp;", " ");
			subject = subject.replace("&lt;", "<");
			subject = subject.replace("&gt;", ">");
			// "&amp;" is decoded last so that "&amp;lt;" becomes "&lt;" rather than "<".
			subject = subject.replace("&amp;", "&");
			subject = subject.replace("&quot;", "\"");
			
			// When viewCnt is present, the subject is prefixed with topPageNo − position; for
			// example, 120 and row 3 give "117. ".
			if (entry.get("viewCnt") != null && !entry.get("viewCnt").toString().equals("")) {
				int viewNum = topPageNo - position;
				holder.subjectView.setText(String.valueOf(viewNum) + ". " + subject);
			}
			else {
				holder.subjectView.setText(subject);
			}
			
			// The badge is chosen in this order: notice, then free, then purchased, then rented,
			// and otherwise not purchased.
			if(entry.get("neOptNotice").equals("Y")) {
				holder.freeView.setText(" 공지 ");
				holder.freeView.setTextColor(Color.parseColor("#c5c5c5"));
				holder.freeView.setBackgroundResource(R.drawable.round_free);
			}
			else if(entry.get("neOptFree").equals("Y")) {
				holder.freeView.setText(" 무료 ");
				holder.freeView.setTextColor(Color.parseColor("#c5c5c5"));
				holder.freeView.setBackgroundResource(R.drawable.round_free);
			}
			else {
				if(entry.containsKey("isPurchased") || entry.containsKey("isRented")) {
					if(entry.containsKey("isPurchased") && entry.get("isPurchased").toString().equals("true")) {
						holder.freeView.setText(" 구매됨 ");
						holder.freeView.setTextColor(Color.parseColor("#c8a383"));
						holder.freeView.setBackgroundResource(R.drawable.round_buy);
					}
					else if(entry.containsKey("isRented") && entry.get("isRented").toString().equals("true")) {
						holder.freeView.setTextColor(Color.parseColor("#c8a383"));
						holder.freeView.setText(" 대여중 +" + entry.get("remainDays").toString().replace("&nbsp;", " ") + "일 ");
						holder.freeView.setBackgroundResource(R.drawable.round_buy);
					}
				}
				else {
					holder.freeView.setText(" 구매안됨 ");
					holder.freeView.setTextColor(Color.parseColor("#2db400"));
					holder.freeView.setBackgroundResource(R.drawable.round_sell);
				}
			}
			// A coupon replaces whatever badge was chosen above with the time remaining.
			if(entry.containsKey("isCoupon") && entry.get("isCoupon").toString().equals("true")) {
				holder.freeView.setTextColor(Color.parseColor("#2276bc"));
				holder.freeView.setText(" " +entry.get("remainTime").toString().replace("&nbsp;", " ")+ " ");
				holder.freeView.setBackgroundResource(R.drawable.round_coupon);
			}
			
			holder.commentView.setText(entry.get("neSumComment").toString());
			
			// neTimeReg is in seconds, so it is multiplied by 1000 for Date and for the 24-hour
			// check below.
			long timestamp = Long.parseLong(entry.get("neTimeReg").toString()) * 1000;
			Date date = new Date(timestamp);
			if (entry.get("viewCnt") != null && !entry.get("viewCnt").toString().equals("")) {
				// 유료 회차는 구매/대여 수, 공지사항이나 무료회차는 조회수를 표시한다.
				if(!entry.get("neOptNotice").equals("Y") && !entry.get("neOptFree").equals("Y")) {
					holder.dateView.setText(dateFormat.format(date) + " | 구매/대여 : " + entry.get("viewCnt").toString() + 
							" | 추천수 : " + 	entry.get("neSumGood").toString() );	
				}
				else {
					holder.dateView.setText(dateFormat.format(date) + " | 조회수 : " + entry.get("viewCnt").toString() +
							" | 추천수 : " + 	entry.get("neSumGood").toString());
				}
			}
			else {
				holder.dateView.setText(dateFormat.format(date));
			}
			
			long now = System.currentTimeMillis();

			// Entries registered within the last 24 hours (86,400,000 ms) get a "new" badge. If
			// neDateTime and viewCnt are present, neDateTime replaces the date in the text.
			if (now - timestamp <= 1000 * 60 * 60 * 24) {
				if (entry.get("neDateTime") != null && entry.get("viewCnt") != null && !entry.get("viewCnt").toString().equals("")) {
					if(!entry.get("neOptNotice").equals("Y") && !entry.get("neOptFree").equals("Y")) {
						holder.dateView.setText(entry.get("neDateTime").toString() + " | 구매/대여 : " + entry.get("viewCnt").toString() + 
								" | 추천수 : " + 	entry.get("neSumGood").toString() );	
					}
					else {
						holder.dateView.setText(entry.get("neDateTime").toString() + " | 조회수 : " + entry.get("viewCnt").toString() +
								" | 추천수 : " + 	entry.get("neSumGood").toString());
					}
				}
				
				// The two leading spaces separate the five-character badge from the subject, and
				// both spans cover all five characters.
				SpannableStringBuilder span = new SpannableStringBuilder("  new");
				span.setSpan(new ForegroundColorSpan(Color.parseColor("#ff5d0e")), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new AbsoluteSizeSpan(newBadgeTextSize), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.subjectView.append(span);
			}
			
			holder.newIcon.setVisibility(View.GONE);
			
			// Only the row whose neSrl matches the bookmark shows the bookmark icon; every other
			// recycled row has it hidden again.
			if(bookmark != null && entry.get("neSrl").equals(bookmark.get("neSrl"))) {
				holder.bookmarkIcon.setVisibility(View.VISIBLE);
				holder.newIcon.setVisibility(View.GONE);
			}
			else {
				holder.bookmarkIcon.setVisibility(View.GONE);
			}

			// comment icon
			if (entry.get("neSrl").equals(currentEntrySrl)) {
				convertView.setBackgroundColor(Color.rgb(207, 207, 207));
				holder.commentView.setBackgroundResource(R.mipmap.comment_over);
			}
			else {
				convertView.setBackgroundColor(Color.rgb(232, 232, 232));
				holder.commentView.setBackgroundResource(R.mipmap.comment);				
			}
			
			// The color is set on every bind because recycled views keep the last row's color.
			if(selectedPosition != position) {
				holder.subjectView.setTextColor(Color.parseColor("#555555"));
				// 읽은 회차 체크
				if (entry.get("readCheck") != null && entry.get("readCheck").toString().equals("y")) {
					holder.subjectView.setTextColor(Color.parseColor("#b0b6b8"));
				}
			}
			else {
				holder.subjectView.setTextColor(Color.parseColor("#b0b6b8"));
			}
			
			return convertView;
		}

	}
	
	/**
	 * Holds one row's child views so getView skips findViewById on recycled rows.
	 */
	static class ViewHolder {
		TextView orderView;
		TextView subjectView;
		TextView freeView;
		TextView dateView;
		TextView commentView;
		ImageView bookmarkIcon;
		ImageView newIcon;
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// The position indexes entries directly, as the adapter does, so the tapped row and
			// the map match.
			HashMap<String, Object> entry = (HashMap<String, Object>) entries.get(position).values().toArray()[0];
			String targetEntrySrl = (String) entry.get("neSrl");
			
			// The chosen entry is stored under "neSrl" before the host is told to jump to it.
			Prefs.putString(getActivity(), "neSrl", targetEntrySrl);
			
			Map<String, Object> bundle = new HashMap<String, Object>();
			bundle.put("type", "jump");
			bundle.put("neSrl", targetEntrySrl);
			
			viewer.mergeValues(bundle);
		}

	};
	
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {	
		public void onScrollStateChanged(AbsListView view, int scrollState) {}

		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) { 
			if(totalItemCount == 0) return;
			
			// Fires when the last row is visible and the row count divided by 50 equals page. For
			// example, on page 2 this matches 100 to 149 rows and requests page 3.
			if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount / 50 == page) {
				if(!loading && !reachedEnd) {
					loading = true;
					loadPage(page + 1);
				}
			}
		}
    };

}
