package kr.gartato.forandroid.viewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.a.a.b.c_2;
import com.a.a.b.d_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kr.gartato.forandroid.R;
import kr.gartato.forandroid.database.ApiConfig;
import kr.gartato.forandroid.database.BookmarkDatabase;
import kr.gartato.forandroid.database.Prefs;
import kr.gartato.forandroid.textjustify.CustemScroolView;
import kr.gartato.forandroid.textjustify.TextViewEx;
import kr.gartato.forandroid.viewer.fragment.SeriesListFragment;

/**
 * Viewer screen for an episode. It receives map-based callbacks through the implemented interfaces
 * and keeps page, banner and overlay state across orientation changes.
 */
@SuppressLint({"NewApi", "HandlerLeak"})
public class ViewerActivity extends FragmentActivity implements AdapterView.OnItemClickListener, ViewerStore, MapSink, MapUpdater, MapReceiver, MapHandler, MapSupplier {
    private RelativeLayout onPageLayout;
    FrameLayout dynamicFrame;

    private Activity activity;


    protected d_2 imageLoader;
    c_2 displayOptions;

    private BookmarkDatabase bookmarkStorage;

    SeriesListFragment seriesListFragment;

    CustemScroolView scrollView;
    LinearLayout textContainer;

    private LinearLayout allContentLayout;

    private ImageView bannerImage;
    private ImageView bottomSpaceImage;

    private RelativeLayout leftOverlayLayout;
    private RelativeLayout leftOverlayFrameLayout;
    private RelativeLayout bottomOverlayLayout;

    private LinearLayout loadingLayout;

    private View overlayView;


    TextViewEx leftText;
    TextViewEx rightText;

    private HorizontalListView bannerListView;


    BannerAdapter bannerAdapter;


    public int viewWidth;
    public int viewHeight;
    public int screenOrientation;

    private ArrayList<BannerItem> bannerArray;

    private boolean purchaseChecked;

    public int pendingScroll;


    private int[] pageLoadStates;


    private Map<String, Object> introValues;

    private int pageIndex;
    private String bookContent;
    private com.a.a.b.f.a imageListener;
    private int timeoutTime;

    Handler uiHandler;
    Handler timeoutHandler;


    public class CallStateListener extends PhoneStateListener {
        ViewerActivity activity;

        CallStateListener(ViewerActivity obj) {
            super();
            activity = obj;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // When a call rings, speech stops only if call listening is on and speech is
                    // actually playing. speechState 1 and speaking false record that stop.
                    if (callListening) {
                        if (tts != null) {
                            if (tts.isSpeaking()) {
                                ttsPanel.setVisibility(View.GONE);

                                tts.stop();
                                speechState = 1;
                                speaking = false;
                            }
                        }
                    }
                    break;
            }
        }
    }


    public void addOverlays(final Map<String, Object> objs, final Map<String, Object> bottomObj, String position) {

        // All three containers are cleared first so that repeated calls replace the overlays
        // instead of stacking them.
        leftOverlayLayout.removeAllViews();
        bottomOverlayLayout.removeAllViews();
        leftOverlayFrameLayout.removeAllViews();
        Map<String, Object> obj;


        if (objs != null) {
            // Entries are read as obj0, obj1, … up to size − 1, so the keys must run consecutively
            // from zero. A gap yields a null entry and a NullPointerException.
            for (int i = 0; i < objs.size(); i++) {
                obj = (Map<String, Object>) objs.get("obj" + String.valueOf(i));
                ImageView imageView = new ImageView(activity);

                RelativeLayout.LayoutParams imgLayoutParams = new RelativeLayout.LayoutParams(
                        Integer.valueOf(obj.get("width").toString()),
                        Integer.valueOf(obj.get("height").toString())
                );

                // pos is the top margin in pixels, truncated to int. The side margins are a fixed
                // 10 dp.
                double pos = Double.valueOf(obj.get("pos").toString());
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, activity.getResources().getDisplayMetrics());
                imgLayoutParams.setMargins(px, (int) pos, px, 0);

                imgLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                imageView.setLayoutParams(imgLayoutParams);


                // position must not be null. "center" puts the image in leftOverlayLayout; any
                // other value puts it in the frame layout.
                if (position.equals("center")) {
                    leftOverlayLayout.addView(imageView);
                } else {
                    leftOverlayFrameLayout.addView(imageView);
                }

                // A source that starts with "//" gets the "http:" scheme placed in front.
                String srcString = obj.get("src").toString().replace("//", "http://");
                imageLoader.a(srcString, imageView, displayOptions, imageListener);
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

                bottomOverlayLayout.addView(imageView);

                String srcString = obj.get("src").toString().replace("//", "http://");
                imageLoader.a(srcString, imageView, displayOptions, imageListener);
            }
        }
    }

    @Override
    public int getPosition() {

        int offsetY = 0;

        // Page mode: the offset is the page height times the page index, e.g. 1200 × 3 = 3600.
        if (ViewerPrefs.getPage(activity) == 1) {
            offsetY = onPageLayout.getHeight() * pageIndex;
        } else {
            // Short texts under 10000 characters, or texts with no page states, are one continuous
            // scroll, so the raw scroll position is the offset.
            if (bookContent.length() < 10000 || pageLoadStates == null || pageLoadStates.length < 1) {
                offsetY = scrollView.getScrollY();
            } else {
                int startIndex = 0;
                int index = 0;

                Map<String, Object> jsonobj = (HashMap<String, Object>) introValues.get("novel");

                if (jsonobj == null) {
                    return 0;
                } else {
                    int size = pageLoadStates.length;
                    // Finds the first page whose load state is 1; setting index to size ends the
                    // loop at that match. If none is 1, startIndex stays 0 and no height is added.
                    for (index = 0; index < size; index++) {

                        if (pageLoadStates[index] == 1) {
                            startIndex = index;
                            index = size;
                        }
                    }

                    // sum of the heights of the pages above the first loaded one
                    int mint = 0;
                    if (startIndex > 0) {

                        int h[][] = bookmarkStorage.getEbookHeights(jsonobj.get("nvSrl").toString(), jsonobj.get("neSrl").toString());

                        String arrayStr = "null";
                        // ebookHArray holds "height_value" pairs joined by ";". It replaces the
                        // stored heights only when it has more entries than they do. A pair that
                        // is not numeric throws NumberFormatException.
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
                            mint += h[index][0];
                        }
                    }

                    int scroolY = scrollView.getScrollY();

                    offsetY = scroolY + mint;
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

        String[] cookieStrs = cookieString.split(";");

        for (String str : cookieStrs) {
            // Matches by prefix on the trimmed entry, and the first match wins. The result is the
            // text after the first "=" and before any second "=". It is empty when there is no
            // cookie string or no value.
            if (str.trim().indexOf(name) == 0) {
                String[] temStrs = str.trim().split("=");
                if (temStrs.length > 1) {
                    returnString = temStrs[1];
                }
                break;
            }
        }


        return returnString;
    }


    @Override
    @SuppressWarnings("unchecked")
    public void applyValues(Map<String, Object> values) {
        if (values.get("action").equals("back")) {
            if (introValues != null) {
                fadeView(dynamicFrame, false, null);
            } else {
                // With no intro loaded there is nothing to fade back to, so the caller gets a
                // "reload" result carrying the current nvSrl.
                Intent intent = new Intent();
                intent.putExtra("key", "reload");
                intent.putExtra("nvSrl", getIntent().getStringExtra("nvSrl"));
                setResult(RESULT_OK, intent);
                finish();
            }
        } else if (values.get("action").equals("purchaseSuccess")) {

            bannerListView = null;
            bannerListView = (HorizontalListView) findViewById(R.id.hlv_banner);
            bannerListView.setAdapter(bannerAdapter);
            bannerArray.clear();
            bannerAdapter.clear();


            loadingLayout.setVisibility(View.GONE);
            allContentLayout.setVisibility(View.VISIBLE);

            Prefs.put(activity, "neSrl", values.get("neSrl").toString());
            String[] strs = {"jump", "", values.get("neSrl").toString()};
            // Any earlier timeout is dropped first so that only one message 1 is pending for this
            // load.
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler.sendEmptyMessageDelayed(1, timeoutTime);
            new EntryViewTask().execute(strs);
        }
    }

    @Override
    public String getLabel() {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The full display size in pixels, e.g. "1080x1920".
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    @Override
    public void restoreValues(Map<String, Object> values) {
        if (values.get("action").equals("back")) {
            fadeView(dynamicFrame, false, null);
        } else if (values.get("action").equals("next")) {
            fadeView(dynamicFrame, false, null);
            Map<String, Object> jsonobj = (Map<String, Object>) introValues.get("novel");
            // Without the novel data, the episode is loaded from the launching intent instead.
            if (jsonobj == null) {
                loadFromIntent();
                return;
            }
            String neSrl = (String) ((Map<String, Object>) jsonobj.get("next")).get("neSrl");

            // An empty neSrl means there is no neighbouring episode. The overlay has already
            // faded, and nothing else happens.
            if (neSrl.length() <= 0) {
                return;
            }

            bannerListView = null;
            bannerListView = (HorizontalListView) findViewById(R.id.hlv_banner);
            bannerListView.setAdapter(bannerAdapter);
            bannerArray.clear();
            bannerAdapter.clear();


            loadingLayout.setVisibility(View.GONE);
            allContentLayout.setVisibility(View.VISIBLE);

            Prefs.put(activity, "neSrl", neSrl);

            String[] strs = {"jump", "", neSrl};
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler.sendEmptyMessageDelayed(1, timeoutTime);
            new EntryViewTask().execute(strs);
        } else if (values.get("action").equals("pre")) {
            fadeView(dynamicFrame, false, null);
            Map<String, Object> jsonobj = (Map<String, Object>) introValues.get("novel");
            if (jsonobj == null) {
                loadFromIntent();
                return;
            }
            String neSrl = (String) ((Map<String, Object>) jsonobj.get("prev")).get("neSrl");

            if (neSrl.length() <= 0) {
                return;
            }

            bannerListView = null;
            bannerListView = (HorizontalListView) findViewById(R.id.hlv_banner);
            bannerListView.setAdapter(bannerAdapter);
            bannerArray.clear();
            bannerAdapter.clear();


            loadingLayout.setVisibility(View.GONE);
            allContentLayout.setVisibility(View.VISIBLE);

            Prefs.put(activity, "neSrl", neSrl);
            String[] strs = {"jump", "", neSrl};
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler.sendEmptyMessageDelayed(1, timeoutTime);
            new EntryViewTask().execute(strs);
        } else if (values.get("action").equals("faver")) {
            // The current novel and episode are reset to 0 before finishing.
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
        if (introValues == null) {
            return null;
        } else {
            // Each call writes the current UXID cookie into the shared introValues map before
            // returning it. The method returns null until the intro has loaded.
            introValues.put("UXID", getCookie("UXID"));
            return introValues;
        }
    }

    @Override
    public void mergeValues(Map<String, Object> values) {
        bannerListView = null;
        bannerListView = (HorizontalListView) findViewById(R.id.hlv_banner);
        bannerListView.setAdapter(bannerAdapter);
        bannerArray.clear();
        bannerAdapter.clear();


        loadingLayout.setVisibility(View.GONE);
        allContentLayout.setVisibility(View.VISIBLE);

        String[] strs = {"jump", "", values.get("neSrl").toString()};
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.sendEmptyMessageDelayed(1, timeoutTime);
        new EntryViewTask().execute(strs);

        // After jumping to the new episode, the content slides back to x = 0 and the overlay is
        // hidden.
        slideContentX(0, 0);
        overlayView.setVisibility(View.GONE);
    }

    @Override
    public void writeValues(Map<String, Object> values) {
        if (values.get("action").equals("close")) {
            Message msg = uiHandler.obtainMessage();
            // The close request is posted to uiHandler as message 4 rather than handled inline.
            msg.what = 4;
            uiHandler.sendMessage(msg);
        }
    }

    private static class FadeInImageListener extends com.a.a.b.f.c {
        /**
         * This list is static, so it is shared by every listener and lasts for the process. It
         * grows by one entry for each new URI shown.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void a(String imageUri, View view, Bitmap loadedBitmap) {
            if (loadedBitmap != null) {
                ImageView imageView = (ImageView) view;
                // com.a.a.b.c.b.a runs only the first time a given URI is displayed with a bitmap.
                // A later display of the same URI skips it.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay == true) {
                    com.a.a.b.c.b.a(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                // The layout has not been re-measured yet when this callback runs, so its old
                // height becomes the new width and its old width the new height.
                viewWidth = onPageLayout.getHeight();
                viewHeight = onPageLayout.getWidth();
                // Set to 1 only when the orientation really flips; a repeated landscape event
                // leaves the saved scroll position alone and sets 0 instead.
                pendingScroll = 1;

                if (purchaseChecked == true && introValues != null) {
                    try {
                        HashMap<String, Object> jsonobj = (HashMap<String, Object>) introValues.get("novel");

                        String bannerState = jsonobj.get("viewer-banner-state").toString();

                        if (bannerState != null && bannerState.equals("1")) {
                            // The banner is resized only while the loading layout is still
                            // showing.
                            if (loadingLayout.getVisibility() == View.VISIBLE) {
                                Map<String, Object> objHashMap = (Map<String, Object>) jsonobj.get("viewer-banner");
                                Map<String, Object> dataHashMap = (Map<String, Object>) objHashMap.get("viewer-banner-data");

                                int imgHeight = Integer.valueOf(dataHashMap.get("v-adheight").toString());
                                int imgWidth = Integer.valueOf(dataHashMap.get("v-adwidth").toString());

                                Resources rsc = this.getApplicationContext().getResources();
                                // COMPLEX_UNIT_PX applies no scaling, so this is 16 pixels on
                                // every density. The top margin below is 52 dp.
                                int padding_in_dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 16, rsc.getDisplayMetrics());
                                int topPadding_in_dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, rsc.getDisplayMetrics());
                                int setSizeWidth = 0, setSizeHeight = 0;

                                if ((viewWidth - (padding_in_dp * 2)) < 2528) {
                                    setSizeWidth = viewWidth - (padding_in_dp * 2);
                                } else {
                                    setSizeWidth = 2528;
                                }

                                // Keeps the ad's aspect ratio. Example: viewWidth 1920 gives 1920
                                // − 32 = 1888, and a 600×100 ad gives 1888 × 100 / 600 = 314. The
                                // width is capped at 2528.
                                setSizeHeight = (setSizeWidth * imgHeight) / imgWidth;

                                android.widget.LinearLayout.LayoutParams imgLayoutParams;
                                imgLayoutParams = new android.widget.LinearLayout.LayoutParams(viewWidth, setSizeHeight);
                                imgLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                                imgLayoutParams.setMargins(0, topPadding_in_dp, 0, 0);

                                bannerImage.setLayoutParams(imgLayoutParams);
                                bannerImage.setBackgroundResource(R.mipmap.none_image);

                                String srcString = dataHashMap.get("v-adfile").toString();
                                imageLoader.a(srcString, bannerImage, displayOptions, imageListener);

                                android.widget.LinearLayout.LayoutParams imgLayoutParams2;
                                // The bottom spacer is halved when turning to landscape; the
                                // portrait branch doubles it again.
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
                viewHeight = onPageLayout.getWidth();
                pendingScroll = 1;

                if (purchaseChecked == true && introValues != null) {
                    try {
                        HashMap<String, Object> jsonobj = (HashMap<String, Object>) introValues.get("novel");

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
                                imageLoader.a(srcString, bannerImage, displayOptions, imageListener);

                                android.widget.LinearLayout.LayoutParams imgLayoutParams2;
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

        // Pages are laid out again only once intro values exist.
        if (introValues != null) {
            layoutPages();
        }
    }

}
