/*
 * Builds the reader's overlay menu, turns its clicks into action maps for the host activity, and
 * adds or removes a bookmark over the network. onAttach keeps the activity as viewer. onCreateView
 * inflates the layout, looks up the views, picks one of two control layouts from ViewerPrefs, and
 * wires one shared click listener plus a seek bar listener. Most clicks send viewer.loadValues a
 * map with an "action" key. The bookmark button instead runs BookmarkToggleTask, which posts an
 * insert or delete request, animates the bookmark icon and tells the viewer. bindMenu and
 * applyMenuLayout use the view fields without null checks, so they must only run after
 * onCreateView.
 */
package kr.gartato.forandroid.viewer.fragment;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import kr.gartato.forandroid.R;
import kr.gartato.forandroid.database.ApiConfig;
import kr.gartato.forandroid.database.ApiClient;
import kr.gartato.forandroid.viewer.ViewerPrefs;
import kr.gartato.forandroid.viewer.ViewerStore;

/**
 * 오버레이 메뉴를 생성해서 보여주는 뷰어 부속 프레그먼트
 */
@SuppressLint("NewApi")
@TargetApi(11)
public class OverlayMenuFragment extends Fragment {
    
    // 북마크 요청을 보내는 서버 주소
    public static final String apiUrl = ApiConfig.NOVEL_API_URL;
    // 이 프레그먼트가 부착되는 액티비티
    ViewerStore viewer;
    // 이 프레그먼트가 생성될때 컨텍스트가 담길 변수
    private Context appContext = null;
    
    // 오버레이 레이아웃 1 - 타입 타이틀 정보
    private ImageButton backButton;
    private TextView subjectText;
    private TextView titleText;
    private ImageButton favorButton;
    
    // 오버레이 레이아웃 북마크 - 타입 아이콘 정보
    private ImageView bookmarkImage;
    private ImageButton bookmarkButton;
    
    // 오버레이 레이아웃 2 - 타입 좋아요 정보
    private LinearLayout likeLayout;
    private ImageButton faverMoveButton;
    private ImageButton ttsButton;
    private TextView likeCountText;
    private TextView likeCountText2;
    
    // 오버레이 레이아웃 3 - 타입  시크바 정보
    private SeekBar seekBar;
    private TextView seekText;
    
    // 오버레이 레이아웃 4 - 타입 버튼 정보
    private ImageButton bottom01Button;
    private RelativeLayout bottom02Layout;
    private RelativeLayout isbnInfoLayout;
    private TextView replyCountText;
    private TextView replyCountText2;
    private TextView isbnText;
    private ImageButton bottom02Button;
    private ImageButton bottom03Button;
    private ImageButton bottom04Button;
    private ImageButton bottom05Button;
    private ImageButton isbnCloseButton;
    private ImageButton recomMoveButton;
    private ImageButton isbnButton;
    private ImageButton reportButton;

    private LinearLayout typeB1Layout, typeB2Layout;
    private RelativeLayout typeA1Layout;
    private LinearLayout typeA2Layout, typeA3Layout;
    private LinearLayout ttsButtonLayout, commentButtonLayout, faverMoveLayout;
    
	// 클릭 이벤트 - 오버레이 메뉴의 클릭을 모두 이곳에서 처리합니다.
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Only the branches that fall through to the bottom put an "action" key here; the
        	// final else sends this map still empty.
        	Map<String,Object> data = new HashMap<String,Object>();
        	
			String action;
        	// Ids are compared one by one, so several views share one action: the back button, the
        	// title and the subject all send "back".
        	if( v.getId() == R.id.overlay_top_back_imageButton //뒤로가기이벤트로 날리기
        			|| v.getId() == R.id.overlay_top_title_textView
        			|| v.getId() == R.id.overlay_top_subject_textView ){
				action = "back";
        	} 
        	else if ( v.getId() == R.id.ibtn_faver_move || v.getId() == R.id.ly_btn_move_faver) {

        		action = "favorMove";

        		
			}else if ( v.getId() == R.id.overlay_top_favor_imageButton) {

				action = "favor";
			} 
        	else if ( v.getId() == R.id.ibtn_recom_move || v.getId() == R.id.ly_btn_comment) {

				action = "recom";
			} 
        	else if ( v.getId() == R.id.overlay_bookmark_imageButton) {
        		
        		// The bookmark is handled here, not by the viewer, so no action is sent. The task
        		// runs with no parameters, so requestBookmark gets an empty array.
        		new BookmarkToggleTask().execute();
        		return;
        	} else if (v.getId() == R.id.overlay_report_imageButton) {

				action = "report";
        	}else if ( v.getId() == R.id.overlay_middle_like_linearLayout || v.getId() == R.id.ly_control_type_b_1  ) {
        		action = "like";
        	} else if ( v.getId() == R.id.overlay_bottom_01_imageButton || v.getId() == R.id.overlay_bottom_01_imageButton_type2 ) {
        		action = "setting";
        		
			}else if ( v.getId() == R.id.overlay_bottom_02_imageButton || v.getId() == R.id.overlay_bottom_02_imageButton_type2
        			|| v.getId() == R.id.overlay_bottom_02_relativeLayout ) {
				action = "reply";
			}else if ( v.getId() == R.id.overlay_bottom_03_imageButton || v.getId() == R.id.overlay_bottom_03_imageButton_type2
        			) {
        		action = "prevContent";
			} 
        	else if ( v.getId() == R.id.overlay_bottom_04_imageButton || v.getId() == R.id.overlay_bottom_04_imageButton_type2
        			) {
				action = "nextContent";
			} 
        	else if ( v.getId() == R.id.overlay_bottom_05_imageButton || v.getId() == R.id.overlay_bottom_05_imageButton_type2
        			) {
				action = "seriesListOpen";
			} 
        	else if (v.getId() == R.id.btn_tts || v.getId() == R.id.ly_btn_tts) {
				action = "ttsStart";
			}
        	else if (v.getId() == R.id.ibtn_isbn_all_close || v.getId() == R.id.ibtn_isbn_close) {
        		// The ISBN panel is opened and closed inside this fragment. Both close ids hide
        		// the panel and the full-screen close button together, and the viewer is not told.
        		isbnInfoLayout.setVisibility(View.GONE);
        		isbnCloseButton.setVisibility(View.GONE);
        		return;
			}
        	else if ( v.getId() == R.id.overlay_isbn_imageButton ) {
        		isbnInfoLayout.setVisibility(View.VISIBLE);
        		isbnCloseButton.setVisibility(View.VISIBLE);
        		return;
			}
        	else {
        		// 그 외의 클릭은 action 없이 전달
        		viewer.loadValues(data);
        		return;
        	}
        	
        	
        	// Reached only by branches that set action, so every map sent from here carries
        	// exactly one "action" key.
        	data.put("action",action);
        	viewer.loadValues(data);
        }
    };

	// 오버레이 메뉴 레이아웃을 생성하고 리스너를 연결하는 함수
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		// viewer 오버레이 레이아웃
		View layout = inflater.inflate(R.layout.viewer_overlay_menu_layout, null);

		// 캐시에 프레그먼트의 컨텍스트를 찾아놓는다.
		appContext = layout.getContext();
		
		// findViewById returns null for an id missing from the inflated layout, and the
		// setOnClickListener calls below would then throw.
		backButton = (ImageButton) layout.findViewById(R.id.overlay_top_back_imageButton);
		subjectText = (TextView) layout.findViewById(R.id.overlay_top_subject_textView);
		titleText = (TextView) layout.findViewById(R.id.overlay_top_title_textView);
		favorButton = (ImageButton) layout.findViewById(R.id.overlay_top_favor_imageButton);
		
		bookmarkImage = (ImageView) layout.findViewById(R.id.overlay_bookmark_imageView);
		bookmarkButton = (ImageButton) layout.findViewById(R.id.overlay_bookmark_imageButton);
		
		likeLayout = (LinearLayout) layout.findViewById(R.id.overlay_middle_like_linearLayout);
		faverMoveButton = (ImageButton) layout.findViewById(R.id.ibtn_faver_move);
		ttsButton = (ImageButton) layout.findViewById(R.id.btn_tts);
		likeCountText = (TextView) layout.findViewById(R.id.overlay_middle_number_of_like_textView);
		likeCountText2 = (TextView) layout.findViewById(R.id.overlay_middle_number_of_like_textView_type2);
		
		seekBar = (SeekBar) layout.findViewById(R.id.overlay_seek_seekBar);
		seekText = (TextView) layout.findViewById(R.id.overlay_seek_textView);
		
		bottom01Button = (ImageButton) layout.findViewById(R.id.overlay_bottom_01_imageButton);
		bottom02Layout = (RelativeLayout) layout.findViewById(R.id.overlay_bottom_02_relativeLayout);
		isbnInfoLayout = (RelativeLayout) layout.findViewById(R.id.rl_isbn_info);
		
		replyCountText = (TextView) layout.findViewById(R.id.overlay_bottom_02_number_of_reply_textView);
		replyCountText2 = (TextView) layout.findViewById(R.id.overlay_bottom_02_number_of_reply_textView_type2);
		isbnText = (TextView) layout.findViewById(R.id.tv_isbn);
		bottom02Button = (ImageButton) layout.findViewById(R.id.overlay_bottom_02_imageButton);
		bottom03Button = (ImageButton) layout.findViewById(R.id.overlay_bottom_03_imageButton);
		bottom04Button = (ImageButton) layout.findViewById(R.id.overlay_bottom_04_imageButton);
		bottom05Button = (ImageButton) layout.findViewById(R.id.overlay_bottom_05_imageButton);
		isbnCloseButton = (ImageButton) layout.findViewById(R.id.ibtn_isbn_all_close);
		recomMoveButton = (ImageButton) layout.findViewById(R.id.ibtn_recom_move);

		isbnButton = (ImageButton) layout.findViewById(R.id.overlay_isbn_imageButton);
		reportButton = (ImageButton) layout.findViewById(R.id.overlay_report_imageButton);
		
        ttsButtonLayout = (LinearLayout)layout.findViewById(R.id.ly_btn_tts);
        commentButtonLayout = (LinearLayout)layout.findViewById(R.id.ly_btn_comment);
        faverMoveLayout = (LinearLayout)layout.findViewById(R.id.ly_btn_move_faver);
        

		// The type-2 bottom buttons are kept as locals because they only need the shared listener.
		// Their ids map to the same actions as the type-1 buttons.
		ImageButton bottom01ButtonType2 = (ImageButton) layout.findViewById(R.id.overlay_bottom_01_imageButton_type2);
		ImageButton bottom02ButtonType2 = (ImageButton) layout.findViewById(R.id.overlay_bottom_02_imageButton_type2);
		ImageButton bottom03ButtonType2 = (ImageButton) layout.findViewById(R.id.overlay_bottom_03_imageButton_type2);
		ImageButton bottom04ButtonType2 = (ImageButton) layout.findViewById(R.id.overlay_bottom_04_imageButton_type2);
		ImageButton bottom05ButtonType2 = (ImageButton) layout.findViewById(R.id.overlay_bottom_05_imageButton_type2);
		
		
        // 뷰어 상단 레이아웃 타입
        typeB1Layout = (LinearLayout)layout.findViewById(R.id.ly_control_type_b_1);
        typeB2Layout = (LinearLayout)layout.findViewById(R.id.ly_control_type_b_2);
        typeA1Layout = (RelativeLayout)layout.findViewById(R.id.ly_control_type_a_1);
        typeA2Layout = (LinearLayout)layout.findViewById(R.id.ly_control_type_a_2);
        typeA3Layout = (LinearLayout)layout.findViewById(R.id.ly_control_type_a_3);
        
        // Page-view control 0 shows the three A layouts and hides the B layouts; any other value
        // does the reverse. applyMenuLayout repeats this branch, so keep the two in step.
        if(ViewerPrefs.getPageViewControl(getActivity()) == 0){
        	typeB1Layout.setVisibility(View.GONE);
        	typeB2Layout.setVisibility(View.GONE);
        	typeA1Layout.setVisibility(View.VISIBLE);
        	typeA2Layout.setVisibility(View.VISIBLE);
        	typeA3Layout.setVisibility(View.VISIBLE);
    	}else{
    		typeB1Layout.setVisibility(View.VISIBLE);
        	typeB2Layout.setVisibility(View.VISIBLE);

        	
        	
        	// Background color setting 11 picks one tint for the three B buttons; every other
        	// value picks the other tint.
        	if(ViewerPrefs.getBackgroundColor(getActivity()) == 11){
        		ttsButtonLayout.setBackgroundColor(Color.parseColor("#E6464f54"));
        		commentButtonLayout.setBackgroundColor(Color.parseColor("#E6464f54"));
        		faverMoveLayout.setBackgroundColor(Color.parseColor("#E6464f54"));
        	}else{
        		ttsButtonLayout.setBackgroundColor(Color.parseColor("#E6272c2f"));
        		commentButtonLayout.setBackgroundColor(Color.parseColor("#E6272c2f"));
        		faverMoveLayout.setBackgroundColor(Color.parseColor("#E6272c2f"));
        	}
        	
        	typeA1Layout.setVisibility(View.GONE);
        	typeA2Layout.setVisibility(View.GONE);
        	typeA3Layout.setVisibility(View.GONE);
        }
        
    	backButton.setOnClickListener(clickListener);
    	favorButton.setOnClickListener(clickListener);
    	bookmarkButton.setOnClickListener(clickListener);
    	reportButton.setOnClickListener(clickListener);
    	likeLayout.setOnClickListener(clickListener);
    	faverMoveButton.setOnClickListener(clickListener);
    	ttsButton.setOnClickListener(clickListener);
    	bottom01Button.setOnClickListener(clickListener);
    	bottom02Button.setOnClickListener(clickListener);
    	bottom02Layout.setOnClickListener(clickListener);
    	bottom03Button.setOnClickListener(clickListener);
    	bottom04Button.setOnClickListener(clickListener);
    	bottom05Button.setOnClickListener(clickListener);
    	titleText.setOnClickListener(clickListener);
    	subjectText.setOnClickListener(clickListener);
    	recomMoveButton.setOnClickListener(clickListener);
    	
        ttsButtonLayout.setOnClickListener(clickListener);
        commentButtonLayout.setOnClickListener(clickListener);
        faverMoveLayout.setOnClickListener(clickListener);
       
		bottom01ButtonType2.setOnClickListener(clickListener);
		bottom02ButtonType2.setOnClickListener(clickListener);
		bottom03ButtonType2.setOnClickListener(clickListener);
		bottom04ButtonType2.setOnClickListener(clickListener);
		bottom05ButtonType2.setOnClickListener(clickListener);
		
    	// Clicking the B control row counts as "like", the same as the middle like layout.
    	typeB1Layout.setOnClickListener(clickListener);
    	isbnCloseButton.setOnClickListener(clickListener);
    	isbnButton.setOnClickListener(clickListener);
    	
    	
    	
    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// This listener fires both for user drags and for setProgress calls from bindMenu,
				// and fromUser is ignored. seekFlag is passed on so the viewer can tell the two
				// apart: 1 means the progress was set by code, 0 means the user moved it.
				seekText.setText(progress+"%");
				viewer.setPair(seekBar.getProgress(), seekFlag);
				// Cleared straight away, so the next change counts as a user change unless
				// bindMenu sets the flag again.
				seekFlag = 0;
			}
		});
		return layout;
	}

    /**
     * Set to 1 only around bindMenu's setProgress calls, and 0 at all other times.
     */
    private int seekFlag = 0;

    // 오버레이 메뉴 상태를 갱신해주는 함수
    public void bindMenu(HashMap<String,Object> pair){

    	// A map with "updateOnly" refreshes only the part it names. "seekBar" is the only value
    	// handled, and any other value changes nothing.
    	if(pair != null && pair.containsKey("updateOnly")){
    		String updateOnly = (String)pair.get("updateOnly");
    		if (updateOnly.equals("seekBar")) {
    			seekFlag = 1;
    			seekBar.setProgress(viewer.getSelectedIndex());
    			// An unchanged progress calls no listener, so the flag is cleared here as well.
    			seekFlag = 0;
    		}
    	}else{

    		// A null or missing map makes a full refresh do nothing.
    		Map<String,Object> data = viewer.getValues();
    		if(data == null) {
    			return;
    		}
    		HashMap<String,Object> novel = (HashMap<String,Object>)data.get("novel");

    		String isbnString = "";
    		// Any failure in this block is caught, so the ISBN text keeps what was built before
    		// the failure. For example, with an isbn but no price map, the price lines throw and
    		// the text ends as "ISBN : x\n". If novelInfo is missing, the ISBN button's visibility
    		// is left unchanged.
    		try{
    			Map<String,Object> isbnMap = (Map<String, Object>) ((Map<String,Object>)data.get("novel")).get("novelInfo");
    			Map<String,Object> priceMap = (Map<String, Object>) isbnMap.get("price");
    			// isShow is compared through toString and ignoring case, so a Boolean true or the
    			// string "TRUE" both show the button.
    			boolean isIsbnShow = isbnMap.get("isShow").toString().equalsIgnoreCase("true");

    			if(isIsbnShow){
    				isbnButton.setVisibility(View.VISIBLE);
    			}else{
    				isbnButton.setVisibility(View.GONE);
    			}

    			// The ISBN and list-price lines each have their own try, so either can be missing.
    			// A failure on the sale-price line is caught by the outer try.
    			try{isbnString+="ISBN : "+isbnMap.get("isbn").toString()+"\n";}catch(Exception e){}
    			try{isbnString+="정가 : "+priceMap.get("originText").toString()+"\n";}catch(Exception e){}
    			isbnString+="판매가 : "+priceMap.get("saleText").toString();

    		}catch(Exception e){
    		}
    		isbnText.setText(isbnString);

    		subjectText.setText((CharSequence)novel.get("neSubject"));
    		subjectText.setSelected(true);
    		// Built as "title / author", for example "Foo / Bar". Java string joining turns a
    		// missing author into the text "null".
    		titleText.setText((String)novel.get("nvTitle")+" / "+(String)novel.get("nvAuthor"));

    		// Only the string "1" selects the favorite button; any other string clears it.
    		if(((String)novel.get("isPrefer")).equals("1")){
    			favorButton.setSelected(true);
    		}else{
    			favorButton.setSelected(false);
    		}
    		likeCountText.setText((CharSequence)novel.get("neSumGood"));
    		likeCountText2.setText((CharSequence)novel.get("neSumGood"));
    		// The flag is raised around setProgress so the seek listener reports this change to
    		// viewer.setPair as made by code.
    		seekFlag = 1;
    		seekBar.setProgress(viewer.getSelectedIndex());
    		seekFlag = 0;

    		replyCountText.setText((CharSequence)novel.get("neSumComment"));
    		replyCountText2.setText((CharSequence)novel.get("neSumComment"));

    		boolean isBookmark = false;
    		// A bookmark counts as set when "offset" is present and not empty. BookmarkToggleTask
    		// repeats this test twice, so all three must match.
    		if (novel.containsKey("offset") && ((String)novel.get("offset")).toString()!=null && !((String)novel.get("offset")).toString().equals("")) {
    			isBookmark = true;
    		}

    		if (isBookmark) {
    			bookmarkImage.setY(0);
    		} else {
    			// The icon's height is read after a 50 ms delay instead of right away. With a
    			// height of 80 the icon moves to y = -40, half out of view. The set state puts y
    			// back to 0.
    			Handler handler = new Handler();
    			handler.postDelayed(new Runnable() {

    				@Override
    				public void run() {
    					bookmarkImage.setY(-(float)(bookmarkImage.getHeight()*0.5));
    				}
    			}, 50);
    		}
    		
    		
    	}

    }

    // 북마크를 토글하기 위한 AsyncTask
	private class BookmarkToggleTask extends AsyncTask<String, Object, Map<String,Object>> {
		
		/**
		 * Text shown in the result toast, filled in by showResult.
		 */
		private String label = "";
		
		@Override
		protected void onPreExecute() {}

		@Override
		protected Map<String,Object> doInBackground(String... params) {
			// Runs off the main thread, so requestBookmark reads the viewer and preferences from a
			// background thread.
			return requestBookmark(params);
		}
		
		@Override
		protected void onPostExecute(Map<String,Object> result) {
			// Runs on the main thread, where the animation, toast and dialog can touch views.
			showResult(result);
		}

		// 북마크를 추가하거나, 삭제하는 네트워킹 처리함수.
		protected Map<String, Object> requestBookmark(String...params) {
			// Any exception, from a missing map key to a network failure, gives null. showResult
			// ignores null, so the user sees nothing.
			Map<String,Object> result;
			try{
				Map<String , Object> outerMap = viewer.getValues();
				Map<String,Object> novelMap = (Map<String, Object>) outerMap.get("novel");
				boolean isBookmark = false;
				if (novelMap.containsKey("offset") && novelMap.get("offset").toString()!=null && !novelMap.get("offset").toString().equals("")) {
					isBookmark = true;
				}
				
				Map<String, String> sendData = new HashMap<String, String>();
				sendData.put("service", "novel.mobile");
				// The scope follows the current state: a set bookmark is deleted, and a missing
				// one is inserted.
				sendData.put("scope", isBookmark ? "bookmark-delete-new" : "bookmark-insert-new");
				sendData.put("nvSrl", novelMap.get("nvSrl").toString());
				sendData.put("neSrl", novelMap.get("neSrl").toString());
				sendData.put("ssSign", novelMap.get("token").toString());
				sendData.put("UXID", getUxid());
				// The current reading position is sent as the bookmark offset, together with the
				// font size and the viewer's label.
				sendData.put("offset", String.valueOf(viewer.getPosition()));
				sendData.put("font_size", String.valueOf(ViewerPrefs.getTextSize(((Activity)appContext))));
				sendData.put("deviceSize", viewer.getLabel());
				String hArray = viewer.lookupValue(novelMap.get("nvSrl").toString(), novelMap.get("neSrl").toString());
				// The extra value is sent only when the viewer has one for this series and
				// episode.
				if(hArray != null){
					sendData.put("ebookHArray", hArray);
				}

				Map<String, String> parserKey = new HashMap<String, String>();
				parserKey.put("parserKey", "UTF-8");
				parserKey.put("returnCode", "result");
				ApiClient client = new ApiClient(apiUrl);
				result = client.requestPost("", sendData, parserKey, "item", "UTF-8", appContext);
			} catch (Exception e) {
				return null;
			}
	        return result;
		}

		// 북마크 요청 결과에 따라 책갈피 애니메이션과 토스트, 또는 실패 다이얼로그를 보여준다.
		protected void showResult(Map<String,Object> result) {
			// The viewer may have been left while the request ran; there is nothing to show then.
			if (getActivity() == null) {
				// The check comes first because the toast and dialog below need getActivity().
				return;
			}
			if (result != null) {
	    		// The reply holds a top-level "result" of "success" or "fail", and a "data" map
	    		// whose "result" entry holds the message. Any other result value shows nothing.
	    		Map<String,Object> resultPair = (Map<String, Object>) result.get("data");
	    		Map<String,Object> message = (Map<String, Object>) resultPair.get("result");
	    	   	if(result.get("result").toString().equals("success")) {
	    	   		
	    	   		// The novel map is read before the bookmarkToggle action below is sent, so it
	    	   		// still holds the old state: a set offset here means the bookmark was just
	    	   		// removed.
	    	   		Map<String , Object> outerMap = viewer.getValues();
					Map<String,Object> novelMap = (Map<String, Object>) outerMap.get("novel");
					boolean isBookmark = false;
					if (novelMap.containsKey("offset") && novelMap.get("offset").toString()!=null && !novelMap.get("offset").toString().equals("")) {
						isBookmark = true;
					}
					if (isBookmark) {
		    			// After removal the icon slides up by half its height in 300 ms, ending
		    			// where bindMenu puts an unset bookmark.
		    			ObjectAnimator oa = ObjectAnimator.ofFloat(bookmarkImage, "y", -(float)(bookmarkImage.getHeight()*0.5));
	    				
		    			oa.setDuration(300);
		    			oa.start();
		    			Map<String, Object> data = new HashMap<String, Object>();
						data.put("action", "bookmarkToggle");
						// The viewer is told so it can update its own state; the next bindMenu
						// then reads the new offset.
						viewer.loadValues(data);
		    	   		label = "책갈피를 제거했습니다.";
					} else {
						// After insertion the icon slides down to y = 0, fully shown.
						ObjectAnimator oa = ObjectAnimator.ofFloat(bookmarkImage, "y", 0);
		    			oa.setDuration(300);
		    			oa.start();
		    			Map<String, Object> data = new HashMap<String, Object>();
						data.put("action", "bookmarkToggle");
						viewer.loadValues(data);
		    	   		label = "책갈피를 끼웠습니다.";
					}
					// The font is loaded from assets each time a toast is shown.
					Typeface customFont = Typeface.createFromAsset(getActivity().getAssets(),
	                "font/nanumgothic.ttf");
					
					
					LayoutInflater inflater = getActivity().getLayoutInflater();
					View layout = inflater.inflate(R.layout.custom_toast,null);
					TextView txtToast = (TextView) layout.findViewById(R.id.txt_toast);
					txtToast.setText(label);
					txtToast.setTypeface(customFont);
					
					// makeText builds the toast, then setView replaces its default view with the
					// custom layout that has the styled label.
					Toast toast = Toast.makeText(getActivity(), label, Toast.LENGTH_SHORT);
					toast.setView(layout);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				   	 
					
	    	   	} else if(result.get("result").toString().equals("fail")) {
					// On "fail" the server's message from data is shown in an alert with a single
					// OK button that just closes it.
					AlertDialog.Builder dialog = new AlertDialog.Builder(OverlayMenuFragment.this.getActivity());
					dialog.setIcon(android.R.drawable.ic_dialog_alert);
					dialog.setTitle("알림");
					dialog.setMessage(resultPair.get("message").toString());
					dialog.setPositiveButton("확인", null);
					dialog.show();
	    	   	}
			}
			
    	}
		
	}
	
	// 프레그먼트가 액티비티와 attach되는 생명주기 함수. 여기서 viewer(액티비티)를 캐시로 설정해둔다.
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
    	// The host activity must be a ViewerStore, or this cast throws when the fragment is
    	// attached.
    	this.viewer = (ViewerStore) activity;
	}
	
    /**
    * 쿠키에서 UXID 값을 찾아 반환하는 함수
    * @return UXID 값, 없으면 null
    */
	protected String getUxid() {
		// The cookie string for the API's cookie URL has the form "name=value; name2=value2".
		CookieManager cookieManager = CookieManager.getInstance();
		String cookie = cookieManager.getCookie(ApiConfig.COOKIE_URL); 
		if(cookie == null) return null;
		String[] entries=cookie.split(";");
		for(String entry: entries){ 
		    // indexOf(...) == 0 tests that the trimmed entry starts with "UXID", so an entry whose
		    // name merely starts with those letters also matches.
		    if(entry.trim().indexOf("UXID")==0){
		        // The text after the first '=' is returned. For example, "a=1;
		        // UXID=xyz" gives "xyz".
		        String[] uxidTemp = entry.trim().split("=", 2);  
		        if(uxidTemp.length>1)
		        	return uxidTemp[1];
		        // Only the first matching entry is checked. If it has no '=', the loop stops and
		        // null is returned.
		        break; 
		    } 
		}
		return null;
	}
	
	
	// 설정된 컨트롤 타입과 배경색에 맞게 메뉴 레이아웃을 다시 적용하는 함수
	public void applyMenuLayout(){
        // Re-applies the control layout and tint chosen in onCreateView, for use after the
        // page-view or background setting changes. It uses the same rules as that branch.
        if(ViewerPrefs.getPageViewControl(getActivity()) == 0){
        	typeB1Layout.setVisibility(View.GONE);
        	typeB2Layout.setVisibility(View.GONE);
        	typeA1Layout.setVisibility(View.VISIBLE);
        	typeA2Layout.setVisibility(View.VISIBLE);
        	typeA3Layout.setVisibility(View.VISIBLE);
        }else{
        	typeB1Layout.setVisibility(View.VISIBLE);
        	typeB2Layout.setVisibility(View.VISIBLE);
        	
        	if(ViewerPrefs.getBackgroundColor(getActivity()) == 11){
        		ttsButtonLayout.setBackgroundColor(Color.parseColor("#E6464f54"));
        		commentButtonLayout.setBackgroundColor(Color.parseColor("#E6464f54"));
        		faverMoveLayout.setBackgroundColor(Color.parseColor("#E6464f54"));
        	}else{
        		ttsButtonLayout.setBackgroundColor(Color.parseColor("#E6272c2f"));
        		commentButtonLayout.setBackgroundColor(Color.parseColor("#E6272c2f"));
        		faverMoveLayout.setBackgroundColor(Color.parseColor("#E6272c2f"));
        	}
        	
        	typeA1Layout.setVisibility(View.GONE);
        	typeA2Layout.setVisibility(View.GONE);
        	typeA3Layout.setVisibility(View.GONE);
        }
	}
}
