/*
 * Computes the transparent margins placed around a Material alert dialog's background and wraps a
 * drawable in them. The inset values come from the MaterialAlertDialog style attributes, falling
 * back to the Material library's default dimensions. Start and end are then turned into left and
 * right for the layout direction.
 */
package app.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.view.View;

import com.google.android.material.R;
import com.google.android.material.internal.ThemeEnforcement;


public class DialogInsets {

    public static Rect createInsets(
            Context context, int defaultStyleAttr, int defaultStyleRes) {

        // Reads the insets from the given default style attribute and style resource; the
        // TypedArray is recycled once all four values are read.
        TypedArray a = ThemeEnforcement.obtainStyledAttributes(context, null, R.styleable.MaterialAlertDialog, defaultStyleAttr, defaultStyleRes);
        int startInset = a.getDimensionPixelSize(R.styleable.MaterialAlertDialog_backgroundInsetStart, context.getResources().getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_start));
        int topInset = a.getDimensionPixelSize(R.styleable.MaterialAlertDialog_backgroundInsetTop, context.getResources().getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_top));
        int endInset = a.getDimensionPixelSize(R.styleable.MaterialAlertDialog_backgroundInsetEnd, context.getResources().getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_end));
        int bottomInset = a.getDimensionPixelSize(R.styleable.MaterialAlertDialog_backgroundInsetBottom, context.getResources().getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_bottom));
        a.recycle();

        // On API 17 and above, respect the layoutDirection for start / end
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            boolean isRtl =
                    context.getResources().getConfiguration().getLayoutDirection()
                            == View.LAYOUT_DIRECTION_RTL;
            // In right-to-left layouts start lies on the right: with start 24 px and end 16 px,
            // RTL gives left 16 and right 24.
            int left = isRtl ? endInset : startInset;
            int right = isRtl ? startInset : endInset;
            return new Rect(left, topInset, right, bottomInset);
        }

        // Below API 17 there is no layout direction, so start is treated as left.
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
