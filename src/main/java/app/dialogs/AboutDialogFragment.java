package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.dialog.RoundedAlertDialogBuilder;

import net.raltatia.notification_organizer.R;

import app.notification.util.NotificationUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class AboutDialogFragment extends DialogFragment {
    /**
     * Set in onCreateDialog and read later by the icon's click listener, which needs the activity
     * and its package name.
     */
    private androidx.fragment.app.FragmentActivity activity;

    public static AboutDialogFragment newInstance() {
        AboutDialogFragment aboutDialogFragment = new AboutDialogFragment();
        aboutDialogFragment.setArguments(new Bundle());
        return aboutDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // requireActivity throws IllegalStateException if the fragment is not attached to an
        // activity.
        this.activity = requireActivity();
        LayoutInflater layoutInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Objects.requireNonNull(layoutInflater);
        View content = layoutInflater.inflate(R.layout.dialog_about, this.activity.findViewById(R.id.dialog_root));
        TextView nameView = content.findViewById(R.id.TV_NAME);
        TextView versionView = content.findViewById(R.id.TV_VER);
        TextView copyrightView = content.findViewById(R.id.TV_COPYRIGHT);
        TextView descriptionView = content.findViewById(R.id.TV_DESCRIPTION);
        String subName = getString(R.string.app_name_sub);
        if (TextUtils.isEmpty(subName)) {
            nameView.setText(getString(R.string.app_name));
        } else {
            nameView.setText(new StringBuilder(getString(R.string.app_name)).append(" (").append(subName).append(")"));
        }
        copyrightView.setText(String.format(getString(R.string.app_copyright), Calendar.getInstance().get(Calendar.YEAR)));
        try {
            // Any exception in this block, such as an unknown package, a missing asset or a read
            // failure, is printed and the remaining steps are skipped. The version or description
            // then keeps whatever the layout holds.
            PackageInfo packageInfo = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), PackageManager.GET_ACTIVITIES);
            // Example: a versionName of 1.2 is shown as "Ver 1.2".
            versionView.setText(new StringBuilder("Ver ").append(packageInfo.versionName));
            // Only a Japanese default locale selects description.txt, and every other language
            // reads description-en.txt.
            InputStream stream = requireContext().getAssets().open(Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage()) ? "description.txt" : "description-en.txt");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder sb = new StringBuilder();
            while (true) {
                String line = bufferedReader.readLine();
                if (line != null) {
                    sb.append(line);
                    sb.append("\n");
                } else {
                    // Drops the newline appended after the last line. With an empty file the
                    // builder is empty, so deleteCharAt(-1) throws and the catch below absorbs it.
                    sb.deleteCharAt(sb.length() - 1);
                    bufferedReader.close();
                    descriptionView.setText(sb.toString());
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        content.findViewById(R.id.IB_ICON).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NotificationUtils.openMarketApp(AboutDialogFragment.this.activity, AboutDialogFragment.this.activity.getPackageName());
            }
        });
        RoundedAlertDialogBuilder builder = new RoundedAlertDialogBuilder(this.activity);
        builder.setView(content);
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Cancelling passes an empty Bundle, so the receiver finds no keys. Nothing is sent when
        // getTag() returns null.
        if (getTag() != null) {
            getParentFragmentManager().setFragmentResult(getTag(), new Bundle());
        }
    }
}
