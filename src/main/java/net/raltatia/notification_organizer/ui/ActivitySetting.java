/*
 * Hosts the app's settings screen: onCreate installs SettingsFragment, which loads preferences
 * from XML, shows whether the notification listener and the battery-optimisation exemption are in
 * place, and reacts to edits of night mode, badge and delay values. The options menu offers an
 * about dialog, a developer picker, a profile page and the privacy policy. Closing the about
 * dialog triggers an in-app review request. Screen changes suppress transition animations, and
 * going back restarts ActivityMain as a fresh task instead of returning to the previous stack.
 */
package net.raltatia.notification_organizer.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentResultListener;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.data.SettingsStore;
import app.dialog.RoundedAlertDialogBuilder;
import app.dialogs.AboutDialogFragment;
import app.notification.util.DialogUtils;
import app.notification.util.NotificationUtils;

import java.util.Objects;
import java.util.Set;

import net.raltatia.notification_organizer.MyApplication;
import net.raltatia.notification_organizer.R;
import net.raltatia.notification_organizer.service.ServiceOrganizer;

@SuppressWarnings("ConstantConditions")
public class ActivitySetting extends AppCompatActivity {
    /**
     * Kept as a field so the same listener instance is handed to DialogUtils each time the about
     * dialog is shown; results are dispatched by request key to onDialogResult.
     */
    private final FragmentResultListener dialogResultListener = (key, bundle) -> onDialogResult(key, bundle);

    /**
     * Only the "DIALOG_ABOUT" key is handled; any other key falls through the switch with no
     * effect. The review request is asynchronous: the flow is launched only if the request task
     * succeeds, and a failed task or an exception while creating the manager is printed and
     * dropped, so the settings screen keeps working without it.
     */
    private void onDialogResult(@NonNull String key, Bundle bundle) {
        switch (key) {
            case "DIALOG_ABOUT": {
                try {
                    ReviewManager reviewManager = ReviewManagerFactory.create(getApplicationContext());
                    Task<ReviewInfo> request = reviewManager.requestReviewFlow();

                    request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                        @Override
                        public void onComplete(@NonNull Task<ReviewInfo> task) {
                            if (task.isSuccessful()) {
                                // ActivitySetting.this is needed because inside the anonymous
                                // listener 'this' refers to the listener, while launchReviewFlow
                                // needs the activity.
                                reviewManager.launchReviewFlow(ActivitySetting.this, task.getResult());
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // After a configuration change the fragment manager restores SettingsFragment itself, so
        // adding it only on a fresh start avoids stacking a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.FL_SETTING, new SettingsFragment()).commit();
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // The up arrow is hidden; leaving the screen goes through onBackPressed instead.
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // Each handled item returns true to mark the event consumed; unknown ids go to the
        // superclass.
        if (id == R.id.M_ABOUT) {
            DialogUtils.showDialogWithCallbacks(getSupportFragmentManager(), AboutDialogFragment.newInstance(), "DIALOG_ABOUT", this, dialogResultListener);
            return true;
        }
        else if (id == R.id.M_DEVELOPER) {
            // The two arrays are parallel: the label at index i in developer_entries belongs to
            // the package at index i in developer_values, which onDeveloperEntrySelected relies
            // on.
            String[] titles = getResources().getStringArray(R.array.developer_entries);
            String[] packages = getResources().getStringArray(R.array.developer_values);

            RoundedAlertDialogBuilder dialogBuilder = new RoundedAlertDialogBuilder(this, R.style.MyAlertDialogTheme_Monospace);
            dialogBuilder.setTitleRes(R.string.menu_developer);
            dialogBuilder.setNegativeRes(android.R.string.cancel, null);
            dialogBuilder.addItems(titles, (dialog, which) -> onDeveloperEntrySelected(packages, dialog, which));
            dialogBuilder.show();
            return true;
        }
        else if (id == R.id.M_FOLLOW) {
            NotificationUtils.openTwitterProfile(this, "sample_dev");
            return true;
        }
        else if (id == R.id.M_PRIVACY) {
            NotificationUtils.openPrivacyPolicy(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passing 0 for both animations removes the transition when the activity comes to the
        // front; the same call in onBackPressed, finish and the exclusion-list launch keeps every
        // screen change instant.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // NEW_TASK together with CLEAR_TASK wipes the existing task, so ActivityMain starts afresh
        // as its only activity rather than resuming an older instance.
        Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so that the exit animation set up by finish is replaced with
        // none.
        overridePendingTransition(0, 0);
    }

    private void onDeveloperEntrySelected(String[] packages, @NonNull DialogInterface dialog, int which) {
        // which is the index of the tapped row, e.g. tapping the second title passes which = 1 and
        // opens packages[1].
        NotificationUtils.openDeveloperPage(this, packages[which]);
    }

    /**
     * Preference screen embedded in ActivitySetting. Its fields are set in onCreatePreferences and
     * then read by onResume, the change listener and the click listener, so those callbacks depend
     * on it having run first.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        private FragmentActivity activity;
        private SettingsStore settingsStore;
        private Preference notificationPermissionPref, batteryPermissionPref, exclusionPref;
        private EditTextPreference delaySecondPref;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_setting, rootKey);

            // The hosting activity is captured once and used as the Context for all later
            // NotificationUtils calls and for launching ActivityExclude.
            activity = requireActivity();
            settingsStore = new SettingsStore(activity);

            // requireNonNull makes a key missing from pref_setting fail here at creation rather
            // than later in onResume with a less obvious error.
            notificationPermissionPref = Objects.requireNonNull(findPreference("permission_notification"));
            notificationPermissionPref.setOnPreferenceClickListener(new PreferenceClickListener());
            batteryPermissionPref = Objects.requireNonNull(findPreference("permission_battery"));
            batteryPermissionPref.setOnPreferenceClickListener(new PreferenceClickListener());
            delaySecondPref = Objects.requireNonNull(findPreference("delay_second"));
            delaySecondPref.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(@NonNull EditText editText) {
                    // Number input with a four-character LengthFilter caps an entered delay at
                    // four digits, e.g. 9999; selectAll lets the first keystroke replace the old
                    // value.
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText.selectAll();
                    InputFilter filter = new InputFilter.LengthFilter(4);
                    editText.setFilters(new InputFilter[] {filter});
                }
            });
            updateDelaySummary();
            exclusionPref = Objects.requireNonNull(findPreference("exclusion_list"));
            exclusionPref.setOnPreferenceClickListener(new PreferenceClickListener());
        }

        // Refreshes the permission states and starts listening for preference changes.
        @Override
        public void onResume() {
            super.onResume();

            // The notification permission counts as granted only when listener access is enabled
            // and ServiceOrganizer is also running; if either check fails the denied text and icon
            // are shown.
            boolean notification = NotificationUtils.isNotificationListenerEnabled(activity);
            if (notification)
                notification = NotificationUtils.isServiceRunning(activity, ServiceOrganizer.class);

            // The summary is the static description, a line break, then the granted or denied
            // label.
            notificationPermissionPref.setSummary(new StringBuilder().append(getString(R.string.pref_permission_notification_summary)).append("\n").append(getString(notification ? R.string.str_granted : R.string.str_denied)).toString());
            notificationPermissionPref.setIcon(notification ? R.mipmap.ic_granted : R.mipmap.ic_denied);

            // True means the app is exempt from battery optimisation, shown as str_disable with
            // the granted icon.
            boolean batteryOpt = NotificationUtils.isBatteryOptimizationIgnored(activity);
            batteryPermissionPref.setSummary(new StringBuilder().append(getString(R.string.pref_permission_battery_summary)).append("\n").append(getString(batteryOpt ? R.string.str_disable : R.string.str_enable)).toString());
            batteryPermissionPref.setIcon(batteryOpt ? R.mipmap.ic_granted : R.mipmap.ic_denied);

            updateExclusionSummary();
            // Registered here and unregistered in onPause, so keep both calls as a pair.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        // Stops listening for preference changes.
        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(@NonNull SharedPreferences sharedPreferences, @NonNull String key) {
            // Keys not listed here are ignored; widget updates use the activity captured at
            // creation.
            switch (key) {
                case "night_mode":
                    MyApplication.getInstance().applyNightMode();
                    break;
                case "show_badge":
                    NotificationUtils.updateAllWidgets(activity);
                    break;
                case "delay_second":
                    // Rewrites the stored text in normalised form: an empty value becomes "0" and
                    // a numeric one loses leading zeros, e.g. "0030" becomes "30". The title is
                    // refreshed afterwards to show the new value.
                    delaySecondPref.setText(TextUtils.isEmpty(settingsStore.getDelaySecond()) ? "0" : String.valueOf(Integer.parseInt(settingsStore.getDelaySecond())));
                    updateDelaySummary();
                    break;
            }
        }

        private void updateDelaySummary() {
            // For a stored value of 30 this builds the delay label, then " (30", the seconds
            // suffix and ")"; the stored string is used as saved.
            delaySecondPref.setTitle(getString(R.string.pref_delay) + " (" + settingsStore.getDelaySecond() + getString(R.string.str_sec) + ")");
        }

        private void updateExclusionSummary() {
            Set<String> excluded = settingsStore.getExcludedPackages();

            // An empty set shows the not-registered text; otherwise the count is followed by the
            // str_cnt suffix, e.g. three excluded packages give "3" plus that suffix.
            if (excluded.size() == 0) {
                exclusionPref.setSummary(getString(R.string.str_unregistered));
            }
            else {
                exclusionPref.setSummary(excluded.size() + getString(R.string.str_cnt));
            }
        }

        /**
         * One instance is attached to each of three preferences; it tells them apart by reference
         * and returns true, so every click counts as handled, even one that matches none of them.
         */
        private class PreferenceClickListener implements Preference.OnPreferenceClickListener {
            @Override
            public boolean onPreferenceClick(@NonNull Preference preference) {
                if (preference == notificationPermissionPref) {
                    NotificationUtils.openNotificationListenerSettings(activity);
                }
                else if (preference == batteryPermissionPref) {
                    if (NotificationUtils.isBatteryOptimizationIgnored(activity)) {
                        NotificationUtils.openAppSettings(activity);
                    }
                    else {
                        NotificationUtils.requestIgnoreBatteryOptimization(activity);
                    }
                }
                else if (preference == exclusionPref) {
                    // overridePendingTransition is called on the activity right after
                    // startActivity so the exclusion list opens without an animation.
                    startActivity(new Intent(activity, ActivityExclude.class));
                    activity.overridePendingTransition(0, 0);
                }

                return true;
            }
        }
    }
}
