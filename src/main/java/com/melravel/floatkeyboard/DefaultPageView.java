/*
 * LinearLayout subclass whose constructors chain to the three-argument form and add no behavior,
 * so it acts as a plain LinearLayout under its own class name.
 */
package com.melravel.floatkeyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DefaultPageView extends LinearLayout {
    public DefaultPageView(Context context) {
        this(context, null);
    }

    public DefaultPageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DefaultPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }
}
