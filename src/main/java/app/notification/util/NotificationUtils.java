/*
 * Static helpers used across the app: checks for notification access, a running service and the
 * battery optimization exemption; two view animations; broadcasts that redraw the home-screen
 * widgets and refresh the listener's foreground notification; and openers for web, store and
 * settings pages. Every opener goes through openPage or startActivity, which log an
 * ActivityNotFoundException and return, so a missing handler app never reaches the caller.
 */
package app.notification.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

import androidx.core.app.NotificationManagerCompat;

import ads.AdSize;

import app.data.HistoryRepository;

import net.raltatia.notification_organizer.R;
import net.raltatia.notification_organizer.WidgetNotification;

import store.ItemStore;

/**
 * System checks, small view effects, widget and service refreshes, and the pages the app opens.
 */
public final class NotificationUtils {

    /** Broadcast to the running ServiceOrganizer: refresh its foreground notification. */
    public static final String ACTION_UPDATE_FOREGROUND = "net.example_dev.notification_organizer.ACTION_UPDATE_FOREGROUND";

    private static final String TAG = "NotificationOrganizer";

    private NotificationUtils() {
    }

    /**
     * True only when the user has granted this app's own package notification access.
     */
    public static boolean isNotificationListenerEnabled(Context context) {
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches on the class name alone; Integer.MAX_VALUE asks for as many entries as the
        // system will return.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isBatteryOptimizationIgnored(Context context) {
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return manager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Shows the view, keeps it for the duration, then fades it out over the same duration.
     */
    public static void showThenFadeOut(View view, long duration) {
        view.setVisibility(View.VISIBLE);
        // Alpha is reset so a repeated call starts fully opaque even mid-fade; with duration 1000
        // the view stays for 1 s, fades for 1 s and is GONE after about 2 s.
        view.setAlpha(1f);
        view.animate().alpha(0f).setStartDelay(duration).setDuration(duration)
                .withEndAction(() -> view.setVisibility(View.GONE)).start();
    }

    public static void shakeView(View view) {
        // The end offset is 10 dp in pixels, e.g. 20 px at density 2; CycleInterpolator(4) swings
        // the view between -10 dp and +10 dp four times in 500 ms and leaves it back at rest.
        TranslateAnimation shake = new TranslateAnimation(0, 10 * view.getResources().getDisplayMetrics().density, 0, 0);
        shake.setDuration(500);
        shake.setInterpolator(new CycleInterpolator(4));
        view.startAnimation(shake);
    }

    /**
     * Reloads the per-package counts into ItemStore and asks every widget to redraw.
     */
    public static void updateAllWidgets(Context context) {
        // ItemStore is filled before the broadcast so the redraw reads the new counts; a null list
        // is stored as an empty one.
        ItemStore.getInstance().setItems(HistoryRepository.getUnreadCounts(context).getValue());
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetNotification.class));
        // The explicit class means only WidgetNotification receives it, with the ids of every
        // placed widget; the array is empty when none is placed.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setClass(context, WidgetNotification.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    /**
     * Reaches the running notification listener, which shows or removes its foreground
     * notification by the stored row count. Nothing happens while it is not running.
     */
    public static void updateForegroundState(Context context) {
        Intent intent = new Intent(ACTION_UPDATE_FOREGROUND);
        // setPackage keeps the broadcast inside the app, which the not-exported receiver that
        // ServiceOrganizer registers in onCreate requires.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static void logException(Context context, Exception e) {
        Log.e(TAG, context.getPackageName() + ": " + e.getMessage(), e);
    }

    /**
     * A banner as wide as the screen.
     */
    public static AdSize getAdSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Width in dp is pixels over density, truncated: 1080 px at density 2.625 gives 411.
        return new AdSize((int) (metrics.widthPixels / metrics.density), AdSize.BANNER.getHeight());
    }

    public static void openTwitterProfile(Context context, String name) {
        openPage(context, Uri.parse("https://twitter.com/" + name));
    }

    public static void openPrivacyPolicy(Context context) {
        openPage(context, Uri.parse(context.getString(R.string.url_privacy_policy)));
    }

    public static void openDeveloperPage(Context context, String packageName) {
        openMarketApp(context, packageName);
    }

    public static void openMarketApp(Context context, String packageName) {
        openPage(context, Uri.parse("market://details?id=" + packageName));
    }

    public static void openNotificationListenerSettings(Context context) {
        startActivity(context, new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
    }

    public static void openAppSettings(Context context) {
        startActivity(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName())));
    }

    public static void requestIgnoreBatteryOptimization(Context context) {
        startActivity(context, new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.getPackageName())));
    }

    public static Drawable getAppIcon(Context context, String packageName) {
        try {
            // Logs and returns null when the package is not installed or its icon cannot be
            // loaded, so callers must handle null.
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (Exception e) {
            logException(context, e);
            return null;
        }
    }

    private static void openPage(Context context, Uri uri) {
        startActivity(context, new Intent(Intent.ACTION_VIEW, uri));
    }

    private static void startActivity(Context context, Intent intent) {
        try {
            // Only ActivityNotFoundException is caught: when no installed app handles the intent,
            // the call logs and returns.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            logException(context, e);
        }
    }
}
