/*
 * Shows a swipeable guide of page-filling images with one dot per page. onCreate bumps the
 * "viewCnt" preference, converts dp sizes to pixels, attaches GuidePagerAdapter and builds the dot
 * row. The page-change listener then moves the lit dot from currentPage to the selected position.
 * The last page holds a tap target that sets "guide2" to true, sets "viewCnt" to 2 and closes the
 * activity.
 */
package kr.gartato.forandroid.viewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.igaworks.util.RecycleUtils;

import kr.gartato.forandroid.R;
import kr.gartato.forandroid.database.Prefs;

@SuppressLint({"DefaultLocale", "HandlerLeak", "SetJavaScriptEnabled"})
public class ViewerActivityGuide extends Activity implements View.OnClickListener {
  
  // Background drawable for each page, indexed by adapter position; it needs at least pageCount
  // entries or instantiateItem throws ArrayIndexOutOfBoundsException.
  private int[] guideImages = {R.mipmap.guide_01, R.mipmap.guide_02, R.mipmap.guide_03, R.mipmap.guide_04};
  // Pixel sizes set once in onCreate from dp values, so they scale with screen density; all are
  // zero before that.
  private int dotGap, dotMarginLeft, rightMargin, dotSize, checkWidth, checkHeight, topMargin;
  private LinearLayout pageMarks;
  private ViewPager pager;
  private int pageCount = 4, currentPage = 0;
  private Context context;
  
  @Override
  protected void onCreate (Bundle savedInstanceState) {
    super.onCreate (savedInstanceState);
    setContentView (R.layout.view_guide);
    context = this;
    // Reads the launch counter and stores it plus one, so each onCreate raises it; a stored 0
    // becomes 1.
    int view_cnt = Prefs.getInt(context, "viewCnt");
    Prefs.putInt(context, "viewCnt", ++view_cnt);
    
    Resources r = context.getResources();
    // applyDimension multiplies dp by display density and the int cast truncates: at density 1.5,
    // 3 dp gives 4.5 and becomes 4 px; at density 2.0, 16 dp becomes 32 px.
    dotGap = (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 3, r.getDisplayMetrics());
    
    dotMarginLeft = (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
    rightMargin = (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
    dotSize = (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 16, r.getDisplayMetrics());
    checkWidth = (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 29, r.getDisplayMetrics());
    checkHeight = (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 35, r.getDisplayMetrics());
    topMargin = (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 40, r.getDisplayMetrics());
    
    pager = (ViewPager) findViewById (R.id.pager);
    pageMarks = (LinearLayout) findViewById (R.id.page_mark);
    pager.setAdapter (new GuidePagerAdapter (getApplicationContext()));
    pager.setOnPageChangeListener (new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled (int arg0, float arg1, int arg2) {}
      
      @Override
      public void onPageScrollStateChanged (int arg0) {}
      
      @Override
      public void onPageSelected (int position) {
        // Dims the old dot before lighting the new one; both indices address pageMarks children,
        // which addPageMarks creates inside onCreate, before any swipe can call this.
        pageMarks.getChildAt (currentPage).setBackgroundResource (R.mipmap.ico_point);
        pageMarks.getChildAt (position).setBackgroundResource (R.mipmap.ico_point_on);
        
        currentPage = position;
      }
    });
    
    addPageMarks();
  }
  
  @Override
  public void onClick (View v) {
  
  }
  
  @Override
  public void onConfigurationChanged (Configuration newConfig) {
    super.onConfigurationChanged (newConfig);
  }
  
  @Override
  protected void onDestroy () {
    // Clears the field, hands the whole decor view tree to RecycleUtils and requests garbage
    // collection, all before the superclass teardown runs.
    context = null;
    RecycleUtils.recursiveRecycle (getWindow().getDecorView());
    System.gc();
    super.onDestroy();
  }
  
  // Adds pageCount square dot views of dotSize px, each with a dotMarginLeft left margin, lights
  // only the first and resets currentPage to 0 to match the pager's starting page.
  private void addPageMarks () {
    for (int i = 0; i < pageCount; ++i) {
      ImageView point = new ImageView (getApplicationContext());
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (dotSize, dotSize);
      params.leftMargin = dotMarginLeft;
      point.setLayoutParams (params);
      point.setBackgroundResource ((i == 0) ? R.mipmap.ico_point_on : R.mipmap.ico_point);
      pageMarks.addView (point);
    }
    
    currentPage = 0;
  }
  
  /**
   * 뷰페이져 어댑터
   */
  private class GuidePagerAdapter extends PagerAdapter {
    /**
     * Application context from onCreate; it shadows the activity's context field, so the views and
     * the click listener below use this one.
     */
    private Context context;
    
    public GuidePagerAdapter (Context context) { this.context = context; }
    
    LinearLayout.LayoutParams linearParams;
    RelativeLayout.LayoutParams relativeParams;
    
    @Override
    public int getCount () { return pageCount; }
    
    @Override
    public Object instantiateItem (View pager, final int position) {
      View v;
      if (position == (pageCount - 1)) {
        // 마지막 페이지에는 "다시 보지 않기" 체크 영역을 얹는다
        RelativeLayout rl = new RelativeLayout (context);
        v = rl;
        relativeParams = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        v.setLayoutParams (relativeParams);
        
        ImageView im = new ImageView (context);
        relativeParams = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        im.setLayoutParams (relativeParams);
        im.setBackgroundResource (guideImages[position]);
        rl.addView (im);
        
        LinearLayout check = new LinearLayout (context);
        // The check row wraps its content and is pinned to the parent's right edge, topMargin px
        // down and rightMargin px in.
        relativeParams = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeParams.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeParams.setMargins (0, topMargin, rightMargin, 0);
        check.setLayoutParams (relativeParams);
        
        final ImageView imIv = new ImageView (context);
        // Image and label both use checkHeight + 1, so the bottom-aligned label text ends level
        // with the image; at density 2.0, 35 dp gives 70 + 1 = 71 px.
        linearParams = new LinearLayout.LayoutParams (checkWidth, checkHeight + 1);
        imIv.setLayoutParams (linearParams);
        imIv.setBackgroundResource (R.mipmap.check_off);
        check.addView (imIv);
        
        TextView tv = new TextView (context);
        linearParams = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, checkHeight + 1);
        linearParams.setMargins (dotGap, 0, 0, 0);
        tv.setLayoutParams (linearParams);
        tv.setGravity (Gravity.BOTTOM);
        tv.setTextColor (Color.parseColor ("#FFFFFF"));
        tv.setText ("다시 보지 않기");
        // Size is given in dp, not sp, so it ignores the system font-scale setting.
        tv.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 14);
        check.addView (tv);
        
        // A tap anywhere in the row saves guide2 as true and viewCnt as 2 before swapping the
        // check image and calling the activity's finish().
        check.setOnClickListener (new View.OnClickListener() {
          @Override
          public void onClick (View v) {
            Prefs.putBoolean(context, "guide2", true);
            Prefs.putInt(context, "viewCnt", 2);
            imIv.setBackgroundResource (R.mipmap.check_on);
            finish();
          }
        });
        
        rl.addView (check);
      }
      else {
        ImageView iv = new ImageView (context);
        v = iv;
        relativeParams = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        v.setLayoutParams (relativeParams);
        iv.setBackgroundResource (guideImages[position]);
      }
      
      ((ViewPager) pager).addView (v, 0);
      
      return v;
    }
    
    @Override
    public void destroyItem (View pager, int position, Object view) {
      ((ViewPager) pager).removeView ((View) view);
    }
    
    @Override
    public boolean isViewFromObject (View view, Object obj) { return (view == obj); }
    
    @Override
    public void restoreState (Parcelable state, ClassLoader loader) {}
    
    @Override
    public Parcelable saveState () { return null; }
    
    @Override
    public void startUpdate (View container) {}
    
    @Override
    public void finishUpdate (View container) {}
  }
  
}
