/*
 * Centered button view built in code. A hidden 40-by-40 image carries a running frame animation,
 * and a text view after it starts as a plus sign. The public fields hold the two children and
 * three values that this class only sets to defaults.
 */
package com.melravel.floatkeyboard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DefaultBtn extends LinearLayout {
    public TextView tv;
    public ImageView img;
    public boolean isAdd = true;
    public int style_id = 0;

    public int custom_id = 0;
    public  DefaultBtn(Context context) {
        this(context, null);
    }

    public  DefaultBtn(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public  DefaultBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setBackground(  getResources().getDrawable(R.drawable.button_red_style));

        setGravity(Gravity.CENTER); // 设置居中对齐

        img = new ImageView(context);
        // LayoutParams sizes are in pixels, so the image's physical size changes with screen
        // density.
        ViewGroup.LayoutParams imgParams = new ViewGroup.LayoutParams(40, 40); // 设置图片宽高
        img.setLayoutParams(imgParams);
        img.setVisibility(View.GONE);
        addView(img);
        // The cast requires the resource to be an animation-list; any other drawable throws
        // ClassCastException here.
        AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.frame_animation);
        animationDrawable.start();
        img.setImageDrawable(animationDrawable);

        tv = new TextView(context);
        tv.setTextColor(Color.BLACK);
        tv.setText("➕");
        addView(tv);
    }


}
