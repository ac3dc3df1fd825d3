/*
 * Shows the apps returned by HistoryRepository.getTargetApps in a dialog and reports the tapped
 * app to the parent fragment manager. When the dialog appears, a cancelable progress dialog tagged
 * DIALOG_PROGRESS opens and the list loads on the disk I/O executor. The result is then handed to
 * the main thread, which closes the progress dialog. On error it toasts the message and cancels
 * this dialog; on success it builds a TargetAdapter and attaches it. A tap posts the package and
 * app names under this fragment's tag and dismisses the dialog.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.dialog.RoundedAlertDialogBuilder;

import app.data.AppExecutors;
import app.data.HistoryRepository;
import app.data.Result;

import net.raltatia.notification_organizer.model.DataApp;

import net.raltatia.notification_organizer.R;

import app.notification.util.DialogUtils;

import java.util.List;
import java.util.Objects;

public class TargetListDialogFragment extends DialogFragment {
    /**
     * Assigned in handleResult after a successful load, and read by the item click listener to
     * find the tapped app.
     */
    private TargetAdapter adapter;
    private androidx.fragment.app.FragmentActivity activity;
    private ListView listView;

    public static TargetListDialogFragment newInstance() {
        TargetListDialogFragment targetListDialogFragment = new TargetListDialogFragment();
        targetListDialogFragment.setArguments(new Bundle());
        return targetListDialogFragment;
    }

    /**
     * Renders each DataApp as a row with icon, app name and package name. Items and the count are
     * read straight from the list reference passed in.
     */
    private static class TargetAdapter extends ArrayAdapter<DataApp> {
        private final LayoutInflater inflater;
        private final int layoutResId;
        private final List<DataApp> list;

        private static class ViewHolder {
            ImageView icon;
            TextView name;
            TextView pkgName;
        }

        public TargetAdapter(Context context, int layoutResId, List<DataApp> list) {
            super(context, layoutResId, list);
            this.layoutResId = layoutResId;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.list = list;
        }

        @Override
        public DataApp getItem(int position) {
            return this.list.get(position);
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, so the ListView shows its empty view and never asks
            // for an item.
            return this.list == null ? 0 : this.list.size();
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // New rows are inflated without a parent and get a ViewHolder stored in their tag.
            // Recycled rows reuse that holder instead of repeating the findViewById lookups.
            if (view == null) {
                view = this.inflater.inflate(this.layoutResId, null);
                viewHolder = new ViewHolder();
                viewHolder.icon = view.findViewById(R.id.IV_ICON);
                viewHolder.name = view.findViewById(R.id.TV_APP_NAME);
                viewHolder.pkgName = view.findViewById(R.id.TV_PACKAGE_NAME);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            DataApp item = getItem(position);
            // For a null item, a recycled row keeps the values it showed before.
            if (item != null) {
                viewHolder.icon.setImageDrawable(item.getIcon());
                viewHolder.name.setText(item.getAppName());
                viewHolder.pkgName.setText(item.getPackageName());
            }
            return view;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        this.activity = requireActivity();
        LayoutInflater layoutInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Objects.requireNonNull(layoutInflater);
        View content = layoutInflater.inflate(R.layout.dialog_target, this.activity.findViewById(R.id.dialog_root));
        this.listView = content.findViewById(R.id.LV_MAIN);
        // The empty view stays visible while no adapter is set, which covers the whole load, and
        // afterwards whenever the list is empty.
        this.listView.setEmptyView(content.findViewById(R.id.TV_EMPTY));
        this.listView.setScrollingCacheEnabled(false);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a tag there is no result key, so the tap only dismisses the dialog.
                if (TargetListDialogFragment.this.getTag() != null) {
                    Bundle result = new Bundle();
                    DataApp item = TargetListDialogFragment.this.adapter.getItem(position);
                    // A null item still posts a result, but with an empty Bundle.
                    if (item != null) {
                        result.putString("package_name", item.getPackageName());
                        result.putString("app_name", item.getAppName());
                    }
                    TargetListDialogFragment.this.getParentFragmentManager().setFragmentResult(TargetListDialogFragment.this.getTag(), result);
                }
                TargetListDialogFragment.this.dismiss();
            }
        });
        RoundedAlertDialogBuilder builder = new RoundedAlertDialogBuilder(this.activity);
        builder.setView(content);
        Dialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            private void handleResult(final Result<List<DataApp>> result, final DialogInterface dialogInterface) {
                // The user may have cancelled the progress dialog and closed this one while the
                // load ran; a detached fragment has no manager and no list to fill.
                if (!TargetListDialogFragment.this.isAdded()) {
                    return;
                }
                // Runs before the error check, so the progress dialog closes on both success and
                // failure.
                DialogUtils.dismissDialogByTag(TargetListDialogFragment.this.getParentFragmentManager(), "DIALOG_PROGRESS");
                // On error the message is toasted briefly and this dialog is cancelled, so no list
                // is shown.
                if (result.isError()) {
                    Toast.makeText(TargetListDialogFragment.this.activity, result.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    dialogInterface.cancel();
                    return;
                }
                // getValue is read only once isError has returned false.
                TargetAdapter targetAdapter = new TargetAdapter(TargetListDialogFragment.this.activity, R.layout.item_target, result.getValue());
                TargetListDialogFragment.this.adapter = targetAdapter;
                TargetListDialogFragment.this.listView.setAdapter(targetAdapter);
            }

            private void loadInBackground(final DialogInterface dialogInterface) {
                // The repository call blocks on the disk I/O thread. Only its result is posted
                // back to the main thread, where the views are touched.
                final Result<List<DataApp>> targetApps = HistoryRepository.getTargetApps(TargetListDialogFragment.this.activity);
                AppExecutors.getInstance().getMainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        handleResult(targetApps, dialogInterface);
                    }
                });
            }

            @Override
            public void onShow(final DialogInterface dialogInterface) {
                // The progress dialog is created cancelable. Nothing here stops the background
                // load when it is cancelled, and the isAdded check in handleResult covers that
                // case.
                DialogUtils.showDialog(TargetListDialogFragment.this.getParentFragmentManager(), ProgressDialogFragment.newInstance("Loading...", true), "DIALOG_PROGRESS");
                AppExecutors.getInstance().getDiskIO().execute(new Runnable() {
                    @Override
                    public void run() {
                        loadInBackground(dialogInterface);
                    }
                });
            }
        });
        return dialog;
    }
}
