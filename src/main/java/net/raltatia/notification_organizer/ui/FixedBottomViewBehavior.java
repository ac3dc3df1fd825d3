/*
 * Attached to a LinearLayout in a CoordinatorLayout, it accepts only purely vertical nested
 * scrolls and moves the view by each pre-scroll delta. The view sinks below its resting place as
 * the delta grows positive and rises back as it turns negative.
 */
package net.raltatia.notification_organizer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

@SuppressWarnings("unused")
public class FixedBottomViewBehavior extends CoordinatorLayout.Behavior<LinearLayout> {
    @SuppressWarnings("unused")
    public FixedBottomViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Slides the bottom view out of sight while scrolling down and back in while scrolling up.
    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull LinearLayout child, @NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        // Translation is clamped to 0..height, e.g. height 120, translation 100 and dy 40 give
        // 120, fully hidden; consumed is left unchanged, so the scrolling view still gets the
        // whole delta.
        child.setTranslationY(Math.max(0, Math.min(child.getHeight(), child.getTranslationY() + dy)));
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull LinearLayout child, @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        // Exact comparison: a scroll that reports both axes is not accepted.
        return (axes == ViewCompat.SCROLL_AXIS_VERTICAL);
    }
}
