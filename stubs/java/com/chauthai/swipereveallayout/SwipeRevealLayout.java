// Stand-in for the SwipeRevealLayout library: two children, the first (secondary) is revealed when the
// second (main) slides away from the drag edge by the secondary's size. Opened/closed from code only.
package com.chauthai.swipereveallayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SwipeRevealLayout extends FrameLayout {
    public static final int DRAG_EDGE_LEFT = 1;
    public static final int DRAG_EDGE_RIGHT = 2;
    public static final int DRAG_EDGE_TOP = 4;
    public static final int DRAG_EDGE_BOTTOM = 8;

    public interface SwipeListener {
        void onClosed(SwipeRevealLayout view);

        void onOpened(SwipeRevealLayout view);

        void onSlide(SwipeRevealLayout view, float slideOffset);
    }

    private int dragEdge = DRAG_EDGE_LEFT;
    private boolean opened;
    private float offset;
    private ValueAnimator animator;
    private SwipeListener swipeListener;

    /**
     * Only FrameLayout reads the attributes, so the library's own dragEdge and mode attributes are
     * ignored and the edge stays left until setDragEdge is called.
     */
    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragEdge(int dragEdge) {
        this.dragEdge = dragEdge;
        place(offset);
    }

    public void setSwipeListener(SwipeListener listener) {
        swipeListener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    public void open(boolean animation) {
        opened = true;
        move(animation);
    }

    public void close(boolean animation) {
        opened = false;
        move(animation);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (animator == null) {
            place(opened ? range() : 0);
        }
    }

    private float range() {
        View secondary = getChildAt(0);
        if (secondary == null) {
            return 0;
        }
        return dragEdge <= DRAG_EDGE_RIGHT ? secondary.getWidth() : secondary.getHeight();
    }

    /**
     * Only the main child moves, by a translation; the library moves views through layout offsets
     * and, in its same-level mode, moves the secondary view too.
     */
    private void place(float px) {
        offset = px;
        View main = getChildAt(1);
        if (main != null) {
            float d = dragEdge == DRAG_EDGE_RIGHT || dragEdge == DRAG_EDGE_BOTTOM ? -px : px;
            main.setTranslationX(dragEdge <= DRAG_EDGE_RIGHT ? d : 0);
            main.setTranslationY(dragEdge <= DRAG_EDGE_RIGHT ? 0 : d);
        }
    }

    private void slide(float px) {
        place(px);
        float r = range();
        if (swipeListener != null) {
            swipeListener.onSlide(this, r > 0 ? px / r : 0);
        }
    }

    private void move(boolean animation) {
        ValueAnimator old = animator;
        animator = null;
        if (old != null) {
            old.cancel();
        }
        float target = opened ? range() : 0;
        if (!animation) {
            slide(target);
            settled();
            return;
        }
        final ValueAnimator a = ValueAnimator.ofFloat(offset, target).setDuration(250);
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator va) {
                slide((Float) va.getAnimatedValue());
            }
        });
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator an) {
                if (animator == a) {
                    animator = null;
                    settled();
                }
            }
        });
        animator = a;
        a.start();
    }

    private void settled() {
        if (swipeListener != null) {
            if (opened) {
                swipeListener.onOpened(this);
            } else {
                swipeListener.onClosed(this);
            }
        }
    }
}
