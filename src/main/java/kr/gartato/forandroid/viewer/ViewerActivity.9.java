package kr.gartato.forandroid.viewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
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
import kr.gartato.forandroid.database.BookmarkDatabase;
import kr.gartato.forandroid.database.Prefs;
import kr.gartato.forandroid.textjustify.CustemScroolView;
import kr.gartato.forandroid.textjustify.TextJustifier;
import kr.gartato.forandroid.textjustify.TextViewEx;
import kr.gartato.forandroid.viewer.fragment.OverlayMenuFragment;
import kr.gartato.forandroid.viewer.fragment.SeriesListFragment;

@SuppressLint({ "NewApi", "HandlerLeak" }) public class ViewerActivity extends FragmentActivity implements 
		AdapterView.OnItemClickListener, 
		ViewerStore, 
		MapSink, 
		MapUpdater, 
		MapReceiver, 
		MapHandler, 
		MapSupplier {	
	
	private Map<String, Object> novelData;
	
	private Map<String, Object> failData;
	
	private BookmarkDatabase bookmarkDb;
	
	private TextJustifier textSplitter;
	
	private TextJustifier subTextSplitter;
	
	private RelativeLayout onPageLayout;
	
	private RelativeLayout leftOverlay;
	
	private RelativeLayout pageImageLeftLayout;
	
	private RelativeLayout bottomOverlay;
	
	private LinearLayout viewerPanel;
	
	private TextView bannerTextView;
	
	private WalletTask loadTask;
	
	private TextJustifier[] textSplitters;
	
	private TextToSpeech tts;
	
	private ProgressDialog loadingDialog;
	
	private List pageParts;
	
	private String startOffset;
	
	private ImageView bannerImage;
	
	private HorizontalListView bannerList;
	
	SeriesListFragment seriesListFragment;
	
	OverlayMenuFragment overlayMenuFragment;
	
	CustemScroolView scrollView;
	
	LinearLayout contentLayout;	
	
	LinearLayout footerLayout;	
	
	TextViewEx leftTextView;
	
	TextViewEx rightTextView;
	
	FrameLayout dynamicFrame;	
	
	LinearLayout bottomBar;
	
	public ProgressDialog progressDialog;
	
	protected ImageLoader imageLoader;
	
	DisplayImageOptions displayOptions;
	
	RelativeLayout ttsPanel;
	
	public int screenOrientation;
	
	public int viewWidth;
	
	public int pageIndex;
	
	BannerAdapter bannerAdapter;
	
	private String sessionSign = "";
	
	private HashMap<String, String> requestParams = new HashMap<>();
	
	private Map<String, Object> cachedResult = null;
	
	private int currentPage;
	
	private String novelContent;
	
	private String bookContent;
	
	private Activity activity;
	
	private int pageCount;
	
	private int pageHeight;
	
	private String[] imageUrls;
	
	private String[][] imageSizes;
	
	private int picCount;
	
	private ImageLoadingListener imageListener;
	
	private int guideShownFlag;
	
	private int speechState;
	
	private boolean speaking;
	
	private boolean callListening;
	
	public int pendingScroll;
	
	private int[] pageLoadedFlags;
	
	private int scrollTarget;
	
	private boolean scrollPending;
	
	private ArrayList<BannerItem> banners;
	
	private boolean novelPurchased;
	
	private boolean loginErrorShown;
	
	private boolean dualPageMode;
	
	private AlertDialog currentDialog;
	
	Handler uiHandler;
	
	Handler timeoutHandler;

	/** *********************************************************************************************************/
	private class EntryViewTask extends AsyncTask<String, Void, String[]> {	
		private int retryCount = 0;
		
		private Map<String, Object> response = null;
		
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
			// Page counters are cleared before every load so layout never mixes in the previous
			// episode.
			currentPage = 0;
		    pageCount = 0;		    
		    pageHeight = 0;
		    failData = null;
		    
	        // loadingDialog must already exist; a new one is shown only when the current one is
	        // hidden.
	        if (! loadingDialog.isShowing()) {
		    	loadingDialog = ProgressDialog.show(ViewerActivity.this, "\ucc98\ub9ac \uc911...", "\uc7a0\uc2dc\ub9cc \uae30\ub2e4\ub824 \uc8fc\uc2ed\uc2dc\uc624.");
		    }
		}
		
		// Lays out the loaded episode, or shows the purchase / error dialogs.
		protected void handleResult(String... options) {			
			if (this.response != null) {
				if (currentDialog != null) {
					currentDialog.dismiss();
					currentDialog = null;
				}
				
				// Kept so the result can be used after the login error is dealt with.
				if (loginErrorShown == true) {
					cachedResult = response;
				}
				
				// Drops every pending timeout callback so the timeout cannot fire after a response
				// has arrived.
				timeoutHandler.removeCallbacksAndMessages(null);
				// Starts as the default error text. Only the success branch clears it, so a "fail"
				// without code "0201", or any other result, still ends in the error dialog below,
				// with the server message only when the constant is "ERROR".
				String hasError = "\ubcfc \uc218 \uc5c6\ub294 \ud398\uc774\uc9c0\uc785\ub2c8\ub2e4.";
				
				if (this.response.get("result").toString().equals("success") == true) {
					ViewerActivity.this.novelPurchased = true;
					
					new ViewLogTask().execute();
                    
					int innerPage = ViewerPrefs.getPage(activity);
					int innerPageView = ViewerPrefs.getPageView(activity, dualPageMode);
					
					contentLayout.removeAllViews();
					contentLayout.addView(leftTextView);
					
				    Configuration config = Resources.getSystem().getConfiguration();
				    screenOrientation = config.orientation;
				    			    
					// pageIndex holds the page layout height, not an index.
					pageIndex = onPageLayout.getHeight();
					viewWidth =  onPageLayout.getWidth();
					
					pendingScroll = -1;
				    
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

					if (pics != null) {
						// The map holds keys "pic1".."pic(n-1)", each with "srcN", "widthN" and
						// "heightN". One entry is not read, so 4 entries fill 3 slots; an empty
						// map makes a negative array size.
						imageUrls = new String[pics.size() - 1];
						imageSizes = new String[pics.size() - 1][2];
						for(Integer index = 1; index < pics.size(); index++) {
							Map<String, Object> picInfo = (Map<String, Object>) pics.get("pic" + index);
							imageUrls[index-1] = picInfo.get("src" + index).toString();
							imageSizes[index-1][0] = picInfo.get("width" + index).toString();
							imageSizes[index-1][1] = picInfo.get("height" + index).toString();
						}
					} else {
						// With no pictures the placeholders are stripped. ".*" is greedy and stops
						// at a line end, so it removes from the first "{@PIC:" to the last "}" on
						// that line.
						novelContent = novelContent.replaceAll("\\{@PIC:.*\\}", "");
						imageUrls = null;
					}
					
					if (novel.containsKey("nePostscript") && novel.get("nePostscript").toString().length() > 0) {
						novelContent = novelContent.concat("\n\n\n").concat("\uc791\uac00\uc758 \ub9d0\n").concat(novel.get("nePostscript").toString());
					}
					
					bookContent = novelContent;
					leftTextView.setVisibility(View.VISIBLE);
					
					// Two-page view always uses page mode, whatever page setting is stored.
					if (innerPageView == 2) {
						rightTextView.setVisibility(View.VISIBLE);
						innerPage = 1;
					}
                    
					// Content of 10000 characters or more in scroll mode is split into parts
					// loaded on demand; pageLoadedFlags holds one flag per part.
					if (bookContent.length() >= 10000 && innerPage != 1) {
						pageParts = splitContentWithPics(bookContent);
						pageLoadedFlags = new int[pageParts.size()];
					}
					
					// The limit of 2 keeps [text before the first placeholder, all the rest].
					// tempArray has one entry per placeholder plus one: "a{@PIC:x}b{@PIC:y}c"
					// gives 3, so picCount is 3.
					String[] imageNames = novelContent.split("\\{\\@PIC:",2);
					String[] tempArray = null;
					tempArray = novelContent.split("\\{\\@PIC:");
					picCount = tempArray.length;
					
					int childVisibility;
					// Scroll mode keeps only the text before the first placeholder here, and the
					// generated children are visible; page mode keeps the full text and hides
					// them.
					if (innerPage == 2) {				
						novelContent = tempArray[0];
						childVisibility = View.VISIBLE;
					} 
					else {
						novelContent = (String) novel.get("neContent");
						childVisibility = View.GONE;
					}
										
					textSplitter.setWidth(leftTextView.getWidth());
					// 40 px of the layout height is kept free; pageHeight gets the same reduction.
					textSplitter.setHeight(contentLayout.getHeight()-40);
					pageHeight = pageIndex-40; 	
					
					if (innerPage == 1) {
						String[] result = textSplitter.layoutText(bookContent, innerPage, -1, pics);
						pageCount = Integer.valueOf(result[0]);
						leftTextView.setHeight(pageIndex-40);
						leftTextView.setTextWrapped(result[1], true);
						if (subTextSplitter != null) {
							subTextSplitter.setWidth(rightTextView.getWidth());
							subTextSplitter.setHeight(pageHeight);
							String[] result2 = subTextSplitter.layoutText(bookContent, innerPage, -1, pics);
							rightTextView.setHeight(pageIndex-40);
							rightTextView.setTextWrapped(result2[1], true);
							// The right page always shows the page after the left one.
							subTextSplitter.relayout(innerPage, currentPage + 1, 0, pics);
							rightTextView.setHasRedraw(true);
						}
					} 
					else {						
						// Only the first part is laid out now. Its height is saved under split
						// index 0 so later offsets can be mapped onto parts.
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
							bookmarkDb.saveEbookHeight(param);
						} 
						else {
							textSplitter.layoutText(novelContent, innerPage, -1, pics);

							if (textSplitter.getContentHeight() != 0) {
							    leftTextView.setHeight(textSplitter.getContentHeight());
							}
							leftTextView.setTextWrapped(novelContent, true);
						}
					}
					
					// Runs after the text is set in both modes so the first page is drawn with the
					// final layout.
					textSplitter.relayout(innerPage, currentPage, 0, pics);
					leftTextView.setHasRedraw(true);
					
					if (bookContent.length() >= 10000 && innerPage != 1) {
						buildPageViews(novel);
					} else {	
						leftOverlay.removeAllViews();
						bottomOverlay.removeAllViews();
						pageImageLeftLayout.removeAllViews();
						String bodyText = null;
						// bodyText stays null only when there is no placeholder, and then the loop
						// below never runs.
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
						
						// Indexed by segment number; slot 0 stays empty because the loop starts at
						// 1.
						textSplitters = new TextJustifier[tempArray.length];
						novelContent = imageNames[0];
						int yAxis = textSplitter.getContentHeight();
						
						int margin = ViewerPrefs.getMarginSize(activity);
						int margin2 = 10;
						float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, getApplicationContext().getResources().getDisplayMetrics());
						float px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin2, getApplicationContext().getResources().getDisplayMetrics());
						int pageWidth = onPageLayout.getWidth();
						// Two-page view uses a fixed 10 dp each side on half the width, and single
						// view the user margin each side. At density 3, 10 dp is 30 px, so 1080 px
						// becomes 540-60 = 480.
						if (ViewerPrefs.getPageView(activity, dualPageMode) == 2) {
							margin2 = (int) px2*2;
							pageWidth = pageWidth / 2;
						} else {
							margin2 = (int) px*2;
						}
						
						int orginalWidth = (pageWidth-margin2);
						LinearLayout.LayoutParams params;
						
						// the smaller of the text width and the content height bounds the picture width
						int tmpHeight = leftTextView.getWidth() < contentLayout.getHeight() ? leftTextView.getWidth() : contentLayout.getHeight();
						for(int i = 1; i < tempArray.length; i++) {
							int imgHeight = 0;
							
					        if (imageUrls != null){
					        	int imgWidth;
					        	int srcHeight = Integer.valueOf(imageSizes[i-1][1]);
					        	int srcWidth = Integer.valueOf(imageSizes[i-1][0]);
					        	
					        	// scale the picture to the available width, capped by the stored "maxSize" (in dp)
								if (Integer.valueOf(imageSizes[i-1][0]) > tmpHeight) {
									// Width is clamped to tmpHeight and height scaled by integer
									// division: a 1200x800 picture with tmpHeight 1000 becomes
									// 1000x666. A stored width of 0 throws ArithmeticException.
									imgHeight = Integer.valueOf(imageSizes[i-1][1]) * tmpHeight / Integer.valueOf(imageSizes[i-1][0]);
									imgWidth = tmpHeight;
								} 
								else if (srcHeight > Prefs.getInt(getApplicationContext(), "maxSize") && Prefs.getInt(getApplicationContext(), "maxSize") > 0) {
									DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
									// maxSize is turned into pixels by xdpi/160, not density:
									// maxSize 600 at xdpi 320 gives 300, and width keeps the
									// aspect ratio. maxSize ≤ 0 turns the cap off.
									imgHeight = Math.round(Prefs.getInt(getApplicationContext(), "maxSize") / (dm.xdpi / 160.0F));
									imgWidth = srcWidth * imgHeight / srcHeight;
								}
								else {
									int scaledHeight = Integer.valueOf(imageSizes[i-1][1]) * tmpHeight / Integer.valueOf(imageSizes[i-1][0]);
									
									if (scaledHeight > Prefs.getInt(getApplicationContext(), "maxSize") && Prefs.getInt(getApplicationContext(), "maxSize") > 0) {
										DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
										imgHeight = Math.round(Prefs.getInt(getApplicationContext(), "maxSize") / (dm.xdpi / 160.0F));
										// The capped height shrinks width in the same ratio as the
										// scaled height.
										imgWidth = imgHeight * tmpHeight / scaledHeight;
									}
									else {
										imgHeight = scaledHeight;
										imgWidth = tmpHeight;
									}
								}
							
								ImageView img = new ImageView(activity);
								
								img.setLayoutParams(params = new LinearLayout.LayoutParams(imgWidth, imgHeight));
								// Pictures and text views get ids from two different bases plus
								// the segment index, so each generated child has its own id.
								img.setId(28672 + i);

								img.setVisibility(childVisibility);
							    img.setBackgroundResource(R.mipmap.none_image);
							    // replace acts on every "//", turning a protocol-relative URL into
							    // an http one.
							    imageLoader.displayImage(imageUrls[i-1].replace("//", "http://"), img, displayOptions, imageListener);
								contentLayout.addView(img);						
							}
							// Advances even with no picture (height 0), so yAxis stays the top of
							// the next text view.
							yAxis += imgHeight;
							// bodyText begins with the rest of a placeholder. Splitting at the
							// first "}" drops it, and content[0] is the text up to the next
							// placeholder. A segment with no "}" makes [1] throw
							// ArrayIndexOutOfBoundsException.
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
							textView.setId(32768 + i);
							textView.setVisibility(childVisibility);
							
							// Gives the view its vertical position in the scroll content, built up
							// from the first text block plus every picture and text height before
							// it.
							textView.setStartHeight(yAxis);
							textSplitters[i] = new TextJustifier();
							textView.setTextSpliter(textSplitters[i]);
							textView.setScrvContainer(scrollView);
							
							// textview
							TextView tmpText = new TextView(activity);
							// tmpText is never added to a layout. It only turns the size and
							// spacing settings into the pixel size and line height the splitter
							// measures with, so layout matches drawing.
							tmpText.setTypeface(typeface);
							tmpText.setTextSize(ViewerPrefs.getTextSize(activity));
							tmpText.setLineSpacing(0.0f, ViewerPrefs.getLineGap(activity));
							
							// paint
							Paint p = new Paint();
							p.setColor(ViewerPrefs.getTextColor(activity));
							p.setTypeface(typeface);
						    p.setTextSize(tmpText.getTextSize());
						    p.setFlags(Paint.ANTI_ALIAS_FLAG);
						    
							// Falls back to the text view width when the margins use up the whole
							// page width.
							textSplitters[i].setWidth(orginalWidth <= 0 ? leftTextView.getWidth() : orginalWidth);
							textSplitters[i].setHeight(leftTextView.getHeight());
							textSplitters[i].setPaint(p);
							textSplitters[i].setLineHeight(tmpText.getLineHeight());
							textSplitters[i].layoutText(content[0], innerPage, 0, pics);
							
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
					
					// Resets to the top before any bookmark scroll is applied.
					scrollView.scrollTo(0, 0);

					HashMap<String, String> param = new HashMap<String, String>();
					param.put("nvSrl", novel.get("nvSrl").toString());
					param.put("neSrl", novel.get("neSrl").toString());
					param.put("bookmarkType", "passivity");
					param.put("uxid", readPref("UXID"));
					
					HashMap<String, String> param2 = new HashMap<String, String>();
					param2.put("nvSrl", novel.get("nvSrl").toString());
					param2.put("neSrl", novel.get("neSrl").toString());
					param2.put("bookmarkType", "auto");
					param2.put("uxid", readPref("UXID"));
					
					Map<String, String> bookmark = bookmarkDb.getBookmark(param2);
					overlayMenuFragment.bindMenu(null);
					
					startOffset = "";
					int nextOffset = -1;
					int nextFontSize = -1;
					int SYNC_BOOKMARK = 0;
					
					// Offset and font size are read only when "offset" is present, and an empty
					// value leaves -1, which applies neither.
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
						// The server offset counts only when positive. If the local auto bookmark
						// is at or beyond it, the local one is used, but only for the same episode
						// and the same text size, with no fallback to the server value. Otherwise
						// the server offset needs a matching font size.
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
						// With no server offset, the local auto bookmark still needs the same
						// episode and text size, or reading starts at the top.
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
						if (bookContent.length() >= 10000 && innerPage != 1) {
							int[][] ebookHeightArray = bookmarkDb.getEbookHeights(novel.get("nvSrl").toString(),novel.get("neSrl").toString());
							String nextOffsetStr = "null";
							
							if (novel.get("ebookHArray").toString() != null && novel.get("ebookHArray").toString().equals("") == false) {
								nextOffsetStr = novel.get("ebookHArray").toString();
							}
							
							String[] bookmarkEbookArray = nextOffsetStr.split(";");

							// The server list "ebookHArray" replaces the stored heights only when
							// it names more segments. Each entry is two integers joined by "_",
							// separated by ";", and only the first is summed as a segment height.
							if (ebookHeightArray.length < bookmarkEbookArray.length && nextOffsetStr.equals("null") == false) {
								ebookHeightArray = new int[nextOffsetStr.split(";").length][2];
								String[] ebookInfo = nextOffsetStr.split(";");

								for (int i = 0; i < ebookInfo.length; i++) {
									String[] sEbookInfo = ebookInfo[i].split("_");
									ebookHeightArray[i][0] = Integer.valueOf(sEbookInfo[0]);
									ebookHeightArray[i][1] = Integer.valueOf(sEbookInfo[1]);
								}
							}		
							
							// When the offset lies past the first segment, that view is hidden and
							// marked not loaded before the right segment is found.
							if (ebookHeightArray[0][0] < Integer.valueOf(startOffset)) {
								leftTextView.setVisibility(View.GONE);
								pageLoadedFlags[0] = 0;
								
								int instartOffset = Integer.parseInt(startOffset);
								int tStartOffset = 0;
								int tTmp = 0;
								
								// Walks the segment heights until the running total reaches the
								// saved offset. With heights 3000 and 2500 and an offset of 4000,
								// segment 1 is chosen (3000+2500 ≥ 4000) and scrollTarget becomes
								// 4000-3000 = 1000, the offset inside that segment.
								for (int i = 0; i < ebookHeightArray.length; i++) {
									tTmp = tStartOffset; 
									tStartOffset += ebookHeightArray[i][0];
									if ((instartOffset - tStartOffset) <= 0) {
										scrollPending = true;
										scrollTarget = instartOffset - tTmp;
										
										loadSegment(i, "down", "bookmarkPro");
										String tempPics[] = pageParts.get(i).toString().split("!@#");
										
										if (i+1 < ebookHeightArray.length) {
											// A part of the form "munpiapic!@#...!@#..." with an
											// http URL holds a picture, so the next segment is
											// loaded too.
											if (tempPics.length == 3 && tempPics[0].equals("munpiapic") && tempPics[1].contains("http://")) {
												loadSegment(i+1, "down", "bookmarkPro");
											}
										}
										
										// Pushes i past the end so the loop stops after the first
										// matching segment.
										i = ebookHeightArray.length + 1;
									}
								}
							}
							else {
								scrollTarget = Integer.parseInt(startOffset);
							}
							
							Handler handler = new Handler();

					        // Runs 100 ms later, not at once, so the scroll follows the content
					        // just set; Math.abs keeps a negative target from scrolling above the
					        // top.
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

					                if (innerPage == 1) {
					                	// Turns the pixel offset into a page number: an offset of
					                	// 5000 with a 1200 px page gives page 4.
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
						// With no bookmark, pictures for the first page are loaded, on both pages
						// in two-page view.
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
					
					// The guide opens at most once per activity instance, and only while it isn't
					// flagged and viewCnt is below 2.
					if (!Prefs.getBoolean(activity, "guide2") && guideShownFlag == 0 && Prefs.getInt(activity, "viewCnt") < 2) {
						Intent intent2 = new Intent(getApplicationContext(), ViewerActivityGuide.class);
						startActivity(intent2);
						guideShownFlag = 1;
					}
					
					leftTextView.setVisibility(View.VISIBLE);
					
					Map<String, Object> viewerNovel1 = (Map<String, Object>) novel.get("viewer-novel");
					String viewerState = novel.get("viewer-state").toString();
					String viewerBannerState = novel.get("viewer-banner-state").toString();
					String viewerNovelState = novel.get("viewer-novel-state").toString();
					
					// viewer-state "0" clears the purchase flag, which keeps the panel below
					// hidden.
					if (viewerState.equals("0")) {
						ViewerActivity.this.novelPurchased = false;
					}
					
					if (bookContent.length() < 10000 && innerPage != 1) {
						if (ViewerActivity.this.novelPurchased == true) {
							viewerPanel.setVisibility(View.VISIBLE);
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
						 
						// COMPLEX_UNIT_PX returns 16 unchanged; img20px holds 52 dp in pixels.
						int img16px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 16, r.getDisplayMetrics());
						int img20px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, r.getDisplayMetrics());
						
						int tmpPageHeight = 0;
						// Banner width is the scroll width less 16 px each side, capped at 2528,
						// and height keeps the ad ratio: 1080 px and a 640x100 ad give 1048x163. A
						// width of 0 throws ArithmeticException.
						int imgTmpHeight = scrollView.getWidth() - (img16px*2) < 2528 ? scrollView.getWidth() - (img16px*2) : 2528;
						tmpPageHeight = (imgTmpHeight*bpHeight) / bpWidth;
	
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imgTmpHeight, tmpPageHeight);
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
						
						int bCount = viewerNovelArray.size();
						if (bCount > 16) {
							bCount = 16;
						}
					
						// Starts at 1 and stops below the capped size, so at most 15 novels are
						// read, each from keys ending in its index.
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
					failData = (Map<String, Object>) this.response.get("data");
					
					Message msg = uiHandler.obtainMessage();
					msg.what = 1;
					uiHandler.sendMessage(msg);
					
					Prefs.putInt(activity, "curNvSrl", 0);
					Prefs.putInt(activity, "curNeSrl", 0);
					
					// Code "0201" is answered from the local overlap records instead of an error
					// dialog.
					if (((Map<String, Object>) this.response.get("data")).get("code").equals("0201")) {
						HashMap<String, String> param = new HashMap<String, String>();
						
						for (String value : requestParams.keySet()) {
						    param.put(value, requestParams.get(value));
						}
						
						param.put("uxid", readPref("UXID"));
						
						AlertDialog.Builder builder;
						
						// A pending later record finishes the viewer on confirm. An earlier record
						// is deleted first and confirm retries the WalletTask. With neither, the
						// WalletTask starts at once with no dialog.
						if (bookmarkDb.hasOverlapAfter(param) == true) {
							// Showing a dialog for an activity that is finishing can fail, so
							// nothing is shown then.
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
						else if (bookmarkDb.hasOverlapBefore(param) == true) {
							bookmarkDb.deleteOverlapCheck(param);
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
						hasError = (String) ((Map<String, Object>) this.response.get("data")).get("message");
					}
				} 
				else {
					Message msg = uiHandler.obtainMessage();
					msg.what = 1;
					uiHandler.sendMessage(msg);
				}
				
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
						
			        	// options must hold at least one value. "jump" only closes the dialog;
			        	// anything else returns "reload" with the novel serial and finishes.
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
	
    /** *********************************************************************************************************/
    private static class FadeInImageListener extends SimpleImageLoadingListener {
        /**
         * Static, so every listener in the process shares it: each URI fades in only the first
         * time it is shown.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
        
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if( loadedImage != null) {
            	ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);

                if( firstDisplay) {
                    // animate
                	FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
    
    /** *********************************************************************************************************/
	public class CallStateListener extends PhoneStateListener {
		ViewerActivity activity = null;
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
	            	// Only ringing acts, and only while speech is playing and listening is on.
	            	// Speech is stopped and not resumed here.
	            	if (callListening == true && tts != null && tts.isSpeaking() == true) {
	            		ttsPanel.setVisibility(View.GONE);
	            		tts.stop();
	            		speechState = 1;
	            		speaking = false;
	            	}
	                break;
	        }
		}		    
	}
}
