/*
 * Activity for writing a new memo or editing an existing one, with a local draft kept in
 * BookmarkDatabase and final changes sent to a server. onCreate reads the viewType, idx and pos
 * extras. In "write" mode it checks for a local draft right away; otherwise LoadTask fetches the
 * memo, fills the fields, and then checks for a draft tied to the server's modification time.
 * Edits in either field schedule autoSaveHandler 3 seconds later, and onPause writes or deletes
 * the draft at once. SaveTask posts write, edit or delete requests. On success it drops the draft,
 * and finishFunc hands the caller a result. The autoSaveFlag and ignoredTextChanges fields keep
 * text set by code from being saved as a draft.
 */
package kr.gartato.forandroid.memo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.igaworks.util.RecycleUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kr.gartato.forandroid.R;
import kr.gartato.forandroid.database.ApiClient;
import kr.gartato.forandroid.database.ApiConfig;
import kr.gartato.forandroid.database.BookmarkDatabase;
import kr.gartato.forandroid.database.ConfirmDialog;

@SuppressLint("ClickableViewAccessibility")
public class MemoView extends Activity implements View.OnClickListener,View.OnTouchListener{
    /**
     * Endpoint for LoadTask; saveApiUrl below is the endpoint that SaveTask posts to.
     */
    private static final String viewApiUrl = ApiConfig.memoViewUrl;
    private static final String saveApiUrl = ApiConfig.memoSaveUrl;

    private Typeface bold, neanumGothic;
    private InputMethodManager inputManager;

    private CoustomEditText et_title, et_content;
    private TextView tv_preTitle, tv_preContent, tv_count;
    private LinearLayout ly_preview;
    private ConfirmDialog dialog;

    /**
     * Set to true by onTouch when either edit field is touched, so the next back key from that
     * field hides the keyboard instead of closing the screen.
     */
    private boolean isEditBack = false;
    private String viewType = "";
    private BookmarkDatabase storage = null;
    /**
     * The same idx is the key for the local draft and is sent to the server as nmSrl.
     */
    private String idx = "";
    /**
     * Draft returned by storage.loadMemo: index 0 is the title and index 1 the content, as read by
     * the restore and preview listeners. A null index 0 means there is no draft.
     */
    private String params[] = null;
    /**
     * While true, the next text change does not schedule an auto-save and onPause does not write
     * the fields as a draft. It is set after text is loaded from the server, after the draft
     * prompt is closed and after a successful save.
     */
    private boolean autoSaveFlag = false;
    /**
     * Number of upcoming onTextChanged calls, across both watchers together, that must not
     * schedule an auto-save. Whichever watcher fires next decrements it.
     */
    private int ignoredTextChanges = 0;
    /**
     * True while the draft preview layout is visible. The back key then closes the preview and
     * reopens the draft prompt.
     */
    private boolean previewShown = false;
    /**
     * List position passed by the caller, -1 when the extra is missing. updateChar stays -1 until
     * an edit succeeds.
     */
    private int pos = -1;
    private int updateChar = -1;

    /**
     * Both values are returned to the caller by finishFunc after a successful edit.
     */
    private String updatedTitle = "";
    /**
     * URL-encoded copies of the fields, set in onClick just before a write or edit SaveTask runs.
     */
    private String encodingTitle = "";
    private String encodingContent = "";

    /**
     * Runs on the main thread when the delayed message fires, which is 3000 ms after the last
     * scheduling edit. It saves both fields under idx, or deletes the draft when both fields are
     * empty.
     */
    Handler autoSaveHandler= new Handler(){
        public void handleMessage(Message msg){
            if(et_content.getText().toString().length()>0|| et_title.getText().toString().length()>0){
                HashMap<String, String> db = new HashMap<String, String>();
                db.put("idx", idx);
                db.put("title", et_title.getText().toString());
                db.put("context", et_content.getText().toString());
                MemoView.this.storage.saveMemo(db);
            }else{
                MemoView.this.storage.deleteMemo(idx);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Recycles resources in the whole view tree before the activity is torn down, then
        // requests a garbage collection.
        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        System.gc();

        super.onDestroy();
    }

    /**
     * "Resume" sets a bare RESULT_OK. If the caller gave a position and an edit succeeded, that
     * result is replaced by an intent carrying pos, the new title and the newline-free content
     * length. For example, with pos 3 and content "a\nbc", the intent carries updateChar 3.
     */
    private void finishFunc(String type){
        if(type!=null){
            if(type.equals("Resume")){
                setResult(RESULT_OK);
            }
        }
        if(pos>-1&&updateChar>-1){
            Intent ii = new Intent();
            ii.putExtra("pos",pos);
            ii.putExtra("title",updatedTitle);
            ii.putExtra("updateChar", updateChar);
            setResult(RESULT_OK,ii);
        }
        this.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels any pending auto-save so it cannot run after the pause. The draft is instead
        // written here, synchronously, unless autoSaveFlag is set.
        autoSaveHandler.removeMessages(0);
        if((et_content.getText().toString().length()>0||et_title.getText().toString().length()>0)&&autoSaveFlag != true){
            HashMap<String, String> db = new HashMap<String, String>();
            db.put("idx", idx);
            db.put("title", et_title.getText().toString());
            db.put("context", et_content.getText().toString());
            MemoView.this.storage.saveMemo(db);
        }

        // When both fields are empty, the draft is always removed, whatever the state of
        // autoSaveFlag.
        if(!(et_content.getText().toString().length() > 0  || et_title.getText().toString().length() > 0)){
            MemoView.this.storage.deleteMemo(idx);
        }
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility", "HandlerLeak"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.memo_view);

        bold = Typeface.createFromAsset(getAssets(),"font/nanumgothicbold.ttf");
        neanumGothic = Typeface.createFromAsset(getAssets(),"font/nanumgothic.ttf");
        // viewType and idx have no defaults. pos falls back to -1.
        viewType = getIntent().getStringExtra("viewType");
        idx = getIntent().getStringExtra("idx");
        pos = getIntent().getIntExtra("pos", -1);
        storage = new BookmarkDatabase(getApplicationContext());
        inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        TextView tv_title = (TextView) findViewById(R.id.tv_title_txt2);
        tv_count = (TextView) findViewById(R.id.tv_text_cnt);
        et_title = (CoustomEditText)findViewById(R.id.et_title);
        et_content = (CoustomEditText)findViewById(R.id.et_content);

        tv_preTitle = (TextView)findViewById(R.id.tv_pre_title);
        tv_preContent = (TextView)findViewById(R.id.tv_pre_content);
        ImageButton ibtn_state = (ImageButton)findViewById(R.id.ibtn_state);
        ImageButton ibtn_del= (ImageButton)findViewById(R.id.ibtn_del);
        LinearLayout ly_back= (LinearLayout)findViewById(R.id.ly_back);

        ly_preview= (LinearLayout)findViewById(R.id.ly_pre_view);

        // viewType must be present in the intent, because it is compared here without a null
        // check. New memos have nothing to delete, so the delete button is hidden
        // and the action button gets a 16dp right margin in its place.
        if(viewType.equals("write")){
            ibtn_del.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp =  (RelativeLayout.LayoutParams) ibtn_state.getLayoutParams();
            lp.setMargins(0,0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16,getApplicationContext().getResources().getDisplayMetrics()),0);
            ibtn_state.setLayoutParams(lp);
            ibtn_state.setBackgroundResource(R.mipmap.btn_memo_insert);
        }else{
            ibtn_del.setVisibility(View.VISIBLE);
            ibtn_state.setBackgroundResource(R.mipmap.btn_memo_update);
        }



        tv_title.setTypeface(bold);
        et_title.setTypeface(neanumGothic);
        et_content.setTypeface(neanumGothic);
        tv_count.setTypeface(neanumGothic);


        // setFilters replaces any filters set in the layout, so emojiFilter is the only filter on
        // each field.
        et_title.setFilters(new InputFilter[]{emojiFilter});
        et_content.setFilters(new InputFilter[]{emojiFilter});

        et_title.setEditBackListener(new CoustomEditText.OnBackListener() {
            @Override
            public void onBackKey(int keyCode) {
                // The first back press after touching a field only hides the keyboard. A back
                // press without a prior touch leaves the screen without setting a result.
                if(keyCode==1){
                    if(isEditBack){
                        inputManager.hideSoftInputFromWindow(et_title.getWindowToken(), 0);
                        isEditBack = false;
                    }else{
                        finishFunc(null);
                    }
                }
            }
        });
        et_content.setEditBackListener(new CoustomEditText.OnBackListener() {
            @Override
            public void onBackKey(int keyCode) {
                if(keyCode==1){
                    if(isEditBack){
                        inputManager.hideSoftInputFromWindow(et_title.getWindowToken(), 0);
                        isEditBack = false;
                    }else{
                        finishFunc(null);
                    }
                }
            }
        });

        // Restarting the delay with removeMessages means only the last edit in a 3-second burst
        // triggers a save. Changes that leave the content empty schedule nothing.
        et_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if(ignoredTextChanges == 0) {
                    if (et_content.getText().toString().length() > 0 && autoSaveFlag != true) {
                        autoSaveHandler.removeMessages(0);
                        autoSaveHandler.sendEmptyMessageDelayed(0, 3000);
                    }
                    autoSaveFlag = false;
                } else {
                    ignoredTextChanges--;
                }
                // The counter excludes line breaks, the same rule SaveTask uses for updateChar.
                // For example, "ab\ncd" shows 4.
                CharSequence ss = s.toString().replace("\n", "");
                tv_count.setText(ss.length() + "");

            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        et_title.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(ignoredTextChanges == 0) {
                    // A change that leaves the title empty schedules nothing. When autoSaveFlag is
                    // set, this change only uses up the flag.
                    if (et_title.getText().toString().length() > 0) {
                        if (autoSaveFlag == true) {
                            autoSaveFlag = false;
                        } else {
                            autoSaveHandler.removeMessages(0);
                            autoSaveHandler.sendEmptyMessageDelayed(0, 3000);
                        }
                    }
                } else {
                    ignoredTextChanges--;
                }
                // The flag is cleared even during ignored changes. This is why onLoadResult sets
                // it again after its setText calls.
                autoSaveFlag = false;
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        et_title.setOnTouchListener(this);
        et_content.setOnTouchListener(this);
        ibtn_del.setOnClickListener(this);
        ibtn_state.setOnClickListener(this);
        ly_back.setOnClickListener(this);

        ly_preview.setOnClickListener(this);

        if(viewType.equals("write")){
            // Write mode asks for a draft with no server timestamp. A non-null title means a draft
            // exists, and the prompt offers to restore it, close the prompt or preview the draft.
            params = storage.loadMemo(idx, null);
            if(params[0]!=null){
                dialog = new ConfirmDialog(MemoView.this, "임시저장된 글이 있습니다.\n불러오시겠습니까?", "불러오기", "닫기", "미리보기", restoreListener,closeListener,previewListener);
                dialog.show();
            }
        } else {
            // Edit mode shows the draft prompt only after the server copy has loaded.
            new LoadTask().execute();
        }


    }

    /**
     * Shows a non-cancellable progress dialog, then posts the cookie credentials, the memo idx and
     * memo_type "v" off the main thread. The reply is handled in onLoadResult on the main thread.
     */
    private class LoadTask extends AsyncTask<Void, Void, Map<String, Object>> {
        private final ProgressDialog prodlg = new ProgressDialog(MemoView.this);
        @Override
        protected Map<String,Object> doInBackground(Void... params) {
            return requestLoad(params);
        }
        @Override
        protected void onPostExecute(Map<String,Object> result){
            onLoadResult(result);
        }
        @Override
        protected void onPreExecute() {
            prodlg.setMessage("Loading...");
            prodlg.setCancelable(false);
            prodlg.show();
        }

        protected Map<String, Object> requestLoad(Void... params) {
            Map<String, String> data = null;
            try {
                data = new HashMap<String, String>();
                data.put("uxid", getCookieValue("UXID"));
                data.put("auth_sign", getCookieValue("AUTHSIGN"));
                data.put("nmSrl", idx);
                data.put("memo_type", "v");

                Map<String, String> map = new HashMap<String, String>();
                map.put("parserKey", "UTF-8");
                map.put("returnCode", "result");
                ApiClient client = new ApiClient(viewApiUrl);

                // Any exception, including missing cookies, yields null. onLoadResult then only
                // closes the progress dialog and leaves the fields empty.
                return client.requestPost("", data, map, "item", "UTF-8", MemoView.this.getApplicationContext());
            } catch (Exception e) {
            }	
            return null;
        }

        protected void onLoadResult(Map<String, Object> result) {
            if (prodlg.isShowing()) {
                prodlg.dismiss();
            }

            if (result != null) {
                // Text is filled in only when the top-level result is "success" and
                // data.result.constant is not "ERROR".
                if (result.get("result").toString().equals("success")) {
                    Map<String, Object> bookmarkData = (Map<String, Object>) result.get("data");

                    Map<String, Object> resultTemp = (Map<String, Object>) bookmarkData.get("result");
                    if(!resultTemp.get("constant").toString().equals("ERROR")){
                        // skip auto-save for the two setText calls below
                        ignoredTextChanges = 2;
                        Map<String, Object> memo = (Map<String, Object>) bookmarkData.get("NovelMemo");
                        TreeSet<Integer> memoNumbers  = new TreeSet<Integer>() ;
                        List<Map<String, Object>> memoList = new ArrayList<Map<String, Object>>();
                        Map<String, Object> pages;

                        // Keys of NovelMemo must be numeric strings, and at least one is needed.
                        // Sorting them descending puts the largest key first. For example, keys
                        // "3", "12" and "7" give 12, then 7, then 3.
                        for (String i : memo.keySet()) {
                            memoNumbers.add(Integer.parseInt(i));
                        }

                        for(Integer i : memoNumbers.descendingSet()) {
                            pages = new HashMap<String, Object>();
                            pages.put(i.toString(), memo.get(i.toString()));

                            memoList.add(pages);
                        }

                        // Each list entry is a one-entry map, so its single value is the memo map
                        // for the largest key.
                        Map<String, Object> memoGet = (HashMap<String, Object>) memoList.get(0).values().toArray()[0];
                        // "&amp;" is unescaped after "&lt;" and "&gt;". For example, "&amp;lt;"
                        // becomes the literal text "&lt;" rather than "<".
                        String title = memoGet.get("nmSubject").toString().replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;","&").replace("&quot;","\"").replace("&#40;","(").replace("&#41;", ")");
                        String content = memoGet.get("nmContent").toString().replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;","&").replace("&quot;","\"").replace("&#40;","(").replace("&#41;", ")");
                        et_title.setText(title);
                        et_content.setText(content);
                        // Set after both setText calls, because the title watcher clears the flag.
                        // A pause before any user edit therefore does not store the server text as
                        // a draft.
                        autoSaveFlag = true;
                        // The draft lookup is given the server's nmTimeMod. A non-null title back
                        // means a draft to offer.
                        params = storage.loadMemo(idx, memoGet.get("nmTimeMod").toString());
                        if(params[0]!=null){
                            dialog = new ConfirmDialog(MemoView.this, "임시저장된 글이 있습니다.\n불러오시겠습니까?", "불러오기", "닫기", "미리보기", restoreListener,closeListener,previewListener);
                            dialog.show();
                        }
                    }
                }
            }
            cancel(true);
        }
    }

    // rejects input consisting of emoji / surrogate characters
    private InputFilter emojiFilter = new InputFilter(){
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            for(int i = start;i<end ; i++) {
                String unicodePattern = "[\\uD83C-\\uDBFF\\uDC00-\\uDFFF]+";	
                java.util.regex.Pattern unicodeRegex = java.util.regex.Pattern.compile(unicodePattern);
                java.util.regex.Matcher unicodematcher = unicodeRegex.matcher(source);	
                if(unicodematcher.matches()) {
                    return "";
                }
            }
            return null;
        }	
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
            // Returning false after handling means the back key never reaches the default finish
            // logic of the Activity.
            case KeyEvent.KEYCODE_BACK:
                // Closing the preview shows a new draft prompt, so the user can still restore or
                // dismiss the draft.
                if(previewShown){
                    ly_preview.setVisibility(View.GONE);
                    previewShown = false;
                    dialog = new ConfirmDialog(MemoView.this, "임시저장된 글이 있습니다.\n불러오시겠습니까?", "불러오기", "닫기", "미리보기", restoreListener,closeListener,previewListener);
                    dialog.show();
                }else{
                    finishFunc(null);
                }
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Leaves the fields untouched and sets autoSaveFlag. A pause before the next edit therefore
     * neither saves the current text over the draft nor schedules a save.
     */
    private View.OnClickListener closeListener = new View.OnClickListener(){
        public void onClick(View v){
            autoSaveFlag = true;
            dialog.dismiss();
        }
    };

    private View.OnClickListener restoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // ignoredTextChanges is 0 here, so these calls go through the watchers like typing and may
            // schedule an auto-save of the restored text.
            et_title.setText(params[0]);
            et_content.setText(params[1]);
            dialog.dismiss();
        }
    };

    /**
     * Shows the draft read-only in the preview layout without changing the edit fields.
     */
    private View.OnClickListener previewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            previewShown = true;
            tv_preTitle.setText(params[0]);
            tv_preContent.setText(params[1]);
            ly_preview.setVisibility(View.VISIBLE);
            dialog.dismiss();
        }
    };

    /**
     * Finds the first cookie whose trimmed pair starts with name and returns the part after the
     * first '='. It returns null when there is no match or no value. For "a=1; UXID=abc", UXID
     * gives "abc"; "AUTHSIGN=x==" gives "x==".
     */
    protected String getCookieValue(String name) {
        CookieManager cookieManager = CookieManager.getInstance();
        // getCookie gives null when there are no cookies for the URL. The split then throws, and
        // the tasks' catch turns that into a null result.
        String cookieStr = cookieManager.getCookie(ApiConfig.cookieUrl);
        String[] arrCookieParams = cookieStr.split(";");
        for (String param : arrCookieParams) {
            if (param.trim().indexOf(name) == 0) {
                String[] arrValue = param.trim().split("=", 2);
                if (arrValue.length > 1){
                    return arrValue[1];
                }
                break;
            }
        }
        return null;
    }

    /**
     * The execute argument is the memo_type: "w" to write, "e" to edit and "d" to delete. It is
     * kept in memoType so onSaveResult can pick its messages and follow-up.
     */
    private class SaveTask extends AsyncTask<String, Void, Map<String,Object>> {
        private final ProgressDialog prodlg = new ProgressDialog(MemoView.this);
        private String memoType = "";

        @Override
        protected Map<String,Object> doInBackground(String... params) {
            return requestSave(params);
        }
        @Override
        protected void onPostExecute(Map<String,Object> result){
            onSaveResult(result);
        }
        @Override
        protected void onPreExecute() {
            prodlg.setMessage("Loading...");
            prodlg.setCancelable(false);
            prodlg.show();
        }


        protected Map<String, Object> requestSave(String... params) {
            Map<String, String> data = null;
            try {
                data = new HashMap<String, String>();
                data.put("uxid", getCookieValue("UXID"));
                data.put("auth_sign", getCookieValue("AUTHSIGN"));
                data.put("nmSrl", idx);
                data.put("memo_type", params[0]);
                memoType = params[0];
                // Sends the encoded values from the last save click. A delete that follows no such
                // click sends empty strings.
                data.put("nmSubject", encodingTitle);
                data.put("nmContent", encodingContent);

                Map<String, String> map = new HashMap<String, String>();
                map.put("parserKey", "UTF-8");
                map.put("returnCode", "result");
                ApiClient client = new ApiClient(saveApiUrl);

                return client.requestPost("", data, map, "item", "UTF-8", MemoView.this.getApplicationContext());
            } catch (Exception e) {
            }	
            return null;
        }

        protected void onSaveResult(Map<String, Object> result) {
            if (prodlg.isShowing()) {
                prodlg.dismiss();
            }

            // A null result, from any request exception, shows nothing and leaves the draft and
            // auto-save state unchanged.
            if (result != null) {

                // The data and result maps are read before the success check, so a reply without
                // them fails here.
                Map<String, Object> bookmarkData = (Map<String, Object>) result.get("data");
                Map<String, Object> resultMemo = (Map<String, Object>) bookmarkData.get("result");
                if(result.get("result").toString().equals("success")){
                    if(!resultMemo.get("constant").toString().equals("ERROR")){
                        String msg="";
                        String msg2 = "되었습니다. 내서재 <예시 메모>에서도 확인 하실 수 있습니다.";
                        if(memoType.equals("w")){
                            msg = msg + "저장"+msg2;
                        }else if(memoType.equals("e")){
                            msg = msg + "수정"+msg2;
                        }else if(memoType.equals("d")){
                            msg = "삭제 되었습니다.";
                        }

                        // Only an edit records the values returned to the caller. For example,
                        // content "a\nb c" gives updateChar 4. An edit does not finish the
                        // activity.
                        if(memoType.equals("e")){
                            updatedTitle = et_title.getText().toString();
                            String text = et_content.getText().toString();
                            text = text.replace("\n","");
                            updateChar = text.length();
                        }
                        Typeface fontType = Typeface.createFromAsset(getAssets(), "font/nanumgothic.ttf");
                        View toastView = getLayoutInflater().inflate(R.layout.custom_toast, null);
                        TextView toastText = (TextView) toastView.findViewById(R.id.txt_toast);
                        toastText.setText(msg);
                        toastText.setTypeface(fontType);
                        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                        toast.setView(toastView);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        // After any successful operation, the local draft is dropped, and neither a
                        // pending auto-save nor the next pause may recreate it.
                        autoSaveFlag = true;
                        autoSaveHandler.removeMessages(0);
                        storage.deleteMemo(idx);
                        if(memoType.equals("d")){
                            // A deleted memo has no row to update: the caller reloads its list.
                            updateChar = -1;
                            finishFunc("Resume");
                        }else if(memoType.equals("w")){
                            // A write finishes with a bare RESULT_OK, because updateChar is still
                            // -1.
                            finishFunc("Resume");
                        }
                    }else{
                        String msg="";
                        String msg2 = "1:1문의를 통해서 해당 내용 전달해주시면 조속히 처리 할 수 있도록 하겠습니다.";
                        if(memoType.equals("w")){
                            msg = msg + "저장에 실패하였습니다. " + msg2;
                        }else if(memoType.equals("e")){
                            msg = msg + "수정에 실패하였습니다. " + msg2;
                        }else if(memoType.equals("d")){
                            msg = "삭제에 실패하였습니다. " + msg2;
                        }

                        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(MemoView.this);   
                        dlgAlert.setMessage(msg);   
                        dlgAlert.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {                       
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });   
                        dlgAlert.setCancelable(false);   
                        dlgAlert.create().show();
                    }
                }
            }
            cancel(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.ibtn_del:
                AlertDialog.Builder dlgAlert3 = new AlertDialog.Builder(this);   
                // Deletion runs only after the user confirms with OK. Cancel does nothing.
                dlgAlert3.setMessage("해당 메모를 삭제하시겠습니까?\n삭제된 메모는 복구 되지 않습니다.");   
                dlgAlert3.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {                       
                    public void onClick(DialogInterface dialog, int which) {
                        new SaveTask().execute("d");
                    }
                });   
                dlgAlert3.setNegativeButton(android.R.string.cancel,  new DialogInterface.OnClickListener() {                       
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });   
                dlgAlert3.setCancelable(false)
                        .create().show();
            break;

            case R.id.ibtn_state:
                String compare1 = "";
                String compare2 = "";
                String compare3 = "";
                String compare4 = "";

                // Spaces and newlines are removed before the blank checks, so a title of " \n "
                // counts as empty. Other whitespace, such as tabs, is not removed.
                compare1 = et_title.getText().toString().replace(" ", "");
                compare2 = et_content.getText().toString().replace(" ", "");

                compare3 = compare1.replace("\n","");
                compare4 = compare2.replace("\n","");

                if(compare3.length()<=0){
                    AlertDialog.Builder dlgAlert1 = new AlertDialog.Builder(MemoView.this);
                    dlgAlert1.setMessage("제목을 입력해주세요");   
                    dlgAlert1.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {                       
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });   
                    dlgAlert1.setCancelable(false)
                            .create().show();
                }else if(compare4.length()<=0){
                    AlertDialog.Builder dlgAlert2 = new AlertDialog.Builder(MemoView.this);   
                    dlgAlert2.setMessage("내용을 입력해주세요");   
                    dlgAlert2.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {                       
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });   
                    dlgAlert2.setCancelable(false)
                            .create().show();
                }else{

                    try {
                        // URL-encodes both fields as UTF-8 for the save request. UTF-8 is always
                        // supported, so the catch is not reached in practice.
                        encodingTitle = URLEncoder.encode(et_title.getText().toString(), "utf-8");
                        encodingContent = URLEncoder.encode(et_content.getText().toString(), "utf-8");

                    }
                    catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // New memos are saved with "w" and loaded ones with "e".
                    if(viewType.equals("write")){
                        new SaveTask().execute("w");
                    }else{
                        new SaveTask().execute("e");
                    }
                }
            break;

            case R.id.ly_back:
                finishFunc(null);
            break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Marks that the keyboard was opened by touching a field, which the back listeners check.
        switch(v.getId()){
            case R.id.et_title:
            case R.id.et_content:
                isEditBack = true;
                break;
        }
        // Returning false lets the EditText still handle the touch, for focus and cursor
        // placement.
        return false;
    }
}
