/*
 * Robolectric tests of the notification listener service and of NotificationUtils. setUp empties
 * the history table, excludes com.example.quiet, then builds and connects the service. post()
 * hands a notification to the service the way the system would. send() delivers the app's own
 * prefixed broadcasts and runs the main looper so the receiver fires. Assertions then read
 * T_HISTORY rows, recorded broadcasts, the shadow's active notifications and its foreground
 * notification.
 */
package net.raltatia.notification_organizer.service;

import static net.raltatia.notification_organizer.TestRows.context;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import app.data.SettingsStore;
import app.notification.util.NotificationUtils;
import net.raltatia.notification_organizer.R;
import net.raltatia.notification_organizer.TestRows;
import net.raltatia.notification_organizer.receiver.ReceiverDismissed;
import net.raltatia.notification_organizer.ui.ActivityMain;

@RunWith(RobolectricTestRunner.class)
public class ServiceOrganizerTest {

    /**
     * Prefix for the action names of the app's internal broadcasts, both those the test sends and
     * those it looks for.
     */
    private static final String PREFIX = "net.example_dev.notification_organizer.";
    private final SettingsStore settings = new SettingsStore(context());
    private ServiceOrganizer service;
    /**
     * Raised once per post, which gives each notification its own id and a post time of 1000 ms
     * times that id. The first post of a test gets id 1 and post time 1000.
     */
    private int nextId;

    @Before
    public void setUp() {
        TestRows.clear();
        // The excluded set is written before the service is built, so it is in place for the first
        // posted notification.
        settings.setExcludedPackages(Set.of("com.example.quiet"));
        service = Robolectric.buildService(ServiceOrganizer.class).create().get();
        service.onListenerConnected();
    }

    private StatusBarNotification post(String pkg, Notification.Builder builder) {
        // The package is used as both package and op package, with tag and group key null and uid
        // and pid 0.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, ++nextId, null, 0, 0, builder.build(), Process.myUserHandle(), null, 1000L * nextId);
        // The notification is made active on the shadow before the service sees it, so the
        // service's later removal from the status bar has something to cancel.
        shadowOf(service).addActiveNotification(sbn);
        service.onNotificationPosted(sbn);
        return sbn;
    }

    private static Notification.Builder note(String title) {
        return new Notification.Builder(context(), "c").setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title);
    }

    private static PendingIntent broadcast(String action) {
        // Request code 0 is shared, but intents with different actions give distinct
        // PendingIntents, so test.A and test.B stay apart.
        return PendingIntent.getBroadcast(context(), 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
    }

    private List<Intent> broadcasts(String action) {
        return shadowOf(context()).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    private void send(String action, int recno, Integer index) {
        // setPackage keeps the broadcast inside this app and recno goes in as an int extra. With
        // index null no index extra is added, which the service treats as the content intent;
        // index 2 picks the second action.
        Intent intent = new Intent(PREFIX + action).setPackage(context().getPackageName()).putExtra("recno", recno);
        if (index != null) {
            intent.putExtra("index", index);
        }
        context().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordsClearableNotificationOfAnotherApp() {
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        post("com.example.mail", note("Hello").setContentText("Body").setSubText("Sub").setContentInfo("Info").setLargeIcon(icon)
                .addAction(0, "Reply", null).addAction(0, "Read", null).addAction(0, "Mute", null).addAction(0, "Later", null));
        post("com.example.chat", new Notification.Builder(context(), "c").setSmallIcon(R.mipmap.ic_launcher));
        // Columns are read by position: 1 package, 2 post time, 3 to 6 title, text, sub text and
        // info, 7 the icon blob, 8 to 10 the first three action titles, 11 enable. The fourth
        // action, Later, has no column.
        Cursor row = TestRows.db().rawQuery("SELECT * FROM T_HISTORY ORDER BY recno", null);
        assertTrue(row.moveToFirst());
        assertEquals("com.example.mail", row.getString(1));
        assertEquals(1000L, row.getLong(2));
        assertArrayEquals(new String[] {"Hello", "Body", "Sub", "Info"}, new String[] {row.getString(3), row.getString(4), row.getString(5), row.getString(6)});
        Bitmap stored = android.graphics.BitmapFactory.decodeByteArray(row.getBlob(7), 0, row.getBlob(7).length);
        assertEquals(8, stored.getWidth());
        assertArrayEquals(new String[] {"Reply", "Read", "Mute"}, new String[] {row.getString(8), row.getString(9), row.getString(10)});
        assertEquals(1, row.getInt(11));
        assertTrue(row.moveToNext());
        // A notification without any text fields is stored with empty strings, while its icon and
        // first action stay null.
        assertEquals("", row.getString(3) + row.getString(4) + row.getString(5) + row.getString(6));
        assertTrue(row.isNull(7) && row.isNull(8));
        row.close();
        assertEquals(Set.of("com.example.mail", "com.example.chat"), settings.getTargetPackages());
    }

    @Test
    public void skipsOwnExcludedAndOngoingNotifications() {
        post(context().getPackageName(), note("own"));
        post("com.example.quiet", note("excluded"));
        post("com.example.mail", note("ongoing").setOngoing(true));
        // The own package, the excluded package and the ongoing notification each leave the table
        // empty.
        assertEquals(0, TestRows.count(null));
    }

    @Test
    public void removesFromStatusBarAfterDelayThenAnnounces() {
        // The delay preference is stored as a string. With 2 seconds the notification is still
        // active at 1.9 s and gone at 2.1 s, and the history update broadcast appears only after
        // the removal.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("delay_second", "2").commit();
        post("com.example.mail", note("Hello"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(1, service.getActiveNotifications().length);
        assertTrue(broadcasts(PREFIX + "ACTION_UPDATE_HISTORY").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(0, service.getActiveNotifications().length);
        assertEquals("com.example.mail", broadcasts(PREFIX + "ACTION_UPDATE_HISTORY").get(0).getStringExtra("package_name"));
        assertFalse(broadcasts(AppWidgetManager.ACTION_APPWIDGET_UPDATE).isEmpty());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void sendsKeptIntentsAndAnswersWithRecno() {
        PendingIntent open = PendingIntent.getActivity(context(), 0, new Intent("test.OPEN"), PendingIntent.FLAG_IMMUTABLE);
        post("com.example.mail", note("Hello").setContentIntent(open).addAction(0, "A", broadcast("test.A")).addAction(0, "B", broadcast("test.B")));
        send("ACTION_PENDING_INTENT_SEND", 1, null);
        assertEquals("test.OPEN", shadowOf(context()).getNextStartedActivity().getAction());
        // With no index the content intent is sent, and the service answers with a result
        // broadcast carrying the same recno.
        assertEquals(1, broadcasts(PREFIX + "ACTION_PENDING_INTENT_RESULT").get(0).getIntExtra("recno", 0));
        // Index 2 is counted from 1, so it fires the second action, test.B, and leaves test.A
        // unsent.
        send("ACTION_PENDING_INTENT_SEND", 1, 2);
        assertEquals(1, broadcasts("test.B").size());
        assertTrue(broadcasts("test.A").isEmpty());

        send("ACTION_PENDING_INTENT_DELETE", 1, null);
        // After the delete broadcast the kept intents are gone: index 1 sends nothing and no third
        // result follows, so the result count stays at 2.
        send("ACTION_PENDING_INTENT_SEND", 1, 1);
        assertTrue(broadcasts("test.A").isEmpty());
        assertEquals(2, broadcasts(PREFIX + "ACTION_PENDING_INTENT_RESULT").size());

        // Connecting again afterwards leaves the one stored row marked with enable = 0.
        service.onListenerConnected();
        assertEquals(1, TestRows.count("enable = 0"));
    }

    @Test
    public void foregroundWhileRowsAreStored() {
        TestRows.insert("com.example.mail", 3);
        // With three stored rows the foreground notification shows the app name and the count
        // followed by str_cnt. It opens ActivityMain and reports dismissal to ReceiverDismissed.
        NotificationUtils.updateForegroundState(context());
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(context().getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("3" + context().getString(R.string.str_cnt), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ActivityMain.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(ReceiverDismissed.class.getName(), shadowOf(shown.deleteIntent).getSavedIntent().getComponent().getClassName());

        TestRows.clear();
        // Once the table is empty, the same call stops the foreground state and removes its
        // notification.
        NotificationUtils.updateForegroundState(context());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void dismissedNotificationComesBackWhileRowsRemain() {
        TestRows.insert("com.example.mail", 1);
        NotificationManager manager = context().getSystemService(NotificationManager.class);
        // Dismissing the foreground notification while a row remains brings it back, showing the
        // current count of 1.
        context().sendBroadcast(new Intent(context(), ReceiverDismissed.class));
        TestRows.settle();
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals("1" + context().getString(R.string.str_cnt),
                shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void runningAndEnabledStateComeFromTheSystem() {
        TestRows.permissions(false);
        assertFalse(NotificationUtils.isServiceRunning(context(), ServiceOrganizer.class));
        assertFalse(NotificationUtils.isNotificationListenerEnabled(context()));
        TestRows.permissions(true);
        assertTrue(NotificationUtils.isServiceRunning(context(), ServiceOrganizer.class));
        // Only the class placed in the running list by permissions(true) counts as running, and
        // ReceiverDismissed is not in it.
        assertFalse(NotificationUtils.isServiceRunning(context(), ReceiverDismissed.class));
        assertTrue(NotificationUtils.isNotificationListenerEnabled(context()));
    }
}
