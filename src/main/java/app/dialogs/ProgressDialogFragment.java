package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.dialog.RoundedAlertDialogBuilder;

import net.raltatia.notification_organizer.R;

import java.util.Objects;

public class ProgressDialogFragment extends DialogFragment {
    public static ProgressDialogFragment newInstance(String str, boolean z) {
        ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("message", str);
        bundle.putBoolean("cancelable", z);
        progressDialogFragment.setArguments(bundle);
        return progressDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Activity activity = requireActivity();
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService("layout_inflater");
        Objects.requireNonNull(layoutInflater);
        View inflate = ((LayoutInflater) layoutInflater).inflate(R.layout.dialog_progress, (ViewGroup) activity.findViewById(R.id.dialog_root));
        Bundle arguments = getArguments();
        // Without arguments the dialog shows an empty message and is not cancelable.
        String str = "";
        boolean z = false;
        if (arguments != null) {
            str = arguments.getString("message");
            z = arguments.getBoolean("cancelable");
        }
        ((TextView) inflate.findViewById(R.id.TV_MESSAGE)).setText(str);
        RoundedAlertDialogBuilder builder = new RoundedAlertDialogBuilder(activity);
        builder.setView(inflate);
        Dialog dialog = builder.create();
        // Outside taps never dismiss, even when cancelable. The cancelable flag goes only to setCancelable.
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(z);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Cancelling passes an empty Bundle. Nothing is sent when getTag() returns null.
        if (getTag() != null) {
            getParentFragmentManager().setFragmentResult(getTag(), new Bundle());
        }
    }
}
