/*
 * Shows a progress dialog with a message and a cancelable flag. newInstance puts both in the
 * argument Bundle, and onCreateDialog reads them back. When the user cancels, an empty fragment
 * result is posted to the parent fragment manager under the fragment's tag.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.dialog.RoundedAlertDialogBuilder;

import net.raltatia.notification_organizer.R;

import java.util.Objects;

public class ProgressDialogFragment extends DialogFragment {
    /**
     * Message and flag are kept in the arguments Bundle because the fragment manager restores
     * arguments when it re-creates the fragment, while constructor parameters are lost.
     */
    public static ProgressDialogFragment newInstance(String message, boolean cancelable) {
        ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putBoolean("cancelable", cancelable);
        progressDialogFragment.setArguments(bundle);
        return progressDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Activity activity = requireActivity();
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Objects.requireNonNull(layoutInflater);
        View content = layoutInflater.inflate(R.layout.dialog_progress, activity.findViewById(R.id.dialog_root));
        Bundle arguments = getArguments();
        // With no arguments the dialog shows an empty message and cannot be cancelled.
        String message = "";
        boolean cancelable = false;
        if (arguments != null) {
            message = arguments.getString("message");
            cancelable = arguments.getBoolean("cancelable");
        }
        ((TextView) content.findViewById(R.id.TV_MESSAGE)).setText(message);
        RoundedAlertDialogBuilder builder = new RoundedAlertDialogBuilder(activity);
        builder.setView(content);
        Dialog dialog = builder.create();
        // Outside taps never dismiss, even when cancelable. The cancelable flag goes only to setCancelable.
        dialog.setCanceledOnTouchOutside(false);
        // The flag is set on the DialogFragment, which applies it to its dialog and uses it to
        // decide whether back or cancel closes the dialog.
        setCancelable(cancelable);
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
