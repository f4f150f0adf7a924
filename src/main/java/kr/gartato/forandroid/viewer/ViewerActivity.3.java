package kr.gartato.forandroid.viewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import kr.gartato.forandroid.R;
import kr.gartato.forandroid.database.BookmarkDatabase;
import kr.gartato.forandroid.textjustify.CustemScroolView;
import kr.gartato.forandroid.textjustify.TextJustifier;
import kr.gartato.forandroid.textjustify.TextViewEx;
import kr.gartato.forandroid.viewer.fragment.SeriesListFragment;

@SuppressLint({"NewApi", "HandlerLeak"})
public class ViewerActivity extends FragmentActivity implements AdapterView.OnItemClickListener,
		ViewerStore, MapSink, MapUpdater, MapReceiver , MapHandler, MapSupplier {
	protected ImageLoader imageLoader;
	private ImageView backgroundPattern;
	LinearLayout contentLayout ;
	private Map<String, Object> novelData;
	private int[] pageLoadedFlags ;
	public int viewWidth;
	public int pageIndex ;
	public ProgressDialog progressDialog = null;
	TextViewEx l_tTextView;
	TextViewEx r_tTextView;
	private ImageView gravityImage;
	private LinearLayout all_clayout ;
	private LinearLayout loader_ayout ;
	private int atEnd = 0;
	private int picCount;
	private int bottomInset;
	private BookmarkDatabase bookmarkStore;
	private TextJustifier[] textSplitters;
	private TextJustifier textSplitter;
	CustemScroolView scrollView ;
	LinearLayout footerLayout;
	private TextJustifier subTextSplitter;
	
	private int pageCount;
	private int pagePosition;
	public int pendingScroll = 0;
	private String bookContent ;
	SeriesListFragment seriesListFragment ;
	FrameLayout dynamicFrame;
	LinearLayout bottomBar ;
	private boolean dualPageMode;
	private List pageParts;
	private boolean novelPurchased = false;
	private Activity activity ;
	private boolean speechEnabled;

	Handler uiHandler;

	// Fades a loaded image in over 500 ms only the first time its URI is shown. The list is static
	// and synchronized, so it is shared by all viewers and keeps every URI it has seen.
	private static class FirstDisplayFadeListener extends SimpleImageLoadingListener {
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// fade in only the first time an image is shown
				if (!displayedImages.contains(imageUri)) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	// Stops speech and hides the speech panel when a call rings, but only if call listening is on
	// and speech is playing.
	public class CallStateListener extends PhoneStateListener {
		ViewerActivity activity;

		CallStateListener(ViewerActivity act) {
			activity = act;
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				if (callListening && tts != null && tts.isSpeaking()) {
					ttsPanel.setVisibility(View.GONE);
					tts.stop();
					// Speech state 1 marks speech stopped by the call.
					speechState = 1;
					speaking = false;
				}
				break;
			default:
				break;
			}

		}

	}

	// Lays out the current page or pages and applies the reader's font, colour and background settings.
	private void layoutPages() {
		loader_ayout.setVisibility(View.GONE);
		all_clayout.setVisibility(View.VISIBLE);

		int oldPageCount = pageCount;
		int oldPagePosition = pagePosition;

		int textPageType = ViewerPrefs.getPage(activity);
		int pageMode = ViewerPrefs.getPageView(activity, dualPageMode);
		int subLayoutChanged = 0;
		if (pageMode == 2) {
			// The dark reading background gets the black gutter image.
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
			// at pagePosition + 1 near the end.
			if (subTextSplitter == null) {
				subTextSplitter = new TextJustifier();
				r_tTextView.setTextSpliter(subTextSplitter);
				r_tTextView.setScrvContainer(scrollView);
				subTextSplitter.setContext(this.getApplicationContext());
				subTextSplitter.setHeight(pageIndex - bottomInset);
				r_tTextView.setHeight(pageIndex - bottomInset);
				subLayoutChanged = 1;
			}
			// In two-page mode the left page index must be even, because the right page is always
			// drawn from pagePosition + 1.
			if (pagePosition % 2 == 1) {
				pagePosition -= 1;
			}
			// Two-page mode always uses paged layout, so the whole-text branches below never run
			// together with it.
			textPageType = 1;
		} else {
			if (footerLayout.getVisibility() == View.VISIBLE) {
				footerLayout.setVisibility(View.GONE);
				gravityImage.setVisibility(View.GONE);
			}
		}


		// Long texts in one-page mode are split into parts, and only part 0 is laid out in the
		// main view. pageLoadedFlags records which parts have been laid out.
		if (bookContent.length() >= 10000 && pageMode == 1) {
			if (textPageType == 2) {

				// Parts are built once per text. Later calls reuse them and only lay out part 0
				// again.
				if (pageParts == null && novelData != null) {
					Map<String, Object> novel = (Map<String, Object>) novelData.get("novel");
					Map<String, Object> pics = (Map<String, Object>) novel.get("pics");
					pageParts = splitContentWithPics(this.bookContent);
					pageLoadedFlags = new int[pageParts.size()];
					textSplitter.layoutText(pageParts.get(0).toString(), textPageType, -1, pics);
					if (textSplitter.getContentHeight() != 0) {
						l_tTextView.setHeight((int) textSplitter.getContentHeight());
					}
					l_tTextView.setTextWrapped(pageParts.get(0).toString(), true);
					l_tTextView.setHasRedraw(true);
					pageLoadedFlags[0] = 1;

					HashMap<String, String> bookmarkValues;
					{
						bookmarkValues = new HashMap<>();
						bookmarkValues.put("nvSrl", novel.get("nvSrl").toString());
						bookmarkValues.put("neSrl", novel.get("neSrl").toString());
						bookmarkValues.put("splitIdx", Integer.toString(0));
						// Stored height of part 0, kept per novel and episode serial together with
						// the part index.
						bookmarkValues.put("height", Integer.toString(textSplitter.getContentHeight()));
						bookmarkStore.saveEbookHeight(bookmarkValues);
					}

					buildPageViews(novel);
				} else {
					Map<String, Object> novel = (Map<String, Object>) novelData.get("novel");
					Map<String, Object> innerpics = (Map<String, Object>) novel.get("pics");

					textSplitter.layoutText(pageParts.get(0).toString(), textPageType, -1, innerpics);
					if (textSplitter.getContentHeight() != 0) {
						l_tTextView.setHeight((int) textSplitter.getContentHeight());
					}
					l_tTextView.setTextWrapped(pageParts.get(0).toString(), true);
					l_tTextView.setHasRedraw(true);
				}
			} else if (l_tTextView.getVisibility() == View.GONE) {
				l_tTextView.setVisibility(View.VISIBLE);
			}
		}
		int margin = ViewerPrefs.getMarginSize(this);

		int dpValue = margin;
		Resources r = this.getApplicationContext().getResources();
		// The margin preference is in dp; px2 is a fixed 10dp gap.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, r.getDisplayMetrics());
		int px2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
		LinearLayout.LayoutParams param = null;
		if (pageMode == 1) {
			param = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			param.setMargins(px, px2, px, 0);
			l_tTextView.setLayoutParams(param);
		} else {
			param = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			param.setMargins(px2, px2, px2, 0);
			l_tTextView.setLayoutParams(param);
		}
		int noticeWidth = 0;

		// Width handed to the splitters. In two-page mode it is half the view minus a 10dp margin
		// on each side, e.g. 1080 / 2 - 30 * 2 = 480 at density 3. In one-page mode it is 0 when
		// the text view already spans viewWidth minus both margins; 0 or less means the text
		// view's own width is used.
		noticeWidth = (pageMode == 2 ? viewWidth / 2 - px2 * 2
				: ((viewWidth == l_tTextView.getWidth() + px * 2) ? 0 : viewWidth - px * 2));
		atEnd = 0;

		Map<String, Object> novel = null;
		Map<String, Object> pics = null;

		if (novelData != null) {
			novel = (Map<String, Object>) novelData.get("novel");
			if (novel == null) {
				// Without a "novel" entry the data is reloaded from the intent, and pics stays
				// null for the layout below.
				loadFromIntent();
			} else {
				pics = (Map<String, Object>) novel.get("pics");

				if (pics != null) {
					String text = (String) novel.get("neContent");
					// The split limit of 2 keeps only the text before the first picture marker.
					// picCount is one more than the number of markers, e.g. "a{@PIC:x}b{@PIC:y}c"
					// gives picCount 3 and picText[0] "a".
					String picText[] = text.split("\\{\\@PIC:", 2);
					picCount = text.split("\\{\\@PIC:").length;

					String callText;
					if (textPageType == 2) {
						callText = picText[0];
					} else {
						callText = (String) novel.get("neContent");
					}
					textSplitter.setWidth((noticeWidth <= 0 ? l_tTextView.getWidth():noticeWidth));
					textSplitter.setHeight(pageIndex - bottomInset);
					textSplitter.layoutText(callText, textPageType, 0, pics);
					if (textPageType == 1) {
						l_tTextView.setHeight(pageIndex - bottomInset);
					} else {
						if (textSplitter.getContentHeight() != 0) {
							l_tTextView.setHeight((int) textSplitter.getContentHeight());
						}
					}
				}
			}
			// Short texts of purchased novels shown as whole text bring back the loader row hidden
			// at the start of this method.
			if (bookContent.length() < 10000 && textPageType != 1 && novelPurchased) {
				this.loader_ayout.setVisibility(View.VISIBLE);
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

		Paint paint = new Paint();
		paint.setColor(ViewerPrefs.getTextColor(this));
		paint.setTypeface(tf);
		paint.setTextSize(textView.getTextSize());
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		textSplitter.setPaint(paint);

		textSplitter.setWidth((noticeWidth <= 0 ? l_tTextView.getWidth() : noticeWidth));

		Resources res = this.getResources();

		textSplitter.setLineHeight(textView.getLineHeight());

		if (textPageType == 1) {
			if (pendingScroll == 1) {
				textSplitter.setHeight(pageIndex - bottomInset);
			}
			// A pending scroll counts pages from -1 instead of the current position.
			pageCount = textSplitter.countPages(bookContent, textPageType, (pendingScroll == 1 ? -1 : pagePosition), pics);
		}

		// Offset from the end that marks the last page before this relayout: a two-page spread of
		// an even-length book starts two pages from the end, anything else one. With 10 pages in
		// two-page mode the last spread starts at 8.
		int offset2 = ((pageMode == 2 && (oldPageCount % 2 != 1)) ? 2 : 1);
		int maxPageScrl = 0;
		// Clamps a position past the recounted end to the last page, or to the start of the last
		// spread in two-page mode.
		if (pagePosition > pageCount) {
			if (pageMode == 2) {
				if (pageCount % 2 == 1)
					pagePosition = pageCount - 1;
				else
					pagePosition = pageCount - 2;
			} else {
				pagePosition = pageCount - 1;
			}
			maxPageScrl = 1;
		}
		// A reader who was on the last page or spread stays on it after a recount. With old count
		// 10 and position 8, a new count of 11 in two-page mode gives position 10, since an odd
		// count leaves the last spread with an empty right page.
		if (oldPageCount - offset2 == oldPagePosition && pageCount > 0) {
			if (pageMode == 2 && (pageCount % 2) != 1) {
				pagePosition = pageCount - 2;
			} else {
				pagePosition = pageCount - 1;
			}
			maxPageScrl = 1;

		}

		textSplitter.relayout(textPageType, pagePosition, 0, pics);

		l_tTextView.setHasRedraw(true);
		if (textPageType == 1) {
			l_tTextView.setHeight(pageIndex - bottomInset);
		} else {
			if (textSplitter.getContentHeight() != 0) {
				l_tTextView.setHeight((int) textSplitter.getContentHeight());
			}
		}

		l_tTextView.setTypeface(tf);
		l_tTextView.setTextSize(ViewerPrefs.getTextSize(this));
		l_tTextView.setLineSpacing(0, ViewerPrefs.getLineGap(this));
		l_tTextView.setTextColor((ViewerPrefs.getUseTextColor(this) == 1 ? ViewerPrefs
				.getUserTextColor(this) : ViewerPrefs.getTextColor(this)));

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
			// Background values 1 and 2 select pattern drawables. Any other value is used as a
			// colour.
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

		// The right page gets the same paint, line height and width as the left so both pages
		// break text the same way.
		if(subTextSplitter != null && ViewerPrefs.getPageView(activity, dualPageMode) == 2) {
				subTextSplitter.setPaint(paint);
				subTextSplitter.setWidth((noticeWidth <= 0? r_tTextView.getWidth() : noticeWidth));
				subTextSplitter.setLineHeight(textView.getLineHeight());
				if(pendingScroll == 1) {
					r_tTextView.setHeight(pageIndex - bottomInset);
					subTextSplitter.setHeight(pageIndex - bottomInset);

					// Only the second string returned by layoutText is shown on the right page.
					String[] splits =subTextSplitter.layoutText(bookContent, textPageType, -1, pics);
					subLayoutChanged = 1;
					r_tTextView.setTextWrapped(splits[1], true);
				}
				else if(subLayoutChanged == 1) {
					String[] splits =subTextSplitter.layoutText(bookContent, textPageType, -1, pics);
					r_tTextView.setTextWrapped(splits[1], true);
				}else {
					subTextSplitter.relayout(textPageType, pagePosition+1, 1, pics);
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
			
			r_tTextView.setTextColor((ViewerPrefs.getUseTextColor(this) == 1 ? ViewerPrefs.getUserTextColor(this) : ViewerPrefs.getTextColor(this)));
			r_tTextView.setLineSpacing(0, ViewerPrefs.getLineGap(this));
			r_tTextView.setTypeface(tf);
			r_tTextView.setTextSize(ViewerPrefs.getTextSize(this));
			r_tTextView.setHasRedraw(true);	

		}

		int addedHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, res.getDisplayMetrics());

		// page parts stay hidden unless the whole text is shown at once
		int segmentVisibility = View.GONE;
		if (textPageType == 2) {
			loadSegment(null, null, null);
			segmentVisibility = View.VISIBLE;
		} else if(pageMode == 1) {
			loadSegment(textSplitter.getPagePic(pagePosition), null, "center");
		}else {
			loadSegment(textSplitter.getPagePic(pagePosition), subTextSplitter.getPagePic(pagePosition +1), "right");

		}

		// Without per-segment splitters the segment loop below must not run, and a count of 1
		// makes its range empty.
		if (textSplitters == null)
			picCount = 1;

		// Part 0 lives in l_tTextView, so parts start at 1. Picture parts use view id 28672 + i
		// and text parts 32768 + i. contentHeight adds up the heights above each part so each text
		// view gets its own start offset.
		if (bookContent.length() >= 10000 && pageMode == 1) {
			int contentHeight = (int) textSplitter.getContentHeight();
			if (pageParts != null) {
				for (int i = 1; i < pageParts.size(); i++) {
					String[] pic_content = pageParts.get(i).toString().split("!@#");
					if (pic_content.length == 3
							&& pic_content[0].equals("munpiapic")
							&& pic_content[1].contains("http://")) {
						ImageView iv = (ImageView) findViewById(28672 + i);
						if (textPageType == 1)
							iv.setVisibility(segmentVisibility);
						contentHeight = contentHeight + iv.getHeight();
					} else {
						param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						param.setMargins(px, 0, px, 0);
						TextViewEx tv = (TextViewEx) findViewById(32768 + i);
						tv.setLayoutParams(param);
						if (textPageType == 1)
							tv.setVisibility(segmentVisibility);
						if (textSplitters[i] != null) {
							tv.setStartHeight(contentHeight);
							textSplitters[i]
									.setPaint(paint);
							textSplitters[i].setWidth((noticeWidth <= 0 ? l_tTextView.getWidth():noticeWidth));
							textSplitters[i].setLineHeight(textView.getLineHeight());
							textSplitters[i].relayout(textPageType, pagePosition, 0, pics);

							if (textSplitters[i].getContentHeight() != 0) {
								tv.setHeight((int) textSplitters[i].getContentHeight() );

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
							// A part with no measured height is stored with height 0, so every
							// part has a row.
							if (textSplitters[i].getContentHeight() != 0) {
								values.put("height", Integer.toString((int) textSplitters[i].getContentHeight()));
							} else {
								values.put("height",
										Integer.toString((int) 0));
							}
							bookmarkStore.saveEbookHeight(values);
						}

					}
				}
			}

		} else {
			int contentHeight = (int) textSplitter.getContentHeight();
			for (int i = 1; i < picCount; i++) {
				ImageView iv = (ImageView) findViewById(28672 + i);
				iv.setVisibility(segmentVisibility);

				if (iv != null && iv.getHeight() > 0) {
					contentHeight = contentHeight + iv.getHeight();
				}

				TextViewEx tv = (TextViewEx) findViewById(32768 + i);
				// In whole-text mode the segment margins follow the page-view mode: user margin
				// for one page, 10dp otherwise.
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
				if (textPageType == 2) {

					textSplitters[i].setWidth((noticeWidth <= 0? l_tTextView.getWidth() : noticeWidth));
					textSplitters[i].setHeight(pageIndex - bottomInset);
					textSplitters[i].setPaint(paint);
					textSplitters[i].setLineHeight(textView.getLineHeight());
					textSplitters[i].relayout(textPageType, pagePosition, 0, pics);

				}
				// Text segments are sized and styled only when the text is not paged.
				if (textPageType != 1) {
					if (textSplitters[i].getContentHeight() != 0) {
						tv.setHeight((int) ((int) textSplitters[i]
								.getContentHeight() ));
					}
					tv.setTypeface(tf);
					tv.setTextSize(ViewerPrefs.getTextSize(this));
					tv.setLineSpacing(0, ViewerPrefs.getLineGap(this));
					tv.setTextColor((ViewerPrefs.getUseTextColor(this) == 1 ? ViewerPrefs
							.getUserTextColor(this) : ViewerPrefs
							.getTextColor(this)));
					tv.setHasRedraw(true);
					contentHeight = contentHeight
							+  (int) textSplitters[i].getContentHeight();
				}

			}

		}
		if (ViewerPrefs.getVolume(this) == 1)
			this.speechEnabled = true;
		else {
			this.speechEnabled = false;
		}
		// With speech on, volume keys control AudioManager.STREAM_MUSIC (3); otherwise STREAM_RING
		// (2).
		setVolumeControlStream(speechEnabled ? 3 : 2);

		if(subLayoutChanged == 1) {
			
			subTextSplitter.relayout(textPageType, pagePosition+1, 1, pics);
		}
		// Jumping to the last page of a purchased novel posts message 6 to the UI handler after
		// 100 ms.
		if(novelPurchased && maxPageScrl == 1) {
			Message msg = uiHandler.obtainMessage();
			msg.what = 6;
			uiHandler.sendMessageDelayed(msg, 100);

		}
		// The loader row shows once the view of the last part is visible. This cast expects the
		// last part to be a text view.
		if(pageParts != null && ((TextViewEx) this.findViewById(32768+pageParts.size()-1)).getVisibility() == View.VISIBLE)
			loader_ayout.setVisibility(View.VISIBLE);




	}

}
