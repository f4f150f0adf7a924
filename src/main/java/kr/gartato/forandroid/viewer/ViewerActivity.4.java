package kr.gartato.forandroid.viewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.a.a.b.d_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kr.gartato.forandroid.R;
import kr.gartato.forandroid.database.BookmarkDatabase;
import kr.gartato.forandroid.database.Prefs;
import kr.gartato.forandroid.textjustify.CustemScroolView;
import kr.gartato.forandroid.textjustify.TextJustifier;
import kr.gartato.forandroid.textjustify.TextViewEx;
import kr.gartato.forandroid.viewer.fragment.SeriesListFragment;
import kr.gartato.forandroid.viewer.fragment.WebReport;

// 뷰어 페이지
@SuppressLint({"NewApi", "HandlerLeak"})
public class ViewerActivity extends FragmentActivity implements AdapterView.OnItemClickListener, ViewerStore,
											     MapSink, MapUpdater, MapReceiver,
											     MapHandler, MapSupplier {
	
	// 1 after the end was reached; reset to 0 on the next page change.
	private int atEnd;
	private int speechState;
	private String bookContent;
	public int pageIndex;
	private Map<String, Object> novelData;
	private BookmarkDatabase bookmarkStore;
	private TextJustifier textSplitter;
	private RelativeLayout onPageLayout;
	private LinearLayout loadingLayout;
	private LinearLayout allContentLayout;
	TextViewEx leftTextView;
	TextViewEx rightTextView;
	LinearLayout bottomBar;
	RelativeLayout ttsPanel;
	FrameLayout dynamicFrame;
	CustemScroolView scrollView;
	LinearLayout contentLayout;
	LinearLayout footerLayout;
	private HorizontalListView bannerList;
	private ArrayList<BannerItem> banners;
	BannerAdapter bannerAdapter;
	private Activity activity;
	private View overlayView;
	SeriesListFragment seriesListFragment;
	private int currentPage;
	private int pageCount;
	private boolean dualPageMode;
	private boolean callListening;
	private boolean speaking;
	private TextToSpeech tts;
	private TextJustifier subTextSplitter;
	// Per-chunk flags; the first index set to 1 is treated as the current chunk.
	private int[] pageLoadedFlags;
	// fadedUrls is static and synchronized, so each URI gets the 500 ms call only on its first
	// load per process. Later loads of the same URI skip it.
	private static class FadeInImageListener extends com.a.a.b.f.c {
		static final List<String> fadedUrls = Collections.synchronizedList(new LinkedList<String>());
		
		@Override
        public void a(String imageUri, View view, Bitmap loadedImage) {                 
			// A null bitmap is ignored and is not recorded.
			if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean isNewImage = !fadedUrls.contains(imageUri);
                if (isNewImage) {
                    com.a.a.b.c.b.a(imageView, 500);
                    fadedUrls.add(imageUri);
                }
            }
		}
	}
	protected d_2 imageLoader;
	private int timeoutMillis;
	Handler timeoutHandler;
	
	public class CallStateListener extends PhoneStateListener {
		
		ViewerActivity activity;
		
		CallStateListener(ViewerActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// 전화가 울리면 읽어주기를 멈춘다
			if(state != 0 && state == 1 && callListening && tts != null && tts.isSpeaking()) {
				ttsPanel.setVisibility(View.GONE);
				tts.stop();
				// speechState 1 and speaking false mark speech as stopped by a call.
				speechState = 1;
				speaking = false;
			}
		}
		
	}

    // Starts reading the current page. With no "novel" data it reloads from the intent instead.
    private void startTts() {
    	speaking = true;
    	Map novelMap = (Map)novelData.get("novel");
		if(novelMap == null) {
			loadFromIntent();
		} else {
			Map pics = (Map)novelMap.get("pics");
			String[] pagedText = textSplitter.layoutText(bookContent, 1, currentPage, pics);
			TextToSpeech tts = this.tts;
			// pagedText[0] holds the page count as a decimal string and pagedText[1] the page
			// text. A non-numeric count throws NumberFormatException.
			pageCount = Integer.valueOf(pagedText[0]);
			speechState = TextToSpeech.SUCCESS;
			// The speak call differs by API level, split at 21.
			if(Build.VERSION.SDK_INT >= 21) {
				speakTextWithId(pagedText[1]); // Version.SDK_INT >= 21
			} else {
				speakText(pagedText[1]);
			}
		}
    }

    @Override
    public int getSelectedIndex() {
    	
        if(scrollView == null) {
        	return 0;
        }
    	
        int pageMode = ViewerPrefs.getPage(activity);
        int pageViewMode = ViewerPrefs.getPageView(activity, dualPageMode);
        
        // scroll mode는 두페이지보기가 의미가 없다.
		boolean usePageModeForCalculation = (pageViewMode == 2) ? true :
			(pageMode == 1);
        
		// Float division, so a zero page count or zero scroll range does not throw. Example: page
		// 3 of 12 gives 0.25, returned as 25.
		double value2double = ((usePageModeForCalculation) ? (float)currentPage / pageCount :
			(float)scrollView.getScrollY() / (scrollView.getChildAt(0).getHeight() - scrollView.getHeight()));
        return (int) ((float) Math.round((float) (value2double * 100)));
    }

	@Override
	public String lookup(String first, String second) {
		return bookmarkStore.lookup(first, second);
	}
	
	@Override
	public void setPair(int i, int mode) {
		int page = ViewerPrefs.getPage(activity);
		int pageViewMode = ViewerPrefs.getPageView(activity, dualPageMode);
					
		// 두페이지 뷰에서는 스크롤은 아예 없다.
		if(pageViewMode == 2) {
			page = 1;
		}

		if(page == 1) {
			// i is a percent. With pageCount 12, i=50 gives 6.0, so page 6. i=100 gives 12, which
			// the clamp below turns into 11, the last 0-based page.
			float maxIndex = ((float)i * pageCount) / 100;

			// When mode is not 0 the current page is kept and only the clamp can move it.
			if (mode == 0) {
				currentPage = (int) maxIndex;
			}
			if(maxIndex >= pageCount) {
				currentPage = pageCount - 1;
			}

			String taskType;
			if(currentPage == pageCount) {
				atEnd = 1;
				taskType = "del";
			} else {
				if (novelData == null) {
					return;
				}
				Map novelMap = (Map)novelData.get("novel");
				if(novelMap == null) {
					loadFromIntent();
					return;
				}
				Map pics = (Map)novelMap.get("pics");
				if(pageViewMode == 1) {
					loadSegment(textSplitter.getPagePic(currentPage), null, "center");
				}
				
				String[] pagedText = textSplitter.layoutText(bookContent, page, currentPage, pics);
				
				// pageCount is refreshed from the layout result, so it can change after the clamp
				// above.
				pageCount = Integer.valueOf(pagedText[0]);
				leftTextView.setTextWrapped(pagedText[1], true);

				saveBookmark("add");
				if(atEnd == 1) {
					atEnd = 0;
				}

				if(pageViewMode == 2) {
					loadSegment(textSplitter.getPagePic(currentPage), subTextSplitter.getPagePic(currentPage + 1), "right");
					String[] rightContent = subTextSplitter.layoutText(bookContent, page, currentPage+1, pics);
					rightTextView.setTextWrapped(rightContent[1], true);
				}
				// On the last page the auto bookmark written just above is deleted again by the
				// final saveBookmark call.
				if(currentPage + 1 != pageCount) {
					loadingLayout.setVisibility(View.GONE);
					allContentLayout.setVisibility(View.VISIBLE);
					taskType = "add";
				} else {
					taskType = "del";
				}
			}
			saveBookmark(taskType);
		} else {
			int maxRange = scrollView.getChildAt(0).getHeight() - scrollView.getHeight();
			// Percent to pixels: a range of 900 with i=50 scrolls to 450.
			float scrollY = maxRange / 100f * i;
			scrollView.scrollTo(0, (int) scrollY);
		}
	}
	
	// Writes or deletes the auto bookmark for the current episode. It needs nvSrl and neSrl in the
	// novel map.
	public void saveBookmark(String taskType) {
		int page = ViewerPrefs.getPage(activity);
		int pageViewMode = ViewerPrefs.getPageView(activity, dualPageMode);
		// Dual-page view is stored as paged, matching setPair.
		if(pageViewMode == 2) {
			page = 1;
		}
		if (novelData != null) {
			HashMap novel = (HashMap)novelData.get("novel");
			if (novel != null) {
				HashMap<String, String> bookmark = new HashMap<String, String>();
				bookmark.put("type", "scroll");
				bookmark.put("nvSrl", novel.get("nvSrl").toString());
				bookmark.put("neSrl", novel.get("neSrl").toString());
				bookmark.put("font_size", Integer.toString(ViewerPrefs.getTextSize(this)));
				
	        	if(page == 1) {
	                // Paged offset is the page height times the 0-based page, e.g. 1200 * 5 =
	                // 6000.
	                int offset = onPageLayout.getHeight() * currentPage;
	                bookmark.put("offset", Integer.toString(offset));
	        	} else {
	        		int offset = 0;
		        	if(bookContent.length() < 10000 || pageLoadedFlags == null || pageLoadedFlags.length < 1) {
		                offset = scrollView.getScrollY();
		                bookmark.put("offset", Integer.toString(offset));
		        	} else {
		        		int local_cur_page = 0;
		        		
		        		// In scroll mode with long content, the first chunk flagged 1 counts as
		        		// the current one. The offset is the height of every chunk before it plus
		        		// the scroll inside it, e.g. 800 + 950 + scrollY for chunk 2.
		        		for (int i = 0; i < pageLoadedFlags.length; i++) {
		        			if(pageLoadedFlags[i] == 1) {
		        				local_cur_page = i;
		        				break;
		        			}
		        		}
		        		int now_offset = 0;
		        		if(local_cur_page > 0) {
		        			int[][] hArray	= bookmarkStore.getEbookHeights(novel.get("nvSrl").toString(), novel.get("neSrl").toString());
		        			// ebookHArray is read as entries split by ';', each two integers split
		        			// by '_'. The first of each pair is a chunk height, so "800_0;950_1"
		        			// gives heights 800 and 950. It replaces the stored array only when it
		        			// has more entries.
		        			String ebookHArray = (novel.get("ebookHArray").toString() != null && !novel.get("ebookHArray").toString().equals("")) ? novel.get("ebookHArray").toString() : "null";
		        			String[] ebookHSplit = ebookHArray.split(";");
		        			if(hArray.length<ebookHSplit.length) {
		        				if(!ebookHArray.equals("null")) {
		        					hArray	= new int[ebookHArray.split(";").length][2];
		        					for(int k = 0; k < ebookHArray.split(";").length; k++) {
			        					String[] splitString = ebookHArray.split(";")[k].split("_");
			        					hArray[k][0] = Integer.valueOf(splitString[0]);
			        					hArray[k][1] = Integer.valueOf(splitString[1]);
			        				}
		        				}
		                	}
		        			// Only hArray[i][0] is summed, so every entry below local_cur_page
		        			// must exist.
		        			for (int i = local_cur_page-1; i >= 0; i--) {
		        				now_offset += hArray[i][0];
		        			}
		        		}
		                offset = now_offset + scrollView.getScrollY();
		                bookmark.put("offset", Integer.toString(offset));
		        	}
	        	}
	        	bookmark.put("bookmarkType", "auto");
				bookmark.put("uxid", getSetting("UXID"));
				// Any taskType other than "del" saves.
				if(taskType.equals("del")) {
					bookmarkStore.deleteBookmark(bookmark);	
				} else {
					bookmarkStore.saveBookmark(bookmark);
				}
	            
			}
		}
	}
	
	@Override
	public void loadValues(Map<String, Object> value) {
		// Dispatches on value's "action". A missing "action" throws NullPointerException.
		if (value.get("action").equals("back")) {
			// The current episode keys are reset to 0 before finishing with "reload".
			Prefs.putInt(activity, "curNvSrl", 0);
    		Prefs.putInt(activity, "curNeSrl", 0);
    		Intent data = new Intent();
        	data.putExtra("key", "reload");
        	data.putExtra("nvSrl", this.getIntent().getStringExtra("nvSrl"));
        	
        	setResult(RESULT_OK, data);
        	finish();
		} else if (value.get("action").equals("favorMove")) {
			Prefs.putInt(activity, "curNvSrl", 0);
			Prefs.putInt(activity, "curNeSrl", 0);
			setResult(android.app.Activity.RESULT_OK);
			finish();
		} else if (value.get("action").equals("recom")) {
			String uxid = getSetting("UXID");
			
    		// An empty or "0" UXID means not logged in. Self-auth "Y" is checked after that.
    		if(uxid.equals("") || uxid.equals("0")) {
    			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            	alertBuilder.setMessage("로그인 후 이용하실 수 있습니다.");
            	
            	DialogInterface.OnClickListener myCallback = new DialogInterface.OnClickListener() {
            		
            	    public void onClick(DialogInterface dialogInterface, int whichButton) {
            	    	dialogInterface.dismiss();
            	    }
            	    
            	};
            	
            	alertBuilder.setNegativeButton("확인", myCallback);
            	alertBuilder.show();
    		} else if (!Prefs.getString(activity, "mbSelfAuth").equals("Y")) {
    			showAuthDialog();
    		} else {
				Prefs.putInt(activity, "curNvSrl", 0);
    			Prefs.putInt(activity, "curNeSrl", 0);
    			
    			Intent data = new Intent();
            	data.putExtra("key", "recom");
            	data.putExtra("nvSrl", this.getIntent().getStringExtra("nvSrl"));
            	
            	setResult(RESULT_OK, data);
            	
    			finish();
			}
			
		} else if (value.get("action").equals("favor")) {
			new PreferTask().execute(new String[0]);
		} else if (value.get("action").equals("like")) {
			new GoodTask().execute(new String[0]);
		} else if (value.get("action").equals("pageViewDual")) {
			fadeView(bottomBar, false, null);
		} else if (value.get("action").equals("setting")) {
			fadeView(dynamicFrame, true, "setting");
		} else if (value.get("action").equals("reply")) {
			fadeView(dynamicFrame, true, "reply");
		} else if (value.get("action").equals("report")) {
			String uxid = getSetting("UXID");
    		if(uxid.equals("") || uxid.equals("0")) {
    			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            	alertBuilder.setMessage("로그인 후 이용하실 수 있습니다.");
            	
            	DialogInterface.OnClickListener myCallback = new DialogInterface.OnClickListener() {
            		
            	    public void onClick(DialogInterface dialogInterface, int whichButton) {
            	    	dialogInterface.dismiss();
            	    }
            	    
            	};
            	
            	alertBuilder.setNegativeButton("확인", myCallback);
            	alertBuilder.show();
            }
			else if (!Prefs.getString(activity, "mbSelfAuth").equals("Y")) {
    			showAuthDialog();
    		} else {
    			Intent listIntent = new Intent(getApplicationContext(), WebReport.class);
        		listIntent.putExtra("type", "novel");
        		listIntent.putExtra("nvSrl", Prefs.getInt(activity, "curNvSrl"));
        		listIntent.putExtra("neSrl", Prefs.getInt(activity, "curNeSrl"));
        		startActivity(listIntent);
    		}
		} else if (value.get("action").equals("prevContent")) {
			Map novelMap = (Map)novelData.get("novel");
			if(novelMap == null) {
				loadFromIntent();
				return;
			}
			Map prevContent = (Map)novelMap.get("prev");
			String neSrl = (String) prevContent.get("neSrl");
			// An empty neSrl means there is no previous episode, and nothing changes.
			if (neSrl.length() <= 0) {
				return;
			}
			// The banner list is re-bound and emptied before the new episode loads.
			bannerList = null;
			bannerList = (HorizontalListView) findViewById(R.id.hlv_banner);
			bannerList.setAdapter(bannerAdapter);
			
			banners.clear();
			bannerAdapter.clear();
			
			loadingLayout.setVisibility(View.GONE); 
			allContentLayout.setVisibility(View.VISIBLE);
			
			Prefs.putString(activity, "neSrl", neSrl);
			// Pending timeout messages are cleared first, so only one timeout (what=1) is pending
			// per jump.
			timeoutHandler.removeCallbacksAndMessages(null);
			timeoutHandler.sendEmptyMessageDelayed(1, timeoutMillis);
			new EntryViewTask().execute("jump", "", neSrl);
		} else if (value.get("action").equals("nextContent")) {
			Map novelMap = (Map)novelData.get("novel");
			if(novelMap == null) {
				loadFromIntent();
				return;
			}
			Map nextContent = (Map)novelMap.get("next");
			String neSrl = (String) nextContent.get("neSrl");
			// An empty neSrl means there is no next episode.
			if (neSrl.length() <= 0) {
				return;
			}
			
			bannerList = null;
			bannerList = (HorizontalListView) findViewById(R.id.hlv_banner);
			bannerList.setAdapter(bannerAdapter);
			
			banners.clear();
			bannerAdapter.clear();
			
			loadingLayout.setVisibility(View.GONE); 
			allContentLayout.setVisibility(View.VISIBLE);
			Prefs.putString(activity, "neSrl", neSrl);
			timeoutHandler.removeCallbacksAndMessages(null);
			timeoutHandler.sendEmptyMessageDelayed(1, timeoutMillis);
			new EntryViewTask().execute("jump", "", neSrl);
		} else if (value.get("action").equals("seriesListOpen")) {
			overlayView.setVisibility(View.VISIBLE);
			// Slides the content left by 90% of the width, e.g. -972 for 1080 px.
			slideContentX(-(int)(onPageLayout.getWidth() * 0.9), 0);
			seriesListFragment.loadPage(1);
		} else if (value.get("action").equals("seriesListClose")) {
			// The close request is ignored while the fragment is still loading.
			if (!seriesListFragment.isRequesting()) {
				slideContentX(0, 0);
				overlayView.setVisibility(View.GONE);
			}
		} else if (value.get("action").equals("bookmarkToggle")) {
			
			int page = ViewerPrefs.getPage(activity);

			
			boolean hasSummary = false;
			HashMap novel = (HashMap)novelData.get("novel");
			// Toggles the in-memory "offset": a non-empty value is cleared, otherwise it is
			// recomputed like saveBookmark.
			if (novel.containsKey("offset")) {
				String offset = novel.get("offset").toString();
				hasSummary = (offset != null && !offset.equals(""));
			}
			if (hasSummary) {
				HashMap novels = (HashMap)novelData.get("novel");
				novels.put("offset", "");
				
			} else {
				HashMap novels = (HashMap)novelData.get("novel");
				int offset = 0;
				if(page == 1) {
					// ebook
					offset = onPageLayout.getHeight() * currentPage;
				} else {
					if(bookContent.length() < 10000 || pageLoadedFlags == null || pageLoadedFlags.length < 1) {
						offset = scrollView.getScrollY();
					} else {
		        		int local_cur_page = 0;
		        		
		        		for (int i = 0; i < pageLoadedFlags.length; i++) {
		        			if(pageLoadedFlags[i] == 1) {
		        				local_cur_page = i;
		        				break;
		        			}
		        		}
		        		int now_offset = 0;
		        		if(local_cur_page > 0) {
		        			int[][] test	= bookmarkStore.getEbookHeights(novel.get("nvSrl").toString(), novel.get("neSrl").toString());
		        			String ebookHArray = (novel.get("ebookHArray").toString() != null && !novel.get("ebookHArray").toString().equals("")) ? novel.get("ebookHArray").toString() : "null";
		        			String[] ebookHSplit = ebookHArray.split(";");
		        			if(test.length<ebookHSplit.length) {
		        				if(!ebookHArray.equals("null")) {
		        					test	= new int[ebookHArray.split(";").length][2];
		        					for(int k = 0; k < ebookHArray.split(";").length; k++) {
			        					String[] splitString = ebookHArray.split(";")[k].split("_");
										test[k][0] = Integer.valueOf(splitString[0]);
										test[k][1] = Integer.valueOf(splitString[1]);
									}
		        				}
		                	}
		        			
		        			for (int i = local_cur_page-1; i >= 0; i--) {
		        				now_offset += test[i][0];
		        			}
		        		}
		                offset = now_offset + scrollView.getScrollY();
					}
				}
				novels.put("offset", String.valueOf(offset));
			}
		} else if (value.get("action").equals("ttsStart")) {
			// Reading aloud is refused in dual-page view.
			if(ViewerPrefs.getPageView(activity, dualPageMode) == 2) {
				Typeface toastFont = Typeface.createFromAsset(getAssets(), "font/nanumgothic.ttf");
				View view = getLayoutInflater().inflate(R.layout.custom_toast,
						null);
				TextView toastLabel = (TextView) view.findViewById(R.id.txt_toast);
				toastLabel.setText("두쪽 보기 모드에서는 읽어주기 기능을 지원 하지 않습니다.");
				toastLabel.setTypeface(toastFont);
				Toast toast = Toast.makeText(getApplicationContext(),
						"두쪽 보기 모드에서는 읽어주기 기능을 지원 하지 않습니다.",
						Toast.LENGTH_LONG);
				toast.setView(view);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				// Reading aloud runs only when callListening is set; otherwise the toast below
				// asks the user to enable Korean TTS.
				if(callListening) {
					fadeView(bottomBar, false, null);
					ttsPanel.setVisibility(View.VISIBLE);
					
					int pageMode = ViewerPrefs.getPage(activity);
					int textHeight = textSplitter.getUsableHeight();
					if(pageMode != 1) {
						// Integer division snaps scroll mode to the start of the current page:
						// scrollY 2500 with a height of 1000 gives page 2, scrolled to 2000. A
						// usable height of 0 throws ArithmeticException.
						currentPage = scrollView.getScrollY() / textHeight;
						int scrollY = textHeight * currentPage;
						scrollView.scrollTo(0, scrollY);
					}
					startTts();
				} else {
					Typeface toastFont = Typeface.createFromAsset(getAssets(), "font/nanumgothic.ttf");
					View view = getLayoutInflater().inflate(R.layout.custom_toast,
							null);
					TextView toastLabel = (TextView) view.findViewById(R.id.txt_toast);
					toastLabel.setText("읽어주기 기능이 지원되지 않는 핸드폰 기종입니다.\n TTS 한국어 기능을 사용 가능하게 변경 해 주세요.");
					toastLabel.setTypeface(toastFont);
					Toast toast = Toast.makeText(getApplicationContext(),
							"읽어주기 기능이 지원되지 않는 핸드폰 기종입니다.\n TTS 한국어 기능을 사용 가능하게 변경 해 주세요.",
							Toast.LENGTH_LONG);
					toast.setView(view);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
			
		}
	}
}
