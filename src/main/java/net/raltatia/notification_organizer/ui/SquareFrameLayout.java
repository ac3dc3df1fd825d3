package net.raltatia.notification_organizer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

@SuppressWarnings("unused")
public class SquareFrameLayout extends FrameLayout {
    @SuppressWarnings("unused")
    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Measures with the width spec in both dimensions so the view stays square.
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is dropped, so the layout height set on this view has no effect.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
