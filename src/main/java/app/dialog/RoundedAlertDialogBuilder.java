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

import j.d_2;

import m3.g_2;

import c3.a_2;

import app.attr.AttrResolver;

import app.theme.ThemeOverlays;

import w2.j_2;

/**
 * Alert dialog builder that gives the window a shaped, inset background. Every setter is
 * overridden to return this type, so chained calls keep the subclass.
 */
public class RoundedAlertDialogBuilder extends AlertDialog.Builder {

    private static final int baseStyleAttr = w2.b_2.a;
    private static final int baseStyleRes = j_2.a;
    private static final int themeAttr = w2.b_2.s;

    private final Rect insets;

    private Drawable background;

    public RoundedAlertDialogBuilder(Context context) {
        this(context,0);
    }

    /**
     * Both super arguments are computed from the caller's context, because no statement can run
     * before super. A themeResId of 0 means the overlay comes from the context's theme attribute.
     */
    public RoundedAlertDialogBuilder(Context context, int themeResId) {
        //noinspection ConstantConditions
        super(themedContext(context), resolveThemeOverlay(context, themeResId));

        Context dialogContext = getContext();
        Resources.Theme theme = dialogContext.getTheme();

        // Insets are read from the wrapped dialog context, so any theme overlay applied above
        // takes effect here.
        insets = DialogInsets.createInsets(dialogContext, baseStyleAttr, baseStyleRes);

        int colorSurface =  a_2.b(dialogContext, w2.b_2.m, RoundedAlertDialogBuilder.class.getCanonicalName());
        g_2 defaultDialogBackground = new g_2(dialogContext, null, baseStyleAttr, baseStyleRes);
        defaultDialogBackground.M(dialogContext);
        defaultDialogBackground.X(ColorStateList.valueOf(colorSurface));
        // android.R.attr.dialogCornerRadius exists only from API 28. Older versions keep the
        // default shape.
        if (Build.VERSION.SDK_INT >= 28) {
            TypedValue dialogCornerRadius = new TypedValue();
            theme.resolveAttribute(android.R.attr.dialogCornerRadius, dialogCornerRadius, true);
            final float value = dialogCornerRadius.getDimension(getContext().getResources().getDisplayMetrics());
            // Sanity check to make sure we have a valid dimension value
            if (dialogCornerRadius.type == TypedValue.TYPE_DIMENSION && value >= 0) {
                defaultDialogBackground.U(value);
            }
        }
        this.background = defaultDialogBackground;
    }

    private static Context themedContext(Context context) {
        int themeOverlayId = getThemeOverlayId(context);
        Context themedContext = ThemeOverlays.createWrappedContext(context, null, baseStyleAttr, baseStyleRes);

        // The context is wrapped a second time only when an overlay id resolved. 0 means there is
        // none.
        return themeOverlayId == 0 ? themedContext : new d_2(themedContext, themeOverlayId);
    }

    /**
     * Returns 0 when the attribute does not resolve. Callers treat 0 as no overlay.
     */
    private static int getThemeOverlayId(Context context) {
        TypedValue value = AttrResolver.resolveTypedValue(context, themeAttr);
        return value == null ? 0 : value.data;
    }

    /**
     * An explicit theme always wins over the attribute on the context's theme.
     */
    private static int resolveThemeOverlay(Context context, int themeResId) {
        if (themeResId == 0) {
            // If the provided theme is 0, fall back to the overlay resolved from the context's theme
            return getThemeOverlayId(context);
        } else {
            return themeResId;
        }
    }

    public RoundedAlertDialogBuilder addItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        // The cast relies on the parent setter returning this same builder. The same holds for
        // every wrapper below.
        return (RoundedAlertDialogBuilder) super.f(items, listener);
    }

    public RoundedAlertDialogBuilder setTitleRes(int titleResId) {
        return (RoundedAlertDialogBuilder) super.g(titleResId);
    }

    @Override
    public RoundedAlertDialogBuilder h(CharSequence title) {
        return (RoundedAlertDialogBuilder) super.h(title);
    }

    @Override
    public RoundedAlertDialogBuilder i(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
        return (RoundedAlertDialogBuilder) super.i(items, checkedItems, listener);
    }

    public RoundedAlertDialogBuilder setPositiveRes(int textId, DialogInterface.OnClickListener listener) {
        return (RoundedAlertDialogBuilder) super.j(textId, listener);
    }

    @Override
    public RoundedAlertDialogBuilder k(CharSequence text, DialogInterface.OnClickListener listener) {
        return (RoundedAlertDialogBuilder) super.k(text, listener);
    }

    @Override
    public RoundedAlertDialogBuilder l(DialogInterface.OnKeyListener onKeyListener) {
        return (RoundedAlertDialogBuilder) super.l(onKeyListener);
    }

    public RoundedAlertDialogBuilder setNegativeRes(int textId, DialogInterface.OnClickListener listener) {
        return (RoundedAlertDialogBuilder) super.m(textId, listener);
    }

    @Override
    public RoundedAlertDialogBuilder n(CharSequence text, DialogInterface.OnClickListener listener) {
        return (RoundedAlertDialogBuilder) super.n(text, listener);
    }

    @Override
    public RoundedAlertDialogBuilder o(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener listener) {
        return (RoundedAlertDialogBuilder) super.o(adapter, checkedItem, listener);
    }

    @Override
    public RoundedAlertDialogBuilder p(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        return (RoundedAlertDialogBuilder) super.p(items, checkedItem, listener);
    }

    public RoundedAlertDialogBuilder setMessageRes(int messageResId) {
        return (RoundedAlertDialogBuilder) super.q(messageResId);
    }

    @Override
    public RoundedAlertDialogBuilder r(CharSequence message) {
        return (RoundedAlertDialogBuilder) super.r(message);
    }

    @Override
    public RoundedAlertDialogBuilder s(View view) {
        return (RoundedAlertDialogBuilder) super.s(view);
    }

    /**
     * Window changes are made after super.a(), because the window only exists once the dialog has
     * been created.
     */
    @Override
    public AlertDialog a() {
        AlertDialog dialog = super.a();

        Window window = dialog.getWindow();
        View decorView = window.getDecorView();

        // This holds for the drawable set in the constructor. Any other drawable type skips the
        // call.
        if (background instanceof g_2) {
            ((g_2) background).W(ViewCompat.w(decorView));
        }
        // Use the shaped background, inset by the dialog insets, as the window background
        window.setBackgroundDrawable(DialogInsets.createInsetDrawable(background, insets));

        // The touch listener gets the same insets used for the background drawable.
        decorView.setOnTouchListener(new OutsideTouchListener(dialog, insets));

        return dialog;
    }

    @Override
    public RoundedAlertDialogBuilder c(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        return (RoundedAlertDialogBuilder) super.c(adapter, listener);
    }

    @Override
    public RoundedAlertDialogBuilder d(View view) {
        return (RoundedAlertDialogBuilder) super.d(view);
    }

    @Override
    public RoundedAlertDialogBuilder e(Drawable icon) {
        return (RoundedAlertDialogBuilder) super.e(icon);
    }

}
