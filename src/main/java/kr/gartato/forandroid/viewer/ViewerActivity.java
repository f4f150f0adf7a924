/*
 * Shows one novel episode from the server. EntryViewTask posts an entry-view request, handleResult
 * keeps the reply in novelData, and TextJustifier instances lay the text into leftTextView,
 * per-part text and picture views and, in two-page view, rightTextView. Paged mode turns pages by
 * touch, volume keys and speech. Scroll mode splits text of 10000 characters or more into parts
 * that loadSegment fills as scrolling nears them. Positions go to BookmarkDatabase, and
 * layoutPages recomputes the layout after setting or rotation changes. Three Handlers run speech
 * page turns, numbered layout steps and the request timeout dialog.
 */
package kr.gartato.forandroid.viewer;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.igaworks.IgawCommon;
import com.igaworks.util.RecycleUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kr.gartato.forandroid.R;
import kr.gartato.forandroid.database.ApiClient;
import kr.gartato.forandroid.database.ApiConfig;
import kr.gartato.forandroid.database.BookmarkDatabase;
import kr.gartato.forandroid.database.Prefs;
import kr.gartato.forandroid.database.WebClient;
import kr.gartato.forandroid.textjustify.CustemScroolView;
import kr.gartato.forandroid.textjustify.KeyboardDetectView;
import kr.gartato.forandroid.textjustify.TextJustifier;
import kr.gartato.forandroid.textjustify.TextViewEx;
import kr.gartato.forandroid.viewer.fragment.CommentFragment;
import kr.gartato.forandroid.viewer.fragment.OverlayMenuFragment;
import kr.gartato.forandroid.viewer.fragment.PurchaseFragment;
import kr.gartato.forandroid.viewer.fragment.SeriesListFragment;
import kr.gartato.forandroid.viewer.fragment.ViewerSettingFragment;
import kr.gartato.forandroid.viewer.fragment.WebReport;

@SuppressLint({"NewApi", "HandlerLeak"})
public class ViewerActivity extends FragmentActivity implements AdapterView.OnItemClickListener, ViewerStore, MapSink, MapUpdater, MapReceiver, MapHandler, MapSupplier {
	// Views looked up in onCreate. After each successful load contentLayout starts with
	// leftTextView alone, then buildPageViews or handleResult append one child per part or
	// picture, and other code finds those children again by id.
	CustemScroolView scrollView;
	LinearLayout contentLayout;
	LinearLayout allContentLayout;
	TextViewEx leftTextView;
	TextViewEx rightTextView;
	FrameLayout overlayContainer;
	// Overlay menu bar. Fading it out sets it GONE when the animation ends. Callers set it VISIBLE
	// before fading it in, usually right after overlayMenuFragment.bindMenu.
	LinearLayout bottomBar;
	
	// Speech control panel shown by the ttsStart action. The stop button, the phone listener and
	// ttsHandler's end case hide it again.
	RelativeLayout ttsPanel;
	private ImageView bannerImage;
	private ImageView bottomSpaceImage;
	private ImageView gravityImage;
	// End-of-episode area with the banner image and the recommendation list. Several paths swap it
	// with allContentLayout so that only one of the two is visible.
	private LinearLayout loadingLayout;
	private LinearLayout footerLayout;
	// Its height is the page height used for paged bookmark offsets (height × currentPage) and for
	// turning a stored offset back into a page number.
	private RelativeLayout onPageLayout;
	
	// Holds a height in pixels. handleResult sets it from onPageLayout's height, and a rotation
	// sets it from the old width. Minus bottomInset it is the text page height, and buildPageViews
	// and loadSegment compare accumulated content heights with it to fill one screen.
	public int pageIndex;
	private View overlayView;
	private HorizontalListView bannerList;
	SeriesListFragment seriesListFragment;
	OverlayMenuFragment overlayMenuFragment;
	// Container for the single dynamic fragment (setting, reply or purchase) that fadeView adds
	// and removes by tag.
	FrameLayout dynamicFrame;
	BannerAdapter bannerAdapter;
	private ImageView backgroundPattern;
	private ImageView pageImageView;
	private RelativeLayout pageImageLeftLayout;
	private RelativeLayout  leftOverlay;
	private RelativeLayout bottomOverlay;
	private TextView bannerTextView;
	// Resume offset chosen in handleResult, kept as a string. It is empty when neither the server
	// nor the local bookmark applies.
	private String startOffset;
	
	// Kept so that onDestroy can cancel them while they are running. loadTask holds the wallet
	// request that starts the purchase path.
	private WalletTask loadTask;
	private PriceTask priceTask;
	
	// 본문 TextViewEx 와 이미지 ImageView 의 id 는 이 값에 분할 index 를 더해 구함
	private final int textIdBase = 32768;
	// Together with textIdBase this gives part i the view ids imageIdBase + i and textIdBase + i.
	// The two bases are 4096 apart, so the ids stay distinct for any part index below 4096.
	private final int imageIdBase = 28672;
	
	// Fades each image URL in only on its first successful load. fadedUrls is static and
	// synchronized, so every listener instance shares it, and later loads of the same URL appear
	// without animation.
	private static class FadeInImageListener extends SimpleImageLoadingListener {
		static final List<String> fadedUrls = Collections.synchronizedList( new LinkedList<String>());
		
		@Override
		public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage) {
			// A failed load leaves the URL unrecorded, so a later successful load of it still
			// fades in.
			if ( loadedImage != null) {
				ImageView imageView = (ImageView) view;
				if ( fadedUrls.contains( imageUri) == false) {
					FadeInBitmapDisplayer.animate( imageView, 500);
					fadedUrls.add( imageUri);
				}
			}
		}
	}
	// Stops speech when a call rings. It is registered in onCreate for call-state changes and
	// unregistered in onDestroy. It changes the activity's speech fields directly, the same way
	// the stop button does.
	public class CallStateListener extends PhoneStateListener {
		ViewerActivity activity;
		
		CallStateListener( ViewerActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public void onCallStateChanged( int state, String incomingNumber) {
			switch ( state) {
				case TelephonyManager.CALL_STATE_IDLE:
					break;
					
				case TelephonyManager.CALL_STATE_RINGING:
					// Speech is interrupted on ringing only when ttsReady is set; other call
					// states are ignored.
					if ( ttsReady && tts != null ) {
						// Only an active utterance is stopped. Setting speechState to 1 keeps the
						// engine's onDone callback from turning the page afterwards.
						if (tts.isSpeaking()) {
							ttsPanel.setVisibility(View.GONE);
							tts.stop();
							speechState = 1;
							speaking = false;
						}
					}
					break;
					
			}
		}
	}
	public static final String API_URL = ApiConfig.API_URL;
	public static final String API_KEY = ApiConfig.API_KEY;
	
	// Local store for auto bookmarks and for the per-part height rows (splitIdx and height). Those
	// rows are read back to turn scroll offsets across parts into positions.
	private BookmarkDatabase bookmarkStore;
	// Token from the last successful entry-view reply. GoodTask and PreferTask send it as ssSign.
	private String sessionSign = "";
	// Intent extras copied by loadFromIntent or onResume and sent with every entry-view request.
	// The neSrl extra may be replaced by the one saved in Prefs.
	private HashMap<String, String> requestParams = new HashMap<String, String>();
	
	private Map<String, Object> bookmarkData;
	// Data map of the last successful entry-view reply. Its "novel" entry carries nvSrl, neSrl,
	// neContent, pics, postscript, banner data and the server offset. It is null until the first
	// success, and many handlers request the episode again when it or its novel entry is missing.
	private Map<String, Object> novelData;
	// Wallet result, and later the price result under "content", handed to PurchaseFragment when
	// it is created.
	private Map<String, Object> extraData;
	// Data of the last failed entry-view reply, cleared before each request. onResume skips a new
	// request while this is set and a fragment is open.
	private Map<String, Object> failData;
	
	// Splitter for leftTextView. It holds the pages in paged mode, and part 0 or the text before
	// the first picture in scroll mode.
	private TextJustifier textSplitter;
	// Right-page splitter for two-page view. It is created in onCreate, or on the first switch to
	// two pages in layoutPages, and stays null otherwise.
	private TextJustifier subTextSplitter;
	// X position at ACTION_DOWN. Both touch listeners share it to measure the swipe distance at
	// ACTION_UP.
	private float touchStartX = 0.00f;
	// 40 dp in pixels, set in onCreate. It is subtracted from pageIndex to get the height
	// available for text.
	private int bottomInset;
	
	// Zero-based page shown in paged mode. In two-page view it is the left page and is kept even.
	// In scroll mode the speech start sets it from the scroll position.
	private int currentPage = 0;
	// Set from ViewerPrefs.getVolume == 1 in layoutPages. It lets the volume keys page or scroll
	// the text.
	private boolean speechEnabled = false;
	// Working copy of the text. handleResult and onResume cut it down to the piece before the
	// first picture tag in scroll mode.
	private String novelContent = "";
	// Full episode text with any postscript appended. Every 10000-character threshold in this
	// class is measured on it.
	private String bookContent = "";
	// The activity itself, set in onCreate and used as the Context for prefs and new views. It is
	// null before onCreate, so the handlers built in the constructor may only run afterwards.
	private Activity activity = null;
	// Page count from the last paged layoutText or countPages call. It is reset to 0 before each
	// request.
	private int pageCount = 0;
	// Page height minus a fixed 40 px, set in handleResult and reset to 0 before each request.
	private int pageHeight = 0;
	// Filled from the reply's pics map. Slot k holds picture k+1's source, and imageSizes[k] holds
	// its width and height as strings. imageUrls is null when the reply has no pics.
	private String[] imageUrls = null;
	private String[][] imageSizes = null;
	// Number of pieces when the text is split at picture tags, which is the tag count plus one.
	// layoutPages walks child ids 1 to picCount - 1.
	private int picCount = 0;
	private ImageLoadingListener imageListener = new FadeInImageListener();
	// Set to 1 when showNextPage runs past the last page. Moving back or relaying out clears it.
	private int atEnd = 0;
	// Busy dialog for loads and relayouts. uiHandler message 1 dismisses it, and timeoutHandler
	// only acts while it is showing.
	private ProgressDialog loadingDialog;
	// Busy dialog of PreferTask, separate from loadingDialog.
	public ProgressDialog progressDialog;
	// Reply kept when it arrives while the timeout dialog is up, so that LogSendTask can include
	// it in its report.
	private Map<String, Object> cachedResult = null;
	// Keeps the guide activity from being started twice in one activity lifetime.
	private int guideShownFlag = 0;
	
	// 0 while reading continuously and 1 after any stop. At 1 the next onDone does not turn the
	// page.
	private int speechState = 0;
	// True from startTts until a stop. While it is true, reaching the bottom opens no menu and the
	// volume keys do not page.
	private boolean speaking = false;
	// Set by the TextToSpeech init callback. It is false on any init error, below API 15, or when
	// setting up the engine throws.
	private boolean ttsReady = false;
	private int banalCount;
	
	// One splitter per part (long text) or per picture piece (short text). Slot 0 stays null
	// because that text belongs to textSplitter, and picture parts keep null slots too.
	private TextJustifier[] textSplitters;
	// -1 after a load, 1 after a real orientation flip, 0 after a config change without a flip. At
	// 1, layoutPages refreshes heights, counts pages from -1 and lays the right page out again
	// from the whole text.
	public int pendingScroll = -1;
	
	// One flag per part, set to 1 once the part's view has been filled. The scroll listeners load
	// outward from the first and last set flags.
	private int[] pageLoadedFlags = null;
	private int pageLoadIndex = 0;
	// False while loadSegment(int) runs and set after it or on the first redraw message. The
	// scroll listeners load parts only while it is true.
	private boolean isLongText = false;
	private TextToSpeech tts;
	private CallStateListener phoneListener;
	private ImageButton speechButton;

	private int loadedPicCount = 0;
	protected ImageLoader imageLoader;
	DisplayImageOptions displayOptions;
	// Bookmark resume state: the scroll y inside the part being resumed, and a flag that makes the
	// next redraw hide leftTextView.
	private int scrollTarget = 0;
	private boolean scrollPending = false;
	
	// Recommendation items from the last successful reply. BannerAdapter and onItemClick read them
	// by position, and they are cleared together with the adapter before each jump.
	private ArrayList<BannerItem> banners = new ArrayList<BannerItem>();
	
	// Set true on every successful reply and false when viewer-state is "0". The end banner
	// (loadingLayout) is shown only while it is true.
	private boolean novelPurchased = true;
	// versionName of this package, sent with price and log requests. It stays empty if the lookup
	// fails.
	private String appVersion = "";
	// The last entry-view parameters as text, reported by LogSendTask.
	private String logText = "";
	// Ids of the last entry-view request, reused by PriceTask and by the overlap check on code
	// 0201.
	private String novelSrl = "";
	private String episodeSrl = "";
	// True from the moment the timeout dialog opens until waiting is chosen. A reply that arrives
	// meanwhile is copied into cachedResult.
	private boolean loginErrorShown = false;
	// Result of isTablet, assigned near the end of onCreate and passed to every
	// ViewerPrefs.getPageView call.
	private boolean dualPageMode = false;
	// Timeout dialog. It is dismissed and cleared when a reply arrives.
	private AlertDialog currentDialog = null;
	// Orientation handled last. onConfigurationChanged swaps width and height only when the new
	// orientation differs from it.
	public int screenOrientation;
	// 20 seconds. Each request arms timeoutHandler with this delay.
	private int timeoutMillis = 20000;
	// Width of the page area used for column widths. It is swapped with pageIndex on rotation.
	public int viewWidth;
	
	// Parts made by splitContentWithPics: plain text strings and "munpiapic!@#url!@#index" picture
	// entries. It is null unless the text is long and shown in scroll mode.
	private List pageParts;
	
	// Created in the constructor, so they bind to the Looper of the constructing thread, which for
	// an activity is the main thread.
	Handler ttsHandler;
	Handler uiHandler;
	Handler timeoutHandler;
	
	// Builds only the three handlers. Views and prefs are not ready at this point, so none of the
	// handler bodies may run before onCreate.
	public ViewerActivity() {
		// 낭독 중 다음 페이지로 넘김
		ttsHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				// Runs after each finished utterance. Paged mode (or two-page view) advances like
				// showNextPage but refreshes only leftTextView, then speaks the new page. Scroll
				// mode scrolls on by one page height. Past the end, speech stops.
				Map<String, Object> novel = (Map<String, Object>) novelData.get("novel");
				if (novel == null) {
					loadFromIntent();
				} else {
					Map<String, Object> pics = (Map<String, Object>) novel.get("pics");
					// pageView 2 forces paged handling, as it does everywhere else in this class.
					int viewMode = ViewerPrefs.getPage(activity);
					int pageView = ViewerPrefs.getPageView(activity, dualPageMode);
					if (pageView == 2) {
						viewMode = 1;
					}
					if (viewMode == 1) {
						if (pageView == 2) {
							currentPage = currentPage + 2;
						} else {
							currentPage = currentPage + 1;
						}
						// Still inside the episode: lay out the new page, keep the auto bookmark
						// or delete it on the last page, and read on.
						if (currentPage < pageCount) {
							String[] result = textSplitter.layoutText(bookContent, viewMode, currentPage, pics);
							pageCount = Integer.valueOf(result[0]);
							leftTextView.setTextWrapped(result[1], true);
							if (currentPage + 1 == pageCount) {
								saveBookmark("del");
							} else {
								saveBookmark("add");
							}
							startTts();
							return;
						}
						// Past the end: step back one page. The bookmark is deleted only while the
						// menu bar is hidden. Speech stops below in both cases.
						if (bottomBar.getVisibility() == View.VISIBLE) {
							currentPage = currentPage - 1;
						} else {
							currentPage = currentPage - 1;
							saveBookmark("del");
						}
					} else {
						// In scroll mode currentPage counts the pages spoken, and pageCount is the
						// paged count that startTts computed.
						currentPage = currentPage + 1;
						int scrollStep = textSplitter.getPageHeight();
						if (currentPage < pageCount) {
							if (currentPage + 1 == pageCount) {
								saveBookmark("del");
							} else {
								saveBookmark("add");
							}
							// Scroll mode moves down by the height of the page just read, so the
							// page about to be read starts where that one started.
							scrollView.scrollTo(0, scrollStep + scrollView.getScrollY());
							startTts();
							return;
						}
						// End reached in scroll mode: delete the bookmark and fall through to the
						// shared stop.
						saveBookmark("del");
					}
					// Stop path shared by the end cases of both modes.
					ttsPanel.setVisibility(View.GONE);
					tts.stop();
					speechState = 1;
					speaking = false;
				}
			}
		};
		// Message codes: 0 shows the busy dialog. 1 dismisses it after a redraw, marks isLongText
		// and finishes a bookmark jump. 2 and 4 show the dialog and queue 3 or 5 for 100 ms later,
		// so the dialog is up before the relayout runs on this thread. 3 and 5 relayout and close
		// the dynamic frame, and 3 also rebinds the menu. 6 shows the footer instead of the banner
		// in paged mode.
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				Message next;
				int nextWhat;
				switch (message.what) {
					case 0:
						loadingDialog.setMessage("\ud654\uba74 \uad6c\uc131\uc911\uc785\ub2c8\ub2e4...");
						loadingDialog.setCancelable(false);
						loadingDialog.show();
						return;
					case 1:
						if (loadingDialog.isShowing()) {
							// A redraw shows the layout is done, so the pending request timeout is
							// dropped as well.
							timeoutHandler.removeCallbacksAndMessages(null);
							loadingDialog.dismiss();
							isLongText = true;
							// handleResult shows leftTextView again at its end even after jumping
							// into a later part. This hides it on the first redraw and clears the
							// flag so it happens once.
							if (scrollPending) {
								leftTextView.setVisibility(View.GONE);
								scrollPending = false;
								return;
							}
						}
						return;
					case 2:
						loadingDialog.setMessage("\ud654\uba74 \uad6c\uc131\uc911\uc785\ub2c8\ub2e4...");
						loadingDialog.setCancelable(false);
						loadingDialog.show();
						// The follow-up message is sent 100 ms later, after the switch.
						next = uiHandler.obtainMessage();
						nextWhat = 3;
						break;
					case 3:
						layoutPages();
						overlayMenuFragment.applyMenuLayout();
						overlayMenuFragment.bindMenu(null);
						fadeView(dynamicFrame, false, null);
						return;
					case 4:
						loadingDialog.setMessage("\ud654\uba74 \uad6c\uc131\uc911\uc785\ub2c8\ub2e4...");
						loadingDialog.setCancelable(false);
						loadingDialog.show();
						next = uiHandler.obtainMessage();
						nextWhat = 5;
						break;
					case 5:
						layoutPages();
						fadeView(dynamicFrame, false, null);
						overlayMenuFragment.applyMenuLayout();
						return;
					case 6:
						// Only in paged mode: show the footer and drop the banner image.
						if (ViewerPrefs.getPage(activity) == 1) {
							bannerImage.setVisibility(View.GONE);
							footerLayout.setVisibility(View.VISIBLE);
							loadingLayout.setVisibility(View.GONE);
						}
						return;
					default:
						return;
				}
				next.what = nextWhat;
				uiHandler.sendMessageDelayed(next, 100L);
			}
		};
		// 응답 대기 시간 초과 시 재시도/보고 여부를 물음
		timeoutHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				// Acts only while the busy dialog is still up, which means no reply has arrived.
				// handleResult removes these messages when a reply comes.
				if (loadingDialog.isShowing()) {
					loginErrorShown = true;
					loadingDialog.dismiss();
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					// OK sends the diagnostic log and returns to the caller with key logingError.
					// Cancel returns the same result without the log.
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new LogSendTask().execute(new Void[0]);
							Intent intent = new Intent();
							intent.putExtra("key", "logingError");
							ViewerActivity.this.setResult(RESULT_OK, intent);
							ViewerActivity.this.finish();
						}
					});
					builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.putExtra("key", "logingError");
							ViewerActivity.this.setResult(RESULT_OK, intent);
							ViewerActivity.this.finish();
						}
					});
					// The neutral button shows the busy dialog again, clears loginErrorShown and
					// rearms the timeout for another timeoutMillis.
					builder.setNeutralButton("\uae30\ub2e4\ub9ac\uae30", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							loginErrorShown = false;
							loadingDialog.setCancelable(false);
							loadingDialog.show();
							timeoutHandler.removeCallbacksAndMessages(null);
							timeoutHandler.sendEmptyMessageDelayed(1, timeoutMillis);
						}
					});
					currentDialog = builder.create();
					currentDialog.setMessage("\uc11c\ubc84\uc640\uc758 \ud1b5\uc2e0\uc774 \uc6d0\ud560 \ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4. \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694.\n\ud574\ub2f9 \ud604\uc0c1\uc744 \uc0d8\ud50c\ubd81\uc2a4\uc5d0 \ubcf4\uace0 \ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?");
					currentDialog.setCancelable(false);
					currentDialog.show();
				}
			}
		};
	}
	
	// Slides the content frame, the bottom bar and the lock overlay together to x = amount over
	// 300 ms. A negative amount moves them left to open the series list, and 0 restores them.
	private void slideContentX( float amount, float position) {
		ObjectAnimator slideOverlay = ObjectAnimator.ofFloat( this.overlayContainer, "x", amount);
		ObjectAnimator slideBottomBar = ObjectAnimator.ofFloat( this.bottomBar, "x", amount);
		ObjectAnimator fadeOverlay = ObjectAnimator.ofFloat( this.overlayView, "x", amount);
		
		AnimatorSet transition = new AnimatorSet();
		transition.playTogether( slideOverlay, slideBottomBar, fadeOverlay);
		transition.setDuration(300L);
		transition.start();
	}
	
	// Fills scroll part index into its view. Part 0 is leftTextView. A picture part loads into
	// ImageView imageIdBase + index. A text part gets a new TextJustifier and is laid out into
	// TextViewEx textIdBase + index. Each case sets pageLoadedFlags[index]. With direction "up"
	// the view rescrolls 100 ms later by the new part's height, so the text already on screen
	// keeps its place.
	private void loadSegment(int index, String scrollDirection, String loadTrigger) {
		isLongText = false;
		
		// Part 0 is already laid out in leftTextView, so it only needs to be shown again.
		if(index == 0){
			leftTextView.setVisibility(View.VISIBLE);
			leftTextView.setHasRedraw(true);
			pageLoadedFlags[0] = 1;
			final int endPoint = scrollView.getScrollY() + leftTextView.getHeight();
			if(scrollDirection.equals("up")){
				Handler handler = new Handler();	// 시간설정 및 메세지송신
				handler.postDelayed(new Runnable() {
					public void run() {
						scrollView.scrollTo(0, Math.abs(endPoint));
					}
				}, 100);
			}
		}else{
			// Loading the last part also shows the end banner when the episode counts as
			// purchased.
			if(index == pageParts.size()-1 && novelPurchased){
				loadingLayout.setVisibility(View.VISIBLE);
			}
			
			/** viewpager(ImageView) 페이지 처리시 전 페이지의 높이를 구함 **/
			int totalHeight = textSplitter.getContentHeight();
			// Sums the heights of parts 1 to index-1 on top of part 0. Picture heights come from
			// their views and text heights from their splitters. Text parts not loaded yet (null
			// splitter) add nothing.
			for(int i=1;i<index;i++){
				String[] divSub;
				divSub = pageParts.get(i).toString().split("!@#");
				if(divSub.length == 3 && divSub[0].equals("munpiapic") && divSub[1].contains("http://")){
					ImageView targetImage = (ImageView) findViewById(i+imageIdBase);
					totalHeight += targetImage.getHeight();
				}else{
					if(this.textSplitters[i] == null){
						continue;
					}
					totalHeight += this.textSplitters[i].getContentHeight();
				}
			}
			/**			
			 *  [이미지 분할 로직]
			 *  pageParts 리스트에 담긴 Object를 "!@#" 으로 분할하여 'munpiapic' 수신여부를 판단함.
			 *  imageId = 분할문자열[2]
			 */
			int endPoint = 0;
			final String[] divSub;
			divSub = pageParts.get(index).toString().split("!@#");
			// Picture entry: its third field indexes imageSizes, and that stored height sets the
			// up-rescroll distance.
			if(divSub.length == 3 && divSub[0].equals("munpiapic") && divSub[1].contains("http://")){
				ImageView targetImage;
				if(imageUrls != null){
					endPoint = scrollView.getScrollY() + Integer.valueOf(this.imageSizes[Integer.valueOf(divSub[2])][1]);	
					targetImage = (ImageView) findViewById(index+imageIdBase);
					targetImage.setBackgroundResource(R.mipmap.none_image);
					targetImage.setVisibility(View.VISIBLE);
					imageLoader.displayImage(divSub[1], targetImage, displayOptions, imageListener);
					if(scrollDirection.equals("up")){
						Handler handler = new Handler();	// 시간설정 및 메세지송신
						final int y = endPoint;
						handler.postDelayed(new Runnable() {
							public void run() {
								scrollView.scrollTo(0, Math.abs(y));
							}
						}, 100);
					}
					pageLoadedFlags[index] = 1;
					loadedPicCount++;
				}
			}else {
				// Text part: it uses the same font, size, gap and colour rules as layoutPages so
				// that it matches part 0.
				int viewMode = ViewerPrefs.getPage(this.activity);
				int pageView = ViewerPrefs.getPageView(this.activity, this.dualPageMode);
				int viewWidth, leftMargin, pageHeight, splitViewMargin = 0, dualPageMargin = 0;
				Typeface font;
				DisplayMetrics metrics = this.getApplicationContext().getResources().getDisplayMetrics();
				viewWidth = this.viewWidth;
				leftMargin = ViewerPrefs.getMarginSize(this);
				leftMargin = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, leftMargin, metrics);
				dualPageMargin = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 10.0F, metrics);
				// Dual page width is half the view minus 2 * dualPageMargin. At viewWidth 1080 and density
				// 3, dualPageMargin is 30 and the width is 480. A value of 0 means the splitter falls back
				// to leftTextView's width.
				if ( pageView == 2) {
					splitViewMargin = viewWidth / 2 - dualPageMargin * 2; 
				} else {
					// In single view the splitter width is overridden only when leftTextView plus
					// both margins no longer spans viewWidth. Otherwise splitViewMargin stays 0.
					if ( viewWidth != leftTextView.getWidth() + leftMargin * 2) {
						splitViewMargin = viewWidth - leftMargin * 2;
					}
				}
				// Font index 1 and 2 load bundled asset fonts, and any other value uses the
				// default typeface.
				int fontIndex = ViewerPrefs.getFont( this); 
				switch ( fontIndex ) {
					case 0:
						font =Typeface.DEFAULT;
						break;
						
					case 1:
						font = Typeface.createFromAsset( getAssets(), "font/nanumgothic.ttf");
						break;
						
					case 2:
						font = Typeface.createFromAsset( getAssets(), "font/nanummyoungjo.ttf");
						break;
						
					default :
						font = Typeface.DEFAULT;
						break;
				}
				
				final TextViewEx targetText;
				targetText = (TextViewEx) findViewById(index+textIdBase);
				textSplitters[index] = new TextJustifier();
				targetText.setTextSplitter(textSplitters[index]);
				targetText.setScrvContainer(this.scrollView);
				// An unattached TextView only converts the preferred size and line gap into a
				// pixel size and line height for the Paint.
				TextView source = new TextView(activity);
				source.setTypeface( font);
				source.setTextSize( ViewerPrefs.getTextSize( activity));
				source.setLineSpacing( 0, ViewerPrefs.getLineGap( activity));
				
				Paint textPaint = new Paint();
				textPaint.setColor( ViewerPrefs.getTextColor( activity));
				textPaint.setTypeface( font);
				textPaint.setTextSize( source.getTextSize());
				textPaint.setFlags( Paint.ANTI_ALIAS_FLAG);
				// The view's start height is the total height above it computed in the loop
				// earlier.
				targetText.setStartHeight(totalHeight);
				textSplitters[index].setWidth((splitViewMargin > 0)? splitViewMargin : leftTextView.getWidth());
				textSplitters[index].setHeight(leftTextView.getHeight());
				textSplitters[index].setPaint(textPaint);
				textSplitters[index].setLineHeight(source.getLineHeight());
				// Without novel data the episode is requested again and nothing more is laid out
				// for this part.
				Map<String, Object> novel = (Map<String, Object>) this.novelData.get("novel");
				if ( novel == null) {
					loadFromIntent();
					return;
				} else {
					Map<String, Object> pics = (Map<String, Object>) novel.get("pics");
					textSplitters[index].layoutText( pageParts.get(index).toString(), viewMode, 0, pics );
				}
				// Paged mode keeps the view at its current height. Scroll mode sizes it to the
				// laid-out content when that height is known (non-zero).
				if(viewMode == 1) {
					pageHeight = targetText.getHeight();
					targetText.setHeight(pageHeight);
				} else {
					if(textSplitters[index].getContentHeight() != 0) {
						pageHeight = textSplitters[index].getContentHeight();
						targetText.setHeight(pageHeight);
					}
				}
				endPoint = scrollView.getScrollY() + textSplitters[index].getContentHeight();
				String buffer = pageParts.get(index).toString();
				targetText.setTextWrapped(buffer, true);
				targetText.setTypeface(font);					
				targetText.setTextSize(ViewerPrefs.getTextSize(activity));	
				targetText.setLineSpacing(0, ViewerPrefs.getLineGap(activity));
				int textColorIdx = ViewerPrefs.getUseTextColor(this);
				if( textColorIdx ==1 ) {
					targetText.setTextColor(ViewerPrefs.getUserTextColor(this));
				}else{
					targetText.setTextColor(ViewerPrefs.getTextColor(this));
				}
				targetText.setVisibility(View.VISIBLE);
				pageLoadedFlags[index] = 1;

				// Adds up every child's current height. If the sum still does not reach pageIndex
				// (one page), the next part is loaded recursively to fill the screen, and this
				// part's height is then not stored.
				int contentHeight = 0;
				for(int j=0;j<contentLayout.getChildCount();j++){
					contentHeight += contentLayout.getChildAt(j).getHeight();	// 실제 레알 높이 구해요
				}
				
				if(this.pageIndex >= contentHeight){
					if(index + 1 <= pageLoadedFlags.length-1){
						loadSegment(index+1, "down", "rec");
						return;
					}
				}
				if(scrollDirection.equals("up")){
					Handler handler = new Handler();	// 시간설정 및 메세지송신
					final int y = endPoint;
					handler.postDelayed(new Runnable() {
						public void run() {
							scrollView.scrollTo(0, Math.abs(y));
						}
					}, 100);
				}	
				// Stores this part's height under its split index so that positions can later be
				// summed across parts. The height is 0 when the splitter measured nothing.
				HashMap<String, String> tmpR = new HashMap<String, String>();
				tmpR.put("nvSrl", novel.get("nvSrl").toString());
				tmpR.put("neSrl", novel.get("neSrl").toString());
				tmpR.put("splitIdx", Integer.toString(index));
				if(this.textSplitters[index].getContentHeight() != 0){
					tmpR.put("height", Integer.toString(this.textSplitters[index].getContentHeight()));	
				}else{
					tmpR.put("height", Integer.toString(0));
				}
				
				bookmarkStore.saveEbookHeight(tmpR);
			}
		}
		isLongText = true;
	}

	// Fades view in or out over 500 ms. Fading dynamicFrame in adds the fragment for fragTag when
	// none is present, and unknown tags return before animating. Fading it out removes the
	// fragment when the animation ends, or returns at once if there is none. Fading bottomBar out
	// sets it GONE at the end. Fading in relies on the caller having made the view visible.
	private void fadeView(final View view, boolean fadeIn, String fragTag) {
		AlphaAnimation anim;
		if (fadeIn)
			anim = new AlphaAnimation(0f, 1f);
		else
			anim = new AlphaAnimation(1f, 0f);

		anim.setDuration(500);

		if (fadeIn) {
			if (view.equals(dynamicFrame)) {
				if (getFragmentManager().findFragmentById(
						R.id.viwer_dynamic_frameLayout) == null) {
					FragmentTransaction transact = getFragmentManager()
							.beginTransaction();

					Fragment fragment;
					// Every fade-in of dynamicFrame passes one of these three tags.
					if (fragTag.equals("setting")) {
						fragment = new ViewerSettingFragment();
					} else if (fragTag.equals("reply")) {
						fragment = new CommentFragment();
					} else if (fragTag.equals("purchase")) {
						// The purchase fragment receives extraData, which holds the wallet and
						// price results by the time PriceTask calls this.
						fragment = new PurchaseFragment();
						((PurchaseFragment) fragment).setContent(extraData);
					} else {
						return;
					}
					transact.add(R.id.viwer_dynamic_frameLayout, fragment,
							fragTag);
					transact.commit();

					// On devices whose model starts with this prefix, the content background turns
					// white while a fragment is added. Closing a reply fragment restores the
					// preferred background colour.
					if (Build.MODEL.startsWith("SHW-M250")) {
						contentLayout.setBackgroundColor(Color
								.parseColor("#FFFFFF"));
					}
				}

			}
		} else {

			if (view.equals(dynamicFrame)) {
				// Nothing to close, so return without animating.
				if (getFragmentManager().findFragmentById(
						R.id.viwer_dynamic_frameLayout) == null) {
					return;
				}

				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation arg0) {
						Fragment del = getFragmentManager().findFragmentById(
								R.id.viwer_dynamic_frameLayout);

						FragmentTransaction transact = getFragmentManager()
								.beginTransaction();
						if (del != null) {
							transact.remove(del);
							transact.commit();
							if (del.getTag().equals("reply")) {
								if (Build.MODEL.startsWith("SHW-M250")) {
									contentLayout
											.setBackgroundColor(ViewerPrefs
													.getBackgroundColorWithDefault(ViewerActivity.this));
								}

							}
						}
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationStart(Animation arg0) {
					}
				});
			} else if (view.equals(bottomBar)) {
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation arg0) {
						bottomBar.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationStart(Animation arg0) {
					}
				});

			}

		}

		view.startAnimation(anim);
	}

	// Within this class it is called only from onCreate, to set dualPageMode.
	static boolean isTablet(Context context) {
		// tests the x-large bit of the screen size
		return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	}

	// Speaking below API 21: QUEUE_FLUSH drops anything still queued, and the utterance id in the
	// parameter map is what makes the engine report completion to onDone.
	private void speakText(String text) {
		HashMap<String, String> utteranceParams = new HashMap<String, String>();
		utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
				"MessageId");
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, utteranceParams);
	}

	// Speaking on API 21 and later, with the activity's hash code as the utterance id. onDone
	// ignores the id.
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void speakTextWithId(String text) {
		String utteranceId = "" + this.hashCode();
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
	}

	// Splits the content into chunks of about 5000 characters (extended to the
	// end of the line) and replaces each {@PIC:n} tag by an image entry
	// "munpiapic!@#<url>!@#<index>".
	private List splitContentWithPics(String content) {
		int contentLength = content.length();
		List splits = new ArrayList();

		// Target chunk length. Each chunk is then extended to the next newline so that no line is
		// cut in two.
		int textSplits = 5000;
		int codeStart = 0;
		int codeEnd = Math.min(textSplits, contentLength);
		int count = 0;

		do {
			String head = content.substring(codeStart, codeEnd);
			String tail = "";
			if (codeEnd < content.length()) {
				tail = content.substring(codeEnd, content.length());
			}

			// Example: for 12000 characters whose first newline after offset 5000 sits at 5010,
			// the first chunk is characters 0 to 5009 and the next one starts at that newline.
			// split with limit -1 keeps an empty first element, so a chunk that ends just before a
			// newline gains nothing.
			String chunk = head + tail.split("\n", -1)[0];
			// tempSplit separates the text before the first tag from the rest. tempSplits has one
			// element per tag after the first element, so each tag becomes one picture entry.
			String[] tempSplit = chunk.split("\\{\\@PIC:", 2);
			String[] tempSplits = chunk.split("\\{\\@PIC:");

			// Tags become picture entries only when the reply had pics. Otherwise the chunk is
			// added whole.
			if (tempSplit.length > 1 && imageUrls != null) {
				String rest = null;

				if (tempSplit.length > 1) {
					rest = tempSplit[1];
				}

				splits.add(tempSplit[0]);
				for (int h = 1; h < tempSplits.length; h++) {
					splits.add("munpiapic" + "!@#"
							+ imageUrls[count].replace("//", "http://") + "!@#"
							+ String.valueOf(count));

					count++;
					// After each picture, the text from its closing brace up to the next tag (or
					// the chunk end) becomes the next text entry. Entries therefore alternate
					// text, picture, text.
					String[] temp = rest.split("\\}", 2)[1].split("\\{\\@PIC:", 2);

					splits.add(temp[0]);
					if (temp.length > 1) {
						rest = temp[1];
					}
				}
			} else {
				splits.add(chunk);
			}

			// Advance by the extended chunk length. Empty content yields a single empty text entry
			// and ends the loop at once.
			codeStart += chunk.length();
			codeEnd = codeStart + textSplits;

			if (codeEnd >= content.length()) {
				codeEnd = content.length();
			}

		} while (codeStart == content.length() && codeEnd >= content.length() ? false
				: true);

		return splits;
	}

	// Steps back one page, or two in dual page mode, where viewMode 1 keeps the views at their
	// current height. At position 0 or less it deletes the bookmark and opens the bottom bar
	// instead.
	private void showPreviousPage() {
		int viewMode = ViewerPrefs.getPage(activity);
		int pageMode = ViewerPrefs.getPageView(activity, dualPageMode);
		if (pageMode == 2)
			viewMode = 1;

		Map map = (Map) novelData.get("novel");

		if (map == null) {
			loadFromIntent();
			return;
		}

		// Rebuilds the full text with any postscript, as handleResult does, because layoutText
		// takes the whole text on every call.
		String txt = (String) map.get("neContent");
		String[] pieces;
		Map pics = (Map) map.get("pics");

		if (map.containsKey("nePostscript")
				&& map.get("nePostscript").toString().length() > 0) {
			txt = txt.concat("\n\n\n").concat("작가의 말\n")
					.concat(map.get("nePostscript").toString());
		}

		// At or before the first page nothing moves. The auto bookmark is deleted and the menu bar
		// opens instead.
		if (currentPage <= 0) {
			// first page
			saveBookmark("del");
			scrollView.requestDisallowInterceptTouchEvent(true);
			bottomBar.setVisibility(View.VISIBLE);
			this.overlayMenuFragment.bindMenu(null);
			fadeView(bottomBar, true, null);
			return;
		}
		String bookmarkType;
		// When currentPage equals pageCount, only the position moves back and atEnd is
		// cleared. No page is laid out, and the bookmark is deleted.
		if (currentPage == pageCount) {
			currentPage = (pageMode == 2 ? currentPage - 2
					: currentPage - 1);
			atEnd = 0;
			bookmarkType = "del";
		} else {
			currentPage = (pageMode == 2 ? currentPage - 2
					: currentPage - 1);

			// Single view: place the page's inline pictures from the splitter's per-page picture
			// map.
			if (pageMode == 1) {
				loadSegment(textSplitter.getPagePic(currentPage), null,
						"center");
			}

			// layoutText returns the page count and the page text. pageCount is refreshed because
			// a new layout can change it.
			pieces = textSplitter.layoutText(txt, viewMode, currentPage,
					pics);
			pageCount = Integer.valueOf(pieces[0]).intValue();

			if (viewMode == 1) {

				// Setting the height to its own value pins the view at its current size in paged
				// mode.
				leftTextView.setHeight(leftTextView.getHeight());

			} else {
				if (textSplitter.getContentHeight() != 0) {
					leftTextView.setHeight(textSplitter.getContentHeight());

				}
			}

			leftTextView.setTextWrapped(pieces[1], true);

			// Two-page view: the right page is currentPage + 1. The left page's pictures go into
			// pageImageLeftLayout and the right page's into bottomOverlay.
			if (pageMode == 2) {
				loadSegment(textSplitter.getPagePic(currentPage),
						subTextSplitter.getPagePic((pageMode == 2 ? currentPage + 1
								: currentPage)), "right");
				pieces = subTextSplitter.layoutText(
						txt,
						viewMode,
						(pageMode == 2 ? currentPage + 1 : currentPage),
						pics);

				if (viewMode == 1) {

					rightTextView.setHeight(rightTextView.getHeight());

				} else {
					if (subTextSplitter.getContentHeight() != 0) {
						rightTextView.setHeight(subTextSplitter
								.getContentHeight());
					}
				}

				rightTextView.setTextWrapped(pieces[1], true);

			}
			bookmarkType = "add";
		}
		saveBookmark(bookmarkType);
	}

	// Advances one page, or two in two-page view. Past the end it steps back, sets atEnd and shows
	// the menu bar, and for a purchased episode it replaces the text with the end banner. The auto
	// bookmark is saved, except on the last page or past the end, where it is deleted.
	private void showNextPage() {
		int viewMode = ViewerPrefs.getPage(activity);
		int pageMode = ViewerPrefs.getPageView(activity, dualPageMode);
		if (pageMode == 2)
			viewMode = 1;
		Map map = (Map) novelData.get("novel");

		if (map == null) {
			loadFromIntent();
			return;
		}

		String txt = (String) map.get("neContent");
		Map pics = (Map) map.get("pics");

		if (map.containsKey("nePostscript")
				&& map.get("nePostscript").toString().length() > 0) {
			txt = txt.concat("\n\n\n").concat("작가의 말\n")
					.concat(map.get("nePostscript").toString());
		}

		// Move first, then test. If the new page is not below pageCount, the else branch undoes
		// the move.
		currentPage = pageMode == 2 ? currentPage + 2
				: currentPage + 1;
		String bookmarkType;
		if (currentPage < pageCount) {
			if (pageMode == 1) {
				loadSegment(textSplitter.getPagePic(currentPage), null,
						"center");
			}

			String[] pieces = textSplitter.layoutText(txt, viewMode,
					currentPage, pics);
			pageCount = Integer.valueOf(pieces[0]).intValue();

			if (viewMode == 1) {

				leftTextView.setHeight(leftTextView.getHeight());

			} else if (textSplitter.getContentHeight() != 0) {

				leftTextView.setHeight(textSplitter.getContentHeight());

			}
			leftTextView.setTextWrapped(pieces[1], true);
			if (pageMode == 2) {
				loadSegment(
						textSplitter.getPagePic(currentPage),
						subTextSplitter.getPagePic(currentPage + 1),
						"right");
				pieces = subTextSplitter.layoutText(txt, viewMode,
						currentPage + 1, pics);

				if (viewMode == 1) {
					rightTextView.setHeight(rightTextView.getHeight());
				} else if (subTextSplitter.getContentHeight() != 0) {
					rightTextView.setHeight(subTextSplitter.getContentHeight());
				}
				rightTextView.setTextWrapped(pieces[1], true);
			}

			// Landing on the last page (the right page in two-page view) deletes the auto bookmark
			// instead of saving it.
			if (currentPage + 1 != pageCount) {
				bookmarkType = "add";
			} else {
				bookmarkType = "del";
			}
		} else {
			atEnd = 1;// at the end
			scrollView.requestDisallowInterceptTouchEvent(true);

			currentPage = pageMode == 2 ? currentPage - 2
					: currentPage - 1;

			// A purchased episode swaps the text area for the end banner. Otherwise only the menu
			// bar appears.
			if (novelPurchased) {
				this.overlayMenuFragment.bindMenu(null);
				bottomBar.setVisibility(View.VISIBLE);
				fadeView(bottomBar, true, null);
				loadingLayout.setVisibility(View.VISIBLE);
				allContentLayout.setVisibility(View.GONE);
			} else {
				bottomBar.setVisibility(View.VISIBLE);
				this.overlayMenuFragment.bindMenu(null);
				fadeView(bottomBar, true, null);
			}
			bookmarkType = "del";
		}

		saveBookmark(bookmarkType);
	}

	// Creates placeholder views for parts 1 to n-1 of pageParts: a sized ImageView for each
	// picture entry and an empty TextViewEx for each text entry. It also resets textSplitters to
	// one null slot per part. Picture heights are stored at once, and text heights are stored when
	// loadSegment fills the part.
	private void buildPageViews(Map<String, Object> map) {

		int leftRightMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, ViewerPrefs.getMarginSize(activity),
				getApplicationContext().getResources().getDisplayMetrics());

		textSplitters = new TextJustifier[pageParts.size()];
		int contentHeight = textSplitter.getContentHeight();

		for (int i = 1; i < pageParts.size(); i++) {

			String[] parts = pageParts.get(i).toString().split("!@#");
			// Parts start visible only while the content above them is shorter than one page
			// (pageIndex). Only picture heights are known here, so only they raise the total.
			int v = View.GONE;
			if (contentHeight < pageIndex) {
				v = View.VISIBLE;
			}

			if (parts.length == 3 && parts[0].equals("munpiapic")
					&& parts[1].contains("http://")) {// image entry

				if (imageUrls != null) {
					int sizeIndex = Integer.valueOf(parts[2]).intValue();
					int imageHeight = Integer.valueOf(imageSizes[sizeIndex][1]);
					int imageWidth = Integer.valueOf(imageSizes[sizeIndex][0]);

					// The smaller of the text width and contentLayout's height bounds the picture
					// width.
					int width;
					if (leftTextView.getWidth() < contentLayout.getHeight()) {
						width = leftTextView.getWidth();
					} else {
						width = contentLayout.getHeight();
					}

					// Three cases. If wider than the space, the picture is scaled to the width:
					// 1500x900 into 1000 gives 1000x600. If taller than a positive stored maxSize,
					// its height becomes maxSize divided by xdpi/160 and the width follows the
					// ratio. Otherwise it is fitted to the width and the same cap is applied to
					// the fitted height.
					int scaledHeight;
					int maxSize;
					if (imageWidth > width) {
						// shrink to the available width
						scaledHeight = imageHeight * width / imageWidth;
					} else if (imageHeight > Prefs.getInt(getApplicationContext(), "maxSize")
							&& Prefs.getInt(getApplicationContext(), "maxSize") > 0) {
						DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
						scaledHeight = Math.round(Prefs.getInt(getApplicationContext(), "maxSize")
								/ (displayMetrics.xdpi / 160.0F));
						width = imageWidth * scaledHeight / imageHeight;
					} else {
						// Here maxSize holds the height after fitting to the width. If that
						// exceeds the cap, the width shrinks by the same ratio as the height.
						maxSize = imageHeight * width / imageWidth;
						if (maxSize > Prefs.getInt(getApplicationContext(), "maxSize")
								&& Prefs.getInt(getApplicationContext(), "maxSize") > 0) {
							DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
							scaledHeight = Math.round(Prefs.getInt(getApplicationContext(), "maxSize")
									/ (displayMetrics.xdpi / 160.0F));
							width = width * scaledHeight / maxSize;
						} else {
							scaledHeight = maxSize;
						}
					}

					ImageView buildImageView = new ImageView(activity);
					LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
							width, scaledHeight);
					// image views use ids from 0x7000, text views from 0x8000
					buildImageView.setId(i + imageIdBase);
					buildImageView.setLayoutParams(imgParams);
					buildImageView.setVisibility(v);
					contentLayout.addView(buildImageView);
					// Running total that lets later parts decide whether they start visible.
					contentHeight += scaledHeight;

					HashMap<String, String> h = new HashMap<String, String>();
					h.put("nvSrl", map.get("nvSrl").toString());
					h.put("neSrl", map.get("neSrl").toString());
					h.put("splitIdx", Integer.toString(i));
					h.put("height", Integer.toString(scaledHeight));
					bookmarkStore.saveEbookHeight(h);
				}

			} else {// text entry

				TextViewEx buildTextView = new TextViewEx(activity);
				LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				txtParams.setMargins(leftRightMargin, 0, leftRightMargin, 0);
				buildTextView.setLayoutParams(txtParams);
				buildTextView.setId(textIdBase + i);
				buildTextView.setVisibility(v);
				buildTextView.getHeight();
				contentLayout.addView(buildTextView);

			}
		}

	}

	// Requests the episode again from the intent extras. The extra "from" becomes the second
	// request argument, and the other extras go into requestParams. Unless Prefs viewPage is
	// "yes", a saved non-empty neSrl that differs from the extra replaces it. The request mode is
	// "normal", so no jump override applies.
	private void loadFromIntent() {

		Bundle extras = getIntent().getExtras();
		String[] payload = new String[3];
		if (extras != null) {
			Iterator<String> iterator = extras.keySet().iterator();
			String pageLocation = Prefs.getString(activity, "viewPage");

			while (iterator.hasNext()) {
				String vKey = iterator.next();
				String value = (String) extras.get(vKey);
				if (vKey.equals("from")) {
					payload[1] = value;
					continue;
				}

				// With viewPage "yes" every extra is also saved to Prefs. viewPage is reset to
				// "no" afterwards, so this happens only once.
				if (!pageLocation.equals("yes")) {

					if (vKey.equals("neSrl")) {
						String nowValue = Prefs.getString(activity, "neSrl");

						if (nowValue != null && nowValue.length() > 0
								&& !nowValue.equals("") && !value.equals(nowValue)) {
							requestParams.put(vKey, nowValue);
							continue;
						}
						Prefs.putString(activity, vKey, value);

					}
				} else {
					Prefs.putString(activity, vKey, value);
				}

				requestParams.put(vKey, value);
			}
		}

		Prefs.putString(activity, "viewPage", "no");

		payload[0] = "normal";
		payload[2] = "";
		// The timeout is armed before the request. handleResult clears it when a parsed reply
		// arrives.
		timeoutHandler.removeCallbacksAndMessages(null);
		timeoutHandler.sendEmptyMessageDelayed(1, timeoutMillis);
		new EntryViewTask().execute(payload);
	}

	// OK returns to the caller with key auth and finishes. Cancel only closes the dialog.
	private void showAuthDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setMessage(
				"해당 메뉴를 이용하시려면\n최초 1회 본인 인증이 필요합니다.\n본인 인증을 진행하시겠습니까?")
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								Intent result = new Intent();
								result.putExtra("key", "auth");
								setResult(RESULT_OK, result);
								finish();

							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});

		builder.setCancelable(false);
		AlertDialog authDialog = builder.create();
		authDialog.show();
	}

	// Lays out the current page or pages and applies the reader's font, colour and background settings.
	private void layoutPages() {
		loadingLayout.setVisibility(View.GONE);
		allContentLayout.setVisibility(View.VISIBLE);

		// The old count and position let a reader who was on the last page stay on the last page
		// after the recount.
		int oldPageCount = pageCount;
		int oldPagePosition = currentPage;

		int textPageType = ViewerPrefs.getPage(activity);
		int pageMode = ViewerPrefs.getPageView(activity, dualPageMode);
		int subLayoutChanged = 0;
		if (pageMode == 2) {
			// A background equal to this colour gets a different gutter image between the two
			// pages.
			if (ViewerPrefs.getBackgroundColorWithDefault(this) == Color.parseColor("#140F13")) {
				gravityImage.setBackgroundResource(R.mipmap.page_gravite_black);
			} else {
				gravityImage.setBackgroundResource(R.mipmap.page_gravite);
			}
			if (footerLayout.getVisibility() == View.GONE) {
				footerLayout.setVisibility(View.VISIBLE);
				gravityImage.setVisibility(View.VISIBLE);
			}
			// The right-hand splitter is created on the first switch to two-page mode.
			// subLayoutChanged then forces the right page to lay out the full text and to relayout
			// at currentPage + 1 near the end.
			if (subTextSplitter == null) {
				subTextSplitter = new TextJustifier();
				rightTextView.setTextSplitter(subTextSplitter);
				rightTextView.setScrvContainer(scrollView);
				subTextSplitter.setContext(this.getApplicationContext());
				subTextSplitter.setHeight(pageIndex - bottomInset);
				rightTextView.setHeight(pageIndex - bottomInset);
				subLayoutChanged = 1;
			}
			// In two-page mode the left page index must be even, because the right page is always
			// drawn from currentPage + 1.
			if (currentPage % 2 == 1) {
				currentPage -= 1;
			}
			// Two-page view is always laid out as pages.
			textPageType = 1;
		} else {
			if (footerLayout.getVisibility() == View.VISIBLE) {
				footerLayout.setVisibility(View.GONE);
				gravityImage.setVisibility(View.GONE);
			}
		}


		// Long text in single scroll view. The first call splits it, lays out part 0, stores its
		// height and builds the placeholders. Later calls only lay part 0 out again. In paged mode
		// leftTextView is made visible again if a bookmark jump had hidden it.
		if (bookContent.length() >= 10000 && pageMode == 1) {
			if (textPageType == 2) {

				if (pageParts == null && novelData != null) {
					Map<String, Object> novel = (Map<String, Object>) novelData.get("novel");
					Map<String, Object> pics = (Map<String, Object>) novel.get("pics");
					pageParts = splitContentWithPics(this.bookContent);
					pageLoadedFlags = new int[pageParts.size()];
					textSplitter.layoutText(pageParts.get(0).toString(), textPageType, -1, pics);
					if (textSplitter.getContentHeight() != 0) {
						leftTextView.setHeight(textSplitter.getContentHeight());
					}
					leftTextView.setTextWrapped(pageParts.get(0).toString(), true);
					leftTextView.setHasRedraw(true);
					pageLoadedFlags[0] = 1;

					HashMap<String, String> bookmarkValues;
					{
						bookmarkValues = new HashMap<>();
						bookmarkValues.put("nvSrl", novel.get("nvSrl").toString());
						bookmarkValues.put("neSrl", novel.get("neSrl").toString());
						bookmarkValues.put("splitIdx", Integer.toString(0));
						bookmarkValues.put("height", Integer.toString(textSplitter.getContentHeight()));
						bookmarkStore.saveEbookHeight(bookmarkValues);
					}

					buildPageViews(novel);
				} else {
					Map<String, Object> novel = (Map<String, Object>) novelData.get("novel");
					Map<String, Object> innerpics = (Map<String, Object>) novel.get("pics");

					textSplitter.layoutText(pageParts.get(0).toString(), textPageType, -1, innerpics);
					if (textSplitter.getContentHeight() != 0) {
						leftTextView.setHeight(textSplitter.getContentHeight());
					}
					leftTextView.setTextWrapped(pageParts.get(0).toString(), true);
					leftTextView.setHasRedraw(true);
				}
			} else if (leftTextView.getVisibility() == View.GONE) {
				leftTextView.setVisibility(View.VISIBLE);
			}
		}
		int margin = ViewerPrefs.getMarginSize(this);

		int dpValue = margin;
		Resources r = this.getApplicationContext().getResources();
		// px is the preferred side margin and px2 a fixed 10 dp, which also serves as the top
		// margin and as the two-page side margin.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, r.getDisplayMetrics());
		int px2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
		LinearLayout.LayoutParams param = null;
		if (pageMode == 1) {
			param = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			param.setMargins(px, px2, px, 0);
			leftTextView.setLayoutParams(param);
		} else {
			param = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			param.setMargins(px2, px2, px2, 0);
			leftTextView.setLayoutParams(param);
		}
		int noticeWidth = 0;

		// Column width: half the view minus 20 dp per page in two-page view. In single view it is
		// the full width minus both margins, or 0 to keep leftTextView's own width when that
		// already fits. Example: viewWidth 1600 at density 2 gives 800 - 40 = 760 per page.
		noticeWidth = (pageMode == 2 ? viewWidth / 2 - px2 * 2
				: ((viewWidth == leftTextView.getWidth() + px * 2) ? 0 : viewWidth - px * 2));
		atEnd = 0;

		Map<String, Object> novel = null;
		Map<String, Object> pics = null;

		if (novelData != null) {
			novel = (Map<String, Object>) novelData.get("novel");
			if (novel == null) {
				loadFromIntent();
			} else {
				pics = (Map<String, Object>) novel.get("pics");

				// Width, height and a first layout are applied here only when the reply has pics.
				// In scroll mode only the text before the first tag is laid out, because the rest
				// belongs to the picture children.
				if (pics != null) {
					String text = (String) novel.get("neContent");
					String picText[] = text.split("\\{\\@PIC:", 2);
					// Counted on the raw neContent: the number of tags plus one.
					picCount = text.split("\\{\\@PIC:").length;

					String callText;
					if (textPageType == 2) {
						callText = picText[0];
					} else {
						callText = (String) novel.get("neContent");
					}
					textSplitter.setWidth((noticeWidth <= 0 ? leftTextView.getWidth():noticeWidth));
					textSplitter.setHeight(pageIndex - bottomInset);
					textSplitter.layoutText(callText, textPageType, 0, pics);
					if (textPageType == 1) {
						leftTextView.setHeight(pageIndex - bottomInset);
					} else {
						if (textSplitter.getContentHeight() != 0) {
							leftTextView.setHeight(textSplitter.getContentHeight());
						}
					}
				}
			}
			// Short scroll text shows the end banner below the text from the start.
			if (bookContent.length() < 10000 && textPageType != 1 && novelPurchased) {
				this.loadingLayout.setVisibility(View.VISIBLE);
			}
		}

		Typeface tf;
		int textStyle = ViewerPrefs.getFont(this);
		if (textStyle == 1) {
			tf = Typeface.createFromAsset(getAssets(), "font/nanumgothic.ttf");
		} else if (textStyle == 2) {
			tf = Typeface.createFromAsset(getAssets(), "font/nanummyoungjo.ttf");
		} else
			tf = Typeface.DEFAULT;

		TextView textView = new TextView(this);
		textView.setTypeface(tf);
		textView.setTextSize(ViewerPrefs.getTextSize(this));
		textView.setLineSpacing(0, ViewerPrefs.getLineGap(this));

		// One Paint serves the main, right and every part splitter below, so they all measure text
		// the same way.
		Paint paint = new Paint();
		paint.setColor(ViewerPrefs.getTextColor(this));
		paint.setTypeface(tf);
		paint.setTextSize(textView.getTextSize());
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		textSplitter.setPaint(paint);

		textSplitter.setWidth((noticeWidth <= 0 ? leftTextView.getWidth() : noticeWidth));

		Resources res = this.getResources();

		textSplitter.setLineHeight(textView.getLineHeight());

		// Paged mode recounts the pages. After a rotation (pendingScroll 1) the height is
		// refreshed first and counting passes -1 instead of currentPage.
		if (textPageType == 1) {
			if (pendingScroll == 1) {
				textSplitter.setHeight(pageIndex - bottomInset);
			}
			pageCount = textSplitter.countPages(bookContent, textPageType, (pendingScroll == 1 ? -1 : currentPage), pics);
		}

		// How far from the end the old position counted as the last page: 2 for an even page count
		// in two-page view, else 1. Example: with 10 old pages in two-page view, position 8 was
		// the last spread; after a recount to 12 pages the position becomes 10.
		int offset2 = ((pageMode == 2 && (oldPageCount % 2 != 1)) ? 2 : 1);
		int maxPageScrl = 0;
		// Clamps a position past the recounted end to the last page, or to the start of the last
		// spread in two-page mode. Before any page is counted (pageCount 0, as in onCreate) page 0
		// is left alone.
		if (currentPage > pageCount || (currentPage == pageCount && pageCount > 0)) {
			if (pageMode == 2) {
				if (pageCount % 2 == 1)
					currentPage = pageCount - 1;
				else
					currentPage = pageCount - 2;
			} else {
				currentPage = pageCount - 1;
			}
			maxPageScrl = 1;
		}
		if (oldPageCount - offset2 == oldPagePosition && pageCount > 0) {
			if (pageMode == 2 && (pageCount % 2) != 1) {
				currentPage = pageCount - 2;
			} else {
				currentPage = pageCount - 1;
			}
			maxPageScrl = 1;

		}

		textSplitter.relayout(textPageType, currentPage, 0, pics);

		leftTextView.setHasRedraw(true);
		if (textPageType == 1) {
			leftTextView.setHeight(pageIndex - bottomInset);
		} else {
			if (textSplitter.getContentHeight() != 0) {
				leftTextView.setHeight(textSplitter.getContentHeight());
			}
		}

		leftTextView.setTypeface(tf);
		leftTextView.setTextSize(ViewerPrefs.getTextSize(this));
		leftTextView.setLineSpacing(0, ViewerPrefs.getLineGap(this));
		leftTextView.setTextColor((ViewerPrefs.getUseTextColor(this) == 1 ? ViewerPrefs
				.getUserTextColor(this) : ViewerPrefs.getTextColor(this)));

		// A user colour uses pattern values 1 to 3 to pick one of three pattern drawables, and 0
		// hides the pattern. Otherwise the default colour applies, except that values 1 and 2
		// select full background drawables instead of a colour.
		if (ViewerPrefs.getUseBackgroundColor(this) == 1) {
			contentLayout.setBackgroundColor(ViewerPrefs.getUserBackgroundColor(this));
			if (ViewerPrefs.getPattern(this) == 0) {
				backgroundPattern.setVisibility(View.GONE);
			} else if (ViewerPrefs.getPattern(this) == 1) {
				backgroundPattern.setVisibility(View.VISIBLE);
				backgroundPattern.setBackgroundResource(R.drawable.pattern_bg03);
			} else if (ViewerPrefs.getPattern(this) == 2) {
				backgroundPattern.setVisibility(View.VISIBLE);
				backgroundPattern.setBackgroundResource(R.drawable.pattern_bg04);
			} else if (ViewerPrefs.getPattern(this) == 3) {
				backgroundPattern.setVisibility(View.VISIBLE);
				backgroundPattern.setBackgroundResource(R.drawable.pattern_bg05);
			}
		} else {
			if (ViewerPrefs.getBackgroundColorWithDefault(this) == 1) {
				backgroundPattern.setVisibility(View.GONE);
				backgroundPattern.setBackgroundResource(R.drawable.pattern_bg01);
				contentLayout.setBackgroundResource(R.drawable.pattern_bg01);
			} else if (ViewerPrefs.getBackgroundColorWithDefault(this) == 2) {
				backgroundPattern.setVisibility(View.GONE);
				backgroundPattern.setBackgroundResource(R.drawable.pattern_bg02);
				contentLayout.setBackgroundResource(R.drawable.pattern_bg02);
			} else {
				contentLayout.setBackgroundColor(ViewerPrefs.getBackgroundColorWithDefault(this));
				if (ViewerPrefs.getPattern(this) == 0) {
					backgroundPattern.setVisibility(View.GONE);
				} else if (ViewerPrefs.getPattern(this) == 1) {
					backgroundPattern.setVisibility(View.VISIBLE);
					backgroundPattern.setBackgroundResource(R.drawable.pattern_bg03);
				} else if (ViewerPrefs.getPattern(this) == 2) {
					backgroundPattern.setVisibility(View.VISIBLE);
					backgroundPattern.setBackgroundResource(R.drawable.pattern_bg04);
				} else if (ViewerPrefs.getPattern(this) == 3) {
					backgroundPattern.setVisibility(View.VISIBLE);
					backgroundPattern.setBackgroundResource(R.drawable.pattern_bg05);
				}
			}

		}

		// The right page takes the left page's paint and width. After a rotation or its first
		// creation it is laid out from the whole text; otherwise it is only placed at currentPage
		// + 1. The footer background follows the content background rules.
		if(subTextSplitter != null && ViewerPrefs.getPageView(activity, dualPageMode) == 2) {
				subTextSplitter.setPaint(paint);
				subTextSplitter.setWidth((noticeWidth <= 0? rightTextView.getWidth() : noticeWidth));
				subTextSplitter.setLineHeight(textView.getLineHeight());
				if(pendingScroll == 1) {
					rightTextView.setHeight(pageIndex - bottomInset);
					subTextSplitter.setHeight(pageIndex - bottomInset);

					String[] splits =subTextSplitter.layoutText(bookContent, textPageType, -1, pics);
					subLayoutChanged = 1;
					rightTextView.setTextWrapped(splits[1], true);
				}
				else if(subLayoutChanged == 1) {
					String[] splits =subTextSplitter.layoutText(bookContent, textPageType, -1, pics);
					rightTextView.setTextWrapped(splits[1], true);
				}else {
					subTextSplitter.relayout(textPageType, currentPage+1, 1, pics);
				}

			if(ViewerPrefs.getUseBackgroundColor(this) == 1) {
				this.footerLayout.setBackgroundColor(ViewerPrefs.getUserBackgroundColor(this));
				if(ViewerPrefs.getPattern(this) == 0 ) {
					this.backgroundPattern.setVisibility(View.GONE);
				}else if(ViewerPrefs.getPattern(this) == 1 ) {
					this.backgroundPattern.setVisibility(View.VISIBLE);
					this.backgroundPattern.setBackgroundResource(R.drawable.pattern_bg03);
				}else if(ViewerPrefs.getPattern(this) == 2 ) {
					this.backgroundPattern.setVisibility(View.VISIBLE);
					this.backgroundPattern.setBackgroundResource(R.drawable.pattern_bg04);
				}else if(ViewerPrefs.getPattern(this) == 3 ) {
					this.backgroundPattern.setVisibility(View.VISIBLE);
					this.backgroundPattern.setBackgroundResource(R.drawable.pattern_bg05);
				}
			}else {
				if(ViewerPrefs.getBackgroundColorWithDefault(this) == 1) {
					this.backgroundPattern.setVisibility(View.GONE);
					this.backgroundPattern.setBackgroundResource(R.drawable.pattern_bg01);
					this.footerLayout.setBackgroundResource(R.drawable.pattern_bg01);
				}else if(ViewerPrefs.getBackgroundColorWithDefault(this) == 2) {
					this.backgroundPattern.setVisibility(View.GONE);
					this.backgroundPattern.setBackgroundResource(R.drawable.pattern_bg02);
					this.footerLayout.setBackgroundResource(R.drawable.pattern_bg02);
				}else {
					this.footerLayout.setBackgroundColor(ViewerPrefs.getBackgroundColorWithDefault(this));
					if(ViewerPrefs.getPattern(this) == 0 ) {
						this.backgroundPattern.setVisibility(View.GONE);
					}else if(ViewerPrefs.getPattern(this) == 1 ) {
						this.backgroundPattern.setVisibility(View.VISIBLE);
						this.backgroundPattern.setBackgroundResource(R.drawable.pattern_bg03);
					}else if(ViewerPrefs.getPattern(this) == 2 ) {
						this.backgroundPattern.setVisibility(View.VISIBLE);
						this.backgroundPattern.setBackgroundResource(R.drawable.pattern_bg04);
					}else if(ViewerPrefs.getPattern(this) == 3 ) {
						this.backgroundPattern.setVisibility(View.VISIBLE);
						this.backgroundPattern.setBackgroundResource(R.drawable.pattern_bg05);
					}
				}

			}
			
			rightTextView.setTextColor((ViewerPrefs.getUseTextColor(this) == 1 ? ViewerPrefs.getUserTextColor(this) : ViewerPrefs.getTextColor(this)));
			rightTextView.setLineSpacing(0, ViewerPrefs.getLineGap(this));
			rightTextView.setTypeface(tf);
			rightTextView.setTextSize(ViewerPrefs.getTextSize(this));
			rightTextView.setHasRedraw(true);	

		}

		int addedHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, res.getDisplayMetrics());

		// page parts stay hidden unless the whole text is shown at once
		int segmentVisibility = View.GONE;
		// Scroll mode clears the page picture overlays by passing null maps, and paged mode places
		// the current page's pictures.
		if (textPageType == 2) {
			loadSegment(null, null, null);
			segmentVisibility = View.VISIBLE;
		} else if(pageMode == 1) {
			loadSegment(textSplitter.getPagePic(currentPage), null, "center");
		}else {
			loadSegment(textSplitter.getPagePic(currentPage), subTextSplitter.getPagePic(currentPage +1), "right");

		}

		// Without any split children, picCount 1 makes the child loop below empty.
		if (textSplitters == null)
			picCount = 1;

		// Part 0 lives in leftTextView, so parts start at 1. Picture parts use view id 28672 + i
		// and text parts 32768 + i. contentHeight adds up the heights above each part so each text
		// view gets its own start offset.
		if (bookContent.length() >= 10000 && pageMode == 1) {
			int contentHeight = textSplitter.getContentHeight();
			if (pageParts != null) {
				for (int i = 1; i < pageParts.size(); i++) {
					String[] pic_content = pageParts.get(i).toString().split("!@#");
					if (pic_content.length == 3
							&& pic_content[0].equals("munpiapic")
							&& pic_content[1].contains("http://")) {
						ImageView iv = (ImageView) findViewById(imageIdBase + i);
						if (textPageType == 1)
							iv.setVisibility(segmentVisibility);
						contentHeight = contentHeight + iv.getHeight();
					} else {
						param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						param.setMargins(px, 0, px, 0);
						TextViewEx tv = (TextViewEx) findViewById(textIdBase + i);
						tv.setLayoutParams(param);
						if (textPageType == 1)
							tv.setVisibility(segmentVisibility);
						// Text parts not loaded yet keep their null splitter, are skipped and add
						// no height.
						if (textSplitters[i] != null) {
							tv.setStartHeight(contentHeight);
							textSplitters[i]
									.setPaint(paint);
							textSplitters[i].setWidth((noticeWidth <= 0 ? leftTextView.getWidth():noticeWidth));
							textSplitters[i].setLineHeight(textView.getLineHeight());
							textSplitters[i].relayout(textPageType, currentPage, 0, pics);

							if (textSplitters[i].getContentHeight() != 0) {
								tv.setHeight(textSplitters[i].getContentHeight());

							}
							tv.setTypeface(tf);
							tv.setTextSize(ViewerPrefs.getTextSize(this));
							tv.setLineSpacing(0, ViewerPrefs.getLineGap(this));
							tv.setTextColor((ViewerPrefs.getUseTextColor(this) == 1 ? ViewerPrefs
							.getUserTextColor(this) : ViewerPrefs.getTextColor(this)));
							tv.setHasRedraw(true);
							contentHeight +=  textSplitters[i].getContentHeight();

							HashMap<String, String> values = new HashMap<String, String>();
							values.put("nvSrl", novel.get("nvSrl").toString());
							values.put("neSrl", novel.get("neSrl").toString());
							values.put("splitIdx", Integer.toString(i));
							if (textSplitters[i].getContentHeight() != 0) {
								values.put("height", Integer.toString(textSplitters[i].getContentHeight()));
							} else {
								values.put("height",
										Integer.toString(0));
							}
							bookmarkStore.saveEbookHeight(values);
						}

					}
				}
			}

		} else {
			// Short text, or two-page view: the children come from handleResult with ids 1 to
			// picCount - 1.
			int contentHeight = textSplitter.getContentHeight();
			for (int i = 1; i < picCount; i++) {
				ImageView iv = (ImageView) findViewById(imageIdBase + i);
				iv.setVisibility(segmentVisibility);

				if (iv != null && iv.getHeight() > 0) {
					contentHeight = contentHeight + iv.getHeight();
				}

				TextViewEx tv = (TextViewEx) findViewById(textIdBase + i);
				if (textPageType == 2) {
					if (ViewerPrefs.getPageView(activity, dualPageMode) == 1) {
						param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						param.setMargins(px, 0, px, 0);
					} else {
						param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						param.setMargins(px2, 0, px2, 0);
					}
					tv.setLayoutParams(param);
				}

				tv.setVisibility(segmentVisibility);
				tv.setStartHeight(contentHeight);
				// Only scroll mode measures the text children again; in paged mode they stay
				// hidden.
				if (textPageType == 2) {

					textSplitters[i].setWidth((noticeWidth <= 0? leftTextView.getWidth() : noticeWidth));
					textSplitters[i].setHeight(pageIndex - bottomInset);
					textSplitters[i].setPaint(paint);
					textSplitters[i].setLineHeight(textView.getLineHeight());
					textSplitters[i].relayout(textPageType, currentPage, 0, pics);

				}
				if (textPageType != 1) {
					if (textSplitters[i].getContentHeight() != 0) {
						tv.setHeight(textSplitters[i].getContentHeight());
					}
					tv.setTypeface(tf);
					tv.setTextSize(ViewerPrefs.getTextSize(this));
					tv.setLineSpacing(0, ViewerPrefs.getLineGap(this));
					tv.setTextColor((ViewerPrefs.getUseTextColor(this) == 1 ? ViewerPrefs
							.getUserTextColor(this) : ViewerPrefs
							.getTextColor(this)));
					tv.setHasRedraw(true);
					contentHeight = contentHeight
							+  textSplitters[i].getContentHeight();
				}

			}

		}
		// The volume pref decides whether the volume keys page the text. The hardware volume keys
		// then adjust the media stream, and otherwise the ring stream.
		if (ViewerPrefs.getVolume(this) == 1)
			this.speechEnabled = true;
		else {
			this.speechEnabled = false;
		}
		setVolumeControlStream(speechEnabled ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_RING);

		// After the right splitter was laid out from the whole text, place it at the page after
		// currentPage.
		if(subLayoutChanged == 1) {
			
			subTextSplitter.relayout(textPageType, currentPage+1, 1, pics);
		}
		// When the position was clamped to the end, message 6 swaps the banner for the footer 100
		// ms later in paged mode.
		if(novelPurchased && maxPageScrl == 1) {
			Message msg = uiHandler.obtainMessage();
			msg.what = 6;
			uiHandler.sendMessageDelayed(msg, 100);

		}
		// If the last part's view is already visible the reader is at the bottom, so the end
		// banner is shown.
		if(pageParts != null && ((TextViewEx) this.findViewById(textIdBase+pageParts.size()-1)).getVisibility() == View.VISIBLE)
			loadingLayout.setVisibility(View.VISIBLE);




	}

    // Speaks the text of page currentPage, taken from a paged layout of the whole book. Setting
    // speechState to SUCCESS, which is 0, lets onDone chain the next page through ttsHandler.
    private void startTts() {
    	speaking = true;
    	Map novelMap = (Map)novelData.get("novel");
		if(novelMap == null) {
			loadFromIntent();
		} else {
			Map pics = (Map)novelMap.get("pics");
			// leftTextView draws textSplitter's rows, so scroll mode puts the shown rows back once
			// the page to read is taken.
			ArrayList<Float> shownOffsets = new ArrayList<Float>(textSplitter.getLineOffsets());
			ArrayList<Map<String, String>> shownLines = new ArrayList<Map<String, String>>(textSplitter.getJustifiedLines());
			String[] pagedText = textSplitter.layoutText(bookContent, 1, currentPage, pics);
			if (ViewerPrefs.getPage(activity) != 1) {
				textSplitter.getLineOffsets().clear();
				textSplitter.getLineOffsets().addAll(shownOffsets);
				textSplitter.getJustifiedLines().clear();
				textSplitter.getJustifiedLines().addAll(shownLines);
			}
			TextToSpeech tts = this.tts;
			pageCount = Integer.valueOf(pagedText[0]);
			speechState = TextToSpeech.SUCCESS;
			if(Build.VERSION.SDK_INT >= 21) {
				speakTextWithId(pagedText[1]); // Version.SDK_INT >= 21
			} else {
				speakText(pagedText[1]);
			}
		}
    }

    // Reading progress as a percentage from 0 to 100. Paged or two-page view uses page /
    // pageCount; scroll mode uses the scroll y over the scrollable range. Example: page 45 of 90
    // gives 50. Before any count, 0/0 is NaN, which Math.round turns into 0.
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
        
		double value2double = ((usePageModeForCalculation) ? (float)currentPage / pageCount :
			(float)scrollView.getScrollY() / (scrollView.getChildAt(0).getHeight() - scrollView.getHeight()));
        return (int) ((float) Math.round((float) (value2double * 100)));
    }

	// Delegates to the bookmark store's height summary for the two keys.
	@Override
	public String lookupValue(String first, String second) {
		return bookmarkStore.getEbookHeightSummary(first, second);
	}
	
	// Jumps to percentage i. In paged mode, mode 0 sets the page to i% of pageCount, while other
	// modes keep currentPage and only clamp it. Scroll mode scrolls to i% of the scrollable range.
	// Example: i 50 with 90 pages gives page 45.
	@Override
	public void setPair(int i, int mode) {
		int page = ViewerPrefs.getPage(activity);
		int pageViewMode = ViewerPrefs.getPageView(activity, dualPageMode);
					
		// 두페이지 뷰에서는 스크롤은 아예 없다.
		if(pageViewMode == 2) {
			page = 1;
		}

		if(page == 1) {
			float maxIndex = ((float)i * pageCount) / 100;

			if (mode == 0) {
				currentPage = (int) maxIndex;
			}
			// 100% maps to pageCount, one past the last page, so it is clamped to pageCount - 1.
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
				// Any page before the last hides the end banner and shows the text again.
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
			float scrollY = maxRange / 100f * i;
			scrollView.scrollTo(0, (int) scrollY);
		}
	}
	
	// Writes, or deletes for taskType "del", the local auto bookmark for this episode with the
	// current offset and font size. The paged offset is page height × currentPage. The scroll
	// offset is the scroll y, plus, for split long text, the stored heights of all parts above the
	// first loaded one. Example: parts 0 and 1 at 3000 and 2500 px, part 2 first loaded, scroll y
	// 400 gives 5900.
	public void saveBookmark(String taskType) {
		int page = ViewerPrefs.getPage(activity);
		int pageViewMode = ViewerPrefs.getPageView(activity, dualPageMode);
		if(pageViewMode == 2) {
			page = 1;
		}
		if (novelData != null) {
			HashMap novel = (HashMap)novelData.get("novel");
			if (novel != null) {
				HashMap<String, String> bookmark = new HashMap<String, String>();
				// The type field is "scroll" in both modes; only the offset calculation differs.
				bookmark.put("type", "scroll");
				bookmark.put("nvSrl", novel.get("nvSrl").toString());
				bookmark.put("neSrl", novel.get("neSrl").toString());
				bookmark.put("font_size", Integer.toString(ViewerPrefs.getTextSize(this)));
				
	        	if(page == 1) {
	                int offset = onPageLayout.getHeight() * currentPage;
	                bookmark.put("offset", Integer.toString(offset));
	        	} else {
	        		int offset = 0;
		        	if(bookContent.length() < 10000 || pageLoadedFlags == null || pageLoadedFlags.length < 1) {
		                offset = scrollView.getScrollY();
		                bookmark.put("offset", Integer.toString(offset));
		        	} else {
		        		int local_cur_page = 0;
		        		
		        		// The first part with flag 1 is the first loaded one. If none is set, the
		        		// offset is the scroll y alone.
		        		for (int i = 0; i < pageLoadedFlags.length; i++) {
		        			if(pageLoadedFlags[i] == 1) {
		        				local_cur_page = i;
		        				break;
		        			}
		        		}
		        		int now_offset = 0;
		        		if(local_cur_page > 0) {
		        			int[][] hArray	= bookmarkStore.getEbookHeights(novel.get("nvSrl").toString(), novel.get("neSrl").toString());
		        			// Server heights in ebookHArray, written as "a_b;a_b", replace the
		        			// local rows when they list more parts. For example "3000_0;2500_1"
		        			// gives the rows {3000,0} and {2500,1}. An empty value becomes the
		        			// literal "null" and is not parsed.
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
		        			for (int i = local_cur_page-1; i >= 0; i--) {
		        				now_offset += hArray[i][0];
		        			}
		        		}
		                offset = now_offset + scrollView.getScrollY();
		                bookmark.put("offset", Integer.toString(offset));
		        	}
	        	}
	        	bookmark.put("bookmarkType", "auto");
				// Stores the UXID cookie value, which is empty when there is no such cookie.
				bookmark.put("uxid", getCookie("UXID"));
				if(taskType.equals("del")) {
					bookmarkStore.deleteBookmark(bookmark);	
				} else {
					bookmarkStore.saveBookmark(bookmark);
				}
	            
			}
		}
	}
	
	// Dispatches menu actions by "action": leaving (back, favorMove), recommend and report (both
	// need a UXID and self-auth), favourite and like requests, fragment openers, episode jumps,
	// the series list slide, the bookmark toggle and the speech start.
	@Override
	public void loadValues(Map<String, Object> value) {
		if (value.get("action").equals("back")) {
			// Resets the stored current ids to 0 before leaving, as the other exit paths in this
			// class do.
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
			String uxid = getCookie("UXID");
			
    		// An empty or "0" UXID blocks the action with a notice.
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
			// pageViewDual only fades the menu bar out.
			fadeView(bottomBar, false, null);
		} else if (value.get("action").equals("setting")) {
			fadeView(dynamicFrame, true, "setting");
		} else if (value.get("action").equals("reply")) {
			fadeView(dynamicFrame, true, "reply");
		} else if (value.get("action").equals("report")) {
			String uxid = getCookie("UXID");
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
			// Moves to the previous episode named in novel.prev as a jump request. An empty neSrl
			// means there is none and nothing happens. The banner list is rebound and emptied so
			// that the new reply's banners replace the old ones.
			Map novelMap = (Map)novelData.get("novel");
			if(novelMap == null) {
				loadFromIntent();
				return;
			}
			Map prevContent = (Map)novelMap.get("prev");
			String neSrl = (String) prevContent.get("neSrl");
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
		} else if (value.get("action").equals("nextContent")) {
			// Same as prevContent, using novel.next.
			Map novelMap = (Map)novelData.get("novel");
			if(novelMap == null) {
				loadFromIntent();
				return;
			}
			Map nextContent = (Map)novelMap.get("next");
			String neSrl = (String) nextContent.get("neSrl");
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
			// Slides the content left by 90% of the page width and shows the lock overlay, whose
			// tap closes the list again.
			overlayView.setVisibility(View.VISIBLE);
			slideContentX(-(int)(onPageLayout.getWidth() * 0.9), 0);
			seriesListFragment.loadPage(1);
		} else if (value.get("action").equals("seriesListClose")) {
			// Closing is refused while the series list is still requesting.
			if (!seriesListFragment.isRequesting()) {
				slideContentX(0, 0);
				overlayView.setVisibility(View.GONE);
			}
		} else if (value.get("action").equals("bookmarkToggle")) {
			
			// Toggles a bookmark kept in novel.offset. A non-empty value is cleared; otherwise the
			// current position is stored with the same offset rule as saveBookmark.
			int page = ViewerPrefs.getPage(activity);
			// Dual-page view is paged, as in saveBookmark.
			if (ViewerPrefs.getPageView(activity, dualPageMode) == 2) {
				page = 1;
			}

			
			boolean hasSummary = false;
			HashMap novel = (HashMap)novelData.get("novel");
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
				// Reading aloud runs only when ttsReady is set; otherwise the toast below
				// asks the user to enable Korean TTS.
				if(ttsReady) {
					fadeView(bottomBar, false, null);
					ttsPanel.setVisibility(View.VISIBLE);
					
					int pageMode = ViewerPrefs.getPage(activity);
					int textHeight = textSplitter.getUsableHeight();
					// Scroll mode snaps to a whole page first. Example: scroll y 2500 with a
					// usable height of 1000 gives page 2 and scrolls to 2000.
					if(pageMode != 1) {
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

    // Places the inline pictures of a page. Each map holds entries "obj0" to "objN-1" with width,
    // height, pos (top offset) and src. objs go into leftOverlay for position "center" and into
    // pageImageLeftLayout otherwise; bottomObj always goes into bottomOverlay. All three
    // containers are emptied first, so null maps simply clear them.
    public void loadSegment(final Map<String, Object> objs, final Map<String, Object> bottomObj, String position) {

        leftOverlay.removeAllViews();
        bottomOverlay.removeAllViews();
        pageImageLeftLayout.removeAllViews();
        Map<String, Object> obj;


        if (objs != null) {
            for (int i = 0; i < objs.size(); i++) {
                obj = (Map<String, Object>) objs.get("obj" + String.valueOf(i));
                ImageView imageView = new ImageView(activity);

                RelativeLayout.LayoutParams imgLayoutParams = new RelativeLayout.LayoutParams(
                        Integer.valueOf(obj.get("width").toString()),
                        Integer.valueOf(obj.get("height").toString())
                );

                double pos = Double.valueOf(obj.get("pos").toString());
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, activity.getResources().getDisplayMetrics());
                // 10 dp side margins and pos as the top margin; the image is centred horizontally.
                imgLayoutParams.setMargins(px, (int) pos, px, 0);

                imgLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                imageView.setLayoutParams(imgLayoutParams);


                // position must not be null. "center" puts the image in leftOverlay; any
                // other value puts it in the frame layout.
                if (position.equals("center")) {
                    leftOverlay.addView(imageView);
                } else {
                    pageImageLeftLayout.addView(imageView);
                }

                // A protocol-relative source gets an http scheme before loading.
                String srcString = obj.get("src").toString().replaceFirst("^//", "http://");
                imageLoader.displayImage(srcString, imageView, displayOptions, imageListener);
            }
        }

        if (bottomObj != null) {
            for (int i = 0; i < bottomObj.size(); i++) {
                obj = (Map<String, Object>) bottomObj.get("obj" + String.valueOf(i));

                ImageView imageView = new ImageView(activity);

                RelativeLayout.LayoutParams imgLayoutParams = new RelativeLayout.LayoutParams(
                        Integer.valueOf(obj.get("width").toString()),
                        Integer.valueOf(obj.get("height").toString())
                );

                double pos = Double.valueOf(obj.get("pos").toString());
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, activity.getResources().getDisplayMetrics());
                imgLayoutParams.setMargins(px, (int) pos, px, 0);

                imgLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                imageView.setLayoutParams(imgLayoutParams);

                bottomOverlay.addView(imageView);

                String srcString = obj.get("src").toString().replaceFirst("^//", "http://");
                imageLoader.displayImage(srcString, imageView, displayOptions, imageListener);
            }
        }
    }

    // Uses the same offset rule as saveBookmark, but checks only getPage and not the two-page
    // override. For split text it returns 0 when the novel entry is missing.
    @Override
    public int getPosition() {

        int offsetY = 0;

        if (ViewerPrefs.getPage(activity) == 1) {
            offsetY = onPageLayout.getHeight() * currentPage;
        } else {
            if (bookContent.length() < 10000 || pageLoadedFlags == null || pageLoadedFlags.length < 1) {
                offsetY = scrollView.getScrollY();
            } else {
                int startIndex = 0;
                int index = 0;

                Map<String, Object> jsonobj = (HashMap<String, Object>) novelData.get("novel");

                if (jsonobj == null) {
                    return 0;
                } else {
                    int size = pageLoadedFlags.length;
                    for (index = 0; index < size; index++) {

                        if (pageLoadedFlags[index] == 1) {
                            startIndex = index;
                            // Setting index to size ends the loop at the first loaded part.
                            index = size;
                        }
                    }

                    // sum of the heights of the pages above the first loaded one
                    int heightAbove = 0;
                    if (startIndex > 0) {

                        int h[][] = bookmarkStore.getEbookHeights(jsonobj.get("nvSrl").toString(), jsonobj.get("neSrl").toString());

                        String arrayStr = "null";
                        if (jsonobj.get("ebookHArray").toString() != null && jsonobj.get("ebookHArray").toString().equals("") == false) {
                            arrayStr = jsonobj.get("ebookHArray").toString();
                        }

                        String[] strsArray = arrayStr.split(";");
                        if (h.length < strsArray.length && arrayStr.equals("null") == false) {
                            h = new int[strsArray.length][2];

                            strsArray = arrayStr.split(";");
                            String[] temArray;
                            for (int i = 0; i < strsArray.length; i++) {
                                temArray = strsArray[i].split("_");
                                h[i][0] = Integer.valueOf(temArray[0]);
                                h[i][1] = Integer.valueOf(temArray[1]);
                            }
                        }

                        for (index = startIndex - 1; index >= 0; index--) {
                            heightAbove += h[index][0];
                        }
                    }

                    offsetY = scrollView.getScrollY() + heightAbove;
                }
            }
        }

        return offsetY;
    }

    protected String getCookie(String name) {

        String returnString = "";

        String cookieString = CookieManager.getInstance().getCookie(ApiConfig.cookieDomain);
        if (cookieString == null) {
            return returnString;
        }

        // Example: for the cookie string "a=1; UXID=42", getCookie("UXID") returns "42".
        String[] cookieStrs = cookieString.split(";");

        for (String str : cookieStrs) {
            // Matches by prefix on the trimmed entry, and the first match wins. The result is the
            // text after the first "=". It is empty when there is no
            // cookie string or no value.
            if (str.trim().indexOf(name) == 0) {
                String[] temStrs = str.trim().split("=", 2);
                if (temStrs.length > 1) {
                    returnString = temStrs[1];
                }
                break;
            }
        }


        return returnString;
    }


    // Handles back, which closes the fragment, or leaves with a reload result if no episode has
    // loaded, and purchaseSuccess, which loads the bought episode as a jump request.
    @Override
    @SuppressWarnings("unchecked")
    public void applyValues(Map<String, Object> values) {
        if (values.get("action").equals("back")) {
            if (novelData != null) {
                fadeView(dynamicFrame, false, null);
            } else {
                Intent intent = new Intent();
                intent.putExtra("key", "reload");
                intent.putExtra("nvSrl", getIntent().getStringExtra("nvSrl"));
                setResult(RESULT_OK, intent);
                finish();
            }
        } else if (values.get("action").equals("purchaseSuccess")) {

            bannerList = null;
            bannerList = (HorizontalListView) findViewById(R.id.hlv_banner);
            bannerList.setAdapter(bannerAdapter);
            banners.clear();
            bannerAdapter.clear();


            loadingLayout.setVisibility(View.GONE);
            allContentLayout.setVisibility(View.VISIBLE);

            Prefs.put(activity, "neSrl", values.get("neSrl").toString());
            String[] strs = {"jump", "", values.get("neSrl").toString()};
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler.sendEmptyMessageDelayed(1, timeoutMillis);
            new EntryViewTask().execute(strs);
        }
    }

    // Screen size in pixels as width "x" height, for example "1080x1920".
    @Override
    public String getLabel() {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    // Actions from the dynamic fragment. back closes it; next and pre jump to the adjacent episode
    // like nextContent and prevContent; faver and auth leave with a result.
    @Override
    public void restoreValues(Map<String, Object> values) {
        if (values.get("action").equals("back")) {
            fadeView(dynamicFrame, false, null);
        } else if (values.get("action").equals("next")) {
            fadeView(dynamicFrame, false, null);
            Map<String, Object> jsonobj = novelData != null ? (Map<String, Object>) novelData.get("novel") : null;
            if (jsonobj == null) {
                loadFromIntent();
                return;
            }
            String neSrl = (String) ((Map<String, Object>) jsonobj.get("next")).get("neSrl");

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

            Prefs.put(activity, "neSrl", neSrl);

            String[] strs = {"jump", "", neSrl};
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler.sendEmptyMessageDelayed(1, timeoutMillis);
            new EntryViewTask().execute(strs);
        } else if (values.get("action").equals("pre")) {
            fadeView(dynamicFrame, false, null);
            Map<String, Object> jsonobj = novelData != null ? (Map<String, Object>) novelData.get("novel") : null;
            if (jsonobj == null) {
                loadFromIntent();
                return;
            }
            String neSrl = (String) ((Map<String, Object>) jsonobj.get("prev")).get("neSrl");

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

            Prefs.put(activity, "neSrl", neSrl);
            String[] strs = {"jump", "", neSrl};
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler.sendEmptyMessageDelayed(1, timeoutMillis);
            new EntryViewTask().execute(strs);
        } else if (values.get("action").equals("faver")) {
            Prefs.put(activity, "curNvSrl", 0);
            Prefs.put(activity, "curNeSrl", 0);
            fadeView(dynamicFrame, false, null);
            setResult(RESULT_OK);
            finish();
        } else if (values.get("action").equals("auth")) {
            fadeView(dynamicFrame, false, null);
            Intent intent = new Intent();
            intent.putExtra("key", "auth");
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public Map<String, Object> getValues() {
        if (novelData == null) {
            return null;
        } else {
            // Each call writes the current UXID cookie into the shared novelData map before
            // returning it. The method returns null until the intro has loaded.
            novelData.put("UXID", getCookie("UXID"));
            return novelData;
        }
    }

    // Loads the episode named by the neSrl entry as a jump, then slides the series list closed.
    @Override
    public void mergeValues(Map<String, Object> values) {
        bannerList = null;
        bannerList = (HorizontalListView) findViewById(R.id.hlv_banner);
        bannerList.setAdapter(bannerAdapter);
        banners.clear();
        bannerAdapter.clear();


        loadingLayout.setVisibility(View.GONE);
        allContentLayout.setVisibility(View.VISIBLE);

        String[] strs = {"jump", "", values.get("neSrl").toString()};
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.sendEmptyMessageDelayed(1, timeoutMillis);
        new EntryViewTask().execute(strs);

        slideContentX(0, 0);
        overlayView.setVisibility(View.GONE);
    }

    // close sends message 4: the busy dialog, then 100 ms later layoutPages and the closing of the
    // dynamic frame.
    @Override
    public void writeValues(Map<String, Object> values) {
        if (values.get("action").equals("close")) {
            Message msg = uiHandler.obtainMessage();
            msg.what = 4;
            uiHandler.sendMessage(msg);
        }
    }

    // Handles rotation without recreating the activity. On a real flip from the recorded
    // orientation, onPageLayout still has its old size, so its height becomes viewWidth and its
    // width pageIndex, and pendingScroll 1 forces a full recount. A visible end banner is resized.
    // layoutPages runs whenever an episode is loaded.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                viewWidth = onPageLayout.getHeight();
                pageIndex = onPageLayout.getWidth();
                pendingScroll = 1;

                if (novelPurchased == true && novelData != null) {
                    try {
                        HashMap<String, Object> jsonobj = (HashMap<String, Object>) novelData.get("novel");

                        String bannerState = jsonobj.get("viewer-banner-state").toString();

                        if (bannerState != null && bannerState.equals("1")) {
                            if (loadingLayout.getVisibility() == View.VISIBLE) {
                                Map<String, Object> objHashMap = (Map<String, Object>) jsonobj.get("viewer-banner");
                                Map<String, Object> dataHashMap = (Map<String, Object>) objHashMap.get("viewer-banner-data");

                                int imgHeight = Integer.valueOf(dataHashMap.get("v-adheight").toString());
                                int imgWidth = Integer.valueOf(dataHashMap.get("v-adwidth").toString());

                                Resources rsc = this.getApplicationContext().getResources();
                                // The padding is 16 raw pixels and the top margin 52 dp. The
                                // height follows the ad's ratio from a width capped at 2528.
                                // Example: viewWidth 1920 gives 1888; a 640x100 ad then gets 295
                                // high. The layout width itself is viewWidth.
                                int padding_in_dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 16, rsc.getDisplayMetrics());
                                int topPadding_in_dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, rsc.getDisplayMetrics());
                                int setSizeWidth = 0, setSizeHeight = 0;

                                if ((viewWidth - (padding_in_dp * 2)) < 2528) {
                                    setSizeWidth = viewWidth - (padding_in_dp * 2);
                                } else {
                                    setSizeWidth = 2528;
                                }

                                setSizeHeight = (setSizeWidth * imgHeight) / imgWidth;

                                android.widget.LinearLayout.LayoutParams imgLayoutParams;
                                imgLayoutParams = new android.widget.LinearLayout.LayoutParams(viewWidth, setSizeHeight);
                                imgLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                                imgLayoutParams.setMargins(0, topPadding_in_dp, 0, 0);

                                bannerImage.setLayoutParams(imgLayoutParams);
                                bannerImage.setBackgroundResource(R.mipmap.none_image);

                                String srcString = dataHashMap.get("v-adfile").toString();
                                imageLoader.displayImage(srcString, bannerImage, displayOptions, imageListener);

                                android.widget.LinearLayout.LayoutParams imgLayoutParams2;
                                // Landscape halves the bottom spacer's height.
                                imgLayoutParams2 = new android.widget.LinearLayout.LayoutParams(bottomSpaceImage.getWidth(), bottomSpaceImage.getHeight() / 2);

                                bottomSpaceImage.setLayoutParams(imgLayoutParams2);
                            }
                        }

                        bannerAdapter.notifyDataSetChanged();
                    } catch (Exception e) {

                    }
                }
            } else {
                pendingScroll = 0;
            }

            screenOrientation = Configuration.ORIENTATION_LANDSCAPE;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                viewWidth = onPageLayout.getHeight();
                pageIndex = onPageLayout.getWidth();
                pendingScroll = 1;

                if (novelPurchased == true && novelData != null) {
                    try {
                        HashMap<String, Object> jsonobj = (HashMap<String, Object>) novelData.get("novel");

                        String bannerState = jsonobj.get("viewer-banner-state").toString();

                        if (bannerState != null && bannerState.equals("1")) {
                            if (loadingLayout.getVisibility() == View.VISIBLE) {
                                Map<String, Object> objHashMap = (Map<String, Object>) jsonobj.get("viewer-banner");
                                Map<String, Object> dataHashMap = (Map<String, Object>) objHashMap.get("viewer-banner-data");

                                int imgHeight = Integer.valueOf(dataHashMap.get("v-adheight").toString());
                                int imgWidth = Integer.valueOf(dataHashMap.get("v-adwidth").toString());

                                Resources rsc = this.getApplicationContext().getResources();
                                int padding_in_dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 16, rsc.getDisplayMetrics());
                                int topPadding_in_dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, rsc.getDisplayMetrics());
                                int setSizeWidth = 0, setSizeHeight = 0;

                                if ((viewWidth - (padding_in_dp * 2)) < 2528) {
                                    setSizeWidth = viewWidth - (padding_in_dp * 2);
                                } else {
                                    setSizeWidth = 2528;
                                }

                                setSizeHeight = (setSizeWidth * imgHeight) / imgWidth;

                                android.widget.LinearLayout.LayoutParams imgLayoutParams;
                                imgLayoutParams = new android.widget.LinearLayout.LayoutParams(viewWidth, setSizeHeight);
                                imgLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                                imgLayoutParams.setMargins(0, topPadding_in_dp, 0, 0);

                                bannerImage.setLayoutParams(imgLayoutParams);
                                bannerImage.setBackgroundResource(R.mipmap.none_image);

                                String srcString = dataHashMap.get("v-adfile").toString();
                                imageLoader.displayImage(srcString, bannerImage, displayOptions, imageListener);

                                android.widget.LinearLayout.LayoutParams imgLayoutParams2;
                                // Portrait doubles the bottom spacer's height.
                                imgLayoutParams2 = new android.widget.LinearLayout.LayoutParams(bottomSpaceImage.getWidth(), bottomSpaceImage.getHeight() * 2);

                                bottomSpaceImage.setLayoutParams(imgLayoutParams2);
                            }
                        }

                        bannerAdapter.notifyDataSetChanged();
                    } catch (Exception e) {

                    }
                }
            } else {
                pendingScroll = 0;
            }

            screenOrientation = Configuration.ORIENTATION_PORTRAIT;
        }

        if (novelData != null) {
            layoutPages();
        }
    }

    @SuppressLint({"NewApi", "CutPasteId"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Finds views, wires listeners, and sets up image loading, speech and the phone listener,
        // then runs a first layoutPages with no episode. The episode itself is requested by
        // onResume, which runs next with novelData still null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewer_layout);

        loadingDialog = new ProgressDialog(ViewerActivity.this);

        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch ( PackageManager.NameNotFoundException nameNotFoundException ){
            nameNotFoundException.printStackTrace();
        }

        // FLAG_SECURE keeps the window content out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // 40 dp converted to pixels for the current density.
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

        // A click listener with no body still consumes taps on the speech panel, so they do not
        // reach the text below.
        ttsPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Stops speech with the same steps as the phone listener.
        speechButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                ttsPanel.setVisibility(View.GONE);
                tts.stop();
                speechState = 1;
                speaking = false;
            }
        });
		
		// Views are not measured yet in onCreate, so this reads 0. handleResult sets the working
		// value later.
		pageHeight = leftTextView.getHeight();

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        // A placeholder image while loading, for empty URIs and on failure, with memory and disk
        // caching and a rounding radius of 0.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.none_image)
                .showImageForEmptyUri(R.mipmap.none_image)
                .showImageOnFail(R.mipmap.none_image)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();

        phoneListener = new CallStateListener(ViewerActivity.this);
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        manager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        try {
        	bannerAdapter = new BannerAdapter(ViewerActivity.this, R.layout.custom_banner_data_view);
        	bannerList.setAdapter(bannerAdapter);
        } catch ( Exception e ) {
        }

        // On any error status the engine is shut down and tts set to null. On success, Korean is
        // used if available, then ko-KR, else the device default. Below API 15 no progress
        // listener can be set, so speech is disabled there.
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
                            ttsReady = false;

                            if (tts != null)
                                tts.shutdown();

                            tts = null;
                        } else {
                            try {
                                ttsReady = true;

                                Locale mLocale = new Locale("ko");
                                Locale localeKrOne = new Locale("ko", "KR");
                                Locale localeKr = Locale.getDefault();
                                if (tts.isLanguageAvailable(mLocale) == TextToSpeech.LANG_AVAILABLE)
                                    tts.setLanguage(Locale.KOREAN);
                                else if (tts.isLanguageAvailable(localeKrOne) == TextToSpeech.LANG_AVAILABLE)
                                    tts.setLanguage(Locale.KOREA);
                                else
                                    tts.setLanguage(localeKr);

                                if (Build.VERSION.SDK_INT >= 15) {
                                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                        @Override
                                        public void onDone(String utteranceId) {
                                            // Only speechState 0 turns the page when an utterance
                                            // ends. Every stop path sets 1, so a stopped utterance
                                            // never advances. The callback is not called on the
                                            // main thread, so the page turn goes through
                                            // ttsHandler.
                                            if (speechState == 0) {
                                                ttsHandler.sendEmptyMessage(0);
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
                                    ttsReady = false;

                                    if (tts != null)
                                        tts.shutdown();

                                    tts = null;
                                }
                            } catch (Exception e) {
                                ttsReady = false;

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

		// Splitter for leftTextView. The right splitter is made here only if two-page view is
		// already chosen.
		textSplitter = new TextJustifier();
        leftTextView.setTextSplitter(textSplitter);
        leftTextView.setScrvContainer(scrollView);
        textSplitter.setContext(getApplicationContext());

        if ( ViewerPrefs.getPageView(activity, dualPageMode) == 2 ) {
            subTextSplitter = new TextJustifier();
            rightTextView.setTextSplitter(subTextSplitter);
            rightTextView.setScrvContainer(scrollView);
            subTextSplitter.setContext(getApplicationContext());

            footerLayout.setVisibility(View.VISIBLE);
            gravityImage.setVisibility(View.VISIBLE);
        }

        // Reaching the bottom while not speaking, in single view: for long scroll text with the
        // last part unloaded, the part after the last loaded one is loaded; otherwise the menu bar
        // opens. Every bottom event deletes the auto bookmark except the one that loaded a part.
        scrollView.setScrollBottomListener(new CustemScroolView.ScrollEdgeListener() {
            @Override
            public void onEdgeReached(String edge) {

            	if ( edge.equals("bottom") ) {
            		
            		if ( !speaking ) {
                		if ( ViewerPrefs.getPageView(activity, dualPageMode) == 1 ) {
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

                    saveBookmark("del");
            	} else if ( edge.equals("top") ) {
            	}
            }
        });

        // Within 1500 px of the top with part 0 unloaded, the part before the first loaded one is
        // loaded. Within 1500 px of the bottom with the last part unloaded, the part after the
        // last loaded one is loaded. Every direction change saves the auto bookmark.
        scrollView.setScrollDirectionListener(new CustemScroolView.ScrollDirectionListener() {
			
			@Override
			public void onDirectionChanged(String direction) {

                int page = ViewerPrefs.getPage(activity);

                if ( isLongText && bookContent.length() >= 10000 && page != 1 ) {

                    if ( direction.equals("up") && scrollView.getScrollY() <= 1500 && pageLoadedFlags[0] == 0 && isLongText ) {
                        for ( int index = 1; index < pageLoadedFlags.length; index++ ) {
                            if ( pageLoadedFlags[index] == 1 ) {
                                loadSegment(index-1, "up", "onScrolledListener");
                                break;
                            }
                        }
                    }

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

                saveBookmark("add");
            }
		});

        bannerList.setOnScrollStateChangedListener(new HorizontalListView.OnScrollStateChangedListener() {
            @Override
            public void onScrollStateChanged(
                    HorizontalListView.OnScrollStateChangedListener.ScrollState state) {
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
        });

        // Each leftTextView redraw sends message 1, which closes the busy dialog and marks the
        // layout as done.
        leftTextView.setRedrawListener(new TextViewEx.RedrawListener() {

            @Override
            public void onRedrawn() {
                Message msg = uiHandler.obtainMessage();
                msg.what = 1;
                uiHandler.sendMessage(msg);
            }
        });

        bannerList.setOnItemClickListener(this);

        // A full-size keyboard detector added over the content; leftTextView redraws when the
        // keyboard hides.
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
        overlayView = findViewById(R.id.viewer_screen_lock_view);

        // Paged gestures: a drag of more than 50 px to the left goes forward and to the right goes
        // back. A tap in the left third goes back, the middle third opens the menu, and the right
        // third goes forward. Example: width 900, a tap at x 500 falls in (300, 600] and opens the
        // menu. In scroll mode every lift opens the menu.
        allContentLayout.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                int pureAction = event.getAction() & MotionEvent.ACTION_MASK;
                int viewMode = ViewerPrefs.getPage(activity);

                if ( ViewerPrefs.getPageView(activity, dualPageMode) == 2 ) {
                	viewMode = 1;
                }

                if ( action == MotionEvent.ACTION_DOWN ) {
                    touchStartX = event.getX();
                    scrollView.requestDisallowInterceptTouchEvent(false);
                } else if ( action == MotionEvent.ACTION_MOVE ) {

                } else if ( action == MotionEvent.ACTION_UP ) {
                	float dragX = touchStartX - event.getX();
                	
                	// swipe or tap on the left, middle or right third of the view
                	switch ( viewMode ) {
					case 1:
						if ( dragX > 50 ) {
							showNextPage();
                            return false;
						} else if ( dragX < -50 ) {
                            showPreviousPage();
                            return false;
                        } else {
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
                    // Lifting a second finger also opens the menu.
                    bottomBar.setVisibility(View.VISIBLE);
                    fadeView(bottomBar, true, null);
                }
                return true;
            }
        });

        ((LinearLayout) findViewById(R.id.ly_all_content)).setOnTouchListener(new OnTouchListener() {

			// Same gesture zones on the outer container, where the end banner lives. A right swipe
			// or a left-third tap returns from the banner to the text; every other gesture opens
			// the menu.
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {

	            int action = event.getAction();
	            int pureAction = event.getAction() & MotionEvent.ACTION_MASK;
	            int viewMode = ViewerPrefs.getPage(activity);

                if ( ViewerPrefs.getPageView(activity, dualPageMode) == 2 ) {
                	viewMode = 1;
                }

	            if ( action == MotionEvent.ACTION_DOWN ) {
	                touchStartX = event.getX();
	                scrollView.requestDisallowInterceptTouchEvent(false);
	            } else if ( action == MotionEvent.ACTION_MOVE ) {

	            } else if ( action == MotionEvent.ACTION_UP ) {

		            	float dragX = touchStartX - event.getX();
		            	
		            	switch ( viewMode ) {
						case 1:
							if ( dragX > 50 ) {
								scrollView.requestDisallowInterceptTouchEvent(true);
		                        bottomBar.setVisibility(View.VISIBLE);
		                        overlayMenuFragment.bindMenu(null);
		                        fadeView(bottomBar, true, null);
		                        return false;
							} else if ( dragX < -50 ) {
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
        // Any touch on the menu bar fades it out.
        bottomBar.setOnTouchListener(new OnTouchListener() {
        	
        	@Override
            public boolean onTouch(View v, MotionEvent event) {
        		fadeView(bottomBar, false, null);
        		return true;
        	}
        });

        // Tapping the lock overlay closes the series list through the same action path as the
        // menu.
        overlayView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Map<String,Object> getMap = new HashMap<String,Object>();
				getMap.put("action", "seriesListClose");
				loadValues(getMap);
			}
		});

        // The banner image returns to the caller with key moveUrl and the ad's link.
        bannerImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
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

        // Set after the listeners and after the earlier getPageView check in this method.
        // layoutPages, called next, sees the tablet value.
        dualPageMode = isTablet(getApplicationContext());

        bottomBar.setVisibility(View.GONE);

        // Self-auth is stored as "Y" on every start; an entry-view reply carrying mbSelfAuth
        // overwrites it.
        Prefs.putString(activity, "mbSelfAuth", "Y");

        // First layout with no episode loaded. novelData is null, so only pref-driven sizes, fonts
        // and colours are applied.
        layoutPages();
    }

    @Override
    protected void onDestroy() {
        // Passes the window's view tree to RecycleUtils, cancels running wallet and price
        // requests, shuts speech down and stops listening for calls.
        super.onDestroy();
        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        System.gc();

        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }

        if (priceTask != null && priceTask.getStatus() == AsyncTask.Status.RUNNING) {
            priceTask.cancel(true);
        }

        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }

    // A banner item logs the click in the background, then returns to the caller with key moveUrl
    // and a novel URL built from ApiConfig.mainUrl and the item's nvSrl.
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        new NovelClickLogTask().execute(position);

        Prefs.putInt(activity, "curNvSrl", 0);
        Prefs.putInt(activity, "curNeSrl", 0);

        String url = ApiConfig.mainUrl + "?menu=novel" + "&id=" + banners.get(position).nvSrl;
        Intent intent = new Intent();
        intent.putExtra("key", "moveUrl");
        intent.putExtra("url", url);
        setResult(android.app.Activity.RESULT_OK, intent);
        finish();
    }

    // The volume keys page or scroll only when the volume pref is on and nothing is being spoken;
    // otherwise they return false. Down goes forward and up goes back, and at either end they
    // toggle the menu bar. Back closes, in order, the series list, the dynamic fragment, the menu
    // bar, and finally the activity with a reload result.
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            HashMap<String, Object> updateParams = new HashMap<String, Object>();
            updateParams.put("updateOnly", "seekBar");
            Map<String, Object> novel = novelData != null ? (Map<String, Object>) novelData.get("novel") : null;
            Map<String, String> pics = novel != null ? (Map<String, String>) novel.get("pics") : null;
            if (novel != null) {
                if (speechEnabled && !speaking) {
                    int ordrSe = ViewerPrefs.getPage(activity);
                    int pageView = ViewerPrefs.getPageView(activity, dualPageMode);
                    if (pageView == 2) {
                        ordrSe = 1;
                    }

                    if (ordrSe == 1) {
                        int nextPositon = currentPage + 1;
                        if (pageView == 2) {
                            nextPositon = currentPage + 2;
                        }

                        if (nextPositon < pageCount) {
                            showNextPage();
                        } else {
                            if (bottomBar.getVisibility() == View.VISIBLE) {
                                bottomBar.setVisibility(View.GONE);
                            } else {
                                scrollView.requestDisallowInterceptTouchEvent(true);
                                bottomBar.setVisibility(View.VISIBLE);
                                overlayMenuFragment.bindMenu(null);
                                fadeView(bottomBar, true, null);
                                saveBookmark("del");
                            }
                        }

                    } else
                    {
                        int current = scrollView.getScrollY();
                        int scrollHeight = scrollView.getHeight();

                        // The scrollable range is the child's height minus the viewport; nextY is
                        // clamped to it. Example: a viewport of 1600 px moves by 400 px per key
                        // press.
                        int contentHeight = scrollView.getChildAt(0).getHeight() - scrollHeight;
                        int nextY = current + scrollHeight / 4;
                        if (nextY > contentHeight) {
                            nextY = contentHeight;
                        }

                        scrollView.scrollTo(0, nextY);
                        overlayMenuFragment.bindMenu(updateParams);
                    }
                    return true;
                } else {
                    return false;
                }
            } else {
                // Without an episode, a volume key starts another request.
                loadFromIntent();
                return false;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            Map<String, Object> novel = novelData != null ? (Map<String, Object>) novelData.get("novel") : null;
            Map<String, String> pics = novel != null ? (Map<String, String>) novel.get("pics") : null;
            if (novel != null) {
                if (speechEnabled && !speaking) {
                    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                    int ordrSe = ViewerPrefs.getPage(activity);
                    int pageView = ViewerPrefs.getPageView(activity, dualPageMode);
                    if (pageView == 2) {
                        ordrSe = 1;
                    }

                    HashMap<String, Object> updateParams = new HashMap<String, Object>();
                    updateParams.put("updateOnly", "seekBar");
                    if (ordrSe == 1)
                    {
                        if (currentPage <= 0) {
                            if (bottomBar.getVisibility() == View.VISIBLE) {
                                bottomBar.setVisibility(View.GONE);
                            } else {
                                scrollView.requestDisallowInterceptTouchEvent(true);
                                bottomBar.setVisibility(View.VISIBLE);
                                overlayMenuFragment.bindMenu(null);
                                fadeView(bottomBar, true, null);
                                saveBookmark("del");
                            }
                        } else {
                            showPreviousPage();
                        }

                    } else
                    {
                        int current = scrollView.getScrollY();
                        int scrollHeight = scrollView.getHeight();

                        // Moves up by a quarter of the viewport, stopping at 0.
                        int nextY = current - scrollHeight / 4;
                        if (nextY < 0) {
                            nextY = 0;
                        }

                        scrollView.scrollTo(0, nextY);
                        overlayMenuFragment.bindMenu(updateParams);
                    }
                    return true;
                } else {
                    return false;
                }
            } else {
                loadFromIntent();
                return false;
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {

            //시리즈 프래그먼트 열려있을때.
            if (overlayContainer.getX() != 0) {
                if (!seriesListFragment.isRequesting()) {
                    slideContentX(0.0f, 0.0f);
                    overlayView.setVisibility(View.GONE);
                }
                return true;
            }

            Fragment dynamic = this.getFragmentManager().findFragmentById(R.id.viwer_dynamic_frameLayout);
            if (dynamic != null) {
                String tag = dynamic.getTag();
                // Closing the settings fragment goes through message 2, so the new settings are
                // laid out under a busy dialog.
                if (tag.equals("setting")) {
                    Message msg = uiHandler.obtainMessage();
                    msg.what = 2;
                    uiHandler.sendMessage(msg);
                    return true;
                } else if (tag.equals("purchase") && novelData == null) {
                    super.onBackPressed();
                    overlayMenuFragment.bindMenu(null);
                    fadeView(dynamicFrame, false, null);
                    return true;
                } else {
                    overlayMenuFragment.bindMenu(null);
                }
                fadeView(dynamicFrame, false, null);
            } else {
                if (bottomBar.getVisibility() == View.VISIBLE) {
                    fadeView(bottomBar, false, null);
                } else {
                    Prefs.putInt(activity, "curNvSrl", 0);
                    Prefs.putInt(activity, "curNeSrl", 0);
                    Intent intent = new Intent();
                    intent.putExtra("key", "reload");
                    intent.putExtra("nvSrl", getIntent().getStringExtra("nvSrl"));
                    setResult(android.app.Activity.RESULT_OK, intent);
                    finish();
                    super.onBackPressed();
                    return false;
                }
            }
        }
        return false;
    }

    // Lists recommended novels. getView reads banners by position rather than the adapter's own
    // items, so the two lists must stay in step; handleResult adds every banner to both, and the
    // jumps clear both.
    private class BannerAdapter extends ArrayAdapter<BannerItem> {
        Typeface fn = Typeface.createFromAsset(getAssets(), "font/nanumgothic.ttf");
        Typeface bd = Typeface.createFromAsset(getAssets(), "font/nanumgothicbold.ttf");

        /**
         * Caches each child view lookup on first access.
         */
        private class ViewHolder {
            private RelativeLayout freeLayout = null;
            private TextView freeView = null;
            private TextView entryCountView = null;
            private TextView titleView = null;
            private TextView authorView = null;
            private TextView categoryView = null;
            private ImageView thumbView = null;
            private View rootView;

            public ViewHolder(View rootView) {
                this.rootView = rootView;
            }

            public RelativeLayout getFreeLayout() {
                if (freeLayout == null) {
                    freeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_free);
                }
                return freeLayout;
            }

            public TextView getFreeView() {
                if (freeView == null) {
                    freeView = (TextView) rootView.findViewById(R.id.tv_free);
                }
                return freeView;
            }

            public TextView getEntryCountView() {
                if (entryCountView == null) {
                    entryCountView = (TextView) rootView.findViewById(R.id.tv_entry_cnt);
                }
                return entryCountView;
            }

            public TextView getTitleView() {
                if (titleView == null) {
                    titleView = (TextView) rootView.findViewById(R.id.tv_novel_title);
                }
                return titleView;
            }

            public TextView getAuthorView() {
                if (authorView == null) {
                    authorView = (TextView) rootView.findViewById(R.id.tv_novel_author);
                }
                return authorView;
            }

            public TextView getCategoryView() {
                if (categoryView == null) {
                    categoryView = (TextView) rootView.findViewById(R.id.tv_novel_cate);
                }
                return categoryView;
            }

            public ImageView getThumbView() {
                if (thumbView == null) {
                    thumbView = (ImageView) rootView.findViewById(R.id.iv_novel);
                }
                return thumbView;
            }
        }

        private LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public BannerAdapter(Context context, int textViewResourceId) {
            super(context, R.layout.custom_banner_data_view, textViewResourceId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.custom_banner_data_view, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            RelativeLayout free_rl = holder.getFreeLayout();
            TextView freeTextView = holder.getFreeView();
            TextView entryCntTextView = holder.getEntryCountView();
            TextView novelTitle = holder.getTitleView();
            TextView novelAuthor = holder.getAuthorView();
            TextView novelCate = holder.getCategoryView();
            ImageView novelIV = holder.getThumbView();

            novelTitle.setText(banners.get(position).title);
            novelAuthor.setText(banners.get(position).author);

            String category = banners.get(position).mainCategory;
            String subCate = banners.get(position).subCategory;
            // A sub-category of "0" is left out; any other value is appended after a comma.
            if (!subCate.equals("0")) {
                category += ", " + subCate;
            }
            novelCate.setText(category);

            String free = banners.get(position).saleTxt;
            String freeCnt = banners.get(position).saleNum;

            // A saleTxt of "0" hides the sale badge. handleResult defaults missing sale fields to
            // "0".
            if (free.equals("0")) {
                free_rl.setVisibility(View.GONE);
            } else {
                free_rl.setVisibility(View.VISIBLE);
                freeTextView.setText(free);
                entryCntTextView.setText(freeCnt);
            }

            freeTextView.setTypeface(fn);
            entryCntTextView.setTypeface(fn);

            novelTitle.setTypeface(bd);
            novelAuthor.setTypeface(fn);
            novelCate.setTypeface(fn);

            imageLoader.displayImage(banners.get(position).cover, novelIV, displayOptions, imageListener);

            return convertView;
        }
    }

    // Posts a click log with the banner's nvSrl. It returns 10 if anything throws and 0 otherwise,
    // and passes the result to an empty hook.
    private class NovelClickLogTask extends AsyncTask<Integer, Integer, Integer> {
        public int result = 0;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Integer... position) {
            return sendClickLog(position);
        }

        protected Integer sendClickLog(Integer... position) {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("service", "novel.mobile");
                params.put("scope", "novel_viewer_click");
                params.put("nvSrl", banners.get(position[0]).nvSrl);
                params.put("UXID", getCookie("UXID"));
                params.put("deviceType", "A");

                Map<String, String> resultProp = new HashMap<String, String>();
                resultProp.put("errorCode", "");

                WebClient client = new WebClient(ApiConfig.logUrl);
                client.requestXmlArray("", params, resultProp, "item", "UTF-8");
            } catch (Exception e) {
                return 10;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer response) {
            onClickLogged(response);
        }

        protected void onClickLogged(Integer result) {

        }
    }

    @Override
    protected void onPause() {
        // Ends the IgawCommon session that onResume starts.
        super.onPause();
        IgawCommon.endSession();
    }

    @Override
    protected void onResume() {
        // With an episode loaded, lays the visible text out again. Long scroll text relays part 0
        // and every loaded text part; otherwise scroll mode relays part 0 and the picture-split
        // children. Without an episode it requests one from the intent extras, unless a failure
        // reply is pending while a fragment is open.
        IgawCommon.startSession(this);
        if (novelData != null) {
            int ordrSe = ViewerPrefs.getPage(activity);
            if (isLongText && bookContent.length() >= 10000 && ordrSe != 1) {
                Map<String, Object> novel = (Map<String, Object>) novelData.get("novel");
                Map<String, Object> pics = (Map<String, Object>) novel.get("pics");
                int status = pageLoadedFlags[0];
                // Part 0 is relaid only if it is currently loaded.
                if (status == 1) {
                    textSplitter.layoutText(pageParts.get(0).toString(), ordrSe, -1, pics);
                    if (textSplitter.getContentHeight() != 0) {
                        leftTextView.setHeight(textSplitter.getContentHeight());
                    }
                    leftTextView.setTextWrapped(pageParts.get(0).toString(), true);
                    pageLoadedFlags[0] = 1;
                }

                if (textSplitters.length > 1) {
                    for (int i = 1; i < pageParts.size(); i++) {
                        String[] current = pageParts.get(i).toString().split("!@#");
                        // 원격 이미지가 아닌, 이미 로드된 페이지만 다시 배치
                        boolean isRemotePic = current.length == 3 && current[0].equals("munpiapic")
                                && current[1].contains("http://");
                        if (!isRemotePic && pageLoadedFlags[i] == 1) {
                            TextViewEx tvex = (TextViewEx) findViewById(textIdBase + i);
                            textSplitters[i].layoutText(pageParts.get(i).toString(), ordrSe, 0, pics);
                            if (textSplitters[i].getContentHeight() != 0) {
                                tvex.setHeight(textSplitters[i].getContentHeight());
                            }
                            tvex.setTextWrapped(pageParts.get(i).toString(), true);
                        }
                    }
                }
            } else {
                // ordrSe 2 is scroll mode. It rebuilds the text with the postscript, splits long
                // text again (which resets the load flags), and relays the children that
                // handleResult made.
                if (ordrSe == 2) {
                    Map<String, Object> novel = (Map<String, Object>) novelData.get("novel");
                    Map<String, Object> pics = (Map<String, Object>) novel.get("pics");
                    novelContent = (String) novel.get("neContent");
                    if (novel.get("nePostscript") != null && novel.containsKey("nePostscript") && novel.get("nePostscript").toString().length() > 0) {
                        novelContent = novelContent.concat("\n\n\n").concat("\uc791\uac00\uc758 \ub9d0\n")
                                .concat(novel.get("nePostscript").toString());
                    }

                    bookContent = novelContent;
                    if (bookContent.length() >= 10000 && ordrSe != 1) {
                        pageParts = splitContentWithPics(bookContent);
                        pageLoadedFlags = new int[pageParts.size()];
                    }

                    String current[] = novelContent.split("\\{\\@PIC:", 2);
                    String emoticonBody[] = novelContent.split("\\{\\@PIC:");
                    String emoticonOva = "";
                    picCount = emoticonBody.length;
                    novelContent = emoticonBody[0];
                    textSplitter.layoutText(novelContent, ordrSe, -1, pics);
                    if (textSplitter.getContentHeight() != 0) {
                        leftTextView.setHeight(textSplitter.getContentHeight());
                    }
                    leftTextView.setTextWrapped(novelContent, true);

                    if (current.length > 1) {
                        emoticonOva = current[1];
                    }

                    if (textSplitters.length > 1) {
                        for (int i = 1; i < emoticonBody.length; i++) {
                            // Each child gets the text between its tag's closing brace and the
                            // next tag, as in handleResult.
                            current = emoticonOva.split("\\}", 2)[1].split("\\{\\@PIC:", 2);
                            TextViewEx tvex = (TextViewEx) findViewById(textIdBase + i);
                            textSplitters[i].layoutText(current[0], ordrSe, 0, pics);
                            if (ordrSe == 1) {
                                int height = tvex.getHeight();
                                tvex.setHeight(height);
                            } else {
                                if (textSplitters[i].getContentHeight() != 0) {
                                    int height = textSplitters[i].getContentHeight();
                                    tvex.setHeight(height);
                                }
                            }

                            tvex.setTextWrapped(current[0], true);
                            if (current.length > 1) {
                                emoticonOva = current[1];
                            }
                        }
                    }
                }
                if (subTextSplitter != null) {
                    rightTextView.setHasRedraw(true);
                }
            }
        } else {
            Fragment dynamic = this.getFragmentManager().findFragmentById(R.id.viwer_dynamic_frameLayout);
            if (failData == null || dynamic == null) {
                // An open fragment with no failure pending is closed before the new request.
                if (dynamic != null && failData == null) {
                    fadeView(dynamicFrame, false, null);
                }

                Bundle extras = getIntent().getExtras();
                String mode = "normal";
                String from = null;
                if (extras != null) {
                    // Uses the same extra rules as loadFromIntent.
                    Iterator<String> iter = extras.keySet().iterator();
                    String viewPage = Prefs.getString(activity, "viewPage");
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String val = (String) extras.get(key);

                        if (key.equals("from")) {
                            from = val;
                        } else if (viewPage.equals("yes")) {
                            Prefs.putString(activity, key, val);
                            this.requestParams.put(key, val);
                        } else {
                            if (key.equals("neSrl")) {
                                String neSrl = Prefs.getString(activity, "neSrl");
                                if (neSrl != null && neSrl.length() > 0 && !neSrl.equals("") && !val.equals(neSrl)) {
                                    this.requestParams.put(key, neSrl);
                                } else {
                                    Prefs.putString(activity, key, val);
                                    this.requestParams.put(key, val);
                                }
                            } else {
                                this.requestParams.put(key, val);
                            }
                        }
                    }
                }
                Prefs.putString(activity, "viewPage", "no");


                timeoutHandler.removeCallbacksAndMessages(null);
                timeoutHandler.sendEmptyMessageDelayed(1, timeoutMillis);
                new EntryViewTask().execute(mode, from, "");
            }
        }
        super.onResume();
    }

	// Sends a like (entry-good-new) for this episode with the session token. Success stores the
	// new neSumGood, rebinds the menu and shows data.msg in a custom toast; failure shows
	// data.message. A request that throws gives null, and then only the dialog closes.
	private class GoodTask
		extends AsyncTask<String, Integer, Map<String, Object>> {

		/**
		 * Its own busy dialog, separate from the activity's loadingDialog.
		 */
		private final ProgressDialog loadingDialog = new ProgressDialog(
			ViewerActivity.this);
		private String lastMessage = "";

		protected Map<String, Object> requestGood(String... resources) {
			try {
				HashMap<String, Object> novel = (HashMap<String, Object>) novelData
					.get("novel");
				Map<String, String> params = new HashMap<String, String>();
				params.put("service", "novel.mobile");
				params.put("scope", "entry-good-new");
				params.put("nvSrl", (String) novel.get("nvSrl"));
				params.put("neSrl", (String) novel.get("neSrl"));
				params.put("UXID", getCookie("UXID"));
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

		protected void showGoodResult(Map<String, Object> returnCode) {
			if (loadingDialog.isShowing())
				loadingDialog.dismiss();

			if (returnCode != null) {
				Map<String, Object> data = (Map<String, Object>) returnCode
					.get("data");
				Map<String, Object> result = (Map<String, Object>) data
					.get("result");
				Toast toast = null;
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
					toast.setGravity(Gravity.CENTER, 0, 0);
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
					toast.setGravity(Gravity.CENTER, 0, 0);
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

	// Subscribes to the novel (prefer-subscribe). Success sets isPrefer to "1" and shows
	// result.message; fail shows data.message. It also sends uiHandler message 1, which closes the
	// activity's busy dialog if it is up.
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
				params.put("UXID", getCookie("UXID"));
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
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			Message msg = uiHandler.obtainMessage();
			msg.what = 1;
			uiHandler.sendMessage(msg);

			if (returnCode != null) {
				Map<String, Object> data = (Map<String, Object>) returnCode
					.get("data");
				Map<String, Object> result = (Map<String, Object>) data
					.get("result");
				String message = "";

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
				toast.setGravity(Gravity.CENTER, 0, 0);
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

	/** *********************************************************************************************************/
	// Holds the raw reply in response and returns the input array, or null if anything threw.
	private class EntryViewTask extends AsyncTask<String, Void, String[]> {	
		private int retryCount = 0;
		
		/**
		 * Parsed reply. It stays null if the request threw, in which case handleResult does
		 * nothing and the timeout dialog appears once timeoutMillis passes.
		 */
		private Map<String, Object> response = null;

		/**
		 * Builds the entry-view request from requestParams; a "jump" call overrides neSrl with its
		 * third argument. The ids are saved to Prefs before sending, so a missing or non-numeric
		 * id throws there and the call returns null.
		 */
		protected String[] requestEntryView(String... parameter) {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("service", "novel.mobile");
				params.put("scope", "entry-view");
				params.put("UXID", getCookie("UXID"));
				params.put("deviceType", "A");
				// novelSrl and episodeSrl are taken from requestParams here and kept for PriceTask
				// and the overlap check.
				for (String key : requestParams.keySet()) {
					params.put(key, (String) requestParams.get(key));
					if (key.equals("nvSrl")) {
						novelSrl = (String) requestParams.get(key);
					}
					if (key.equals("neSrl")) {
						episodeSrl = (String) requestParams.get(key);
					}
				}

				if (parameter[0].equals("jump")) {
					params.put("neSrl", parameter[2]);
					episodeSrl = parameter[2];
				}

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
		protected String[] doInBackground(String... options) {
			return requestEntryView(options);
		}
		
		@Override
		protected void onPostExecute(String[] options) {
			handleResult(options);
		}
		
		@Override
		protected void onPreExecute() {
			// Resets the paging state and failData before every request, and shows a busy dialog
			// unless one is already up.
			currentPage = 0;
		    pageCount = 0;		    
		    pageHeight = 0;
		    failData = null;
		    
	        if (! loadingDialog.isShowing()) {
		    	loadingDialog = ProgressDialog.show(ViewerActivity.this, "\ucc98\ub9ac \uc911...", "\uc7a0\uc2dc\ub9cc \uae30\ub2e4\ub824 \uc8fc\uc2ed\uc2dc\uc624.");
		    }
		}
		
		// Lays out the loaded episode, or shows the purchase / error dialogs.
		protected void handleResult(String... options) {			
			if (this.response != null) {
				// Any reply closes the timeout dialog if it is up.
				if (currentDialog != null) {
					currentDialog.dismiss();
					currentDialog = null;
				}
				
				if (loginErrorShown == true) {
					cachedResult = response;
				}
				
				timeoutHandler.removeCallbacksAndMessages(null);
				// Default error text. It is used when the result is neither success nor a failure
				// handled below, and success clears it.
				String hasError = "\ubcfc \uc218 \uc5c6\ub294 \ud398\uc774\uc9c0\uc785\ub2c8\ub2e4.";
				
				if (this.response.get("result").toString().equals("success") == true) {
					ViewerActivity.this.novelPurchased = true;
					
					new ViewLogTask().execute();
                    
					int innerPage = ViewerPrefs.getPage(activity);
					int innerPageView = ViewerPrefs.getPageView(activity, dualPageMode);
					
					// contentLayout is rebuilt from scratch: only leftTextView stays, and the
					// children are added again below.
					contentLayout.removeAllViews();
					contentLayout.addView(leftTextView);
					
				    // The system orientation becomes the baseline that onConfigurationChanged
				    // compares against.
				    Configuration config = Resources.getSystem().getConfiguration();
				    screenOrientation = config.orientation;
				    			    
					// The page area's size is measured now, after the first layout pass: pageIndex
					// gets its height and viewWidth its width.
					pageIndex = onPageLayout.getHeight();
					viewWidth =  onPageLayout.getWidth();
					
					pendingScroll = -1;
				    
				    // Two-page view keeps only rightTextView in the footer.
				    if (ViewerPrefs.getPageView(activity,dualPageMode) == 2){
				    	footerLayout.removeAllViews();
				    	footerLayout.addView(rightTextView);
				    }
				    
					novelData = (Map<String, Object>) this.response.get("data");
					Map<String, Object> novel = (Map<String, Object>) novelData.get("novel");
					sessionSign = novel.get("token").toString();
					Map<String, Object> pics = (Map<String, Object>) novel.get("pics");
					
					if (novel.containsKey("mbSelfAuth")) {
						Prefs.putString(activity, "mbSelfAuth", novel.get("mbSelfAuth").toString());
					}

					novelContent = (String) novel.get("neContent");

					// Reads pic1 to pic(n-1) from a map of n entries, so slot k-1 holds picture k.
					// The keys inside carry the same suffix, for example src2, width2 and height2
					// in pic2.
					if (pics != null) {
						imageUrls = new String[pics.size() - 1];
						imageSizes = new String[pics.size() - 1][2];
						for(Integer index = 1; index < pics.size(); index++) {
							Map<String, Object> picInfo = (Map<String, Object>) pics.get("pic" + index);
							imageUrls[index-1] = picInfo.get("src" + index).toString();
							imageSizes[index-1][0] = picInfo.get("width" + index).toString();
							imageSizes[index-1][1] = picInfo.get("height" + index).toString();
						}
					} else {
						// Without pics, the picture tags are removed from the text.
						novelContent = novelContent.replaceAll("\\{@PIC:.*\\}", "");
						imageUrls = null;
					}
					
					if (novel.containsKey("nePostscript") && novel.get("nePostscript").toString().length() > 0) {
						novelContent = novelContent.concat("\n\n\n").concat("\uc791\uac00\uc758 \ub9d0\n").concat(novel.get("nePostscript").toString());
					}
					
					bookContent = novelContent;
					leftTextView.setVisibility(View.VISIBLE);
					
					if (innerPageView == 2) {
						rightTextView.setVisibility(View.VISIBLE);
						innerPage = 1;
					}
                    
					// Content of 10000 characters or more in scroll mode is split into parts
					// loaded on demand; pageLoadedFlags holds one flag per part. Other content
					// keeps no parts of the last episode.
					if (bookContent.length() >= 10000 && innerPage != 1) {
						pageParts = splitContentWithPics(bookContent);
						pageLoadedFlags = new int[pageParts.size()];
					} else {
						pageParts = null;
					}
					
					// imageNames holds the text before the first tag and the rest; tempArray holds
					// every piece between tags.
					String[] imageNames = novelContent.split("\\{\\@PIC:",2);
					String[] tempArray = null;
					tempArray = novelContent.split("\\{\\@PIC:");
					picCount = tempArray.length;
					
					int childVisibility;
					// Scroll mode shows the picture children and keeps only the first piece for
					// leftTextView. Paged mode keeps the children hidden and pages the full text.
					if (innerPage == 2) {				
						novelContent = tempArray[0];
						childVisibility = View.VISIBLE;
					} 
					else {
						novelContent = (String) novel.get("neContent");
						childVisibility = View.GONE;
					}
										
					textSplitter.setWidth(leftTextView.getWidth());
					// 40 px of the page height is kept free; pageHeight gets the same reduction. The
					// page, not the text column, which still has the last episode's height here.
					textSplitter.setHeight(pageIndex-40);
					pageHeight = pageIndex-40; 	
					
					// Paged: one layoutText of the whole text gives the count and the first page.
					// The right splitter is laid out the same way and then placed on page
					// currentPage + 1, which is 1 because currentPage was reset.
					if (innerPage == 1) {
						String[] result = textSplitter.layoutText(bookContent, innerPage, -1, pics);
						pageCount = Integer.valueOf(result[0]);
						leftTextView.setHeight(pageIndex-40);
						leftTextView.setTextWrapped(result[1], true);
						if (subTextSplitter != null) {
							subTextSplitter.setWidth(leftTextView.getWidth());
							subTextSplitter.setHeight(pageHeight);
							String[] result2 = subTextSplitter.layoutText(bookContent, innerPage, -1, pics);
							rightTextView.setHeight(pageIndex-40);
							rightTextView.setTextWrapped(result2[1], true);
							subTextSplitter.relayout(innerPage, currentPage + 1, 0, pics);
							rightTextView.setHasRedraw(true);
						}
					} 
					else {						
						// Long scroll text: only part 0 is laid out now and its height stored;
						// buildPageViews adds the other parts below.
						if (bookContent.length() >= 10000 && innerPage != 1) {
							textSplitter.layoutText(pageParts.get(0).toString(), innerPage, -1, pics);
							
							if (textSplitter.getContentHeight() != 0) {
							    leftTextView.setHeight(textSplitter.getContentHeight());
							}
							
							leftTextView.setTextWrapped(pageParts.get(0).toString(), true);
							pageLoadedFlags[0] = 1;
							
							HashMap<String, String> param = new HashMap<String, String>();
							param.put("nvSrl", novel.get("nvSrl").toString());
							param.put("neSrl", novel.get("neSrl").toString());
							param.put("splitIdx", Integer.toString(0));
							param.put("height", Integer.toString(textSplitter.getContentHeight()));
							bookmarkStore.saveEbookHeight(param);
						} 
						else {
							textSplitter.layoutText(novelContent, innerPage, -1, pics);

							if (textSplitter.getContentHeight() != 0) {
							    leftTextView.setHeight(textSplitter.getContentHeight());
							}
							leftTextView.setTextWrapped(novelContent, true);
						}
					}
					
					textSplitter.relayout(innerPage, currentPage, 0, pics);
					leftTextView.setHasRedraw(true);
					
					// Otherwise the children are built here: for each tag one picture view and one
					// text view, with ids 1 to picCount - 1.
					if (bookContent.length() >= 10000 && innerPage != 1) {
						buildPageViews(novel);
					} else {	
						leftOverlay.removeAllViews();
						bottomOverlay.removeAllViews();
						pageImageLeftLayout.removeAllViews();
						String bodyText = null;
						if (imageNames.length > 1) {
							bodyText = imageNames[1];
						}
						
						int selectedFont = ViewerPrefs.getFont(activity);
						Typeface typeface = Typeface.DEFAULT;
						
						if (selectedFont == 1) {
							typeface = Typeface.createFromAsset(getAssets(), "font/nanumgothic.ttf");
						} 
						else if (selectedFont == 2) {
							typeface = Typeface.createFromAsset(getAssets(), "font/nanummyoungjo.ttf");
						}					
						
						textSplitters = new TextJustifier[tempArray.length];
						novelContent = imageNames[0];
						// Running start height for each text child: part 0's height plus every
						// picture and text child above it.
						int yAxis = textSplitter.getContentHeight();
						
						int margin = ViewerPrefs.getMarginSize(activity);
						int margin2 = 10;
						float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, getApplicationContext().getResources().getDisplayMetrics());
						float px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin2, getApplicationContext().getResources().getDisplayMetrics());
						// Text child width is the page width (halved in two-page view) minus twice
						// the side margin; the side margin is 10 dp in two-page view.
						int pageWidth = onPageLayout.getWidth();
						if (ViewerPrefs.getPageView(activity, dualPageMode) == 2) {
							margin2 = (int) px2*2;
							pageWidth = pageWidth / 2;
						} else {
							margin2 = (int) px*2;
						}
						
						int orginalWidth = (pageWidth-margin2);
						LinearLayout.LayoutParams params;
						
						// the smaller of the text width and the content height bounds the picture width
						int maxWidth = leftTextView.getWidth() < contentLayout.getHeight() ? leftTextView.getWidth() : contentLayout.getHeight();
						for(int i = 1; i < tempArray.length; i++) {
							int imgHeight = 0;
							
					        if (imageUrls != null){
					        	int imgWidth;
					        	int srcHeight = Integer.valueOf(imageSizes[i-1][1]);
					        	int srcWidth = Integer.valueOf(imageSizes[i-1][0]);
					        	
					        	// scale the picture to the available width, capped by the stored "maxSize" (in dp)
								if (Integer.valueOf(imageSizes[i-1][0]) > maxWidth) {
									// Width is clamped to maxWidth and height scaled by integer
									// division: a 1200x800 picture with maxWidth 1000 becomes
									// 1000x666. A stored width of 0 throws ArithmeticException.
									imgHeight = Integer.valueOf(imageSizes[i-1][1]) * maxWidth / Integer.valueOf(imageSizes[i-1][0]);
									imgWidth = maxWidth;
								} 
								else if (srcHeight > Prefs.getInt(getApplicationContext(), "maxSize") && Prefs.getInt(getApplicationContext(), "maxSize") > 0) {
									DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
									imgHeight = Math.round(Prefs.getInt(getApplicationContext(), "maxSize") / (dm.xdpi / 160.0F));
									imgWidth = srcWidth * imgHeight / srcHeight;
								}
								else {
									// Otherwise the picture is fitted to maxWidth and capped as
									// above if it is still too tall.
									int scaledHeight = Integer.valueOf(imageSizes[i-1][1]) * maxWidth / Integer.valueOf(imageSizes[i-1][0]);
									
									if (scaledHeight > Prefs.getInt(getApplicationContext(), "maxSize") && Prefs.getInt(getApplicationContext(), "maxSize") > 0) {
										DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
										imgHeight = Math.round(Prefs.getInt(getApplicationContext(), "maxSize") / (dm.xdpi / 160.0F));
										imgWidth = imgHeight * maxWidth / scaledHeight;
									}
									else {
										imgHeight = scaledHeight;
										imgWidth = maxWidth;
									}
								}
							
								ImageView img = new ImageView(activity);
								
								img.setLayoutParams(params = new LinearLayout.LayoutParams(imgWidth, imgHeight));
								img.setId(imageIdBase + i);

								img.setVisibility(childVisibility);
							    img.setBackgroundResource(R.mipmap.none_image);
							    // A protocol-relative URL becomes an http one.
							    imageLoader.displayImage(imageUrls[i-1].replaceFirst("^//", "http://"), img, displayOptions, imageListener);
								contentLayout.addView(img);						
							}
							// Without imageUrls the height stays 0 and no picture view is added,
							// but the text child still is.
							yAxis += imgHeight;
							// bodyText is the text after the current tag. The piece after its
							// closing brace up to the next tag is this child's text, and the
							// remainder becomes the next bodyText.
							String[] content = bodyText.split("\\}",2)[1].split("\\{\\@PIC:",2);
							
							TextViewEx textView = new TextViewEx(activity);
							
							if (innerPageView == 1) {
								params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								params.setMargins((int) px, 0, (int) px, 0);
							} else {
								params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								params.setMargins((int) px2, 0, (int) px2, 0);
							}

							textView.setLayoutParams(params);			
							textView.setId(textIdBase + i);
							textView.setVisibility(childVisibility);
							
							textView.setStartHeight(yAxis);
							textSplitters[i] = new TextJustifier();
							textView.setTextSplitter(textSplitters[i]);
							textView.setScrvContainer(scrollView);
							
							// textview
							TextView tmpText = new TextView(activity);
							tmpText.setTypeface(typeface);
							tmpText.setTextSize(ViewerPrefs.getTextSize(activity));
							tmpText.setLineSpacing(0.0f, ViewerPrefs.getLineGap(activity));
							
							// paint
							Paint p = new Paint();
							p.setColor(ViewerPrefs.getTextColor(activity));
							p.setTypeface(typeface);
						    p.setTextSize(tmpText.getTextSize());
						    p.setFlags(Paint.ANTI_ALIAS_FLAG);
						    
							textSplitters[i].setWidth(orginalWidth <= 0 ? leftTextView.getWidth() : orginalWidth);
							textSplitters[i].setHeight(leftTextView.getHeight());
							textSplitters[i].setPaint(p);
							textSplitters[i].setLineHeight(tmpText.getLineHeight());
							textSplitters[i].layoutText(content[0], innerPage, 0, pics);
							
							// Paged mode keeps the hidden child's current height; scroll mode
							// sizes it to its content.
							if (innerPage == 1) {
								int textHeight = textView.getHeight();
								textView.setHeight(textHeight);
							} 
							else {
								if (textSplitters[i].getContentHeight() != 0) {
									int textHeight = textSplitters[i].getContentHeight();
									textView.setHeight(textHeight);
								}
							}
							
							textView.setTextWrapped(content[0], true);
							textView.setTypeface(typeface);
							textView.setTextSize(ViewerPrefs.getTextSize(activity));
							textView.setLineSpacing(0.0f, ViewerPrefs.getLineGap(activity));
							textView.setTextColor(ViewerPrefs.getUseTextColor(activity) == 1 ? ViewerPrefs.getUserTextColor(activity) : ViewerPrefs.getTextColor(activity));
							contentLayout.addView(textView);
							yAxis += textSplitters[i].getContentHeight();
							
							if (content.length > 1) {
								bodyText = content[1];
							} 
						}						
					}
					
					// A new episode starts at the top; a bookmark may move it 100 ms later.
					scrollView.scrollTo(0, 0);

					HashMap<String, String> param = new HashMap<String, String>();
					param.put("nvSrl", novel.get("nvSrl").toString());
					param.put("neSrl", novel.get("neSrl").toString());
					param.put("bookmarkType", "passivity");
					param.put("uxid", getCookie("UXID"));
					
					HashMap<String, String> param2 = new HashMap<String, String>();
					param2.put("nvSrl", novel.get("nvSrl").toString());
					param2.put("neSrl", novel.get("neSrl").toString());
					param2.put("bookmarkType", "auto");
					param2.put("uxid", getCookie("UXID"));
					
					// Local auto bookmark for this episode and this UXID, or null.
					Map<String, String> bookmark = bookmarkStore.getBookmark(param2);
					overlayMenuFragment.bindMenu(null);
					
					startOffset = "";
					int nextOffset = -1;
					int nextFontSize = -1;
					int SYNC_BOOKMARK = 0;
					
					// Server offset and font size from the reply. Each stays -1 when absent or
					// empty.
					if (novel.containsKey("offset") == true) {
						if (novel.get("offset").toString() != null && novel.get("offset").toString().equals("") == false) {
							nextOffset = Integer.valueOf(novel.get("offset").toString());
						}
						
						if (novel.get("font_size").toString() != null && novel.get("font_size").toString().equals("") == false) {
							nextFontSize = Integer.valueOf(novel.get("font_size").toString());
						}
					}
					
					// resume from the server offset or the local auto bookmark, whichever applies
					if (nextOffset > 0) {
						boolean applyServer = true;
						if (bookmark != null) {
							if (nextOffset <= Integer.parseInt(bookmark.get("offset"))) {
								if (bookmark.get("neSrl").equals(novel.get("neSrl")) == false) applyServer = false; 
								if (bookmark.get("font_size").equals(Integer.toString(ViewerPrefs.getTextSize(ViewerActivity.this))) == false) applyServer = false;
								
								if (applyServer == true) {
									startOffset = bookmark.get("offset");
									SYNC_BOOKMARK = 1;
								}
							} 
							else if (nextFontSize != ViewerPrefs.getTextSize(ViewerActivity.this)) applyServer = false;
							else {
								startOffset = String.valueOf(nextOffset);
								SYNC_BOOKMARK = 1;
							}
						}
						else {
							if (nextFontSize != ViewerPrefs.getTextSize(ViewerActivity.this)) applyServer = false;
							else {
								startOffset = String.valueOf(nextOffset);
								SYNC_BOOKMARK = 1;
							}
						}
					}
					else {
						// No server offset: only a local bookmark for this episode at the current
						// font size applies.
						if (bookmark != null) {
							boolean applyServer = true;
							
							if (bookmark.get("neSrl").equals(novel.get("neSrl")) == false) {
								applyServer = false; 
							}
							
							if (bookmark.get("font_size").equals(Integer.toString(ViewerPrefs.getTextSize(ViewerActivity.this))) == false) {
								applyServer = false;
							}
							
							if (applyServer == true) {
								startOffset = bookmark.get("offset");
								SYNC_BOOKMARK = 1;
							}
						}
					}

					if (SYNC_BOOKMARK == 1) {
						// Long scroll text: find the part holding the offset from the stored
						// heights and load it, and the next part too when the part is a picture,
						// then scroll inside it. Otherwise page or scroll straight to the offset
						// after 100 ms.
						if (bookContent.length() >= 10000 && innerPage != 1) {
							int[][] ebookHeightArray = bookmarkStore.getEbookHeights(novel.get("nvSrl").toString(),novel.get("neSrl").toString());
							String nextOffsetStr = "null";
							
							if (novel.get("ebookHArray").toString() != null && novel.get("ebookHArray").toString().equals("") == false) {
								nextOffsetStr = novel.get("ebookHArray").toString();
							}
							
							String[] bookmarkEbookArray = nextOffsetStr.split(";");

							if (ebookHeightArray.length < bookmarkEbookArray.length && nextOffsetStr.equals("null") == false) {
								ebookHeightArray = new int[nextOffsetStr.split(";").length][2];
								String[] ebookInfo = nextOffsetStr.split(";");

								for (int i = 0; i < ebookInfo.length; i++) {
									String[] sEbookInfo = ebookInfo[i].split("_");
									ebookHeightArray[i][0] = Integer.valueOf(sEbookInfo[0]);
									ebookHeightArray[i][1] = Integer.valueOf(sEbookInfo[1]);
								}
							}		
							
							// When the offset lies past part 0, part 0 is hidden and cumulative
							// heights are walked until their sum reaches the offset. scrollTarget
							// is the offset minus the heights before that part. Example: heights
							// 3000 and 2500 with offset 4000 land in part 1 at 1000.
							if (ebookHeightArray[0][0] < Integer.valueOf(startOffset)) {
								leftTextView.setVisibility(View.GONE);
								pageLoadedFlags[0] = 0;
								
								int instartOffset = Integer.parseInt(startOffset);
								int tStartOffset = 0;
								int tTmp = 0;
								
								for (int i = 0; i < ebookHeightArray.length; i++) {
									tTmp = tStartOffset; 
									tStartOffset += ebookHeightArray[i][0];
									if ((instartOffset - tStartOffset) <= 0) {
										scrollPending = true;
										scrollTarget = instartOffset - tTmp;
										
										loadSegment(i, "down", "bookmarkPro");
										String tempPics[] = pageParts.get(i).toString().split("!@#");
										
										if (i+1 < ebookHeightArray.length) {
											if (tempPics.length == 3 && tempPics[0].equals("munpiapic") && tempPics[1].contains("http://")) {
												loadSegment(i+1, "down", "bookmarkPro");
											}
										}
										
										// Pushing i past the end stops the walk.
										i = ebookHeightArray.length + 1;
									}
								}
							}
							else {
								scrollTarget = Integer.parseInt(startOffset);
							}
							
							Handler handler = new Handler();

					        handler.postDelayed(new Runnable() {
					            @Override
					            public void run() {
					            	scrollView.scrollTo(0, Math.abs(scrollTarget));
					            }
					        }, 100);
						} 
						else {
							Handler handler = new Handler();

					        handler.postDelayed(new Runnable() {
					            @Override
					            public void run() {
					            	int innerPage = ViewerPrefs.getPage(activity);
					            	int innerPageView = ViewerPrefs.getPageView(activity, dualPageMode);

					            	if (innerPageView == 2) {
					            		innerPage = 1;
					            	}

					                // Paged: the page is the offset divided by the page height,
					                // moved down to an even page in two-page view, then laid out
					                // as in showNextPage. Example: offset 5400 with height 1800
					                // gives page 3, which becomes 2 in two-page view.
					                if (innerPage == 1) {
					                	currentPage = Integer.parseInt(startOffset) / onPageLayout.getHeight();
										
										// two-page view always starts on an even page
										if (currentPage % 2 == 1 && innerPageView == 2) {
											if (currentPage <= 0) {
												currentPage = 0;
											} 
											else {
												currentPage = currentPage-1;
											}
										}

										String[] result = textSplitter.layoutText(bookContent, innerPage, currentPage, pics);
										pageCount = Integer.valueOf(result[0]);	
										
										if (innerPageView == 1) {
											loadSegment(textSplitter.getPagePic(currentPage), null, "center");
										}
										
										leftTextView.setTextWrapped(result[1], true);
										leftTextView.setHeight(leftTextView.getHeight());
										
										if (innerPageView == 2) {
											String[] result2 = subTextSplitter.layoutText(bookContent, innerPage, currentPage + 1, pics);
											loadSegment(textSplitter.getPagePic(currentPage), subTextSplitter.getPagePic(currentPage + 1), "right");
											
											rightTextView.setTextWrapped(result2[1], true);
											rightTextView.setHeight(rightTextView.getHeight());										
										}
					                }
					                else {
					                	scrollView.scrollTo(0, Integer.parseInt(startOffset));
					                }
					            }
					        }, 100);
						}
					} 
					else {
						// No bookmark: place the first page's pictures if the reply has any.
						if (pics != null){
							if (ViewerPrefs.getPageView(activity, dualPageMode) == 1) {
								loadSegment(textSplitter.getPagePic(currentPage), null, "center");
							} 
							else {
								loadSegment(textSplitter.getPagePic(currentPage), subTextSplitter.getPagePic(currentPage + 1), "right");
							}							
						}
					}
					
					fadeView(dynamicFrame, false, null);
					fadeView(bottomBar, false, null);
					
					// The guide starts at most once per activity, and only while guide2 is unset
					// and viewCnt is below 2.
					if (!Prefs.getBoolean(activity, "guide2") && guideShownFlag == 0 && Prefs.getInt(activity, "viewCnt") < 2) {
						Intent intent2 = new Intent(getApplicationContext(), ViewerActivityGuide.class);
						startActivity(intent2);
						guideShownFlag = 1;
					}
					
					leftTextView.setVisibility(View.VISIBLE);
					
					// viewer-state "0" marks the episode as not purchased, which suppresses the
					// end banner. viewer-banner-state "0" hides the banner image.
					// viewer-novel-state "1", with a viewer-novel map, shows the recommendation
					// list.
					Map<String, Object> viewerNovel1 = (Map<String, Object>) novel.get("viewer-novel");
					String viewerState = novel.get("viewer-state").toString();
					String viewerBannerState = novel.get("viewer-banner-state").toString();
					String viewerNovelState = novel.get("viewer-novel-state").toString();
					
					if (viewerState.equals("0")) {
						ViewerActivity.this.novelPurchased = false;
					}
					
					if (bookContent.length() < 10000 && innerPage != 1) {
						if (ViewerActivity.this.novelPurchased == true) {
							loadingLayout.setVisibility(View.VISIBLE);
						}
					}
					
					Resources r = getApplicationContext().getResources();
					
					if (viewerBannerState.equals("0")) {
						bannerImage.setVisibility(View.GONE);
						
						int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, r.getDisplayMetrics());
						int py = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, r.getDisplayMetrics());
						
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.setMargins(px, py, 0, 0);
						bannerTextView.setLayoutParams(lp);
					}
					else {
						Map<String, Object> viewerBannerMap = (Map<String, Object>) novel.get("viewer-banner");
						Map<String, Object> viewerBannerData = (Map<String, Object>) viewerBannerMap.get("viewer-banner-data");		
						
						bannerImage.setVisibility(View.VISIBLE);
						
						int bpHeight = Integer.valueOf(viewerBannerData.get("v-adheight").toString()); 
						int bpWidth = Integer.valueOf(viewerBannerData.get("v-adwidth").toString()); 
						 
						int img16px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 16, r.getDisplayMetrics());
						int img20px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, r.getDisplayMetrics());
						
						int tmpPageHeight = 0;
						// Width is the scroll view minus both 16-pixel paddings, capped at 2528;
						// the height keeps the ad's ratio, and the top margin is 52 dp.
						int bannerWidth = scrollView.getWidth() - (img16px*2) < 2528 ? scrollView.getWidth() - (img16px*2) : 2528;
						tmpPageHeight = (bannerWidth*bpHeight) / bpWidth;
	
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(bannerWidth, tmpPageHeight);
						lp.gravity = Gravity.CENTER_HORIZONTAL;
						lp.setMargins(0, img20px, 0, 0 );
						bannerImage.setLayoutParams(lp);
					    bannerImage.setBackgroundResource(R.mipmap.none_image);
					    imageLoader.displayImage(viewerBannerData.get("v-adfile").toString(), bannerImage, displayOptions, imageListener);												
						
						// banner text
						int px2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, r.getDisplayMetrics());
						int py2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, r.getDisplayMetrics());
						LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						lp2.setMargins(px2, py2, 0, 0);
						bannerTextView.setLayoutParams(lp2);
					}
										
					if (viewerNovel1 != null && viewerNovelState.equals("1")) {
						bannerTextView.setVisibility(View.VISIBLE);
						bannerList.setVisibility(View.VISIBLE);

						Map<String, Object> viewerNovelArray = (Map<String, Object>) novel.get("viewer-novel");
						Map<String, Object> viewerInformations = null;
						String viewerTitle = null;
						String  viewerAuthor = null;
						String viewerNvSrl = null;
						String viewerMain = null;
						String viewerSub = null;
						String viewerCover = null;
						String viewerSaleTxt = null;
						String viewerSaleNum = null;
						
						// Items 1 to bCount-1 are read, and bCount is capped at 16, so at most 15
						// are shown.
						int bCount = viewerNovelArray.size();
						if (bCount > 16) {
							bCount = 16;
						}
					
						for (int i = 1; i < bCount; i++) {
							viewerInformations = (Map<String, Object>) viewerNovelArray.get("viewer-novel-data"+i);
							viewerNvSrl = viewerInformations.get("v-nvsrl" + i).toString();
							viewerAuthor = viewerInformations.get("v-author" + i).toString();
							viewerTitle = viewerInformations.get("v-title" + i).toString();
							viewerMain = viewerInformations.get("v-main" + i).toString();
							viewerSub = viewerInformations.get("v-sub" + i).toString();
							viewerCover = viewerInformations.get("v-cover" + i).toString();
							viewerSaleTxt = viewerInformations.get("v-sale-txt" + i) == null ? "0" : viewerInformations.get("v-sale-txt" + i).toString();											
							viewerSaleNum = viewerInformations.get("v-sale-num" + i) == null ? "0" : viewerInformations.get("v-sale-num" + i).toString();
							
							BannerItem banner = new BannerItem();
							banner.nvSrl = viewerNvSrl;
							banner.author = viewerAuthor;
							banner.title = viewerTitle;
							banner.mainCategory = viewerMain;
							banner.subCategory = viewerSub;
							banner.cover = viewerCover;
							banner.saleTxt = viewerSaleTxt;
							banner.saleNum = viewerSaleNum;
						
							banners.add(banner);
						}

						// Every banner is added to the adapter as well, since getView reads
						// banners by position.
						for (int i = 0; i < banners.size(); i++) {
							bannerAdapter.add(banners.get(i));
						}
						
						bannerAdapter.notifyDataSetChanged();
					}
					else {
						bannerTextView.setVisibility(View.GONE);
						bannerList.setVisibility(View.GONE);
					}
					
					hasError = null;
				} 
				else if (this.response.get("result").toString().equals("fail") == true) {
					// Failure: the busy dialog closes and the current ids reset. For code 0201, if
					// hasOverlapAfter holds, a notice finishes the activity on OK. If
					// hasOverlapBefore holds, the record is deleted and OK starts WalletTask.
					// Otherwise WalletTask starts at once.
					failData = (Map<String, Object>) this.response.get("data");
					
					Message msg = uiHandler.obtainMessage();
					msg.what = 1;
					uiHandler.sendMessage(msg);
					
					Prefs.putInt(activity, "curNvSrl", 0);
					Prefs.putInt(activity, "curNeSrl", 0);
					
					if (((Map<String, Object>) this.response.get("data")).get("code").equals("0201")) {
						HashMap<String, String> param = new HashMap<String, String>();
						
						for (String value : requestParams.keySet()) {
						    param.put(value, requestParams.get(value));
						}
						
						param.put("nvSrl", novelSrl);
						param.put("neSrl", episodeSrl);
						param.put("uxid", getCookie("UXID"));
						
						AlertDialog.Builder builder;
						
						if (bookmarkStore.hasOverlapAfter(param) == true) {
							if (isFinishing()) return;
							builder = new AlertDialog.Builder(ViewerActivity.this);
							builder.setMessage("\ucc98\ub9ac\uc911\uc778 \uad6c\ub9e4 \uac74\uc774 \uc788\uc2b5\ub2c8\ub2e4.\n\uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc774\uc6a9\ud574 \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4.");
							
							builder.setNegativeButton("\ud655\uc778", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									finish();
									dialog.dismiss();
								}
							});
						}
						else if (bookmarkStore.hasOverlapBefore(param) == true) {
							bookmarkStore.deleteOverlapCheck(param);
							if (isFinishing()) return;
							builder = new AlertDialog.Builder(ViewerActivity.this);
							builder.setMessage("\uad6c\ub9e4\ucc98\ub9ac\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.\n\ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694.");
							
							builder.setNegativeButton("\ud655\uc778", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									loadTask = new WalletTask(); 
									loadTask.execute();
									dialog.dismiss();
								}
							});
						}
						else {
							loadTask = new WalletTask();
							loadTask.execute();						
							return;							
						}
						
						builder.show();
						return;
					}
					else if (((Map<String, Object>) this.response.get("data")).get("constant").equals("ERROR")) {
						// For the ERROR constant, the server message becomes the error dialog
						// text.
						hasError = (String) ((Map<String, Object>) this.response.get("data")).get("message");
					}
				} 
				else {
					Message msg = uiHandler.obtainMessage();
					msg.what = 1;
					uiHandler.sendMessage(msg);
				}
				
				// Error dialog. For a jump it only closes and leaves the current episode;
				// otherwise OK returns to the caller with a reload result.
				if (hasError != null) {

					Message msg = uiHandler.obtainMessage();
					msg.what = 1;
					uiHandler.sendMessage(msg);
					
					Prefs.putInt(activity, "curNvSrl", 0);
					Prefs.putInt(activity, "curNeSrl", 0);
					
					if (! isFinishing()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(ViewerActivity.this);
						builder.setMessage(hasError);
						
						DialogInterface.OnClickListener listener = null;
						
			        	if (options[0].equals("jump") == true) {
				        	listener = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}; 
			        	}
			        	else {
					        listener = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									Intent returnIntent = new Intent();
									returnIntent.putExtra("key", "reload");
				   	        		returnIntent.putExtra("nvSrl", getIntent().getStringExtra("nvSrl"));
									setResult(RESULT_OK, returnIntent);			
									finish();
								}
							};
			        	}
			        	
			        	builder.setNegativeButton("\ud655\uc778", listener);
			        	builder.show();		       
					}	
				}
			}
		}
	}

	// Fetches the member wallet (member.mobile, scope wallet). Success stores data.api as
	// extraData's wallet and starts PriceTask. If reading api throws, or the server reports
	// failure, a dialog appears; OK leaves with login, or reload for codes other than MWallet001,
	// only while no episode has loaded.
	private class WalletTask
		extends AsyncTask<Void, Void, Map<String, Object>> {

		private int retryCount = 0;

		protected Map<String, Object> requestWallet(Void... unused) {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("service", "member.mobile");
				params.put("scope", "wallet");
				params.put("UXID", getCookie("UXID"));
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
			if (response != null) {
				Map<String, Object> data = (Map<String, Object>) response
					.get("data");
				AlertDialog.Builder builder = null;
				if (response.get("result").toString().equals("success")) {
					try {
						Map<String, Object> api = (Map<String, Object>) data
							.get("api");
						extraData = null;
						extraData = new HashMap<String, Object>();
						extraData.put("wallet", api);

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
										setResult(-1, resultIntent);
										finish();
									}
								}
							});
						builder.show();
					}
				} else {
					Message msg = uiHandler.obtainMessage();
					msg.what = 1;
					uiHandler.sendMessage(msg);

					Prefs.setInt(activity, "curNvSrl", 0);
					Prefs.setInt(activity, "curNeSrl", 0);

					builder = new AlertDialog.Builder(ViewerActivity.this);
					builder.setMessage((String) data.get("message"));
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

	// Gets the price of novelSrl and episodeSrl (entry-price, v 2.1) and closes the busy dialog
	// first. Success adds the data to extraData as content and opens the purchase fragment.
	// Failure shows data.message, and OK returns with reload if no episode has loaded.
	private class PriceTask
		extends AsyncTask<Void, Void, Map<String, Object>> {

		private int retryCount = 0;

		protected Map<String, Object> requestPrice(Void... unused) {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("service", "novel.mobile");
				params.put("scope", "entry-price");
				params.put("UXID", getCookie("UXID"));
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
			Message msg = uiHandler.obtainMessage();
			msg.what = 1;
			uiHandler.sendMessage(msg);

			if (response != null) {
				Map<String, Object> data = (Map<String, Object>) response
					.get("data");
				if (response.get("result").toString().equals("success")) {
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

	// Sends a diagnostic report with the request parameters (logText), OS and app versions, and
	// the cached late reply, both URL-encoded. The cached neContent is cut to 100 characters in
	// place, so 150 characters become 100 while 100 stay. Returns 10 on any exception.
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
						if(neContent.length() >= 101) {
							neContent = neContent.substring(0, 100);
						}
						data2.put("neContent", neContent);
					}
					ds = data != null ? data.toString() : "null";
				}
				Map<String, String> params = new HashMap<String, String>();
				params.put("uxid", getCookie("UXID"));
				params.put("version", Build.VERSION.RELEASE);
				params.put("appVer", appVersion);
				params.put("logText", URLEncoder.encode(logText, "utf-8"));
				params.put("respons", URLEncoder.encode(ds, "utf-8"));
				WebClient client = new WebClient(
					ApiConfig.logUrl);
				client.requestXmlArray("", params, new HashMap<String, String>(), "item", "UTF-8");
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

	// Reports a view event to ApiConfig.logReceiverUrl, with the intent's nvSrl as the item and
	// UXID as the user. pcId and sessionId end up holding the RB_PCID and RB_SSID cookie values,
	// since each later put replaces the earlier one.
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
				params.put("pcId", getCookie("RB_PCID"));
				params.put("sessionId", getCookie("RB_SSID"));
				params.put("device", "MA");
				params.put("itemId", getIntent().getStringExtra("nvSrl"));
				params.put("userId", getCookie("UXID"));
				params.put("type", "view");
				params.put("serchTerm", "");

				Map<String, String> options = new HashMap<String, String>();
				options.put("idx", "");

				WebClient client = new WebClient(ApiConfig.logReceiverUrl);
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
}
