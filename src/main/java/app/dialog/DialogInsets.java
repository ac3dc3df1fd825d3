package app.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.view.View;

import com.google.android.material.internal.j_2;

import w2.d_2;
import w2.k_2;

/**
 * Reads dialog inset sizes from a style and wraps a background so it is padded by them.
 */
public class DialogInsets {

    public static Rect createInsets(
            Context context, int defaultStyleAttr, int defaultStyleRes) {

        // Each side falls back to a dimension resource when the style leaves it unset. The array
        // is recycled only after all four reads.
        TypedArray a = j_2.h(context, null, k_2.l1, defaultStyleAttr, defaultStyleRes);
        int startInset = a.getDimensionPixelSize(k_2.o1, context.getResources().getDimensionPixelSize(d_2.A));
        int topInset = a.getDimensionPixelSize(k_2.p1, context.getResources().getDimensionPixelSize(d_2.B));
        int endInset = a.getDimensionPixelSize(k_2.n1, context.getResources().getDimensionPixelSize(d_2.z));
        int bottomInset = a.getDimensionPixelSize(k_2.m1, context.getResources().getDimensionPixelSize(d_2.y));
        a.recycle();

        // On API 17 and above, respect the layoutDirection for start / end
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            boolean isRtl =
                    context.getResources().getConfiguration().getLayoutDirection()
                            == View.LAYOUT_DIRECTION_RTL;
            // In right-to-left layouts start is the right edge. For example, start 16 and end 24
            // give left 24 and right 16.
            int left = isRtl ? endInset : startInset;
            int right = isRtl ? startInset : endInset;
            return new Rect(left, topInset, right, bottomInset);
        }

        // Below API 17 there is no layout direction, so start is always treated as left.
        return new Rect(startInset, topInset, endInset, bottomInset);
    }

    public static InsetDrawable createInsetDrawable(Drawable dialogBackground, Rect insets) {
        return new InsetDrawable(
                dialogBackground,
                insets.left,
                insets.top,
                insets.right,
                insets.bottom);
    }

}
