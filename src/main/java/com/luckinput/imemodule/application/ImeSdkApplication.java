package com.luckinput.imemodule.application;

import android.content.Context;

import com.taobao.weex.bridge.JSCallback;

/**
 * Holds what the input method side needs from the page: the application context, the page
 * callback and the page instance. One instance per process.
 */
public class ImeSdkApplication {
    private static ImeSdkApplication instance;

    private final Context context;
    private JSCallback uniAppCallback;
    private Object uniSDKInstance;

    private ImeSdkApplication(Context context) {
        this.context = context;
    }

    public static synchronized ImeSdkApplication prepareForImeService(Context context) {
        if (instance == null) {
            instance = new ImeSdkApplication(context.getApplicationContext());
        }
        return instance;
    }

    public void setUniAppCallback(JSCallback callback) {
        uniAppCallback = callback;
    }

    public void setUniSDKInstance(Object sdkInstance) {
        uniSDKInstance = sdkInstance;
    }
}
