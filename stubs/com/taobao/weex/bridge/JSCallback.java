/* Stand-in for the uni-app (Weex) page host's callback type: the page hands one to each module call. */
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Delivers a result to the page; the callback is spent afterwards. */
    void invoke(Object data);

    /** Delivers a result to the page and keeps the callback for later results. */
    void invokeAndKeepAlive(Object data);
}
