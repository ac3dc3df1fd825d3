/*
 * Shows notification history entries in a RecyclerView. The adapter holds the caller's list by
 * reference and changes it in place through add, clear and remove. onBindViewHolder fills each
 * recycled row with text, an optional large icon, a post time and up to three action buttons, and
 * greys out inactive entries. Each row's holder turns taps into callbacks: action buttons report
 * codes 1 to 3 to the action listener, and a tap on the row itself goes to the item click
 * listener.
 */
package net.raltatia.notification_organizer.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.model.HistoryItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.raltatia.notification_organizer.R;

@SuppressWarnings("ConstantConditions")
public class NotificationHistoryAdapter
        extends RecyclerView.Adapter<NotificationHistoryAdapter.HistoryViewHolder> {
    private final LayoutInflater inflater;
    private final List<HistoryItem> items;
    /**
     * timeFormat is fixed to hours and minutes; dateFormat takes its pattern from a string
     * resource, so it follows the current language.
     */
    private final SimpleDateFormat timeFormat, dateFormat;
    private OnItemClickListener itemClickListener;
    private OnItemActionListener actionListener;
    /**
     * Colours are resolved once in the constructor, so a theme change needs a new adapter before
     * it shows in the rows.
     */
    private final int textColor, historyTextColor, historyTimeColor, disabledColor;

    public NotificationHistoryAdapter(Context context, List<HistoryItem> items) {
        inflater = LayoutInflater.from(context);
        timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        dateFormat = new SimpleDateFormat(context.getString(R.string.str_day_format), Locale.getDefault());
        // The list is stored without copying, so the caller and the adapter share one list.
        this.items = items;
        textColor = ContextCompat.getColor(context, R.color.colorText);
        historyTextColor = ContextCompat.getColor(context, R.color.colorHistoryText);
        historyTimeColor = ContextCompat.getColor(context, R.color.colorHistoryTime);
        disabledColor = ContextCompat.getColor(context, R.color.colorHistoryDisabled);
    }

    public void addItems(List<HistoryItem> list) {
        // No notify call is made here, so the caller must notify the adapter after adding, e.g.
        // with notifyItemRangeInserted.
        items.addAll(list);
    }

    public void clearItems() {
        if (items != null) {
            items.clear();
            notifyDataSetChanged();
        }
    }

    public HistoryItem getItem(int position) {
        return items.get(position);
    }

    public List<HistoryItem> getItems() {
        // Returns the live list, not a copy; changing it goes around the adapter's notifications.
        return items;
    }

    @NonNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new HistoryViewHolder(inflater.inflate(R.layout.item_history, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
        HistoryItem item = items.get(position);

        holder.titleText.setText(item.getTitle());
        holder.contentText.setText(item.getContent());
        holder.subText.setText(item.getSubText());
        // Content and visibility are set for every field on each bind, in both branches, because
        // holders are recycled and would otherwise keep values from a previous row.
        holder.subText.setVisibility(TextUtils.isEmpty(item.getSubText()) ? View.GONE : View.VISIBLE);
        holder.infoText.setText(item.getInfo());
        holder.infoText.setVisibility(TextUtils.isEmpty(item.getInfo()) ? View.GONE : View.VISIBLE);

        if (item.getLargeIcon() == null) {
            holder.largeIcon.setImageBitmap(null);
            holder.largeIcon.setVisibility(View.GONE);
        }
        else {
            // The icon bytes are decoded into a new bitmap on every bind.
            holder.largeIcon.setImageBitmap(BitmapFactory.decodeByteArray(item.getLargeIcon(), 0, item.getLargeIcon().length));
            holder.largeIcon.setVisibility(View.VISIBLE);
        }

        // A post from today shows its time as "HH:mm", e.g. 14:05. Any other date uses the
        // localised date format.
        holder.postTimeText.setText(DateUtils.isToday(item.getPostTime())
                ? this.timeFormat.format(new Date(item.getPostTime()))
                : this.dateFormat.format(new Date(item.getPostTime())));

        // The action row depends on the first action alone: with action1 empty the row is hidden
        // even if action2 or action3 has text.
        if (!TextUtils.isEmpty(item.getAction1())) {
            holder.actionLayout.setVisibility(View.VISIBLE);
            holder.action1Button.setText(item.getAction1());
            holder.action2Button.setText(item.getAction2());
            holder.action2Button.setVisibility(TextUtils.isEmpty(item.getAction2()) ? View.GONE : View.VISIBLE);
            holder.action3Button.setText(item.getAction3());
            holder.action3Button.setVisibility(TextUtils.isEmpty(item.getAction3()) ? View.GONE : View.VISIBLE);
        }
        else {
            holder.actionLayout.setVisibility(View.GONE);
        }

        // This block runs after the action block, so an inactive entry always ends with its action
        // row hidden, whatever it contains, and all its texts drawn in disabledColor.
        if (item.isActive()) {
            holder.titleText.setTextColor(textColor);
            holder.contentText.setTextColor(historyTextColor);
            holder.subText.setTextColor(historyTextColor);
            holder.infoText.setTextColor(historyTextColor);
            holder.postTimeText.setTextColor(historyTimeColor);
        }
        else {
            holder.titleText.setTextColor(disabledColor);
            holder.contentText.setTextColor(disabledColor);
            holder.subText.setTextColor(disabledColor);
            holder.infoText.setTextColor(disabledColor);
            holder.postTimeText.setTextColor(disabledColor);
            holder.actionLayout.setVisibility(View.GONE);
        }
    }

    public void removeItem(int position) {
        items.remove(position);
        // notifyItemRemoved shifts later rows up by one, so a position taken before the call now
        // refers to the following entry.
        notifyItemRemoved(position);
    }

    public void setActionListener(OnItemActionListener listener) {
        actionListener = listener;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows.
        return (items == null ? 0 : items.size());
    }

    public interface OnItemActionListener {
        void onActionClick(View view, int position, int actionCode);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public class HistoryViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private final TextView titleText;
        private final TextView contentText;
        private final TextView subText;
        private final TextView infoText;
        private final ImageView largeIcon;
        private final TextView postTimeText;
        private final LinearLayout actionLayout;
        private final Button action1Button, action2Button, action3Button;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.TV_CONTENT_TITLE);
            contentText = (TextView) itemView.findViewById(R.id.TV_CONTENT_TEXT);
            subText = (TextView) itemView.findViewById(R.id.TV_SUB_TEXT);
            infoText = (TextView) itemView.findViewById(R.id.TV_CONTENT_INFO);
            largeIcon = (ImageView) itemView.findViewById(R.id.IV_LARGE_ICON);
            postTimeText = (TextView) itemView.findViewById(R.id.TV_POST_TIME);
            actionLayout = (LinearLayout) itemView.findViewById(R.id.LL_ACTION);
            action1Button = (Button) itemView.findViewById(R.id.B_ACTION1);
            action1Button.setOnClickListener(this);
            action2Button = (Button) itemView.findViewById(R.id.B_ACTION2);
            action2Button.setOnClickListener(this);
            action3Button = (Button) itemView.findViewById(R.id.B_ACTION3);
            action3Button.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(@NonNull View v) {
            // getAdapterPosition returns -1 while the holder has no current position, e.g. during
            // a removal, and such taps are ignored.
            int position = getAdapterPosition();

            if (position > -1) {
                // Buttons are checked before the row because each is registered with this same
                // listener; codes 1, 2 and 3 follow button order, and a null action listener drops
                // the tap.
                if (v == action1Button) {
                    if (actionListener == null) return;
                    actionListener.onActionClick(v, position, 1);
                }
                else if (v == action2Button) {
                    if (actionListener == null) return;
                    actionListener.onActionClick(v, position, 2);
                }
                else if (v == action3Button) {
                    if (actionListener == null) return;
                    actionListener.onActionClick(v, position, 3);
                }
                else if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, position);
                }
            }
        }
    }
}
