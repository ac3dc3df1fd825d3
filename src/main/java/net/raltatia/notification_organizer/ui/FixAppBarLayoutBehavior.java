/*
 * Changes the app bar's coordinator behaviour so that a fling stops once the bar can move no
 * further. Both nested-scroll callbacks run the default handling first and then pass the vertical
 * delta to updateNestedScrollState. That helper stops the fling on the scrolling target when the
 * bar is already fully expanded or fully collapsed; touch-driven scrolls are never stopped.
 */
package net.raltatia.notification_organizer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

@SuppressWarnings("unused")
public class FixAppBarLayoutBehavior extends AppBarLayout.Behavior {
    @SuppressWarnings("unused")
    public FixAppBarLayoutBehavior(Context context, AttributeSet attr) {
        super(context, attr);
    }

    // Stops a fling-driven nested scroll once the app bar is fully expanded or collapsed.
    private void updateNestedScrollState(int dyUnconsumed, @NonNull AppBarLayout child, @NonNull View target, int type) {
        if (type == ViewCompat.TYPE_NON_TOUCH) {
            int offset = getTopAndBottomOffset();
        
            // Offset 0 means fully expanded and -getTotalScrollRange() fully collapsed; e.g. with
            // a range of 200, an offset of -200 and a positive delta of 30 the fling is stopped. A
            // zero delta never stops it.
            if (((dyUnconsumed < 0) && (offset == 0)) ||
                ((dyUnconsumed > 0) && (offset == -child.getTotalScrollRange())))
                ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
        }
    }

    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull AppBarLayout child, @NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        // Here the full dy is passed, not an unconsumed amount, so the check uses the requested
        // direction of travel.
        updateNestedScrollState(dy, child, target, type);
    }

    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull AppBarLayout child, @NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, @NonNull int[] consumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed);
        updateNestedScrollState(dyUnconsumed, child, target, type);
    }
}
