/* Stand-in for EasyFloat's hook that receives a float's inflated layout. */
package com.lzf.easyfloat.interfaces;

import android.view.View;

public interface OnInvokeView {
    void invoke(View view);
}
