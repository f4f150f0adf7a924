package kr.gartato.forandroid.viewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.a.a.b.c_2;
import com.a.a.b.d_2;
import com.a.a.b.e_2;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kr.gartato.forandroid.R;
import kr.gartato.forandroid.database.BookmarkDatabase;
import kr.gartato.forandroid.database.Prefs;
import kr.gartato.forandroid.textjustify.CustemScroolView;
import kr.gartato.forandroid.textjustify.KeyboardDetectView;
import kr.gartato.forandroid.textjustify.TextJustifier;
import kr.gartato.forandroid.textjustify.TextViewEx;
import kr.gartato.forandroid.viewer.fragment.OverlayMenuFragment;
import kr.gartato.forandroid.viewer.fragment.SeriesListFragment;

@SuppressLint({"NewApi", "HandlerLeak"})
public class ViewerActivity extends android.support.v4.app.FragmentActivity implements
        OnItemClickListener, ViewerStore, MapSink, MapUpdater, MapReceiver,
        MapHandler, MapSupplier {
    private String appVersion;

    private Map<String, Object> novelData;

    private HorizontalListView bannerList;
    BannerAdapter bannerAdapter;
    private TextView bannerTextView;
    private View overlayView;
    private LinearLayout allContentLayout;
    LinearLayout contentLayout;
    CustemScroolView scrollView;
    SeriesListFragment seriesListFragment;

    LinearLayout footerLayout;
    TextViewEx leftTextView;
    TextViewEx rightTextView;

    private ImageView gravityImage;

    private RelativeLayout onPageLayout;
    private RelativeLayout leftOverlay;
    private RelativeLayout pageImageLeftLayout;
    private RelativeLayout bottomOverlay;
    RelativeLayout ttsPanel;
    private ImageButton speechButton;
    private ProgressDialog loadingDialog;
    LinearLayout bottomBar;
    OverlayMenuFragment overlayMenuFragment;
    FrameLayout dynamicFrame;
    FrameLayout overlayContainer;

    private boolean isLongText;

    private ImageView backgroundPattern;
    private ImageView bannerImage;
    private ImageView bottomSpaceImage;
    private LinearLayout loadingLayout;

    protected d_2 imageLoader;
    c_2 displayOptions;
    private TextToSpeech tts;

	public int pageIndex;

	// Shared by both touch listeners. ACTION_DOWN sets it, and ACTION_UP measures the swipe from
	// it.
	private float touchStartX = 0;

    private BookmarkDatabase bookmarkStore;

    private String bookContent;
    private TextJustifier textSplitter;

    private TextJustifier subTextSplitter;

    private int pageHeight;

    // 0 lets a finished utterance turn the page. 1 is set whenever speech is stopped.
    private int speechState;
    private boolean speaking;
    private boolean callListening;

    private Activity activity;

    private boolean dualPageMode;

    // One entry per text segment: 1 once loaded, 0 otherwise.
    private int[] pageLoadedFlags;

    private int bottomInset;

    // A URI reaches the call on line 139 only the first time it is shown with a bitmap. After that
    // it is recorded and skipped. A null bitmap leaves the URI unrecorded.
    private static class FadeInImageListener extends
            com.a.a.b.f.c {

        /**
         * Static, so the record is shared by every instance and outlives the activity. Nothing
         * removes entries, so it grows by one per distinct URI.
         */
        static final List<String> fadedUrls = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void a(String imageUri, View v, Bitmap bitmap) {
            if (bitmap != null) {
                ImageView imageView = (ImageView) v;
                boolean firstDisplay = !fadedUrls.contains(imageUri);
                if (firstDisplay) {
                    com.a.a.b.c.b.a(imageView, 500);
                    fadedUrls.add(imageUri);
                }
            }
        }
    }

    Handler pageHandler;
    Handler uiHandler;


    private int pendingIndex;

    // Only CALL_STATE_RINGING acts, and only when speech is currently playing.
    public class CallStateListener extends PhoneStateListener {
        ViewerActivity activity;

        CallStateListener(ViewerActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // an incoming call stops the speech
                    if (callListening) {
                        if (tts != null && tts.isSpeaking()) {
                            ttsPanel.setVisibility(View.GONE);
                            tts.stop();
                            // Setting speechState to 1 keeps the pending onDone from turning the
                            // page.
                            speechState = 1;
                            speaking = false;
                        }
                    }
                    break;
            }
        }
    }

    @SuppressLint({"NewApi", "CutPasteId"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewer_layout);

        loadingDialog = new ProgressDialog(ViewerActivity.this);

        try {
            // appVersion stays null when the lookup fails.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch ( PackageManager.NameNotFoundException nameNotFoundException ){
            nameNotFoundException.printStackTrace();
        }

        // Keeps the window out of screenshots and shows it blank in the recent apps list.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // 40 dp in pixels, for example 120 px at a density of 3.0.
        bottomInset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getApplicationContext().getResources().getDisplayMetrics());

        activity = ViewerActivity.this;

  		bookmarkStore = new BookmarkDatabase(this);

        FragmentManager fragmentManager = getFragmentManager();
        seriesListFragment = (SeriesListFragment) fragmentManager
                .findFragmentById(R.id.viewer_series_list_fragment);
        overlayMenuFragment = (OverlayMenuFragment) fragmentManager
                .findFragmentById(R.id.viewer_overlay_menu_fragment);
        overlayContainer = (FrameLayout) findViewById(R.id.viewer_content_frameLayout);
        scrollView = (CustemScroolView) findViewById(R.id.viewer_content_scrollView);
        allContentLayout = (LinearLayout) findViewById(R.id.viewer_all_content_linearLayout);
        contentLayout = (LinearLayout) findViewById(R.id.viewer_content_linearLayout);

        leftTextView = (TextViewEx) findViewById(R.id.viewer_content_textView);
        footerLayout = (LinearLayout) findViewById(R.id.viewer_content_linearLayout2);
        rightTextView = (TextViewEx) findViewById(R.id.viewer_content_textView2);
        gravityImage = (ImageView) findViewById(R.id.iv_page_gravite);
        onPageLayout = (RelativeLayout) findViewById(R.id.ly_onpage);
        leftOverlay = (RelativeLayout) findViewById(R.id.rl_pageImage);
        bottomOverlay = (RelativeLayout) findViewById(R.id.rl_pageImage_right);
        pageImageLeftLayout = (RelativeLayout) findViewById(R.id.rl_pageImage_left);
        ttsPanel = (RelativeLayout) findViewById(R.id.rl_tts_view);
        speechButton = (ImageButton) findViewById(R.id.btn_stop);
        backgroundPattern = (ImageView) findViewById(R.id.iv_pattern);
        loadingLayout = (LinearLayout) findViewById(R.id.ly_benner);
        bannerImage = (ImageView) findViewById(R.id.iv_banner_img);
        bannerList = (HorizontalListView) findViewById(R.id.hlv_banner);

        bottomSpaceImage = (ImageView) findViewById(R.id.iv_bottom_space);

        Typeface typeFace = Typeface.createFromAsset(getAssets(), "font/nanumgothic.ttf");
        bannerTextView = (TextView) findViewById(R.id.tv_banner_txt);
        bannerTextView.setTypeface(typeFace);

        // A click listener makes the panel clickable, so taps on it are consumed instead of
        // reaching the views below.
        ttsPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        speechButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                ttsPanel.setVisibility(View.GONE);
                tts.stop();
                speechState = 1;
                speaking = false;
            }
        });
		
		// No layout pass has run yet during onCreate, so this reads 0.
		pageHeight = leftTextView.getHeight();

        imageLoader = d_2.a();
        imageLoader.a(e_2.a(this));

        displayOptions = new c_2.a()
                .a(R.mipmap.none_image)
                .b(R.mipmap.none_image)
                .c(R.mipmap.none_image)
                .a(true).b(true).c(true)
                .a(new com.a.a.b.c.c(0))
                .a();

        CallStateListener phoneListener = new CallStateListener(ViewerActivity.this);
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        manager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Any exception is swallowed, which leaves bannerAdapter null and the list without an
        // adapter.
        try {
        	bannerAdapter = new BannerAdapter(ViewerActivity.this, R.layout.custom_banner_data_view);
        	bannerList.setAdapter(bannerAdapter);
        } catch ( Exception e ) {
        }

        // onInit runs later and asynchronously. Until then tts is non-null but not yet usable. Any
        // error status shuts it down and sets it to null.
        tts = new TextToSpeech(getApplicationContext(),
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.ERROR
                                || status == TextToSpeech.ERROR_INVALID_REQUEST
                                || status == TextToSpeech.ERROR_NETWORK
                                || status == TextToSpeech.ERROR_NETWORK_TIMEOUT
                                || status == TextToSpeech.ERROR_NOT_INSTALLED_YET
                                || status == TextToSpeech.ERROR_OUTPUT
                                || status == TextToSpeech.ERROR_SERVICE
                                || status == TextToSpeech.ERROR_SYNTHESIS)
                        {
                            callListening = false;

                            if (tts != null)
                                tts.shutdown();

                            tts = null;
                        } else {
                            try {
                                callListening = true;

                                Locale mLocale = new Locale("ko");
                                Locale localeKrOne = new Locale("ko_KR");
                                Locale localeKr = Locale.getDefault();
                                // Only an exact LANG_AVAILABLE result is accepted. Any other
                                // result falls through to the next choice and finally to the
                                // device default locale.
                                if (tts.isLanguageAvailable(mLocale) == TextToSpeech.LANG_AVAILABLE)
                                    tts.setLanguage(Locale.KOREAN);
                                else if (tts.isLanguageAvailable(localeKrOne) == TextToSpeech.LANG_AVAILABLE)
                                    tts.setLanguage(Locale.KOREA);
                                else
                                    tts.setLanguage(localeKr);

                                // setOnUtteranceProgressListener exists from API 15. Without it no
                                // page turn follows speech, so speech is switched off below that
                                // level.
                                if (Build.VERSION.SDK_INT >= 15) {
                                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                        @Override
                                        public void onDone(String utteranceId) {
                                            // Only speechState 0 turns the page when an utterance
                                            // ends. Every stop path sets 1, so a stopped utterance
                                            // never advances. The callback is not called on the
                                            // main thread, so the page turn goes through
                                            // pageHandler.
                                            if (speechState == 0) {
                                                pageHandler.sendEmptyMessage(0);
                                            }
                                        }

                                        @Override
                                        public void onError(String utteranceId) {
                                        }

                                        @Override
                                        public void onStart(String utteranceId) {
                                        }
                                    });
                                } else {
                                    // speech is not used below API 15
                                    callListening = false;

                                    if (tts != null)
                                        tts.shutdown();

                                    tts = null;
                                }
                            } catch (Exception e) {
                                // Any failure during setup disables speech and call handling the
                                // same way an init error does.
                                callListening = false;

                                if (tts == null) {
                                    tts = null;
                                } else {
                                    tts.shutdown();
                                    tts = null;
                                }
                            }
                        }
                    }
                });

		textSplitter = new TextJustifier();
        leftTextView.setTextSpliter(textSplitter);
        leftTextView.setScrvContainer(scrollView);
        textSplitter.init(getApplicationContext());

        // dualPageMode still holds its default false here, because it is assigned near the end of
        // onCreate. The listeners below read it only when they fire, after that assignment.
        if ( ViewerPrefs.getPageView(activity, dualPageMode) == 2 ) {
            // The second splitter and right view exist only in the dual page view. footerLayout
            // and gravityImage become visible only in that case.
            subTextSplitter = new TextJustifier();
            rightTextView.setTextSpliter(subTextSplitter);
            rightTextView.setScrvContainer(scrollView);
            subTextSplitter.init(getApplicationContext());

            footerLayout.setVisibility(View.VISIBLE);
            gravityImage.setVisibility(View.VISIBLE);
        }

        scrollView.setScrollBottomListener(new CustemScroolView.ScrollEdgeListener() {
            @Override
            public void onEdgeReached(String edge) {

            	if ( edge.equals("bottom") ) {
            		
            		if ( !speaking ) {
                		if ( ViewerPrefs.getPageView(activity, dualPageMode) == 1 ) {
                            // Lazy loading applies only when all of these hold: text of at least
                            // 10000 chars, page mode other than 1, isLongText, and a last segment
                            // not yet loaded. The return skips the menu and the bookmark delete
                            // below.
                            if ( bookContent.length() >= 10000 && ViewerPrefs.getPage(activity) != 1 &&
                                    pageLoadedFlags[pageLoadedFlags.length-1] == 0  && isLongText ) {
                                // load the part after the last loaded one
                                for ( int index = pageLoadedFlags.length-1; index >= 0; index-- ) {
                                    if ( pageLoadedFlags[index] == 1 ) {
                                        loadSegment(index+1, "down", "setScrollBottomListener");
                                        break;
                                    }
                                }
                                return;
                            }

                            bottomBar.setVisibility(View.VISIBLE);
                            overlayMenuFragment.bindMenu(null);
                            fadeView(bottomBar, true, null);
                		}
            		}

                    // Runs on reaching the bottom, even while speaking or outside page mode 1.
                    saveBookmark("del");
            	} else if ( edge.equals("top") ) {
            	}
            }
        });

        scrollView.setScrollDirectionListener(new CustemScroolView.ScrollDirectionListener() {
			
			@Override
			public void onDirectionChanged(String direction) {

                int page = ViewerPrefs.getPage(activity);

                if ( isLongText && bookContent.length() >= 10000 && page != 1 ) {

                    // Within 1500 px of the top, the segment before the first loaded one loads.
                    // The search starts at 1 because flags[0] is already known to be 0.
                    if ( direction.equals("up") && scrollView.getScrollY() <= 1500 && pageLoadedFlags[0] == 0 && isLongText ) {
                        for ( int index = 1; index < pageLoadedFlags.length; index++ ) {
                            if ( pageLoadedFlags[index] == 1 ) {
                                loadSegment(index-1, "up", "onScrolledListener");
                                break;
                            }
                        }
                    }

                    // Distance left to the bottom is content height minus (scrollY + viewport
                    // height). For example, 20000 - (17000 + 1600) = 1400, which is within 1500
                    // and loads the next segment.
                    if ( direction.equals("down") && ( contentLayout.getHeight()-(scrollView.getScrollY()+scrollView.getHeight()) ) <= 1500 &&
                            pageLoadedFlags[pageLoadedFlags.length-1] == 0  && isLongText ) {
                        for ( int index = pageLoadedFlags.length-1; index >= 0; index-- ) {
                            if ( pageLoadedFlags[index] == 1 ) {
                                loadSegment(index+1, "down", "onScrolledListener");
                                break;
                            }
                        }
                    }
                }

                // Runs on every direction change, whether or not a segment was loaded.
                saveBookmark("add");
            }
		});

        bannerList.setOnScrollStateChangedListener(new HorizontalListView.OnScrollStateChangedListener() {
            @Override
            public void onScrollStateChanged(
                    HorizontalListView.OnScrollStateChangedListener.ScrollState state) {
                // Keeps the vertical scroll view from taking over touches while the banner
                // scrolls.
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
        });

        leftTextView.setRedrawListener(new TextViewEx.RedrawListener() {

            @Override
            public void onRedrawn() {
                // Every redraw of the left text view posts message 1 to uiHandler.
                Message msg = uiHandler.obtainMessage();
                msg.what = 1;
                uiHandler.sendMessage(msg);
            }
        });

        bannerList.setOnItemClickListener(this);

        // Added over the whole content. When the keyboard hides, the left text view is marked for
        // redraw.
        KeyboardDetectView kv = new KeyboardDetectView(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        addContentView(kv, lp);

        kv.setOnShownKeyboard(new KeyboardDetectView.KeyboardShownListener() {

			@Override
			public void onShown() {

			}

		});

        kv.setOnHiddenKeyboard(new KeyboardDetectView.KeyboardHiddenListener() {

			@Override
			public void onHidden() {
				leftTextView.setHasRedraw(true);
			}

		});

        bottomBar = (LinearLayout) findViewById(R.id.viewer_overlay_menu_linearLayout);
        dynamicFrame = (FrameLayout) findViewById(R.id.viwer_dynamic_frameLayout);
        overlayView = (View) findViewById(R.id.viewer_screen_lock_view);

        // Tap and swipe handling for the content. A dual page view (page view 2) always uses the
        // mode 1 rules. In mode 1, every branch returns, so control never falls into default. Any
        // other mode shows the bottom menu on every ACTION_UP.
        allContentLayout.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                int pureAction = event.getAction() & MotionEvent.ACTION_MASK;
                int _view = ViewerPrefs.getPage(activity);

                if ( ViewerPrefs.getPageView(activity, dualPageMode) == 2 ) {
                	_view = 1;
                }

                if ( action == MotionEvent.ACTION_DOWN ) {
                    touchStartX = event.getX();
                    scrollView.requestDisallowInterceptTouchEvent(false);
                } else if ( action == MotionEvent.ACTION_MOVE ) {

                } else if ( action == MotionEvent.ACTION_UP ) {
                	// Positive means the finger moved left. More than 50 px either way counts as a
                	// swipe: left goes to the next page, right to the previous one.
                	float gabX = touchStartX - event.getX();
                	
                	// swipe or tap on the left, middle or right third of the view
                	switch ( _view ) {
					case 1:
						if ( gabX > 50 ) {
							showNextPage();
                            return false;
						} else if ( gabX < -50 ) {
                            showPreviousPage();
                            return false;
                        } else {
                        	// A tap splits the width into thirds by integer division. For a width
                        	// of 1080, x up to 360 goes back, up to 720 opens the menu, and up to
                        	// 1080 goes forward. For a width of 1081, the limits are still 360,
                        	// 720 and 1080, so a tap past 1080 only returns true.
                        	if ( (v.getWidth() / 3) * 1 >= event.getX() ) {
                        		showPreviousPage();
                                return false;
                        	} else if ( (v.getWidth() / 3) * 2 >= event.getX() && (v.getWidth() / 3) * 1 < event.getX() ) {
                        		scrollView.requestDisallowInterceptTouchEvent(true);
                                bottomBar.setVisibility(View.VISIBLE);
                                overlayMenuFragment.bindMenu(null);
                                fadeView(bottomBar, true, null);
                                return false;
                        	} else if ( (v.getWidth() / 3) * 3 >= event.getX() && (v.getWidth() / 3) * 2 < event.getX() ) {
                        		showNextPage();
                                return false;
                        	} else {
                        		return true;
                        	}
                        }
					default:
						scrollView.requestDisallowInterceptTouchEvent(true);
                        bottomBar.setVisibility(View.VISIBLE);
                        overlayMenuFragment.bindMenu(null);
						break;
					}
                    fadeView(bottomBar, true, null);
                } else if ( pureAction == MotionEvent.ACTION_POINTER_DOWN ) {

                } else if ( pureAction == MotionEvent.ACTION_POINTER_UP ) {
                    bottomBar.setVisibility(View.VISIBLE);
                    fadeView(bottomBar, true, null);
                }
                return true;
            }
        });

        ((LinearLayout) findViewById(R.id.ly_all_content)).setOnTouchListener(new OnTouchListener() {

			// Same gesture scheme as the content listener, with other results. A left swipe and
			// the middle or right third open the bottom menu. A right swipe or the left third
			// hides loadingLayout and shows the content.
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {

	            int action = event.getAction();
	            int pureAction = event.getAction() & MotionEvent.ACTION_MASK;
	            int _view = ViewerPrefs.getPage(activity);

                if ( ViewerPrefs.getPageView(activity, dualPageMode) == 2 ) {
                	_view = 1;
                }

	            if ( action == MotionEvent.ACTION_DOWN ) {
	                touchStartX = event.getX();
	                scrollView.requestDisallowInterceptTouchEvent(false);
	            } else if ( action == MotionEvent.ACTION_MOVE ) {

	            } else if ( action == MotionEvent.ACTION_UP ) {

		            	float gabX = touchStartX - event.getX();
		            	
		            	switch ( _view ) {
						case 1:
							if ( gabX > 50 ) {
								scrollView.requestDisallowInterceptTouchEvent(true);
		                        bottomBar.setVisibility(View.VISIBLE);
		                        overlayMenuFragment.bindMenu(null);
		                        fadeView(bottomBar, true, null);
		                        return false;
							} else if ( gabX < -50 ) {
								loadingLayout.setVisibility(View.GONE);
	                    		allContentLayout.setVisibility(View.VISIBLE);
	                    		return false;
	                        } else {
	                        	if ( (v.getWidth() / 3) * 1 >= event.getX() ) {
	                        		loadingLayout.setVisibility(View.GONE);
		                    		allContentLayout.setVisibility(View.VISIBLE);
		                    		return false;
	                        	} else if ( (v.getWidth() / 3) * 2 >= event.getX() && (v.getWidth() / 3) * 1 < event.getX() ) {
	                        		scrollView.requestDisallowInterceptTouchEvent(true);
			                        bottomBar.setVisibility(View.VISIBLE);
			                        overlayMenuFragment.bindMenu(null);
			                        fadeView(bottomBar, true, null);
	                                return false;
	                        	} else if ( (v.getWidth() / 3) * 3 >= event.getX() && (v.getWidth() / 3) * 2 < event.getX() ) {
	                        		scrollView.requestDisallowInterceptTouchEvent(true);
			                        bottomBar.setVisibility(View.VISIBLE);
			                        overlayMenuFragment.bindMenu(null);
			                        fadeView(bottomBar, true, null);
	                                return false;
	                        	} else {
	                        		return true;
	                        	}
	                        }
						default:
							scrollView.requestDisallowInterceptTouchEvent(true);
	                        bottomBar.setVisibility(View.VISIBLE);
	                        overlayMenuFragment.bindMenu(null);
							break;
						}
		                fadeView(bottomBar, true, null);
	            } else if ( pureAction == MotionEvent.ACTION_POINTER_DOWN ) {

	            } else if ( pureAction == MotionEvent.ACTION_POINTER_UP ) {
	                bottomBar.setVisibility(View.VISIBLE);
	                fadeView(bottomBar, true, null);
	            }
	            return true;
	        }
	    });
        // Any touch on the bar fades it out and is consumed.
        bottomBar.setOnTouchListener(new OnTouchListener() {
        	
        	@Override
            public boolean onTouch(View v, MotionEvent event) {
        		fadeView(bottomBar, false, null);
        		return true;
        	}
        });

        overlayView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Map<String,Object> getMap = new HashMap<String,Object>();
				getMap.put("action", "seriesListClose");
				loadValues(getMap);
			}
		});

        bannerImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Does nothing until novelData is set. Otherwise it clears curNvSrl and curNeSrl,
				// hands the v-adlink value to the caller with RESULT_OK, and finishes.
				if ( novelData != null ) {
					Prefs.putInt(activity, "curNvSrl", 0);
		        	Prefs.putInt(activity, "curNeSrl", 0);
	
			        Map<String, Object> getBannerData = (Map<String, Object>) ((Map<String, Object>) ((HashMap<String, Object>) novelData.get("novel")).get("viewer-banner"))
			                .get("viewer-banner-data");
			        
			        Intent intent = new Intent();
					intent.putExtra("key", "moveUrl");
					intent.putExtra("url", getBannerData.get("v-adlink").toString());
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});

        dualPageMode = isTablet(getApplicationContext());

        // The bottom bar starts hidden. Taps, swipes and reaching the bottom bring it back.
        bottomBar.setVisibility(View.GONE);

        Prefs.putString(activity, "mbSelfAuth", "Y");

        // Runs last, after every view and listener above is in place.
        layoutPages();
    }
}
