package com.melravel.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Clipboard access for the floating windows. The callers make their float focusable first, so the
 * read or write is posted to the main thread and runs once that focus change has been applied.
 */
public class ClipboardServiceHelper {

    public interface ClipboardReadCallback {
        void onClipboardReadSuccess(String content);

        void onClipboardReadError();
    }

    public interface ClipboardWriteCallback {
        void onClipboardWriteSuccess();

        void onClipboardWriteError();
    }

    /** Hands on the first clip item's text, "" for an empty clipboard; an unreadable one is an error. */
    public static void readClipboard(Context context, ClipboardReadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String content;
            try {
                content = ClipBoardUtil.paste(context);
            } catch (Exception e) {
                callback.onClipboardReadError();
                return;
            }
            callback.onClipboardReadSuccess(content);
        });
    }

    public static void writeClipboard(Context context, String text, ClipboardWriteCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
            } catch (Exception e) {
                callback.onClipboardWriteError();
                return;
            }
            callback.onClipboardWriteSuccess();
        });
    }
}
