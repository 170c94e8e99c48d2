package com.luckinput.imemodule.application;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Hands the page's init options to the parts that start without the page: the floating windows'
 * init() and the input method service read them from preferences file "data", key "value".
 */
public class ImeHostInitCoordinator {
    public static final String PREFS = "data";
    public static final String KEY = "value";

    public static void submit(Context context, String configJson, ImeSdkApplication app) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY, configJson).commit();
    }
}
