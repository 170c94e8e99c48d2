/* Stand-in for EasyFloat's default float animator: fades a float in and out; subclasses override. */
package com.lzf.easyfloat.anim;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.WindowManager;

import com.lzf.easyfloat.enums.SidePattern;

public class DefaultAnimator {

    /**
     * Fades in; the library's default instead slides in from the nearest edge.
     */
    public Animator enterAnim(View view, WindowManager.LayoutParams params, WindowManager windowManager, SidePattern sidePattern) {
        return ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).setDuration(200);
    }

    public Animator exitAnim(View view, WindowManager.LayoutParams params, WindowManager windowManager, SidePattern sidePattern) {
        return ObjectAnimator.ofFloat(view, "alpha", 1f, 0f).setDuration(200);
    }
}
