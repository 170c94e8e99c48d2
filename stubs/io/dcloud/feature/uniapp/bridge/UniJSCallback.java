/* Stand-in for the uni-app page host's callback type of its newer module API. */
package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

public interface UniJSCallback extends JSCallback {
}
