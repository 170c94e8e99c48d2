package com.melravel.app;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

/**
 * Watches the selected input method and runs the action once when it changes, then stops
 * watching, so each picker opened by selectKeyboard reports one change.
 */
public class InputMethodChangeObserver extends ContentObserver {
    private final Context context;
    private final Runnable onChange;

    public InputMethodChangeObserver(Context context, Handler handler, Runnable onChange) {
        super(handler);
        this.context = context;
        this.onChange = onChange;
    }

    public void register() {
        context.getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.DEFAULT_INPUT_METHOD), false, this);
    }

    @Override
    public void onChange(boolean selfChange) {
        context.getContentResolver().unregisterContentObserver(this);
        onChange.run();
    }
}
