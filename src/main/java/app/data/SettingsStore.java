/*
 * Reads and writes app settings in the default SharedPreferences, keeping every preference key
 * string inside this class. The set getters return fresh copies that callers may edit, and changes
 * persist only when the set is passed back to a setter.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

public class SettingsStore {

    private final SharedPreferences preferences;

    public SettingsStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private boolean readBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    private String readString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * SharedPreferences forbids changing the set it returns, so a mutable HashSet copy is handed
     * out instead. A missing key yields an empty set.
     */
    private Set<String> readStringSet(String key) {
        Set<String> set = preferences.getStringSet(key, new HashSet<String>());
        HashSet<String> copy = new HashSet<>(set.size());
        copy.addAll(set);
        return copy;
    }

    private void writeStringSet(String key, Set<String> set)  {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(key, set);
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so a
        // read right after this sees the new set.
        editor.apply();
    }

    public String getDelaySecond() {
        return readString("delay_second", "1");
    }

    public Set<String> getExcludedPackages() {
        return readStringSet("exclude_package_name");
    }

    public String getNightMode() {
        return readString("night_mode", "2");
    }

    public boolean isShowBadge() {
        return readBoolean("show_badge", true);
    }

    public Set<String> getTargetPackages() {
        return readStringSet("target_package_name");
    }

    public boolean isToolbarFixed() {
        return readBoolean("toolbar_fixed", false);
    }

    public void setExcludedPackages(Set<String> set) {
        writeStringSet("exclude_package_name", set);
    }

    public void setTargetPackages(Set<String> set) {
        writeStringSet("target_package_name", set);
    }

}
