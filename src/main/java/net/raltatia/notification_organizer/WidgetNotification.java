/*
 * Refreshes the home-screen widget whenever the system requests an update. It runs the default
 * provider handling first and then redraws the widget from the items held in the shared ItemStore
 * instance.
 */
package net.raltatia.notification_organizer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import runtime.RuntimeHelpers;

import store.ItemStore;

import widget.WidgetUpdater;

/**
 * Implementation of App Widget functionality.
 */
public final class WidgetNotification extends AppWidgetProvider {
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RuntimeHelpers.checkNotNullParameter(context, "context");
        RuntimeHelpers.checkNotNullParameter(appWidgetManager, "appWidgetManager");
        RuntimeHelpers.checkNotNullParameter(appWidgetIds, "appWidgetIds");
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // The appWidgetIds are not passed on; WidgetUpdater gets only the context and the current
        // item list.
        WidgetUpdater.update(context, ItemStore.getInstance().getItems());
    }
}
