/*
 * Lets the user pick a custom viewer text or background color, chosen by the intent's "type"
 * extra, and previews it on a sample text over a sample background. Colors arrive by two paths:
 * the ColorPicker wheel, with its attached bars, calls onColorChanged, which writes the color as
 * six hex digits into the edit field and updates the preview; typing six hex digits while the
 * field has focus schedules applyTextHandler to push the parsed color back into the picker. The
 * flag bItemFocused, kept by mItemFocus, tells the two paths apart so text written by the picker
 * is not applied again. Pressing OK stores the picker's color and a use-flag in ViewerPrefs and
 * returns the type to the caller.
 */
package kr.gartato.forandroid.viewer.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;
import com.larswerkman.holocolorpicker.SaturationBar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.gartato.forandroid.R;
import kr.gartato.forandroid.viewer.ViewerPrefs;

/**
 * 뷰어 컬러 사용자 지정 액티비티
 */

public class ColorPic extends Activity implements ColorPicker.OnColorChangedListener, View.OnClickListener {

    /**
     * Selects what is edited: 0 edits the text color, and any other value is treated as the
     * background by onColorChanged and onClick, though onCreate only initializes the screen for 0
     * and 1.
     */
    private int type = 0;

    private ColorPicker mColorPicker;
    private SVBar mSVBar;
    private SaturationBar mSaturationBar;

    private TextView mViewerText;
    private ImageView mViewerBackground;
    private ImageView mViewerPattern;

    private EditText mColorText;
    private InputMethodManager mImm;
    /**
     * True only while the hex field holds focus, so afterTextChanged reacts to typed input and
     * ignores text set by onColorChanged.
     */
    private boolean bItemFocused = false;



    /**
     * 콜백
     * ColorPicker에서 선택한 색상을 리턴하는 콜백
     * @param i 선택한 색상 값이 넘어오는 파라미터
     */
    @Override
    public void onColorChanged(int i) {
        // Clearing focus first makes mItemFocus reset bItemFocused, so the text set from the
        // picker below is not treated as typed input.
        mImm.hideSoftInputFromWindow(mColorText.getWindowToken(), 0);
        mColorText.clearFocus();

        // Example: opaque 0xFF3366CC gives "ff3366cc", and dropping the first two characters
        // removes the alpha byte, leaving "3366cc", which fits the six-character limit of the
        // field.
        String hex = Integer.toHexString(i);
        mColorText.setText((hex.substring(2,hex.length())));

        // Only the part being edited changes in the preview; the other part keeps the color
        // onCreate gave it.
        if (type==0) {
            mViewerText.setTextColor(i);
        } else {
            mViewerBackground.setBackgroundColor(i);
        }
    }


    /**
     * 콜백
     * 색상 텍스트 포커스 콜백 - 텍스트 입력 여부를 판단
     */
    View.OnFocusChangeListener mItemFocus = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                bItemFocused = true;
            } else {
                bItemFocused = false;
            }
        }
    };


    /**
     * 콜백
     * 클릭 콜백 - 적용, 닫기 버튼 관련
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btn_ok :

                // Both the use-flag and the color are stored; the color is read from the picker,
                // not from the text field.
                if(type==0) {
                    ViewerPrefs.setUseTextColor(this, 1);
                    ViewerPrefs.setUserTextColor(this,mColorPicker.getColor());
                } else {
                    ViewerPrefs.setUseBackgroundColor(this, 1);
                    ViewerPrefs.setUserBackgroundColor(this, mColorPicker.getColor());
                }

                // The caller gets the type back so it can tell which color was changed.
                Intent intent=new Intent();
                intent.putExtra("type", type);
                setResult(RESULT_OK, intent);
            // There is no break after setResult, so OK falls through to finish(); the close button
            // reaches finish() directly and sets no result, leaving the default canceled result.
            case R.id.ibtn_close :
                finish();
                break;
        }
    }


    /**
     * 뷰 함수
     * 액티비티 초기값 함수 - 글꼴, 색깔 등 초기값 설정
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.color_pic);

        /**텍스트 타입*/
        type = getIntent().getIntExtra("type", 0);

        /** 폰트 정의 **/
        Typeface mTypeface = Typeface.createFromAsset(getAssets(), "font/nanumgothicbold.ttf");

        /** 키보드 설정 **/
        mImm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        /** 버튼 관련 선언 */
        ImageButton ibtnClose = (ImageButton) findViewById(R.id.ibtn_close);  //닫기

        /** 텍스트 관련 선언 */
        TextView tvTitle = (TextView) findViewById(R.id.tv_color_title);     // 글씨색 - 사용자 지정 타이틀
        TextView tvDummy1 = (TextView) findViewById(R.id.tv_color_pic1);     // 더미 글씨
        TextView tvDummy2 = (TextView) findViewById(R.id.tv_color_pic2);     // 더미 글씨
        TextView tvDummy3 = (TextView) findViewById(R.id.tv_color_pic3);     // 더미 글씨
        TextView tvDummy4 = (TextView) findViewById(R.id.tv_color_pic4);     // 더미 글씨
        mColorText = (EditText) findViewById(R.id.et_color_text);           // 색상 입력창
        // hexFilter drops any insertion holding a non-hex character and the length filter caps the
        // field at six characters, so a full entry is always RRGGBB.
        InputFilter[] filters = new InputFilter[2];
        filters[0] = hexFilter;
        filters[1] = new InputFilter.LengthFilter(6);
        mColorText.setFilters(filters);

        /** 컬러 피커 **/
        mColorPicker = (ColorPicker)findViewById(R.id.picker);
        mSVBar = (SVBar)findViewById(R.id.svbar);
        mSaturationBar = (SaturationBar)findViewById(R.id.saturationbar);
        Button btnOk = (Button) findViewById(R.id.btn_ok);              // 적용 버튼

        /** 뷰어 영역 **/
        mViewerText = (TextView) findViewById(R.id.tv_viewer_text);
        mViewerBackground = (ImageView) findViewById(R.id.iv_viewer_bg);
        mViewerPattern = (ImageView) findViewById(R.id.iv_viewer_pattern);

        //컬러 피커 - System set
        mColorPicker.addSVBar(mSVBar);
        mColorPicker.addSaturationBar(mSaturationBar);

        mColorPicker.setOnColorChangedListener(this);

        // Font set
        tvTitle.setTypeface(mTypeface);
        tvDummy1.setTypeface(mTypeface);
        tvDummy2.setTypeface(mTypeface);
        tvDummy3.setTypeface(mTypeface);
        tvDummy4.setTypeface(mTypeface);
        mColorText.setTypeface(mTypeface);
        mViewerText.setTypeface(mTypeface);

        btnOk.setTypeface(mTypeface);

        //viewer background set
        int nBackColor = ViewerPrefs.getUserBackgroundColor(this);
        int nTextColor = ViewerPrefs.getUserTextColor(this);

        // A stored color equal to fully transparent white (0x00FFFFFF) is replaced by opaque
        // white, for both the picker and the preview.
        if(nBackColor==Color.parseColor("#00FFFFFF"))
            nBackColor = Color.parseColor("#FFFFFF");

        if(nTextColor == Color.parseColor("#00FFFFFF"))
            nTextColor = Color.parseColor("#FFFFFF");

        //글씨색지정
        if(type==0) {
            tvTitle.setText("글자색 - 사용자지정");

            // The same color is set as the old center color, so the picker starts with its current
            // and previous color equal.
            mColorPicker.setColor(nTextColor);
            mColorPicker.setOldCenterColor(nTextColor);
            mViewerText.setTextColor(nTextColor);

            //initialize background
            if(ViewerPrefs.getUseBackgroundColor(this)==1) {
                mViewerBackground.setBackgroundColor(nBackColor);
            } else {
                mViewerBackground.setBackgroundColor(ViewerPrefs.getBackgroundColorWithDefault(this));
            }
        }

        //배경색지정
        if(type==1) {
            tvTitle.setText("배경색 - 사용자지정");

            mColorPicker.setColor(nBackColor);
            mColorPicker.setOldCenterColor(nBackColor);

            // Same rule as for the background: the custom text color is shown only when its
            // use-flag is 1.
            if(ViewerPrefs.getUseTextColor(this) == 1) {
                mViewerText.setTextColor(nTextColor);
            } else {
                mViewerText.setTextColor(ViewerPrefs.getTextColor(this));
            }

            mViewerBackground.setBackgroundColor(nBackColor);
        }


        //initialize background pattern
        if(ViewerPrefs.getPattern(this)==0) {
            mViewerPattern.setVisibility(View.GONE);
        } else if(ViewerPrefs.getPattern(this)==1) {
            mViewerPattern.setVisibility(View.VISIBLE);
            mViewerPattern.setBackgroundResource(R.drawable.pattern_bg03);
        } else if(ViewerPrefs.getPattern(this)==2) {
            mViewerPattern.setVisibility(View.VISIBLE);
            mViewerPattern.setBackgroundResource(R.drawable.pattern_bg04);
        } else if(ViewerPrefs.getPattern(this)==3) {
            mViewerPattern.setVisibility(View.VISIBLE);
            mViewerPattern.setBackgroundResource(R.drawable.pattern_bg05);
        }


        /** 텍스트 리스너 **/
        mColorText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }


            @Override
            public void afterTextChanged(Editable s) {

                // Acts only on typed input that reaches six digits; clearing focus resets
                // bItemFocused, so further edits do nothing until the field is focused again, and
                // the color is applied 300 ms later through applyTextHandler.
                if(bItemFocused==true) {
                    if(mColorText.length()==6) {
                        mImm.hideSoftInputFromWindow(mColorText.getWindowToken(), 0);
                        mColorText.clearFocus();
                        applyTextHandler.sendEmptyMessageDelayed(0, 300);
                    }
                }
            }
        });


        /** OnFocusChanged 리스너 **/
        mColorText.setOnFocusChangeListener(mItemFocus);



        //클릭이벤트
        ibtnClose.setOnClickListener(this);
        btnOk.setOnClickListener(this);

    }


    /**
     * 포커싱 및 체크 및 포커스 해제 후 컬러 피커 값 지정
     */
    Handler applyTextHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Six hex digits parse as an opaque color: "3366cc" becomes 0xFF3366CC.
            mColorPicker.setColor(Color.parseColor("#" + mColorText.getText().toString()));
        }
    };


    /**
     * 색상값 제한을 위한 필터 (16진수 색상값만을 추출하며, 그외는 모두 ""으로 변환)
     */
    protected InputFilter hexFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start,
                                   int end, Spanned dest, int dstart, int dend) {

            // The whole inserted chunk is tested, so a paste such as "12zz" is dropped entirely
            // rather than trimmed to "12". A deletion has an empty source, which fails the match,
            // but returning "" then replaces the deleted range with nothing, so deleting still
            // works; returning null keeps the input unchanged.
            Pattern p= Pattern.compile("^[a-fA-F0-9]+$");
            Matcher m= p.matcher(source);
            if(!m.matches()) return "";
            return null;
        }
    };

}
