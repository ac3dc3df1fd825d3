package task;

import android.content.Intent;

import app.notification.util.NotificationUtils;

import net.raltatia.notification_organizer.MyApplication;

/**
 * Runs when the user dismisses the service's notification: the foreground state is refreshed, so
 * the notification comes back while history rows remain.
 */
public final class DismissedTask implements Runnable {

    private final Intent intent;
    private final Runnable onDone;

    public DismissedTask(Intent intent, Runnable onDone) {
        this.intent = intent;
        this.onDone = onDone;
    }

    @Override
    public void run() {
        NotificationUtils.updateForegroundState(MyApplication.getInstance());
        if (onDone != null) {
            onDone.run();
        }
    }
}
