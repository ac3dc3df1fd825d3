/*
 * Sums getUnreadCount over the given items, which on grouped rows is each package's row count, and
 * pushes one RemoteViews to every widget id of WidgetNotification.
 */
package widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import app.data.SettingsStore;
import app.model.HistoryItem;

import java.util.List;

import net.raltatia.notification_organizer.R;
import net.raltatia.notification_organizer.WidgetNotification;
import net.raltatia.notification_organizer.ui.ActivityMain;

/**
 * Draws every home-screen widget: the total of the stored rows in a badge, and a tap that opens
 * the main screen.
 */
public final class WidgetUpdater {

    private WidgetUpdater() {
    }

    public static void update(Context context, List<HistoryItem> items) {
        int total = 0;
        for (HistoryItem item : items) {
            total += item.getUnreadCount();
        }
        // The badge shows only when the setting is on and the total is positive: counts 2 and 3
        // give "5", while an empty list gives 0 and hides it.
        boolean showBadge = new SettingsStore(context).isShowBadge() && total > 0;
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_notification);
        views.setTextViewText(R.id.TV_BADGE, String.valueOf(total));
        views.setViewVisibility(R.id.TV_BADGE, showBadge ? View.VISIBLE : View.GONE);
        Intent intent = new Intent(context, ActivityMain.class);
        // A PendingIntent with the same intent and request code 0 is the same one, so every widget
        // opens ActivityMain through it.
        views.setOnClickPendingIntent(R.id.FL_WIDGET, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, WidgetNotification.class)), views);
    }
}
