/*
 * Models one app as a package name, a display name and an icon, and gives two orderings for lists
 * of apps. The natural ordering compares display names without regard to case, while
 * AppListComparator orders them with a Japanese-locale Collator. equals and hashCode cover all
 * three fields together.
 */
package net.raltatia.notification_organizer.model;

import android.graphics.drawable.Drawable;

import runtime.RuntimeHelpers;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * アプリのデータを定義したクラス
 */
public final class DataApp implements Comparable<DataApp> {
    /**
     * Both names start as empty strings and the icon as null, so a fresh instance can be used
     * before any setter runs.
     */
    private String packageName = "";
    private String appName = "";
    private Drawable icon = null;
    public final String getAppName() {
        return appName;
    }
    public final Drawable getIcon() {
        return icon;
    }
    public final String getPackageName() {
        return packageName;
    }
    /**
     * Only appName is compared, so "mail" and "Mail" compare as 0 even where equals still tells
     * them apart by package or icon.
     */
    @Override
    public final int compareTo(DataApp other) {
        RuntimeHelpers.checkNotNullParameter(other, "other");
        String l = appName;
        String r = other.appName;
        RuntimeHelpers.checkNotNullParameter(l, "<this>");
        RuntimeHelpers.checkNotNullParameter(r, "other");
        return l.compareToIgnoreCase(r);
    }
    public final void setAppName(String appName) {
        RuntimeHelpers.checkNotNullParameter(appName, "<set-?>");
        this.appName = appName;
    }
    public final void setIcon(Drawable drawable) {
        this.icon = drawable;
    }
    public final void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DataApp)) {
            return false;
        }
        DataApp other1 = (DataApp) other;
        if (!RuntimeHelpers.areEqual(packageName, other1.packageName)) {
            return false;
        }
        if (!RuntimeHelpers.areEqual(appName, other1.appName)) {
            return false;
        }
        if (!RuntimeHelpers.areEqual(icon, other1.icon)) {
            return false;
        }
        return true;
    }
    @Override
    public final int hashCode() {
        // Combines the three fields with multiplier 31, and a null icon adds 0. With no icon the
        // result is (packageName.hashCode() * 31 + appName.hashCode()) * 31.
        int result = packageName.hashCode();
        result = result * 31 + appName.hashCode();
        result = result * 31 + (icon == null ? 0 : icon.hashCode());
        return result;
    }
    @Override
    public final String toString() {
        // Shows only the display name, without package or icon.
        return appName;
    }

    /**
     * Sorts apps by display name using the Collator's rules for Japanese rather than raw character
     * codes. One collator is fetched in the constructor and reused for every comparison.
     */
    public static final class AppListComparator implements Comparator<DataApp> {
        private final Collator mCollatorJP;
        @Override
        public final int compare(DataApp lhs, DataApp rhs) {
            RuntimeHelpers.checkNotNullParameter(lhs, "lhs");
            RuntimeHelpers.checkNotNullParameter(rhs, "rhs");
            return mCollatorJP.compare(lhs.getAppName(), rhs.getAppName());
        }
        public AppListComparator() {
            Collator collatorInstance = Collator.getInstance(Locale.JAPANESE);
            RuntimeHelpers.checkNotNullExpressionValue(collatorInstance, "getInstance(...)");
            this.mCollatorJP = collatorInstance;
        }
    }
}
