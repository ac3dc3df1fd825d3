/*
 * Lists apps as rows with an icon, a label and an unread count, taking the package name and count
 * from HistoryItem entries. Icons and labels are looked up through PackageManager on each bind,
 * falling back to no icon and the raw package name. The list can be replaced with setPackages,
 * which refreshes every row, or emptied in place with clearPackages. A row tap goes to the click
 * listener with the row's position.
 */
package net.raltatia.notification_organizer.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.model.HistoryItem;

import java.util.List;

import net.raltatia.notification_organizer.R;

@SuppressWarnings("ConstantConditions")
public class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.PackageViewHolder> {
    private final LayoutInflater inflater;
    private final PackageManager packageManager;
    private List<HistoryItem> packages;
    private OnPackageClickListener clickListener;

    public PackageAdapter(Context context, List<HistoryItem> packages) {
        inflater = LayoutInflater.from(context);
        packageManager = context.getPackageManager();
        // Kept by reference; clearPackages empties this same list, so the caller's list is emptied
        // too.
        this.packages = packages;
    }

    public void clearPackages() {
        if (packages != null) {
            packages.clear();
            notifyDataSetChanged();
        }
    }

    public HistoryItem getItem(int position) {
        return packages.get(position);
    }

    public void setItemClickListener(OnPackageClickListener listener) {
        clickListener = listener;
    }

    @NonNull
    @Override
    public PackageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PackageViewHolder(inflater.inflate(R.layout.item_package, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PackageViewHolder holder, int position) {
        HistoryItem item = packages.get(position);

        // Icon and label are resolved in separate blocks so that one failing does not stop the
        // other. On failure, as for an uninstalled package, the exception is printed and the
        // recycled holder is cleared: no icon, and the package name as its title.
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(item.getPackageName(), 0);
            holder.iconView.setImageDrawable(appInfo.loadIcon(packageManager));
        }
        catch (Exception ex) {
            ex.printStackTrace();
            holder.iconView.setImageDrawable(null);
        }

        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(item.getPackageName(), 0);
            holder.titleView.setText(appInfo.loadLabel(packageManager));
        }
        catch (Exception ex) {
            ex.printStackTrace();
            holder.titleView.setText(item.getPackageName());
        }

        holder.unreadView.setText(String.valueOf(item.getUnreadCount()));
        // The count is always written but shown only when above zero, e.g. 3 shows "3" and 0 hides
        // the badge.
        holder.unreadView.setVisibility((item.getUnreadCount() > 0) ? View.VISIBLE : View.GONE);
    }

    public void setPackages(List<HistoryItem> packages) {
        // Replaces the reference rather than copying entries, then redraws every row; a null list
        // shows zero rows through getItemCount.
        this.packages = packages;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (packages == null ? 0 : packages.size());
    }

    public interface OnPackageClickListener {
        void onItemClick(View view, int position);
    }

    public class PackageViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private final ImageView iconView;
        private final TextView titleView, unreadView;

        public PackageViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.IV_MAIN);
            titleView = (TextView) itemView.findViewById(R.id.TV_TITLE);
            unreadView = (TextView) itemView.findViewById(R.id.TV_UNREAD);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // The position is passed as reported; a holder with no current position reports
                // -1, so the listener has to check it before calling getItem.
                clickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
