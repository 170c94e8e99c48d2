/*
 * Stand-in for the uni-app (Weex) page host's module base class. The host binds each module to the
 * page instance that created it; here that instance wraps an Activity and records the global
 * events that the module fires, so a caller (the start example, the tests) can read them.
 */
package com.taobao.weex.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WXModule {

    /** The page instance a module is bound to. */
    public static class PageInstance {
        private final Context context;
        /** Global events fired to the page, in order, as {name, params}. */
        public final List<Object[]> globalEvents = new ArrayList<>();

        public PageInstance(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        /** Resolves a page-relative URI against the app's files folder for the "file" type. */
        public Uri rewriteUri(Uri uri, String type) {
            if (uri.getScheme() != null || !"file".equals(type)) {
                return uri;
            }
            String path = uri.getPath() == null ? "" : uri.getPath();
            return Uri.fromFile(new java.io.File(context.getFilesDir(), path));
        }

        public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
            globalEvents.add(new Object[]{eventName, params});
        }
    }

    public PageInstance mWXSDKInstance;
    public PageInstance mUniSDKInstance;

    /** Binds this module to a page instance, as the host does before the page calls it. */
    public void bind(PageInstance instance) {
        mWXSDKInstance = instance;
        mUniSDKInstance = instance;
    }

    /** The host forwards its Activity's results here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
