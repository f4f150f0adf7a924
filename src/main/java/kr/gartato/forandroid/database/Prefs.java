/*
 * Puts one private SharedPreferences file behind static methods: getters return a fixed default
 * for a missing key, and setters write one key at a time. The many names are aliases that all lead
 * to getPref, getPrefInt, getPrefBoolean or one of the three setPref overloads, so any of them can
 * replace another of the same type.
 */
package kr.gartato.forandroid.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the app's one preferences file. Every name below reads or writes the same file,
 * because the same keys cross between them (UXID, viewPage, mbSelfAuth, neSrl, curNvSrl...).
 * Strings default to "", ints to 0 and booleans to false. Every setter commits synchronously.
 */
public class Prefs {
  private static final String PREFS = "kr.gartato.forandroid.pref";

  private static SharedPreferences prefs(Context context) {
    // Mode 0 is Context.MODE_PRIVATE; the file is looked up by name on every call, so callers need
    // no setup.
    return context.getSharedPreferences(PREFS, 0);
  }

  public static String getPref(Context context, String key) {
    // A missing key and a stored empty string read back the same. Reading a key with the wrong
    // getter throws ClassCastException: curNvSrl, for one, is stored as an int and must be read
    // with getPrefInt.
    return prefs(context).getString(key, "");
  }

  public static void setPref(Context context, String key, String value) {
    prefs(context).edit().putString(key, value).commit();
  }

  public static void setPref(Context context, String key, boolean value) {
    prefs(context).edit().putBoolean(key, value).commit();
  }

  public static void setPref(Context context, String key, int value) {
    prefs(context).edit().putInt(key, value).commit();
  }

  public static boolean getPrefBoolean(Context context, String key) {
    return prefs(context).getBoolean(key, false);
  }

  public static int getPrefInt(Context context, String key) {
    return prefs(context).getInt(key, 0);
  }

  public static String getString(Context context, String key) {
    return getPref(context, key);
  }

  public static String getValue(Context context, String key) {
    return getPref(context, key);
  }

  public static void putString(Context context, String key, String value) {
    setPref(context, key, value);
  }

  public static void put(Context context, String key, String value) {
    setPref(context, key, value);
  }

  public static void put(Context context, String key, int value) {
    setPref(context, key, value);
  }

  public static int getInt(Context context, String key) {
    return getPrefInt(context, key);
  }

  public static void putInt(Context context, String key, int value) {
    setPref(context, key, value);
  }

  public static void setInt(Context context, String key, int value) {
    setPref(context, key, value);
  }

  public static boolean getBoolean(Context context, String key) {
    return getPrefBoolean(context, key);
  }

  public static void putBoolean(Context context, String key, boolean value) {
    setPref(context, key, value);
  }
}
