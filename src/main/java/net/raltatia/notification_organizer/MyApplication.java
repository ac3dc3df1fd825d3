package net.raltatia.notification_organizer;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import app.data.HistoryRepository;
import app.data.SettingsStore;

import store.ItemStore;

/**
 * The app process: applies the night mode setting and loads the widget's counts at start.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        applyNightMode();
        ItemStore.getInstance().setItems(HistoryRepository.getUnreadCounts(this).getValue());
    }

    /**
     * night_mode holds an AppCompatDelegate mode, such as "2" for MODE_NIGHT_YES.
     */
    public void applyNightMode() {
        AppCompatDelegate.setDefaultNightMode(Integer.parseInt(new SettingsStore(this).getNightMode()));
    }
}
