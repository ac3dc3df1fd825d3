/*
 * Listens to notifications posted by other apps, stores each as a T_HISTORY row and keeps its
 * content intent and first three action intents in memory under the new row id. After the
 * configured delay it cancels the notification and broadcasts history, widget and foreground
 * refreshes. The in-app receiver later fires a kept intent on request, drops one, or refreshes the
 * foreground state. Kept intents live only in the intents map, so onListenerConnected clears it
 * and marks every stored row disabled, and while any row exists the service stays in the
 * foreground with one count notification.
 */
package net.raltatia.notification_organizer.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.data.NotificationHistoryDb;
import app.data.SettingsStore;
import app.notification.util.NotificationUtils;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.raltatia.notification_organizer.R;
import net.raltatia.notification_organizer.model.DataHistory;
import net.raltatia.notification_organizer.receiver.ReceiverDismissed;
import net.raltatia.notification_organizer.ui.ActivityMain;

/**
 * Records other apps' notifications into T_HISTORY, removes them from the status bar after the
 * set delay, sends their intents for the history screen, and runs in the foreground while rows
 * are stored.
 */
public class ServiceOrganizer extends NotificationListenerService {

    private static final String ACTION_PREFIX = "net.example_dev.notification_organizer.";
    private static final String CHANNEL_ID = "organizer";
    private static final int FOREGROUND_ID = 1;

    /** The content intent (index 0) and the first three actions' intents of each recorded row. */
    private final Map<Integer, PendingIntent[]> intents = new HashMap<>();

    /**
     * Runs the delayed status-bar removals on the main thread; onDestroy drops those still
     * waiting, so their notifications stay where they are.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing recno gives 0, which is never a key because only positive insert ids are
            // stored, so such a request does nothing.
            int recno = intent.getIntExtra("recno", 0);
            String action = intent.getAction();
            if (NotificationUtils.ACTION_UPDATE_FOREGROUND.equals(action)) {
                updateForeground();
            } else if ((ACTION_PREFIX + "ACTION_PENDING_INTENT_DELETE").equals(action)) {
                intents.remove(recno);
            } else {
                // Any other action is a send request, since the filter admits only three actions;
                // a missing index picks slot 0, the content intent.
                sendPendingIntent(recno, intent.getIntExtra("index", 0));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(NotificationUtils.ACTION_UPDATE_FOREGROUND);
        filter.addAction(ACTION_PREFIX + "ACTION_PENDING_INTENT_SEND");
        filter.addAction(ACTION_PREFIX + "ACTION_PENDING_INTENT_DELETE");
        // Not exported, so other apps cannot reach these actions; NotificationUtils and this app
        // send them with setPackage.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * No intents survive a restart, so the rows already stored can no longer be opened.
     */
    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        intents.clear();
        ContentValues values = new ContentValues();
        values.put("enable", 0);
        // A null where clause updates every row, so all stored rows become disabled at once.
        NotificationHistoryDb.getInstance(this).getWritableDatabase().update("T_HISTORY", values, null, null);
        updateForeground();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String packageName = sbn.getPackageName();
        SettingsStore settings = new SettingsStore(this);
        // This app's own notifications, including the foreground one, non-clearable ones and
        // excluded packages are neither stored nor cancelled.
        if (getPackageName().equals(packageName) || !sbn.isClearable()
                || settings.getExcludedPackages().contains(packageName)) {
            return;
        }
        Notification notification = sbn.getNotification();
        Bundle extras = notification.extras;
        PendingIntent[] kept = new PendingIntent[4];
        String[] titles = new String[3];
        kept[0] = notification.contentIntent;
        Notification.Action[] actions = notification.actions == null ? new Notification.Action[0] : notification.actions;
        // Slot 0 holds the content intent and slots 1 to 3 the first three actions; with two
        // actions kept[3] and titles[2] stay null.
        for (int i = 0; i < Math.min(3, actions.length); i++) {
            kept[i + 1] = actions[i].actionIntent;
            titles[i] = String.valueOf(actions[i].title);
        }
        // The 0 recno is a placeholder; the database assigns the real id on insert.
        DataHistory history = new DataHistory(0, packageName, sbn.getPostTime(),
                text(extras, Notification.EXTRA_TITLE), text(extras, Notification.EXTRA_TEXT),
                text(extras, Notification.EXTRA_SUB_TEXT), text(extras, Notification.EXTRA_INFO_TEXT),
                largeIcon(notification), titles[0], titles[1], titles[2], true);
        int recno = (int) insert(history);
        // insert gives -1 on failure; then no intents are kept, the package is not added to the
        // targets and the notification is never cancelled.
        if (recno <= 0) {
            return;
        }
        intents.put(recno, kept);
        Set<String> targets = settings.getTargetPackages();
        targets.add(packageName);
        settings.setTargetPackages(targets);

        String key = sbn.getKey();
        handler.postDelayed(() -> {
            cancelNotification(key);
            Intent update = new Intent(ACTION_PREFIX + "ACTION_UPDATE_HISTORY");
            update.setPackage(getPackageName());
            update.putExtra("package_name", packageName);
            sendBroadcast(update);
            NotificationUtils.updateAllWidgets(this);
            updateForeground();
        }, Integer.parseInt(settings.getDelaySecond()) * 1000L);
    }

    private static String text(Bundle extras, String key) {
        CharSequence value = extras.getCharSequence(key);
        // Missing extras become empty strings because DataHistory throws NullPointerException on a
        // null contentTitle, as PublicClassesTest checks.
        return value == null ? "" : value.toString();
    }

    private Bitmap largeIcon(Notification notification) {
        Icon icon = notification.getLargeIcon();
        if (icon != null) {
            Drawable drawable = icon.loadDrawable(this);
            if (drawable != null) {
                // Drawables without an intrinsic size report -1, so each side is at least 1 px;
                // the drawable is then stretched over the whole bitmap.
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                        Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                return bitmap;
            }
        }
        // Falls back to the bitmap in the extras, which may be null when the notification has no
        // large icon.
        return notification.extras.getParcelable(Notification.EXTRA_LARGE_ICON);
    }

    private long insert(DataHistory history) {
        ContentValues values = new ContentValues();
        values.put("package_name", history.getPackageName());
        values.put("post_time", history.getPostTime());
        values.put("content_title", history.getContentTitle());
        values.put("content_text", history.getContentText());
        values.put("sub_text", history.getSubText());
        values.put("content_info", history.getContentInfo());
        if (history.getLargeIcon() != null) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless, so the quality 100 has no effect; with no icon, no large_icon value
            // is put at all.
            history.getLargeIcon().compress(Bitmap.CompressFormat.PNG, 100, png);
            values.put("large_icon", png.toByteArray());
        }
        values.put("action1", history.getAction1());
        values.put("action2", history.getAction2());
        values.put("action3", history.getAction3());
        values.put("enable", history.isEnable() ? 1 : 0);
        try {
            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails; the catch
            // covers failures that throw, such as opening the database.
            return NotificationHistoryDb.getInstance(this).getWritableDatabase().insert("T_HISTORY", null, values);
        } catch (Exception e) {
            NotificationHistoryDb.logError(this, e);
            return -1;
        }
    }

    private void sendPendingIntent(int recno, int index) {
        PendingIntent[] kept = intents.get(recno);
        // Unknown rows, indexes outside 0 to 3 and empty slots are ignored without a log.
        if (kept == null || index < 0 || index >= kept.length || kept[index] == null) {
            return;
        }
        try {
            kept[index].send();
        } catch (PendingIntent.CanceledException e) {
            NotificationHistoryDb.logError(this, e);
            return;
        }
        // Only after a successful send does the app learn, by recno, that the intent ran.
        Intent result = new Intent(ACTION_PREFIX + "ACTION_PENDING_INTENT_RESULT");
        result.setPackage(getPackageName());
        result.putExtra("recno", recno);
        sendBroadcast(result);
    }

    /**
     * In the foreground with one notification while T_HISTORY has rows; out of it otherwise.
     */
    private void updateForeground() {
        SQLiteDatabase db = NotificationHistoryDb.getInstance(this).getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, "T_HISTORY");
        if (count == 0) {
            // STOP_FOREGROUND_REMOVE also takes the count notification off the status bar.
            stopForeground(STOP_FOREGROUND_REMOVE);
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists adds no second channel, so repeating this on
        // every refresh is harmless.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, ActivityMain.class), PendingIntent.FLAG_IMMUTABLE);
        // Dismissing the notification broadcasts to ReceiverDismissed, so the app can refresh the
        // foreground state and bring it back while rows remain.
        PendingIntent dismissed = PendingIntent.getBroadcast(this, 0, new Intent(this, ReceiverDismissed.class), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(count + getString(R.string.str_cnt))
                .setContentIntent(open)
                .setDeleteIntent(dismissed)
                .build();
        // The fixed id makes each refresh replace the one notification instead of adding another.
        startForeground(FOREGROUND_ID, notification);
    }
}
