/*
 * Static helpers that read, write and delete string, int and boolean values in the private
 * preference file "eMoney_X1", the same file SHVar.getPrefs opens. Each call looks the file up
 * again instead of caching it, and every write goes through commit, which writes synchronously
 * before returning.
 */
package com.drarenor.common;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPref {
    private static String TAG = "[SharedPref]";
    /**
     * Must stay equal to the name SHVar.getPrefs uses, or the two would read and write separate
     * files.
     */
    private static final String SP_NAME = "eMoney_X1";



    /**
     * commit blocks the calling thread until the value is written, so heavy use on the main thread
     * can stall it.
     */
    public static void put(Context cx, String key, String value) {
        final SharedPreferences prefs = cx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void put(Context cx, String key, boolean value) {
        final SharedPreferences prefs = cx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void put(Context cx, String key, int value) {
        final SharedPreferences   prefs  = cx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor  editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    // Get String 값
    public static String getValue(Context cx, String key, String dftValue) {
        // Returns dftValue when the key is absent; a key stored with a different type makes
        // getString throw ClassCastException.
        SharedPreferences  prefs = cx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return prefs.getString(key, dftValue);
    }

    // Get int 값
    public static int getValue(Context cx, String key, int dftValue) {
        SharedPreferences  prefs = cx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return  prefs.getInt(key, dftValue);
    }

    // Get Boolean 값
    public static boolean getValue(Context cx, String key, boolean dftValue) {
        SharedPreferences prefs = cx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, dftValue);
    }

    public static void remove(Context cx, String key) {
        final SharedPreferences prefs = cx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Wipes every key in the file, including the play-site value, so a later setConfigUrl falls
     * through to the x1 branch.
     */
    public static void removeAll(Context cx) {
        final SharedPreferences prefs = cx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }
}
