package kr.gartato.forandroid.viewer;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.igaworks.IgawCommon;
import com.igaworks.util.RecycleUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kr.gartato.forandroid.R;
import kr.gartato.forandroid.database.ApiConfig;
import kr.gartato.forandroid.database.Prefs;
import kr.gartato.forandroid.database.WebClient;
import kr.gartato.forandroid.textjustify.CustemScroolView;
import kr.gartato.forandroid.textjustify.TextJustifier;
import kr.gartato.forandroid.textjustify.TextViewEx;
import kr.gartato.forandroid.viewer.fragment.OverlayMenuFragment;
import kr.gartato.forandroid.viewer.fragment.SeriesListFragment;

@SuppressLint({ "NewApi", "HandlerLeak" })
public class ViewerActivity extends android.support.v4.app.j implements
        AdapterView.OnItemClickListener,
        OnViewerMenuListener, OnViewerSettingListener, OnViewerPurchaseListener,
        OnSeriesListListener, OnViewerPageListener, OnViewerTtsListener {

    LinearLayout contentLayout;
    LinearLayout footerLayout;
    CustemScroolView scrollView;
    TextViewEx leftTextView;
    TextViewEx rightTextView;
    FrameLayout dynamicFrame;
    FrameLayout overlayContainer;
    LinearLayout bottomBar;

    OverlayMenuFragment overlayMenuFragment;
    SeriesListFragment seriesListFragment;

    private View overlayView;

    private TextJustifier textSplitter;
    private TextJustifier subTextSplitter;
    private TextJustifier[] textSplitters;

    private List pageParts;

    private HashMap<String, String> requestParams = new HashMap<String, String>();
    private String novelContent;

    private Activity activity;

    private String bookContent;
    private boolean dualPageMode;
    private int pageCount;
    private int pagePosition;
    private Map<String, Object> novelData;
    private Map<String, Object> failData;
    private boolean isLongText;
    private int picCount;

    private WalletTask loadTask;
    private PriceTask priceTask;
    private boolean speechEnabled;
    private boolean speaking;
    private TextToSpeech tts;

    private int[] pageLoadedFlags;
    private ImageLoadingListener imageListener;

    private ArrayList<BannerItem> banners;

    private int timeoutMillis;

    Handler uiHandler;
    Handler timeoutHandler;
    protected ImageLoader imageLoader;
    DisplayImageOptions displayOptions;

    // 이미 표시된 이미지 URL을 기억해 처음 표시될 때만 페이드인
    private static class FadeInImageListener extends SimpleImageLoadingListener {
        /**
         * The list is static and synchronized, so every viewer and every image loader thread share
         * it for the life of the process. Nothing here removes entries.
         */
        static final List<String> fadedUrls = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageKey, View imageView, Bitmap loadedImage) {
            // A failed load records nothing, so a later successful load of the same key still
            // fades in.
            if (loadedImage == null) {
                return;
            }

            ImageView imageView1 = (ImageView) imageView;
            if (fadedUrls.contains(imageKey)) {
                return;
            }

            // The key is recorded only after its first 500 ms fade, so each key fades once.
            FadeInBitmapDisplayer.animate(imageView1, 500);
            fadedUrls.add(imageKey);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        System.gc();

        // Only running tasks are cancelled, with their worker thread interrupted. A task that is
        // still pending is left as it is.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }

        if (priceTask != null && priceTask.getStatus() == AsyncTask.Status.RUNNING) {
            priceTask.cancel(true);
        }

        // shutdown releases the speech engine. Setting tts to null makes the call listener skip
        // it.
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        new NovelClickLogTask().execute(position);

        // Both current serials are reset to 0 before the caller is told to open the banner's novel
        // page.
        Prefs.putInt(activity, "curNvSrl", 0);
        Prefs.putInt(activity, "curNeSrl", 0);

        String url = ApiConfig.mainUrl + "?menu=novel" + "&id=" + banners.get(position).novelId;
        Intent intent = new Intent();
        intent.putExtra("key", "moveUrl");
        intent.putExtra("url", url);
        setResult(android.app.Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Volume down moves forward only while speechEnabled is set and speaking is not. Returning
        // true consumes the key, so the volume stays unchanged. Returning false lets the system
        // change the music stream volume chosen here.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            HashMap<String, Object> updateParams = new HashMap<String, Object>();
            updateParams.put("updateOnly", "seekBar");
            Map<String, Object> novel = (Map<String, Object>) novelData.get("novel");
            Map<String, String> pics = novel != null ? (Map<String, String>) novel.get("pics") : null;
            if (novel != null) {
                if (speechEnabled && !speaking) {
                    int ordrSe = ViewerPrefs.getPage(activity);
                    int pageView = ViewerPrefs.getPageView(activity, dualPageMode);
                    // A page view of 2 always uses paged mode, whatever the stored ordrSe.
                    if (pageView == 2) {
                        ordrSe = 1;
                    }

                    if (ordrSe == 1) {
                        int nextPositon = pagePosition + 1;
                        // In two-page view a turn advances two pages, so the next position must
                        // still be below pageCount.
                        if (pageView == 2) {
                            nextPositon = pagePosition + 2;
                        }

                        if (nextPositon < pageCount) {
                            showNextPage();
                        } else {
                            // Past the last page the key toggles the bottom bar instead. Showing
                            // the bar stops the scroll view from intercepting touches and saves
                            // the "del" bookmark.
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

                        // Scroll mode moves a quarter of the view height, clamped to the last
                        // scroll position. With a view 800 high, a child 2000 high and scrollY
                        // 1000, the limit is 1200, and 1000 + 200 = 1200.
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
                // Without novel data the episode is loaded again, and the key changes the volume
                // as usual.
                loadFromIntent();
                return false;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            Map<String, Object> novel = (Map<String, Object>) novelData.get("novel");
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
                        // On the first page the key toggles the bottom bar instead of turning
                        // back.
                        if (pagePosition <= 0) {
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

                        // Backward scrolling moves a quarter of the view height and stops at 0.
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
                // The settings fragment is closed through message 2 on uiHandler.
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
                    // With nothing open, back leaves the viewer. The current serials are cleared
                    // and the caller is asked to reload with this nvSrl.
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

    private class BannerAdapter extends ArrayAdapter<BannerItem> {
        /**
         * Both typefaces are loaded from assets once per adapter. Every bind sets them again
         * because rows are reused.
         */
        Typeface fn = Typeface.createFromAsset(getAssets(), "font/nanumgothic.ttf");
        Typeface bd = Typeface.createFromAsset(getAssets(), "font/nanumgothicbold.ttf");

        /**
         * Each row view looks up its child views once and caches them, so findViewById runs only
         * on the first bind.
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

            // Row data is read from banners by position, so banners must hold an entry for every
            // adapter position.
            novelTitle.setText(banners.get(position).title);
            novelAuthor.setText(banners.get(position).author);

            String category = banners.get(position).category;
            String subCate = banners.get(position).subCategory;
            // A subCategory of "0" means none; any other value is appended after a comma.
            if (!subCate.equals("0")) {
                category += ", " + subCate;
            }
            novelCate.setText(category);

            String free = banners.get(position).freeLabel;
            String freeCnt = banners.get(position).entryCount;

            // A freeLabel of "0" hides the free badge; any other value shows the label and the
            // entry count.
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

            imageLoader.displayImage(banners.get(position).imageUrl, novelIV, displayOptions, imageListener);

            return convertView;
        }
    }

    // This sends one click log for the banner at the given position. Any exception yields 10;
    // otherwise it returns result, which stays 0.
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
                params.put("nvSrl", banners.get(position[0]).novelId);
                params.put("UXID", getPreference("UXID"));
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
        super.onPause();
        IgawCommon.endSession();
    }

    @Override
    protected void onResume() {
        // The analytics session starts before the rest of resume, pairing with endSession in
        // onPause.
        IgawCommon.startSession(this);
        if (novelData != null) {
            int ordrSe = ViewerPrefs.getPage(activity);
            // Only content of 10000 characters or more, outside paged mode, is held in parts. Each
            // part that is already loaded is laid out again on resume.
            if (isLongText && bookContent.length() >= 10000 && ordrSe != 1) {
                Map<String, Object> novel = (Map<String, Object>) novelData.get("novel");
                Map<String, String> pics = (Map<String, String>) novel.get("pics");
                int status = pageLoadedFlags[0];
                // Only a part whose flag is 1 is laid out and filled again.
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
                            // Part i is looked up by id 32768 plus i, so the part views must have
                            // been created with ids assigned the same way.
                            TextViewEx tvex = (TextViewEx) findViewById(32768 + i);
                            textSplitters[i].layoutText(pageParts.get(i).toString(), ordrSe, 0, pics);
                            if (textSplitters[i].getContentHeight() != 0) {
                                tvex.setHeight(textSplitters[i].getContentHeight());
                            }
                            tvex.setTextWrapped(pageParts.get(i).toString(), true);
                        }
                    }
                }
            } else {
                // In mode 2 the whole episode is rebuilt from novelData. The content gets the
                // postscript after three blank lines and a fixed heading, but only when the
                // postscript is non-empty.
                if (ordrSe == 2) {
                    Map<String, Object> novel = (Map<String, Object>) novelData.get("novel");
                    Map<String, String> pics = (Map<String, String>) novel.get("pics");
                    novelContent = (String) novel.get("neContent");
                    if (novel.get("nePostscript") != null && novel.containsKey("nePostscript") && novel.get("nePostscript").toString().length() > 0) {
                        novelContent = novelContent.concat("\n\n\n").concat("\uc791\uac00\uc758 \ub9d0\n")
                                .concat(novel.get("nePostscript").toString());
                    }

                    bookContent = novelContent;
                    // Long content is split into parts again, and every loaded flag starts at 0.
                    if (bookContent.length() >= 10000 && ordrSe != 1) {
                        pageParts = splitContentWithPics(bookContent);
                        pageLoadedFlags = new int[pageParts.size()];
                    }

                    // The limited split gives the text before the first marker and everything
                    // after it. The full split counts segments, so picCount is the number of
                    // markers plus one, 3 for two markers.
                    String current[] = novelContent.split("\\{\\@PIC:", 2);
                    String emoticonBody[] = novelContent.split("\\{\\@PIC:");
                    String emoticonOva = "";
                    picCount = emoticonBody.length;
                    novelContent = emoticonBody[0];
                    textSplitter.layoutText(novelContent, ordrSe, -1, pics);
                    if (textSplitter.getContentHeight() != 0) {
                        leftTextView.setHeight(textSplitter.getContentHeight());
                    }
                    leftTextView.setTextWrapped(bookContent, true);

                    if (current.length > 1) {
                        emoticonOva = current[1];
                    }

                    if (textSplitters.length > 1) {
                        for (int i = 1; i < emoticonBody.length; i++) {
                            current = emoticonOva.split("\\}", 2)[1].split("\\{\\@PIC:", 2);
                            // Each later segment is the text between the closing "}" of one
                            // picture marker and the next "{@PIC:". For "a{@PIC:x}b{@PIC:y}c" the
                            // rest starts as "x}b{@PIC:y}c", giving "b" and then "c". Every marker
                            // must have a closing "}", or the [1] index has nothing to read.
                            TextViewEx tvex = (TextViewEx) findViewById(32768 + i);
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
                // When a right-hand splitter exists, the right page is marked for redraw.
                if (subTextSplitter != null) {
                    rightTextView.setHasRedraw(true);
                }
            }
        } else {
            Fragment dynamic = this.getFragmentManager().findFragmentById(R.id.viwer_dynamic_frameLayout);
            // A reload runs when there is no failure data or no dynamic fragment. With failure
            // data and a fragment showing, nothing is reloaded.
            if (failData == null || dynamic == null) {
                // The dynamic frame is faded out only when a fragment is present and nothing
                // failed.
                if (dynamic != null && failData == null) {
                    fadeView(dynamicFrame, false, null);
                }

                Bundle extras = getIntent().getExtras();
                String mode = "normal";
                String from = null;
                if (extras != null) {
                    Iterator<String> iter = extras.keySet().iterator();
                    String viewPage = Prefs.getString(activity, "viewPage");
                    while (iter.hasNext()) {
                        String key = iter.next();
                        // Every extra is cast to String, so an extra of any other type throws
                        // ClassCastException here.
                        String val = (String) extras.get(key);

                        if (key.equals("from")) {
                            from = val;
                        } else if (viewPage.equals("yes")) {
                            Prefs.putString(activity, key, val);
                            this.requestParams.put(key, val);
                        } else {
                            // Otherwise a stored neSrl that is non-empty and differs from the
                            // extra wins over it. The extra is stored only when it matches the
                            // stored value or nothing is stored.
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
                // This is reset, so on the next resume without "yes" a stored neSrl again wins
                // over the intent's.
                Prefs.putString(activity, "viewPage", "no");


                // Any pending timeout is cleared before a new one with what 1 is posted, so only
                // the latest request's timeout fires.
                timeoutHandler.removeCallbacksAndMessages(null);
                timeoutHandler.sendEmptyMessageDelayed(1, timeoutMillis);
                new EntryViewTask().execute(mode, from, "");
            }
        }
        super.onResume();
    }

    public class CallStateListener extends PhoneStateListener {
        ViewerActivity activity;

        CallStateListener(ViewerActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Only ringing is handled; idle and any other state do nothing.
            switch (state) {
                default:
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // An incoming call stops speech that is playing. It hides the TTS panel, sets
                    // speechState to 1 and clears speaking.
                    if (callListening && tts != null) {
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
}
