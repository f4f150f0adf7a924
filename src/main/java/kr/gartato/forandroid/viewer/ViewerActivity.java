package kr.gartato.forandroid.viewer;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kr.gartato.forandroid.R;
import kr.gartato.forandroid.database.ApiConfig;
import kr.gartato.forandroid.database.BookmarkDatabase;
import kr.gartato.forandroid.textjustify.CustemScroolView;
import kr.gartato.forandroid.textjustify.TextJustifier;
import kr.gartato.forandroid.textjustify.TextViewEx;
import kr.gartato.forandroid.viewer.fragment.OverlayMenuFragment;
import kr.gartato.forandroid.viewer.fragment.SeriesListFragment;

@SuppressLint({"NewApi", "HandlerLeak"})
public class ViewerActivity extends FragmentActivity implements AdapterView.OnItemClickListener, ViewerStore, MapSink, MapUpdater, MapReceiver, MapHandler, MapSupplier {
	CustemScroolView scrollView;
	LinearLayout contentLayout;
	LinearLayout allContentLayout;
	TextViewEx leftTextView;
	TextViewEx rightTextView;
	FrameLayout overlayContainer;
	LinearLayout bottomBar;
	
	RelativeLayout ttsPanel;
	private ImageView bannerImage;
	private ImageView gravityImage;
	private LinearLayout loadingLayout;
	private LinearLayout footerLayout;
	private RelativeLayout onPageLayout;
	
	public int pageIndex;
	private View overlayView;
	private HorizontalListView bannerList;
	SeriesListFragment seriesListFragment;
	OverlayMenuFragment overlayMenuFragment;
	FrameLayout dynamicFrame;
	BannerAdapter bannerAdapter;
	private ImageView backgroundPattern;
	private ImageView pageImageView;
	private RelativeLayout pageImageLeftLayout;
	private RelativeLayout  leftOverlay;
	private RelativeLayout rightOverlay;
	private TextView bannerTextView;
	private String startOffset;
	
	private WalletTask loadTask;
	private PriceTask priceTask;
	
	// 본문 TextViewEx 와 이미지 ImageView 의 id 는 이 값에 분할 index 를 더해 구함
	private final int textIdBase = 32768;
	private final int imageIdBase = 28672;
	
	private static class FadeInImageListener extends SimpleImageLoadingListener {
		/**
		 * Static and shared by every viewer instance, so a URL fades in only on its first
		 * completed load in the process. Later loads of the same URL show without animation.
		 */
		static final List<String> fadedUrls = Collections.synchronizedList( new LinkedList<String>());
		
		@Override
		public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage) {
			if ( loadedImage != null) {
				ImageView imageView = (ImageView) view;
				if ( fadedUrls.contains( imageUri) == false) {
					FadeInBitmapDisplayer.animate( imageView, 500);
					fadedUrls.add( imageUri);
				}
			}
		}
	}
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
					// Speech is interrupted on ringing only when callListening is set; other call
					// states are ignored.
					if ( callListening && tts != null ) {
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
	
	private BookmarkDatabase bookmarkStore;
	private String sessionSign = "";
	private HashMap<String, String> requestParams = new HashMap<String, String>();
	
	private Map<String, Object> bookmarkData;
	private Map<String, Object> novelData;
	private Map<String, Object> extraData;
	
	private TextJustifier textSplitter;
	private TextJustifier subTextSplitter;
	private float touchStartX = 0.00f;
	
	private int currentPage = 0;
	private boolean speechEnabled = false;
	private String novelContent = "";
	private String bookContent = "";
	private Activity activity = null;
	private int pageCount = 0;
	private int pageHeight = 0;
	private String[] imageUrls = null;
	private String[][] imageSizes = null;
	private int picCount = 0;
	private ImageLoadingListener imageListener = new FadeInImageListener();
	private int atEnd = 0;
	private ProgressDialog loadingDialog;
	public ProgressDialog progressDialog;
	private Map<String, Object> cachedResult = null;
	private int guideShownFlag = 0;
	
	private int speechState = 0;
	private boolean speaking = false;
	private boolean callListening = false;
	private int banalCount;
	
	private TextJustifier[] textSplitters;
	public int pendingScroll = -1;
	
	private int[] pageLoadedFlags = null;
	private int pageLoadIndex = 0;
	private boolean isLongText = false;
	private TextToSpeech tts;
	private ImageButton speechButton;

	private int loadedPicCount = 0;
	protected ImageLoader imageLoader;
	DisplayImageOptions displayOptions;
	private int scrollTarget = 0;
	private boolean scrollPending = false;
	
	private ArrayList<BannerItem> banners = new ArrayList<BannerItem>();
	
	private boolean novelPurchased = true;
	private String appVersion = "";
	private String logText = "";
	private String novelSrl = "";
	private String episodeSrl = "";
	private boolean loginErrorShown = false;
	private boolean dualPageMode = false;
	private AlertDialog currentDialog = null;
	public int screenOrientation;
	private int timeoutMillis = 20000;
	public int viewWidth;
	
	private List pageParts;
	
	Handler ttsHandler;
	Handler uiHandler;
	Handler timeoutHandler;
	
	public ViewerActivity() {
		// 낭독 중 다음 페이지로 넘김
		ttsHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				Map<String, Object> novel = (Map<String, Object>) novelData.get("novel");
				if (novel == null) {
					loadFromIntent();
				} else {
					Map<String, Object> pics = (Map<String, Object>) novel.get("pics");
					int viewMode = ViewerPrefs.getViewMode(activity);
					int pageView = ViewerPrefs.getPageView(activity, dualPageMode);
					// Dual page view always uses paged layout, whatever the view mode preference
					// says.
					if (pageView == 2) {
						viewMode = 1;
					}
					if (viewMode == 1) {
						if (pageView == 2) {
							currentPage = currentPage + 2;
						} else {
							currentPage = currentPage + 1;
						}
						if (currentPage < pageCount) {
							String[] result = textSplitter.layoutText(bookContent, viewMode, currentPage, pics);
							// pageCount is replaced by the count layoutText returns each time a
							// page is laid out.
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
						// Both branches step back to the last page; only with the bottom bar
						// hidden is the bookmark deleted.
						if (bottomBar.getVisibility() == View.VISIBLE) {
							currentPage = currentPage - 1;
						} else {
							currentPage = currentPage - 1;
							saveBookmark("del");
						}
					} else {
						currentPage = currentPage + 1;
						int scrollStep = textSplitter.getPageHeight();
						if (currentPage < pageCount) {
							if (currentPage + 1 == pageCount) {
								saveBookmark("del");
							} else {
								saveBookmark("add");
							}
							// Scroll mode moves down one page height from the current position
							// rather than to an absolute offset.
							scrollView.scrollTo(0, scrollStep + scrollView.getScrollY());
							startTts();
							return;
						}
						saveBookmark("del");
					}
					ttsPanel.setVisibility(View.GONE);
					tts.stop();
					speechState = 1;
					speaking = false;
				}
			}
		};
		// what codes: 0 shows the loading dialog, 1 hides it and cancels the timeout. 2 and 4 show
		// it and run layout (3 or 5) 100 ms later, so the dialog appears before layoutPages runs
		// on this thread.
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
							timeoutHandler.removeCallbacksAndMessages(null);
							loadingDialog.dismiss();
							isLongText = true;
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
						next = uiHandler.obtainMessage();
						nextWhat = 3;
						break;
					case 3:
						layoutPages();
						overlayMenuFragment.refreshMenu();
						overlayMenuFragment.selectItem(null);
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
						overlayMenuFragment.refreshMenu();
						return;
					case 6:
						if (ViewerPrefs.getViewMode(activity) == 1) {
							bannerImage.setVisibility(View.GONE);
							footerLayout.setVisibility(View.VISIBLE);
							loadingLayout.setVisibility(View.GONE);
						}
						return;
					default:
						return;
				}
				// Only cases 2 and 4 reach this point; every other case returns.
				next.what = nextWhat;
				uiHandler.sendMessageDelayed(next, 100L);
			}
		};
		// 응답 대기 시간 초과 시 재시도/보고 여부를 물음
		timeoutHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (loadingDialog.isShowing()) {
					loginErrorShown = true;
					loadingDialog.dismiss();
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new ReportTask().execute(new Void[0]);
							Intent intent = new Intent();
							intent.putExtra("key", "logingError");
							ViewerActivity.this.setResult(-1, intent);
							ViewerActivity.this.finish();
						}
					});
					builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.putExtra("key", "logingError");
							ViewerActivity.this.setResult(-1, intent);
							ViewerActivity.this.finish();
						}
					});
					builder.setNeutralButton("\uae30\ub2e4\ub9ac\uae30", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							loginErrorShown = false;
							loadingDialog.setCancelable(false);
							loadingDialog.show();
							// Clears any pending timeout first so only one is armed, timeoutMillis
							// (20000 ms by default) from now.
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
	
	// "x" sets an absolute position, so all three views move to the same x over 300 ms.
	private void slideContentX( float amount, float position) {
		ObjectAnimator slideOverlay = ObjectAnimator.ofFloat( this.overlayContainer, "x", amount);
		ObjectAnimator slideBottomBar = ObjectAnimator.ofFloat( this.bottomBar, "x", amount);
		ObjectAnimator fadeOverlay = ObjectAnimator.ofFloat( this.overlayView, "x", amount);
		
		AnimatorSet transition = new AnimatorSet();
		transition.playTogether( slideOverlay, slideBottomBar, fadeOverlay);
		transition.setDuration(300L);
		transition.start();
	}
	
	// Lays out part index of pageParts on demand and sets its pageLoadedFlags slot to 1.
	// isLongText is false while this runs.
	private void loadSegment(int index, String scrollDirection, String loadTrigger) {
		isLongText = false;
		
		if(index == 0){
			leftTextView.setVisibility(View.VISIBLE);
			leftTextView.setHasRedraw(true);
			pageLoadedFlags[0] = 1;
			final int endPoint = scrollView.getScrollY() + leftTextView.getHeight();
			// With "up", after 100 ms it scrolls down by the part's height, once the new view has
			// a size.
			if(scrollDirection.equals("up")){
				Handler handler = new Handler();	// 시간설정 및 메세지송신
				handler.postDelayed(new Runnable() {
					public void run() {
						scrollView.scrollTo(0, Math.abs(endPoint));
					}
				}, 100);
			}
		}else{
			if(index == pageParts.size()-1 && novelPurchased){
				footerLayout.setVisibility(View.VISIBLE);
			}
			
			/** viewpager(ImageView) 페이지 처리시 전 페이지의 높이를 구함 **/
			int totalHeight = textSplitter.getContentHeight();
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
			if(divSub.length == 3 && divSub[0].equals("munpiapic") && divSub[1].contains("http://")){
				ImageView targetImage;
				// Without imageUrls an image part is neither shown nor flagged as loaded.
				if(imageUrls != null){
					// divSub[2] picks the imageSizes row and column 1 is used as the height. A
					// non-numeric value throws NumberFormatException.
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
				int viewMode = ViewerPrefs.getViewMode(this.activity);
				int pageView = ViewerPrefs.getPageView(this.activity, this.dualPageMode);
				int viewWidth, leftMargin, pageHeight, splitViewMargin = 0, potato=0;
				Typeface font;
				DisplayMetrics metrics = this.getApplicationContext().getResources().getDisplayMetrics();
				viewWidth = this.viewWidth;
				leftMargin = ViewerPrefs.getMarginSize(this);
				// The margin preference is in dp and is converted to pixels here.
				leftMargin = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, leftMargin, metrics);
				potato = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 10.0F, metrics);
				// Dual page width is half the view minus 2 * potato. At viewWidth 1080 and density
				// 3, potato is 30 and the width is 480. A value of 0 means the splitter falls back
				// to leftTextView's width.
				if ( pageView == 2) {
					splitViewMargin = viewWidth / 2 - potato * 2; 
				} else {
					if ( viewWidth != leftTextView.getWidth() + leftMargin * 2) {
						splitViewMargin = viewWidth - leftMargin * 2;
					}
				}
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
						
					// Unknown font indexes fall back to the default typeface.
					default :
						font = Typeface.DEFAULT;
						break;
				}
				
				final TextViewEx targetText;
				targetText = (TextViewEx) findViewById(index+textIdBase);
				textSplitters[index] = new TextJustifier();
				targetText.setTextSpliter(textSplitters[index]);
				targetText.setScrvContainer(this.scrollView);
				// This TextView is never shown; it only turns the size and spacing preferences
				// into pixel text size and line height for the splitter.
				TextView source = new TextView(activity);
				source.setTypeface( font);
				source.setTextSize( ViewerPrefs.getTextSize( activity));
				source.setLineSpacing( 0, ViewerPrefs.getLineGap( activity));
				
				Paint _textPanint = new Paint();
				_textPanint.setColor( ViewerPrefs.getTextColor( activity));
				_textPanint.setTypeface( font);
				_textPanint.setTextSize( source.getTextSize());
				_textPanint.setFlags( Paint.ANTI_ALIAS_FLAG);
				targetText.setStartHeight(totalHeight);
				textSplitters[index].setWidth((splitViewMargin > 0)? splitViewMargin : leftTextView.getWidth());
				textSplitters[index].setHeight(leftTextView.getHeight());
				textSplitters[index].setPaint(_textPanint);
				textSplitters[index].setLineHeight(source.getLineHeight());
				Map<String, Object> novel = (Map<String, Object>) this.novelData.get("novel");
				if ( novel == null) {
					loadFromIntent();
				} else {
					Map<String, Object> pics = (Map<String, Object>) novel.get("pics");
					textSplitters[index].layoutText( pageParts.get(index).toString(), viewMode, 0, pics );
				}
				// Paged mode keeps the view's current height. Scroll mode resizes it to the
				// laid-out content, unless that is 0.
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

				int contentHeight = 0;
				for(int j=0;j<contentLayout.getChildCount();j++){
					contentHeight += contentLayout.getChildAt(j).getHeight();	// 실제 레알 높이 구해요
				}
				
				// While pageIndex lies at or past the summed child heights, the next part is
				// loaded at once, up to the last flag slot. That early return skips this part's
				// scroll and height save.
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
				// Stores this part's laid-out height under novel, episode and part index. A 0
				// height is saved as "0".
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
}
