/*
 * A horizontally centered LinearLayout that holds a hidden animated loading image followed by a
 * black text label. The nine-grid layout reads and writes the public fields directly. It uses tv
 * for the prompt text, toggles img while a request runs, and sets style_id and custom_id per item.
 */
package com.melravel.floatkeyboard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HuashuDefaultBtn extends LinearLayout {
    public TextView tv;
    public ImageView img;
    public int style_id = 0;
    public int custom_id = 0;

    public HuashuDefaultBtn(Context context) {
        this(context, null, 0);
    }

    public HuashuDefaultBtn(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HuashuDefaultBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setBackground(getResources().getDrawable(R.drawable.button_red_style));
        setGravity(android.view.Gravity.CENTER); // 设置子视图水平和垂直居中

        img = new ImageView(context);
        // The size is in raw pixels because plain ViewGroup.LayoutParams does no density
        // conversion.
        img.setLayoutParams(new ViewGroup.LayoutParams(40, 40));
        img.setVisibility(View.GONE);

        addView(img);


        // 设置ImageView的Drawable为AnimationDrawable
        AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.frame_animation);
        // The animation starts at construction, so it is already running whenever img is made
        // visible.
        animationDrawable.start();
        img.setImageDrawable(animationDrawable);


        tv = new TextView(context);
        tv.setTextColor(Color.BLACK);

        addView(tv);
    }
}
