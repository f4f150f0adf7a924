package kr.gartato.forandroid.viewer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kr.gartato.forandroid.R;
import kr.gartato.forandroid.database.BookmarkDatabase;
import kr.gartato.forandroid.database.Prefs;
import kr.gartato.forandroid.textjustify.CustemScroolView;
import kr.gartato.forandroid.textjustify.TextJustifier;
import kr.gartato.forandroid.textjustify.TextViewEx;
import kr.gartato.forandroid.viewer.fragment.CommentFragment;
import kr.gartato.forandroid.viewer.fragment.OverlayMenuFragment;
import kr.gartato.forandroid.viewer.fragment.PurchaseFragment;
import kr.gartato.forandroid.viewer.fragment.SeriesListFragment;
import kr.gartato.forandroid.viewer.fragment.ViewerSettingFragment;

@SuppressLint({ "NewApi", "HandlerLeak" })
public class ViewerActivity extends FragmentActivity implements AdapterView.OnItemClickListener, ViewerStore,
		MapSink, MapUpdater, MapReceiver, MapHandler, MapSupplier {

	private Map<String, Object> novelData;
	private Map<String, Object> extraData;
	private BookmarkDatabase bookmarkStore;
	private TextJustifier textSplitter;
	private TextJustifier subTextSplitter;
	private LinearLayout loadingLayout;
	private TextJustifier[] textSplitters;
	private TextToSpeech tts;
	private List pageParts;
	private LinearLayout allContentLayout;

	// View
	SeriesListFragment seriesListFragment;
	OverlayMenuFragment overlayMenuFragment;

	CustemScroolView scrollView;

	LinearLayout contentLayout;
	LinearLayout labelTopLayout;

	TextViewEx leftTextView;
	TextViewEx rightTextView;

	// fragments
	FrameLayout dynamicFrame;

	LinearLayout bottomBar;

	protected com.a.a.b.d imageLoader;

	public int pageIndex;

	// data request
	private HashMap<String, String> requestParams = new HashMap<String, String>();

	private int currentPosition;

	private Activity activity;

	private int pageCount;

	private String[] imageUrls;
	// width, height
	private String[][] imageSizes;

	private int atEnd;
	private boolean novelPurchased;
	private boolean dualPageMode;

	private int timeoutMillis;
	Handler timeoutHandler;

	private static class FadeInImageListener extends SimpleImageLoadingListener {

		/**
		 * Static and never cleared, so each URI fades in only on its first load in the process,
		 * and later loads show at once. It is synchronized because the listeners of every instance
		 * share it.
		 */
		static final List<String> fadedUrls = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedBitmap) {
			if (loadedBitmap != null) {
				ImageView imageView = (ImageView) view;
				boolean firstTime = !fadedUrls.contains(imageUri);

				if (firstTime) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					fadedUrls.add(imageUri);
				}
			}
		}
	}

	public class CallStateListener extends PhoneStateListener {
		ViewerActivity activity;

		CallStateListener(ViewerActivity a) {
			activity = a;
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			// Only a ring while callListening is set and speech is playing stops TTS and hides its
			// panel. Other call states are ignored.
			case TelephonyManager.CALL_STATE_RINGING:
				if (callListening) {
					if (tts != null && tts.isSpeaking()) {
						ttsPanel.setVisibility(View.GONE);
						tts.stop();
						ttsState = 1;
						speaking = false;

					}
				}
				break;
			}
		}
	}

	// Fades the view in or out over 500 ms. For dynamicFrame, a fade-in adds the fragment named by
	// fragTag ("setting", "reply" or "purchase") only when the frame is empty, so at most one is
	// shown. Any other tag returns before animating.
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
					if (fragTag.equals("setting")) {
						fragment = new ViewerSettingFragment();
					} else if (fragTag.equals("reply")) {
						fragment = new CommentFragment();
					} else if (fragTag.equals("purchase")) {
						fragment = new PurchaseFragment();
						((PurchaseFragment) fragment).setContent(extraData);
					} else {
						return;
					}
					transact.add(R.id.viwer_dynamic_frameLayout, fragment,
							fragTag);
					transact.commit();

					// On SHW-M250 models the content background turns white while a fragment is
					// shown. It is set back only when a "reply" fragment is removed.
					if (Build.MODEL.startsWith("SHW-M250")) {
						contentLayout.setBackgroundColor(Color
								.parseColor("#FFFFFF"));
					}
				}

			}
		} else {

			if (view.equals(dynamicFrame)) {
				if (getFragmentManager().findFragmentById(
						R.id.viwer_dynamic_frameLayout) == null) {
					return;
				}

				// The fragment is removed only when the fade-out ends, so it stays visible while
				// fading. An empty frame returns with no animation.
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
											.setBackgroundColor(KorRes
													.getTextBakcgroundColor(ViewerActivity.this));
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
						// Hidden only after the fade ends. Other views keep their visibility after
						// fading out.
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

	static boolean isTablet(Context context) {
		// tests the x-large bit of the screen size
		return ((context.getResources().getConfiguration().screenLayout & 4) == 4);
	}

	private void speakText(String text) {
		HashMap<String, String> myHashAlarm = new HashMap<String, String>();
		myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
				"MessageId");
		// QUEUE_FLUSH drops any queued or playing utterance. The utterance id lets progress
		// callbacks report this utterance, and it is always "MessageId".
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void speakTextWithId(String text) {
		// The id is the same for every call from this activity, so callbacks cannot tell
		// utterances apart.
		String utteranceId = "" + this.hashCode();
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
	}

	// Splits the content into chunks of about 5000 characters (extended to the
	// end of the line) and replaces each {@PIC:n} tag by an image entry
	// "munpiapic!@#<url>!@#<index>".
	private List splitContentWithPics(String content) {
		int contentLength = content.length();
		List splits = new ArrayList();

		int textSplits = 5000;
		int codeStart = 0;
		int codeEnd = Math.min(textSplits, contentLength);
		int count = 0;

		// Empty content gives a single empty entry. Otherwise the loop runs until codeStart
		// reaches the content length.
		do {
			String head = content.substring(codeStart, codeEnd);
			String tail = "";
			if (codeEnd < content.length()) {
				tail = content.substring(codeEnd, content.length());
			}

			// The chunk runs on to the end of the line it stops in, so no line (and no {@PIC:n}
			// tag on one line) is ever cut between chunks. codeStart then moves by the real chunk
			// length.
			String chunk = head + tail.split("\n")[0];
			String[] tempSplit = chunk.split("\\{\\@PIC:", 2);
			// tempSplit separates only the first tag. tempSplits is used only to count the tags.
			String[] tempSplits = chunk.split("\\{\\@PIC:");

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
					// This is the text after the tag's closing brace, up to the next tag. A chunk
					// with two tags gives text, pic 0, text, pic 1, text, and empty texts are
					// kept.
					String[] temp = rest.split("\\}", 2)[1].split("\\{\\@PIC:", 2);

					splits.add(temp[0]);
					if (temp.length > 1) {
						rest = temp[1];
					}
				}
			} else {
				splits.add(chunk);
			}

			codeStart += chunk.length();
			codeEnd = codeStart + textSplits;

			if (codeEnd >= content.length()) {
				codeEnd = content.length();
			}

		} while (codeStart == content.length() && codeEnd >= content.length() ? false
				: true);

		return splits;
	}

	// Steps back one page, or two in dual page mode, where textSize 1 keeps the views at their
	// current height. At position 0 or less it deletes the bookmark and opens the bottom bar
	// instead.
	private void showPreviousPage() {
		int textSize = KorRes.getTextSize(activity);
		int pageMode = KorRes.getPageMode(activity, dualPageMode);
		if (pageMode == 2)
			textSize = 1;

		Map map = (Map) novelData.get("novel");

		if (map == null) {
			loadFromIntent();
			return;
		}

		String txt = (String) map.get("neContent");
		String[] pieces;
		Map pics = (Map) map.get("pics");

		// This must build txt exactly as showNextPage does, or the page indices and pageCount from
		// the two layouts disagree.
		if (map.containsKey("nePostscript")
				&& map.get("nePostscript").toString().length() > 0) {
			txt = txt.concat("\n\n\n").concat("작가의 말\n")
					.concat(map.get("nePostscript").toString());
		}

		if (currentPosition <= 0) {
			// first page
			saveBookmark("del");
			scrollView.requestDisallowInterceptTouchEvent(true);
			bottomBar.setVisibility(View.VISIBLE);
			this.overlayMenuFragment.bindMenu(null);
			fadeView(bottomBar, true, null);
			return;
		}
		String bookmarkType;
		// When currentPosition equals pageCount, only the position moves back and atEnd is
		// cleared. No page is laid out, and the bookmark is deleted.
		if (currentPosition == pageCount) {
			currentPosition = (pageMode == 2 ? currentPosition - 2
					: currentPosition - 1);
			atEnd = 0;
			bookmarkType = "del";
		} else {
			currentPosition = (pageMode == 2 ? currentPosition - 2
					: currentPosition - 1);

			if (pageMode == 1) {
				loadSegment(textSplitter.getPagePic(currentPosition), null,
						"center");
			}

			pieces = textSplitter.layoutText(txt, textSize, currentPosition,
					pics);
			// pageCount is taken from every layout result.
			pageCount = Integer.valueOf(pieces[0]).intValue();

			if (textSize == 1) {

				leftTextView.setHeight(leftTextView.getHeight());

			} else {
				if (textSplitter.getContentHeight() != 0) {
					leftTextView.setHeight(textSplitter.getContentHeight());

				}
			}

			leftTextView.setTextWrapped(pieces[1], true);

			if (pageMode == 2) {
				loadSegment(textSplitter.getPagePic(currentPosition),
						subTextSplitter.getPagePic((pageMode == 2 ? currentPosition + 1
								: currentPosition)), "right");
				pieces = subTextSplitter.layoutText(
						txt,
						textSize,
						(pageMode == 2 ? currentPosition + 1 : currentPosition),
						pics);

				if (textSize == 1) {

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

	private void showNextPage() {
		int textSize = KorRes.getTextSize(activity);
		int pageMode = KorRes.getPageMode(activity, dualPageMode);
		if (pageMode == 2)
			textSize = 1;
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

		// Advances one page, or two in dual page mode.
		currentPosition = pageMode == 2 ? currentPosition + 2
				: currentPosition + 1;
		String bookmarkType;
		if (currentPosition < pageCount) {
			if (pageMode == 1) {
				loadSegment(textSplitter.getPagePic(currentPosition), null,
						"center");
			}

			String[] pieces = textSplitter.layoutText(txt, textSize,
					currentPosition, pics);
			pageCount = Integer.valueOf(pieces[0]).intValue();

			if (textSize == 1) {

				leftTextView.setHeight(leftTextView.getHeight());

			} else if (textSplitter.getContentHeight() != 0) {

				leftTextView.setHeight(textSplitter.getContentHeight());

			}
			leftTextView.setTextWrapped(pieces[1], true);
			if (pageMode == 2) {
				loadSegment(
						textSplitter.getPagePic(currentPosition),
						subTextSplitter.getPagePic(currentPosition + 1),
						"right");
				pieces = subTextSplitter.layoutText(txt, textSize,
						currentPosition + 1, pics);

				if (textSize == 1) {
					rightTextView.setHeight(rightTextView.getHeight());
				} else if (subTextSplitter.getContentHeight() != 0) {
					rightTextView.setHeight(subTextSplitter.getContentHeight());
				}
				rightTextView.setTextWrapped(pieces[1], true);
			}

			// The bookmark is deleted once the last page is shown.
			if (currentPosition + 1 != pageCount) {
				bookmarkType = "add";
			} else {
				bookmarkType = "del";
			}
		} else {
			// Past the end, the position steps back to the last shown page and the bottom bar menu
			// opens. A purchased novel also shows the loading layout and hides the content.
			atEnd = 1;// at the end
			scrollView.requestDisallowInterceptTouchEvent(true);

			currentPosition = pageMode == 2 ? currentPosition - 2
					: currentPosition - 1;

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

	// Adds one view for each pageParts entry after entry 0: a sized ImageView for an image entry
	// and a TextViewEx for a text entry. A view is visible only while the height counted so far is
	// below pageIndex.
	private void buildPageViews(Map<String, Object> map) {

		int leftRightMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, KorRes.getLeftRightMargine(activity),
				getApplicationContext().getResources().getDisplayMetrics());

		textSplitters = new TextJustifier[pageParts.size()];
		int contentHeight = textSplitter.getContentHeight();

		for (int i = 1; i < pageParts.size(); i++) {

			String[] parts = pageParts.get(i).toString().split("!@#");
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

					int width;
					// The available width is the smaller of the text view width and the content
					// layout height.
					if (leftTextView.getWidth() < contentLayout.getHeight()) {
						width = leftTextView.getWidth();
					} else {
						width = contentLayout.getHeight();
					}

					int scaledHeight;
					int maxSize;
					// Worked numbers: a 1200x800 image in width 600 gets height 400. The "maxSize"
					// pref is divided by xdpi/160, so maxSize 800 at xdpi 320 caps the height at
					// 400, and the width follows the aspect ratio. imageSizes must hold a positive
					// width and height, since both are divisors.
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
						// Here the image is no wider than the space, so it is scaled up to fill
						// it: 300x200 in width 600 gives height 400.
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
					buildImageView.setId(i + 28672);
					buildImageView.setLayoutParams(imgParams);
					buildImageView.setVisibility(v);
					contentLayout.addView(buildImageView);
					// Only image heights are added to contentHeight, so the visibility check
					// counts images only.
					contentHeight += scaledHeight;

					HashMap<String, String> h = new HashMap<String, String>();
					h.put("nvSrl", map.get("nvSrl").toString());
					h.put("neSrl", map.get("neSrl").toString());
					h.put("splitIdx", Integer.toString(i));
					h.put("height", Integer.toString(scaledHeight));
					// Stores the scaled image height for each split index of this episode.
					bookmarkStore.saveEbookHeight(h);
				}

			} else {// text entry

				TextViewEx buildTextView = new TextViewEx(activity);
				LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				txtParams.setMargins(leftRightMargin, 0, leftRightMargin, 0);
				buildTextView.setLayoutParams(txtParams);
				buildTextView.setId(32768 + i);
				buildTextView.setVisibility(v);
				buildTextView.getHeight();
				contentLayout.addView(buildTextView);

			}
		}

	}

	// Copies intent extras into requestParams and starts EntryViewTask with the payload {"normal",
	// from, ""}. "from" goes only into the payload.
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

				// Unless "viewPage" is "yes", a stored neSrl that differs from the incoming one is
				// requested instead, and only neSrl is saved to Prefs. With "yes", every extra is
				// saved.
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

		// Reset so the "yes" handling applies to one load only.
		Prefs.putString(activity, "viewPage", "no");

		payload[0] = "normal";
		payload[2] = "";
		// Any pending timeout is dropped, and message 1 is scheduled timeoutMillis from now,
		// before the task starts.
		timeoutHandler.removeCallbacksAndMessages(null);
		timeoutHandler.sendEmptyMessageDelayed(1, timeoutMillis);
		new EntryViewTask().execute(payload);
	}

	// OK returns RESULT_OK with "key" set to "auth" and finishes the viewer, while Cancel only
	// closes the dialog. The dialog is not cancelable, so back or outside taps do nothing.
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

}
