package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.d_2;

import app.dialog.b_2;

import net.raltatia.notification_organizer.R;

import java.util.Objects;

public class ProgressDialogFragment extends d_2 {
    public static ProgressDialogFragment newInstance(String str, boolean z) {
        ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("message", str);
        bundle.putBoolean("cancelable", z);
        progressDialogFragment.y1(bundle);
        return progressDialogFragment;
    }

    @Override
    public Dialog R1(Bundle bundle) {
        Activity activity = p1();
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService("layout_inflater");
        Objects.requireNonNull(layoutInflater);
        View inflate = ((LayoutInflater) layoutInflater).inflate(R.layout.dialog_progress, (ViewGroup) activity.findViewById(R.id.dialog_root));
        Bundle arguments = s();
        // Without arguments the dialog shows an empty message and is not cancelable.
        String str = "";
        boolean z = false;
        if (arguments != null) {
            str = arguments.getString("message");
            z = arguments.getBoolean("cancelable");
        }
        ((TextView) inflate.findViewById(R.id.TV_MESSAGE)).setText(str);
        b_2 builder = new b_2(activity);
        builder.s(inflate);
        Dialog dialog = builder.a();
        // Outside taps never dismiss, even when cancelable. The cancelable flag goes only to W1.
        dialog.setCanceledOnTouchOutside(false);
        W1(z);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Cancelling passes an empty Bundle. Nothing is sent when V() returns null.
        if (V() != null) {
            I().g1(V(), new Bundle());
        }
    }
}
