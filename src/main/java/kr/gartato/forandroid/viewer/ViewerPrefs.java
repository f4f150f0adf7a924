/*
 * Persists viewer display settings, one key per setting, in a single SharedPreferences file opened
 * with mode 0 (MODE_PRIVATE). Each setter opens the file, writes one key and calls commit(), which
 * writes synchronously on the calling thread. The next getter therefore sees the value as soon as
 * the setter returns. Each getter reads the file afresh and returns a fixed default while its key
 * is absent.
 */
package kr.gartato.forandroid.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;

public class ViewerPrefs {
  private static SharedPreferences prefs = null;
  /**
   * File name used by every accessor; changing it makes all previously saved settings read back as
   * their defaults.
   */
  private static final String VIEWER_PREFS = "com.gartato.tr.auth.pref1";
  
  public ViewerPrefs() {
  }
  
  /**
   * Line spacing is the only float setting; getLineGap returns 1.4 until this runs.
   */
  public static void setLineGap(Activity context, float gap) {
    prefs = context.getSharedPreferences(VIEWER_PREFS, 0);
    Editor edit = prefs.edit();
    edit.putFloat("gartato_line_gap1", gap);
    edit.commit();
  }
  
  public static float getLineGap(Activity context) {
    // Read through a fresh getSharedPreferences call, not the static field the setters assign.
    return context.getSharedPreferences(VIEWER_PREFS, 0).getFloat("gartato_line_gap1", 1.4f);
  }
  
  public static void setFont(Activity context, int font) {
    prefs = context.getSharedPreferences(VIEWER_PREFS, 0);
    Editor edit = prefs.edit();
    edit.putInt("gartato_font1", font);
    edit.commit();
  }
  
  public static int getFont(Activity context) {
    // Font is stored as an int code, defaulting to 3 when never set.
    return context.getSharedPreferences(VIEWER_PREFS, 0).getInt("gartato_font1", 3);
  }
  
  public static void setTextSize(Activity context, int text_size) {
    prefs = context.getSharedPreferences(VIEWER_PREFS, 0);
    Editor edit = prefs.edit();
    edit.putInt("gartato_text_size1", text_size);
    edit.commit();
  }
  
  public static int getTextSize(Activity context) {
    // Text size defaults to 19 and margin size to 10; neither setter checks the range of what it
    // stores.
    return context.getSharedPreferences(VIEWER_PREFS, 0).getInt("gartato_text_size1", 19);
  }
  
  public static void setMarginSize(Activity context, int margin_size) {
    prefs = context.getSharedPreferences(VIEWER_PREFS, 0);
    Editor edit = prefs.edit();
    edit.putInt("gartato_margin_size1", margin_size);
    edit.commit();
  }
  
  public static int getMarginSize(Activity context) {
    return context.getSharedPreferences(VIEWER_PREFS, 0).getInt("gartato_margin_size1", 10);
  }
  
  public static void setTextColor(Activity context, int text_color) {
    prefs = context.getSharedPreferences(VIEWER_PREFS, 0);
    Editor edit = prefs.edit();
    edit.putInt("gartato_text_color1", text_color);
    edit.commit();
  }
  
  public static int getTextColor(Activity context) {
    // The fallback color string is parsed on every call, even when a stored value is returned.
    return context.getSharedPreferences(VIEWER_PREFS, 0).getInt("gartato_text_color1", Color.parseColor("#140F13"));
  }
  
  public static void setBackgroundColor(Activity context, int background_color) {
    prefs = context.getSharedPreferences(VIEWER_PREFS, 0);
    Editor edit = prefs.edit();
    edit.putInt("gartato_background_color1", background_color);
    edit.commit();
  }
  
  /**
   * Takes any Context, unlike its siblings, and falls back to 1. getBackgroundColorWithDefault
   * reads the same key but falls back to a parsed color, and once setBackgroundColor has run both
   * return the stored value.
   */
  public static int getBackgroundColor(Context context) {
    return context.getSharedPreferences(VIEWER_PREFS, 0).getInt("gartato_background_color1", 1);
  }
  
  public static int getBackgroundColorWithDefault(Activity context) {
    return context.getSharedPreferences(VIEWER_PREFS, 0).getInt("gartato_background_color1", Color.parseColor("#F7FBFA"));
  }
  
  public static void setThemeColor(Activity context, int theme_color) {
    prefs = context.getSharedPreferences(VIEWER_PREFS, 0);
    Editor edit = prefs.edit();
    edit.putInt("gartato_theme_color1", theme_color);
    edit.commit();
  }
  
  /**
   * Theme and volume both default to 2, and pattern to 0, when never set.
   */
  public static int getThemeColor(Activity context) {
    return context.getSharedPreferences(VIEWER_PREFS, 0).getInt("gartato_theme_color1", 2);
  }
  
  public static void setVolume(Activity context, int volume) {
    prefs = context.getSharedPreferences(VIEWER_PREFS, 0);
    Editor edit = prefs.edit();
    edit.putInt("gartato_volume1", volume);
    edit.commit();
  }
  
  public static int getVolume(Activity context) {
    return context.getSharedPreferences(VIEWER_PREFS, 0).getInt("gartato_volume1", 2);
  }
  
  public static void setPattern(Activity context, int pattern) {
    prefs = context.getSharedPreferences(VIEWER_PREFS, 0);
    Editor edit = prefs.edit();
    edit.putInt("gartato_pattern", pattern);
    edit.commit();
  }
  
  public static int getPattern(Activity context) {
    return context.getSharedPreferences(VIEWER_PREFS, 0).getInt("gartato_pattern", 0);
  }
  
  public static void setUserBackgroundColor(Activity context, int background_color) {
    prefs = context.getSharedPreferences(VIEWER_PREFS, 0);
    Editor edit = prefs.edit();
    edit.putInt("gartato_user_color_bg", background_color);
    edit.commit();
  }
  
  public static int getUserBackgroundColor(Activity context) {
    // User background and text colors share this parsed default. Each is paired with a separate
    // int key, gartato_use_color_bg or gartato_use_color_text, which defaults to 0 and is written
    // by its own setter.
    int defaultColor = Color.parseColor("#00FFFFFF");
    return context.getSharedPreferences(VIEWER_PREFS, 0).getInt("gartato_user_color_bg", defaultColor);
  }
  
  public static void setUserTextColor(Activity context, int text_color) {
    prefs = context.getSharedPreferences(VIEWER_PREFS, 0);
    Editor edit = prefs.edit();
    edit.putInt("gartato_user_color_text", text_color);
    edit.commit();
  }
  
  public static void setUseBackgroundColor(Activity context, int use_background_color) {
    prefs = context.getSharedPreferences(VIEWER_PREFS, 0);
    Editor edit = prefs.edit();
    edit.putInt("gartato_use_color_bg", use_background_color);
    edit.commit();
  }
  
  public static int getUseBackgroundColor(Activity context) {
    return context.getSharedPreferences(VIEWER_PREFS, 0).getInt("gartato_use_color_bg", 0);
  }
  
  public static int getUserTextColor(Activity context) {
    int defaultColor = Color.parseColor("#00FFFFFF");
    return context.getSharedPreferences(VIEWER_PREFS, 0).getInt("gartato_user_color_text", defaultColor);
  }
  
  public static void setUseTextColor(Activity context, int text_color) {
    prefs = context.getSharedPreferences(VIEWER_PREFS, 0);
    Editor edit = prefs.edit();
    edit.putInt("gartato_use_color_text", text_color);
    edit.commit();
  }
  
  public static int getUseTextColor(Activity context) {
    return context.getSharedPreferences(VIEWER_PREFS, 0).getInt("gartato_use_color_text", 0);
  }
  
  public static void setPage(Activity context, int page) {
    prefs = context.getSharedPreferences(VIEWER_PREFS, 0);
    Editor edit = prefs.edit();
    edit.putInt("gartato_page1", page);
    edit.commit();
  }
  
  public static int getPage(Activity context) {
    // Page defaults to 2 when never set.
    return context.getSharedPreferences(VIEWER_PREFS, 0).getInt("gartato_page1", 2);
  }
  
  public static void setPageView(Activity context, int page_view) {
    prefs = context.getSharedPreferences(VIEWER_PREFS, 0);
    Editor edit = prefs.edit();
    edit.putInt("gartato_page_view", page_view);
    edit.commit();
  }
  
  /**
   * Returns 1 without reading storage when isFirstContinuous is false, so a stored 2 still reads
   * as 1; otherwise returns the stored value, defaulting to 1.
   */
  public static int getPageView(Activity context, boolean isFirstContinuous) {
    if (!isFirstContinuous)
      return 1;
    
    return context.getSharedPreferences(VIEWER_PREFS, 0).getInt("gartato_page_view", 1);
  }
  
  public static void setPageViewControl(Activity context, int page_view_control) {
    prefs = context.getSharedPreferences(VIEWER_PREFS, 0);
    Editor edit = prefs.edit();
    edit.putInt("gartato_page_view_control", page_view_control);
    edit.commit();
  }
  
  /**
   * Defaults to 0; setPageViewControl writes it independently of the page view key.
   */
  public static int getPageViewControl(Activity context) {
    return context.getSharedPreferences(VIEWER_PREFS, 0).getInt("gartato_page_view_control", 0);
  }
}
