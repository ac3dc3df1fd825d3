/*
 * Builds AppCompat alert dialogs styled like Material dialogs, with a rounded, surface-colored
 * background inset from the window edges. The constructor resolves the Material theme overlay,
 * computes the insets and prepares the shape drawable. create then puts that drawable in the
 * window and ties touch handling to the same insets. The remaining methods forward to
 * AlertDialog.Builder and cast the result back, which holds because its setters return the builder
 * itself, so chained calls keep this type.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.shape.MaterialShapeDrawable;

import com.google.android.material.color.MaterialColors;

import com.google.android.material.resources.MaterialAttributes;

import com.google.android.material.theme.overlay.MaterialThemeOverlay;

import com.google.android.material.R;
import com.google.android.material.dialog.InsetDialogOnTouchListener;

public class RoundedAlertDialogBuilder extends AlertDialog.Builder {

    /**
     * Style attribute and fallback style used both to read the insets and to style the background
     * shape.
     */
    private static final int baseStyleAttr = R.attr.alertDialogStyle;
    private static final int baseStyleRes = R.style.MaterialAlertDialog_MaterialComponents;
    /**
     * Theme attribute whose value, when the context's theme sets it, is the overlay applied to
     * these dialogs.
     */
    private static final int themeAttr = R.attr.materialAlertDialogTheme;

    private final Rect insets;

    /**
     * Set once in the constructor and read in create.
     */
    private Drawable background;

    public RoundedAlertDialogBuilder(Context context) {
        // A theme of 0 means the overlay is taken from the context's materialAlertDialogTheme, if
        // it has one.
        this(context,0);
    }

    /**
     * Both super arguments come from static helpers on the caller's context, since no instance
     * state can be used before super returns. Afterwards getContext returns the themed context.
     */
    public RoundedAlertDialogBuilder(Context context, int themeResId) {
        //noinspection ConstantConditions
        super(themedContext(context), resolveThemeOverlay(context, themeResId));

        Context dialogContext = getContext();
        Resources.Theme theme = dialogContext.getTheme();

        insets = DialogInsets.createInsets(dialogContext, baseStyleAttr, baseStyleRes);

        // The fill color is colorSurface from the themed context; the class name is passed so that
        // an error for a missing attribute names this builder.
        int colorSurface =  MaterialColors.getColor(dialogContext, R.attr.colorSurface, RoundedAlertDialogBuilder.class.getCanonicalName());
        MaterialShapeDrawable defaultDialogBackground = new MaterialShapeDrawable(dialogContext, null, baseStyleAttr, baseStyleRes);
        // Initializing the elevation overlay lets the shape tint its fill by elevation in themes
        // that use elevation overlays; the elevation itself is set in create.
        defaultDialogBackground.initializeElevationOverlay(dialogContext);
        defaultDialogBackground.setFillColor(ColorStateList.valueOf(colorSurface));
        // dialogCornerRadius exists only from API 28. On older versions, or when the value is not
        // a dimension or is negative, the corners from the base style stay in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TypedValue dialogCornerRadius = new TypedValue();
            theme.resolveAttribute(android.R.attr.dialogCornerRadius, dialogCornerRadius, true);
            final float value = dialogCornerRadius.getDimension(getContext().getResources().getDisplayMetrics());
            // Sanity check to make sure we have a valid dimension value
            if (dialogCornerRadius.type == TypedValue.TYPE_DIMENSION && value >= 0) {
                defaultDialogBackground.setCornerSize(value);
            }
        }
        this.background = defaultDialogBackground;
    }

    private static Context themedContext(Context context) {
        int themeOverlayId = getThemeOverlayId(context);
        // The Material overlay is applied first. If the theme sets materialAlertDialogTheme, that
        // overlay is wrapped over it, and 0 means none.
        Context themedContext = MaterialThemeOverlay.wrap(context, null, baseStyleAttr, baseStyleRes);

        return themeOverlayId == 0 ? themedContext : new ContextThemeWrapper(themedContext, themeOverlayId);
    }

    private static int getThemeOverlayId(Context context) {
        TypedValue value = MaterialAttributes.resolve(context, themeAttr);
        // resolve returns null when the theme does not define the attribute, which maps to 0,
        // meaning no overlay.
        return value == null ? 0 : value.data;
    }

    private static int resolveThemeOverlay(Context context, int themeResId) {
        if (themeResId == 0) {
            // If the provided theme is 0, fall back to the overlay resolved from the context's theme
            return getThemeOverlayId(context);
        } else {
            return themeResId;
        }
    }

    public RoundedAlertDialogBuilder addItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        return (RoundedAlertDialogBuilder) super.setItems(items, listener);
    }

    /**
     * The resource-id variants get their own names, and each forwards to the matching int overload
     * of AlertDialog.Builder.
     */
    public RoundedAlertDialogBuilder setTitleRes(int titleResId) {
        return (RoundedAlertDialogBuilder) super.setTitle(titleResId);
    }

    @Override
    public RoundedAlertDialogBuilder setTitle(CharSequence title) {
        return (RoundedAlertDialogBuilder) super.setTitle(title);
    }

    @Override
    public RoundedAlertDialogBuilder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
        return (RoundedAlertDialogBuilder) super.setMultiChoiceItems(items, checkedItems, listener);
    }

    public RoundedAlertDialogBuilder setPositiveRes(int textId, DialogInterface.OnClickListener listener) {
        return (RoundedAlertDialogBuilder) super.setPositiveButton(textId, listener);
    }

    @Override
    public RoundedAlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return (RoundedAlertDialogBuilder) super.setPositiveButton(text, listener);
    }

    @Override
    public RoundedAlertDialogBuilder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        return (RoundedAlertDialogBuilder) super.setOnKeyListener(onKeyListener);
    }

    public RoundedAlertDialogBuilder setNegativeRes(int textId, DialogInterface.OnClickListener listener) {
        return (RoundedAlertDialogBuilder) super.setNegativeButton(textId, listener);
    }

    @Override
    public RoundedAlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return (RoundedAlertDialogBuilder) super.setNegativeButton(text, listener);
    }

    @Override
    public RoundedAlertDialogBuilder setSingleChoiceItems(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener listener) {
        return (RoundedAlertDialogBuilder) super.setSingleChoiceItems(adapter, checkedItem, listener);
    }

    @Override
    public RoundedAlertDialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        return (RoundedAlertDialogBuilder) super.setSingleChoiceItems(items, checkedItem, listener);
    }

    public RoundedAlertDialogBuilder setMessageRes(int messageResId) {
        return (RoundedAlertDialogBuilder) super.setMessage(messageResId);
    }

    @Override
    public RoundedAlertDialogBuilder setMessage(CharSequence message) {
        return (RoundedAlertDialogBuilder) super.setMessage(message);
    }

    @Override
    public RoundedAlertDialogBuilder setView(View view) {
        return (RoundedAlertDialogBuilder) super.setView(view);
    }

    /**
     * Window changes are made after super.create(), because the window only exists once the dialog has
     * been created.
     */
    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();

        Window window = dialog.getWindow();
        View decorView = window.getDecorView();

        // The background takes the decor view's elevation so that the elevation overlay tint
        // matches the window's depth.
        if (background instanceof MaterialShapeDrawable) {
            ((MaterialShapeDrawable) background).setElevation(ViewCompat.getElevation(decorView));
        }
        // Use the shaped background, inset by the dialog insets, as the window background
        window.setBackgroundDrawable(DialogInsets.createInsetDrawable(background, insets));

        // The touch listener gets the same insets used for the background, so touches that land in
        // the transparent margin count as outside the dialog.
        decorView.setOnTouchListener(new InsetDialogOnTouchListener(dialog, insets));

        return dialog;
    }

    @Override
    public RoundedAlertDialogBuilder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        return (RoundedAlertDialogBuilder) super.setAdapter(adapter, listener);
    }

    @Override
    public RoundedAlertDialogBuilder setCustomTitle(View view) {
        return (RoundedAlertDialogBuilder) super.setCustomTitle(view);
    }

    @Override
    public RoundedAlertDialogBuilder setIcon(Drawable icon) {
        return (RoundedAlertDialogBuilder) super.setIcon(icon);
    }

}
