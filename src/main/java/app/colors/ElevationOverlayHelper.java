/*
 * Tints surface-colored backgrounds with an overlay color whose strength grows with elevation. The
 * enabled flag, overlay color, surface color and display density are read from the theme once, in
 * the constructor. compositeOverlayIfNeeded is the gate: it returns the color unchanged unless the
 * overlay is enabled and the color is the surface color. Otherwise compositeOverlay layers the
 * overlay at the alpha from calculateOverlayAlpha.
 */
package app.colors;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

public class ElevationOverlayHelper {
    private final boolean enabled;
    private final float overlayScaleNumerator = 4.5f;
    private final int overlayColor;
    private final int surfaceColor;
    private final float density;

    public ElevationOverlayHelper(Context context) {
        this.enabled = MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
        this.overlayColor = MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0);
        this.surfaceColor = MaterialColors.getColor(context, R.attr.colorSurface, 0);
        this.density = context.getResources().getDisplayMetrics().density;
    }

    private boolean isSurfaceColor(int color) {
        // Alpha is forced to opaque before comparing, so a translucent version of the surface
        // color still matches.
        return ColorUtils.setAlphaComponent(color, 255) == this.surfaceColor;
    }

    public float calculateOverlayAlpha(float elevation) {
        // A zero or negative density or elevation gives no overlay at all.
        if (this.density <= 0.0f || elevation <= 0.0f) {
            return 0.0f;
        }
        // Example: an elevation equal to density gives (4.5 * ln 2 + 2) / 100, about 0.051. The
        // result is capped at 1.
        return Math.min(((((float) Math.log1p(elevation / this.density)) * this.overlayScaleNumerator) + 2.0f) / 100.0f, 1.0f);
    }

    public int compositeOverlay(int color, float elevation) {
        float overlayAlpha = calculateOverlayAlpha(elevation);
        int alpha = Color.alpha(color);
        // The overlay is layered onto the opaque color and the caller's alpha is then put back, so
        // the result keeps the input's transparency.
        return ColorUtils.setAlphaComponent(MaterialColors.layer(ColorUtils.setAlphaComponent(color, 255), this.overlayColor, overlayAlpha), alpha);
    }

    public int compositeOverlayIfNeeded(int color, float elevation) {
        return (!this.enabled || !isSurfaceColor(color)) ? color : compositeOverlay(color, elevation);
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
