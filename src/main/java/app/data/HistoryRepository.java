/*
 * Loads app lists and notification history for the UI, wrapping each outcome in Result so a
 * failure becomes an error message instead of an exception. The app lists read package-name sets
 * from SettingsStore and turn each name into a DataApp with an icon and label from PackageManager.
 * Names that no longer resolve are pruned, and the pruned set is written back. History reads go
 * through the shared NotificationHistoryDb helper and map rows by column position, so they depend
 * on the column order created in its onCreate.
 */
package app.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.raltatia.notification_organizer.model.DataApp;
import app.model.HistoryItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class HistoryRepository {

    /**
     * Rows per history page; it is also multiplied by the page number to get the OFFSET.
     */
    private static final int LIMIT_COUNT = 20;

    public static Result<List<DataApp>> getExcludedApps(Context context) {
        try {
            List<DataApp> appInfoItems = new ArrayList<>();
            SettingsStore settingsStore = new SettingsStore(context);
            Set<String> packageNames = settingsStore.getExcludedPackages();
            PackageManager pm = context.getPackageManager();
            List<String> removeList = new ArrayList<>();
            // A package that throws while resolving, such as one that is no longer installed, is
            // skipped and queued for removal instead of failing the whole list.
            for (String packageName : packageNames) {
                try {
                    ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
                    DataApp appInfoItem = new DataApp();
                    appInfoItem.setPackageName(packageName);
                    appInfoItem.setIcon(ai.loadIcon(pm));
                    appInfoItem.setAppName(ai.loadLabel(pm).toString());
                    appInfoItems.add(appInfoItem);
                } catch (Exception e) {
                    removeList.add(packageName);
                }
            }
            // Removal waits until after the loop because removing from the set being iterated
            // would throw ConcurrentModificationException. The set is SettingsStore's own copy, so
            // changing it touches no stored preference until it is written back.
            for (String pkg : removeList) {
                packageNames.remove(pkg);
            }
            settingsStore.setExcludedPackages(packageNames);
            Collections.sort(appInfoItems, new DataApp.AppListComparator());
            return Result.success(appInfoItems);
        } catch (Exception e) {
            return Result.error(e.getMessage());
        }
    }

    public static Result<List<HistoryItem>> getHistoryPage(Context context, int currentPage, String packageName) {
        Cursor cursor = null;
        try {
            List<HistoryItem> list = null;
            NotificationHistoryDb dbHelper = NotificationHistoryDb.getInstance(context);
            SQLiteDatabase groupDb = dbHelper.getReadableDatabase();
            // Results are newest first by recno, and the offset skips whole pages: page 0 reads
            // rows 0-19, while page 2 skips 40 rows and reads rows 40-59. The package name goes in
            // as a bound argument, but the numbers are concatenated into the SQL.
            String query = " SELECT * FROM T_HISTORY WHERE package_name = ? ORDER BY recno DESC LIMIT " + LIMIT_COUNT + " OFFSET " + (currentPage * LIMIT_COUNT);
            cursor = groupDb.rawQuery(query, new String[] { packageName });
            // With no rows the list stays null, so success can carry a null value instead of an
            // empty list.
            if(cursor.getCount() > 0) {
                list = new ArrayList<>(cursor.getCount());
                while(cursor.moveToNext()) {
                    HistoryItem pushMessageHistoryItem = new HistoryItem();
                    // Positions follow the T_HISTORY columns: 0 is recno, 1 is package_name, 2 is
                    // post_time through 10 for action3, and 11 is enable, which is stored as 1 for
                    // true.
                    pushMessageHistoryItem.setNumber(cursor.getInt(0));
                    pushMessageHistoryItem.setPackageName(cursor.getString(1));
                    pushMessageHistoryItem.setPostTime(cursor.getLong(2));
                    pushMessageHistoryItem.setContentTitle(cursor.getString(3));
                    pushMessageHistoryItem.setContentText(cursor.getString(4));
                    pushMessageHistoryItem.setSubText(cursor.getString(5));
                    pushMessageHistoryItem.setContentInfo(cursor.getString(6));
                    pushMessageHistoryItem.setLargeIcon(cursor.getBlob(7));
                    pushMessageHistoryItem.setAction1(cursor.getString(8));
                    pushMessageHistoryItem.setAction2(cursor.getString(9));
                    pushMessageHistoryItem.setAction3(cursor.getString(10));
                    pushMessageHistoryItem.setEnabled(cursor.getInt(11) == 1);
                    list.add(pushMessageHistoryItem);
                }
            }
            // Nulling the cursor after closing makes the finally block's closeQuietly do nothing
            // on success, yet it still closes the cursor if anything above throws.
            cursor.close();
            cursor = null;
            return Result.success(list);
        } catch(Exception e) {
            return Result.error(e.getMessage());
        } finally {
            NotificationHistoryDb.closeQuietly(cursor);
        }
    }

    public static Result<List<HistoryItem>> getUnreadCounts(Context context) {
        Cursor cursor = null;
        try {
            List<HistoryItem> list = null;
            NotificationHistoryDb dbHelper = NotificationHistoryDb.getInstance(context);
            SQLiteDatabase groupDb = dbHelper.getReadableDatabase();
            StringBuilder sql = new StringBuilder();
            // Counts every row per package, whatever the enable column holds, with the largest
            // count first.
            sql.append(" SELECT")
                    .append(" package_name,")
                    .append(" COUNT(*) AS unread")
                    .append(" FROM T_HISTORY")
                    .append(" GROUP BY package_name")
                    .append(" ORDER BY unread DESC");
            String query = sql.toString();

            cursor = groupDb.rawQuery(query, null);
            if(cursor.getCount() > 0) {
                list = new ArrayList<>(cursor.getCount());
                while(cursor.moveToNext()) {
                    HistoryItem pushMessageHistoryItem = new HistoryItem();
                    pushMessageHistoryItem.setPackageName(cursor.getString(0));
                    // The per-package count is carried in the number field, and only the package
                    // name and number are set.
                    pushMessageHistoryItem.setNumber(cursor.getInt(1));
                    list.add(pushMessageHistoryItem);
                }
            }
            cursor.close();
            cursor = null;
            return Result.success(list);
        } catch(Exception e) {
            return Result.error(e.getMessage());
        } finally {
            NotificationHistoryDb.closeQuietly(cursor);
        }
    }

    public static Result<List<DataApp>> getTargetApps(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            List<DataApp> appInfoItems = new ArrayList<>();
            SettingsStore settingsStore = new SettingsStore(context);

            Set<String> packageNames = settingsStore.getTargetPackages();
            Set<String> excludedSet = settingsStore.getExcludedPackages();
            List<String> removeList = new ArrayList<>();
            for (String packageName : packageNames) {
                // Excluded packages are left out of the result but stay in the stored target set;
                // only names that fail to resolve are pruned.
                if (!excludedSet.contains(packageName)) {
                    try {
                        ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
                        DataApp appInfoItem = new DataApp();
                        appInfoItem.setPackageName(packageName);
                        appInfoItem.setIcon(ai.loadIcon(pm));
                        appInfoItem.setAppName(ai.loadLabel(pm).toString());
                        appInfoItems.add(appInfoItem);
                    } catch (Exception e) {
                        removeList.add(packageName);
                    }
                }
            }
            for (String pkg : removeList) {
                packageNames.remove(pkg);
            }
            settingsStore.setTargetPackages(packageNames);
            Collections.sort(appInfoItems, new DataApp.AppListComparator());
            return Result.success(appInfoItems);
        } catch (Exception e) {
            return Result.error(e.getMessage());
        }
    }

}
