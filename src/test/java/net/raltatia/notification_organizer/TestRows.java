/*
 * Shared helpers for the Robolectric tests. Each method gets the application from Robolectric and
 * reads or writes T_HISTORY through the NotificationHistoryDb singleton. Other helpers install
 * fake packages through the shadow package manager and set the system state that the permission
 * check reads. settle drains the app's disk executor together with the main looper, so work passed
 * between the two threads has finished before a test asserts.
 */
package net.raltatia.notification_organizer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import app.data.AppExecutors;
import app.data.NotificationHistoryDb;
import net.raltatia.notification_organizer.service.ServiceOrganizer;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Rows in T_HISTORY, installed packages, and waiting for the app's executors. */
public final class TestRows {

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    public static SQLiteDatabase db() {
        return NotificationHistoryDb.getInstance(context()).getWritableDatabase();
    }

    public static void clear() {
        db().execSQL("DELETE FROM T_HISTORY");
        // Emptying sqlite_sequence resets the AUTOINCREMENT counters. After clear the first insert
        // gets recno 1, and forty-five inserts end at recno 45, numbers the tests assert on.
        db().execSQL("DELETE FROM sqlite_sequence");
    }

    public static long count(String where) {
        // A null where counts every row; otherwise the string is used as written as the SQL
        // selection, with no arguments.
        return DatabaseUtils.queryNumEntries(db(), "T_HISTORY", where);
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert. content_text is derived as "text " plus
     * the title, and enable is stored as 1 or 0.
     */
    public static long insert(String pkg, String title, long postTime, byte[] icon, String action1, boolean enable) {
        ContentValues v = new ContentValues();
        v.put("package_name", pkg);
        v.put("post_time", postTime);
        v.put("content_title", title);
        v.put("content_text", "text " + title);
        v.put("sub_text", "");
        v.put("content_info", "");
        v.put("large_icon", icon);
        v.put("action1", action1);
        v.put("enable", enable ? 1 : 0);
        return db().insert("T_HISTORY", null, v);
    }

    public static void insert(String pkg, int rows) {
        for (int i = 0; i < rows; i++) {
            // Each row gets title t0, t1 and so on, the current time, no icon, no action and
            // enable set; a count of 0 inserts nothing.
            insert(pkg, "t" + i, System.currentTimeMillis(), null, null, true);
        }
    }

    public static void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // The label is set as a non-localised label, so it needs no string resource.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context().getPackageManager()).installPackage(info);
    }

    /** The three states the permission warning checks: listener enabled, service running, battery optimisation ignored. */
    public static void permissions(boolean granted) {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context(), ServiceOrganizer.class);
        // With granted false every state is cleared: an empty listener setting, no running
        // services, and battery optimisation not ignored.
        Settings.Secure.putString(context().getContentResolver(), "enabled_notification_listeners", granted ? running.service.flattenToString() : "");
        shadowOf(context().getSystemService(ActivityManager.class)).setServices(granted ? List.of(running) : List.of());
        shadowOf(context().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(context().getPackageName(), granted);
    }

    /** Lets the disk thread and the main looper run until both are quiet. */
    public static void settle() {
        // Several rounds are needed because disk work may post to the main looper and main-looper
        // work may queue more disk work. Each round waits for a marker task on the disk executor,
        // then idles the looper.
        for (int i = 0; i < 4; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            AppExecutors.getInstance().getDiskIO().execute(latch::countDown);
            try {
                // The result of await is not checked, so after five seconds the round goes on as
                // if the executor were idle.
                latch.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
