/*
 * Stand-in for the EasyFloat overlay library, which no registry here serves. A small working
 * replacement with the members that the app calls: with(context) builds a float, show() inflates
 * its layout and adds it to the WindowManager as an overlay window kept under its tag; the static
 * calls hide, show, re-layout, switch focus and remove that window.
 */
package com.lzf.easyfloat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.lzf.easyfloat.anim.DefaultAnimator;
import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.enums.SidePattern;
import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.lzf.easyfloat.interfaces.OnInvokeView;

import java.util.HashMap;
import java.util.Map;

public class EasyFloat {

    private static final String DEFAULT_TAG = "default";
    private static final Map<String, FloatWindow> windows = new HashMap<>();

    public static Builder with(Context context) {
        return new Builder(context);
    }

    /** The layout view of the float under tag, or null when there is none. */
    public static View getFloatView(String tag) {
        FloatWindow w = windows.get(key(tag));
        return w == null ? null : w.layoutView;
    }

    public static void dismiss(String tag) {
        FloatWindow w = windows.remove(key(tag));
        if (w != null) {
            w.remove();
        }
    }

    public static void hide(String tag) {
        FloatWindow w = windows.get(key(tag));
        if (w != null && w.root.getVisibility() != View.GONE) {
            w.root.setVisibility(View.GONE);
            if (w.builder.callbacks != null) w.builder.callbacks.hide(w.root);
        }
    }

    public static void show(String tag) {
        FloatWindow w = windows.get(key(tag));
        if (w != null && w.root.getVisibility() != View.VISIBLE) {
            w.root.setVisibility(View.VISIBLE);
            if (w.builder.callbacks != null) w.builder.callbacks.show(w.root);
        }
    }

    /** Lays the window out again after its content changed size. */
    public static void updateFloat(String tag) {
        FloatWindow w = windows.get(key(tag));
        if (w != null) w.relayout();
    }

    /** Makes the window focusable, so that it can take input and read the clipboard. */
    public static void update(String tag) {
        FloatWindow w = windows.get(key(tag));
        if (w != null) w.setFocusable(true);
    }

    /** Makes the window not focusable again, handing focus back to the app below. */
    public static void update2(String tag) {
        FloatWindow w = windows.get(key(tag));
        if (w != null) w.setFocusable(false);
    }

    private static String key(String tag) {
        return tag == null ? DEFAULT_TAG : tag;
    }

    public static class Builder {
        private final Context context;
        private String tag;
        private int layoutId;
        private OnInvokeView invokeView;
        /**
         * Kept but never read here, so every float becomes an application-overlay window. The
         * library instead shows CURRENT_ACTIVITY floats inside the activity.
         */
        private ShowPattern showPattern = ShowPattern.ALL_TIME;
        private SidePattern sidePattern = SidePattern.DEFAULT;
        private int gravity = Gravity.START | Gravity.TOP;
        private int x;
        private int y;
        private boolean dragEnable = true;
        private boolean widthMatch;
        private boolean heightMatch;
        private boolean hasEditText;
        private DefaultAnimator animator = new DefaultAnimator();
        /**
         * Stored but never read here, so a size change does not keep the window anchored to this
         * gravity as it does in the library.
         */
        private int layoutChangedGravity = Gravity.START | Gravity.TOP;
        private OnFloatCallbacks callbacks;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setLayout(int layoutId, OnInvokeView invokeView) {
            this.layoutId = layoutId;
            this.invokeView = invokeView;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setShowPattern(ShowPattern showPattern) {
            this.showPattern = showPattern;
            return this;
        }

        public Builder setSidePattern(SidePattern sidePattern) {
            this.sidePattern = sidePattern;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /** Gravity plus an offset from that edge. */
        public Builder setGravity(int gravity, int offsetX, int offsetY) {
            return setGravity(gravity).setLocation(offsetX, offsetY);
        }

        public Builder setLocation(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder setDragEnable(boolean dragEnable) {
            this.dragEnable = dragEnable;
            return this;
        }

        public Builder setMatchParent(boolean widthMatch, boolean heightMatch) {
            this.widthMatch = widthMatch;
            this.heightMatch = heightMatch;
            return this;
        }

        public Builder hasEditText(boolean hasEditText) {
            this.hasEditText = hasEditText;
            return this;
        }

        public Builder setAnimator(DefaultAnimator animator) {
            this.animator = animator;
            return this;
        }

        /** Gravity that the window keeps when its content changes size. */
        public Builder setLayoutChangedGravity(int layoutChangedGravity) {
            this.layoutChangedGravity = layoutChangedGravity;
            return this;
        }

        public Builder registerCallbacks(OnFloatCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        /** Creates the float; a tag that already has a float is refused, as the library does. */
        public void show() {
            String k = key(tag);
            if (windows.containsKey(k)) {
                if (callbacks != null) callbacks.createdResult(false, "Tag exists: " + k, null);
                return;
            }
            if (layoutId == 0) {
                if (callbacks != null) callbacks.createdResult(false, "No layout", null);
                return;
            }
            FloatWindow w = new FloatWindow(this);
            windows.put(k, w);
            w.add();
            if (invokeView != null) invokeView.invoke(w.layoutView);
            if (callbacks != null) callbacks.createdResult(true, null, w.root);
            w.enter();
        }
    }

    /** One overlay window: its frame, its layout view and its window parameters. */
    private static class FloatWindow {
        final Builder builder;
        final WindowManager windowManager;
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        final FrameLayout root;
        final View layoutView;

        FloatWindow(Builder b) {
            builder = b;
            windowManager = (WindowManager) b.context.getSystemService(Context.WINDOW_SERVICE);
            root = new DragFrame(b.context);
            layoutView = LayoutInflater.from(b.context).inflate(b.layoutId, root, false);
            root.addView(layoutView);
            // Added as an overlay with no check for, or request of, the draw-over-other-apps
            // permission. The library makes that check before it shows a system float.
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            params.format = PixelFormat.RGBA_8888;
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            params.width = b.widthMatch ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = b.heightMatch ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = b.sidePattern == SidePattern.BOTTOM ? Gravity.BOTTOM | Gravity.START
                    : b.sidePattern == SidePattern.TOP ? Gravity.TOP | Gravity.START : b.gravity;
            params.x = b.x;
            params.y = b.y;
        }

        void add() {
            windowManager.addView(root, params);
        }

        void enter() {
            if (builder.animator == null) return;
            Animator a = builder.animator.enterAnim(root, params, windowManager, builder.sidePattern);
            if (a != null) a.start();
        }

        void remove() {
            Animator a = builder.animator == null ? null
                    : builder.animator.exitAnim(root, params, windowManager, builder.sidePattern);
            if (a == null) {
                detach();
                return;
            }
            a.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    detach();
                }
            });
            a.start();
        }

        private void detach() {
            if (root.getParent() != null || root.isAttachedToWindow()) {
                windowManager.removeViewImmediate(root);
            }
            if (builder.callbacks != null) builder.callbacks.dismiss();
        }

        void relayout() {
            if (root.isAttachedToWindow() || root.getParent() != null) {
                windowManager.updateViewLayout(root, params);
            }
        }

        void setFocusable(boolean focusable) {
            if (focusable) {
                params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            } else {
                params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            }
            relayout();
        }

        /** Moves the window with a drag and, for the side patterns, snaps it to the nearer edge. */
        private class DragFrame extends FrameLayout {
            private final int slop;
            private float downX, downY;
            private int startX, startY;
            private boolean dragging;

            DragFrame(Context context) {
                super(context);
                slop = ViewConfiguration.get(context).getScaledTouchSlop();
            }

            @Override
            public boolean onInterceptTouchEvent(MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = e.getRawX();
                    downY = e.getRawY();
                    startX = params.x;
                    startY = params.y;
                    dragging = false;
                    if (builder.hasEditText && hitsEditText(this, (int) e.getRawX(), (int) e.getRawY())) {
                        setFocusable(true);
                    }
                }
                if (builder.callbacks != null) builder.callbacks.touchEvent(this, e);
                if (builder.dragEnable && e.getAction() == MotionEvent.ACTION_MOVE
                        && Math.hypot(e.getRawX() - downX, e.getRawY() - downY) > slop) {
                    dragging = true;
                }
                return dragging;
            }

            @Override
            public boolean onTouchEvent(MotionEvent e) {
                if (!dragging) return super.onTouchEvent(e);
                if (e.getAction() == MotionEvent.ACTION_MOVE) {
                    params.x = startX + (int) (e.getRawX() - downX);
                    params.y = startY + (int) (e.getRawY() - downY);
                    relayout();
                    if (builder.callbacks != null) builder.callbacks.drag(this, e);
                } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
                    dragging = false;
                    if (builder.sidePattern == SidePattern.RESULT_SIDE || builder.sidePattern == SidePattern.AUTO_SIDE) {
                        int screen = getResources().getDisplayMetrics().widthPixels;
                        params.x = e.getRawX() < screen / 2f ? 0 : screen - getWidth();
                        relayout();
                    }
                    if (builder.callbacks != null) builder.callbacks.dragEnd(this);
                }
                return true;
            }

            private boolean hitsEditText(View v, int rawX, int rawY) {
                if (v instanceof EditText) {
                    Rect r = new Rect();
                    v.getGlobalVisibleRect(r);
                    return r.contains(rawX, rawY);
                }
                if (v instanceof ViewGroup) {
                    ViewGroup g = (ViewGroup) v;
                    for (int i = 0; i < g.getChildCount(); i++) {
                        if (hitsEditText(g.getChildAt(i), rawX, rawY)) return true;
                    }
                }
                return false;
            }
        }
    }
}
