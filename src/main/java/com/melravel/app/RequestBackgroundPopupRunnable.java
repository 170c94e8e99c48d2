/*
 * Wraps ClipBoardUtil.requestBackgroundPopupPermission in a Runnable that can be posted later,
 * passing FloatKeyboard's shared static context.
 */
package com.melravel.app;

import android.view.View;

// 请求后台弹窗权限。
class RequestBackgroundPopupRunnable implements Runnable {

    final View.OnClickListener outer;

    RequestBackgroundPopupRunnable(final View.OnClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        ClipBoardUtil.requestBackgroundPopupPermission(FloatKeyboard.mContext);
    }
}
