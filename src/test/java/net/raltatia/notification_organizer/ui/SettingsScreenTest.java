/*
 * Robolectric tests open the settings activity, find its preference fragment in the FL_SETTING
 * container, and check defaults, permission summaries, input rules for the delay, night mode and
 * badge side effects, the exclusion count, and the options menu entries. setUp reports permissions
 * as denied before building, so every test starts from denied summaries. The controller is kept so
 * tests can pause and resume the activity and see summaries refreshed. next() pops one
 * started-activity intent per call and returns null once none are left, which several tests rely
 * on.
 */
package net.raltatia.notification_organizer.ui;

import static net.raltatia.notification_organizer.TestRows.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import app.data.SettingsStore;
import net.raltatia.notification_organizer.R;
import net.raltatia.notification_organizer.TestRows;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private ActivityController<ActivitySetting> controller;
    private ActivitySetting setting;
    private PreferenceFragmentCompat fragment;

    @Before
    public void setUp() {
        // Permissions are set before building because the summaries are read while the activity
        // comes up.
        TestRows.permissions(false);
        controller = Robolectric.buildActivity(ActivitySetting.class).setup();
        setting = controller.get();
        fragment = (PreferenceFragmentCompat) setting.getSupportFragmentManager().findFragmentById(R.id.FL_SETTING);
    }

    /**
     * The generic return lets callers assign to the preference type they expect; an unknown key
     * yields null and a wrong type fails with ClassCastException at the call site.
     */
    private <T extends Preference> T pref(String key) {
        return fragment.findPreference(key);
    }

    private Intent next() {
        return shadowOf(setting).getNextStartedActivity();
    }

    private String string(int id) {
        return context().getString(id);
    }

    @Test
    public void preferenceScreenHoldsEveryKeyWithDefaults() {
        // These three keys are checked only for presence; the others also for their default
        // values.
        assertTrue(pref("permission_notification") != null && pref("permission_battery") != null && pref("exclusion_list") != null);
        assertEquals("1", ((EditTextPreference) pref("delay_second")).getText());
        assertEquals("2", ((ListPreference) pref("night_mode")).getValue());
        assertTrue(((TwoStatePreference) pref("show_badge")).isChecked());
        assertFalse(((TwoStatePreference) pref("toolbar_fixed")).isChecked());
    }

    @Test
    public void permissionRowsShowStateRefreshOnResumeAndOpenSettings() {
        // Each permission summary ends with a newline and a state label; with nothing granted, the
        // notification row ends with the denied label and the battery row with the enable label.
        assertTrue(pref("permission_notification").getSummary().toString().endsWith("\n" + string(R.string.str_denied)));
        assertTrue(pref("permission_battery").getSummary().toString().endsWith("\n" + string(R.string.str_enable)));
        pref("permission_notification").performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, next().getAction());
        // While the battery permission is missing, the battery row starts the request to ignore
        // battery optimisations.
        pref("permission_battery").performClick();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, next().getAction());

        TestRows.permissions(true);
        // Pausing and resuming alone refreshes both summaries after the grant, without rebuilding
        // the activity.
        controller.pause().resume();
        assertEquals(string(R.string.pref_permission_notification_summary) + "\n" + string(R.string.str_granted), pref("permission_notification").getSummary().toString());
        assertTrue(pref("permission_battery").getSummary().toString().endsWith("\n" + string(R.string.str_disable)));
        pref("permission_battery").performClick();
        // Once granted, the battery row opens the application details screen instead of the
        // request.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next().getAction());
    }

    @Test
    public void delaySecondTakesFourDigitsAndIsNormalised() {
        EditTextPreference delay = pref("delay_second");
        EditText edit = new EditText(setting);
        ((EditTextPreference.OnBindEditTextListener) ReflectionHelpers.callInstanceMethod(delay, "getOnBindEditTextListener")).onBindEditText(edit);
        // The bind listener is fetched reflectively and applied to a fresh EditText; typing five
        // digits keeps only the first four.
        edit.setText("12345");
        assertEquals("1234", edit.getText().toString());
        // Leading zeros are dropped when stored, so 007 becomes 7, and the title shows that value
        // in parentheses with the seconds suffix.
        delay.setText("007");
        assertEquals("7", new SettingsStore(context()).getDelaySecond());
        assertEquals(string(R.string.pref_delay) + " (7" + string(R.string.str_sec) + ")", delay.getTitle().toString());
        // An empty entry is stored as 0.
        delay.setText("");
        assertEquals("0", new SettingsStore(context()).getDelaySecond());
    }

    @Test
    public void nightModeAppliesAndBadgeUpdatesWidgets() {
        ((ListPreference) pref("night_mode")).setValue("1");
        // Value 1 maps to MODE_NIGHT_NO and is applied as the default night mode at once.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        ((TwoStatePreference) pref("show_badge")).setChecked(false);
        // Turning the badge off sends an app-widget update broadcast.
        assertTrue(shadowOf(context()).getBroadcastIntents().stream().anyMatch(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())));
    }

    @Test
    public void exclusionSummaryCountsAndOpensExcludeScreen() {
        // With no exclusions the summary shows the unregistered label; after two packages are
        // stored and the activity resumes, it shows 2 followed by the counter suffix.
        assertEquals(string(R.string.str_unregistered), pref("exclusion_list").getSummary().toString());
        new SettingsStore(context()).setExcludedPackages(Set.of("a.b", "c.d"));
        controller.pause().resume();
        assertEquals("2" + string(R.string.str_cnt), pref("exclusion_list").getSummary().toString());
        pref("exclusion_list").performClick();
        assertEquals(ActivityExclude.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void aboutShowsNameVersionYearAndDescription() throws Exception {
        shadowOf(setting).clickMenuItem(R.id.M_ABOUT);
        TestRows.settle();
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("Notification Organizer (Notification history)", ((TextView) about.findViewById(R.id.TV_NAME)).getText().toString());
        assertEquals("Ver 1.0.0", ((TextView) about.findViewById(R.id.TV_VER)).getText().toString());
        // The year is taken from the clock when the test runs, so the check stays valid in any
        // year.
        assertTrue(((TextView) about.findViewById(R.id.TV_COPYRIGHT)).getText().toString().contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        // The expected text is the English asset with its lines joined by newlines, so the dialog
        // must show the same line breaks and no trailing newline.
        String english = new BufferedReader(new InputStreamReader(context().getAssets().open("description-en.txt"))).lines().collect(Collectors.joining("\n"));
        assertEquals(english, ((TextView) about.findViewById(R.id.TV_DESCRIPTION)).getText().toString());
        // The icon opens the store page for this package.
        about.findViewById(R.id.IB_ICON).performClick();
        assertEquals("market://details?id=" + context().getPackageName(), next().getDataString());

        // Cancelling the dialog logs an in-app review request and starts no activity.
        about.cancel();
        TestRows.settle();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("requestInAppReview")));
        assertEquals(null, next());

        // Under a Japanese default locale the dialog loads a different description; the locale is
        // set back to US at the end.
        Locale.setDefault(Locale.JAPANESE);
        shadowOf(setting).clickMenuItem(R.id.M_ABOUT);
        TestRows.settle();
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.TV_DESCRIPTION)).getText().toString().startsWith("通知整理"));
        Locale.setDefault(Locale.US);
    }

    @Test
    public void developerFollowAndPrivacyOpenPages() {
        // The developer list's first row comes from developer_entries, and clicking it opens the
        // store page for the matching developer_values item.
        shadowOf(setting).clickMenuItem(R.id.M_DEVELOPER);
        TestRows.settle();
        ListView items = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(setting.getResources().getStringArray(R.array.developer_entries)[0], items.getAdapter().getItem(0));
        shadowOf(items).performItemClick(0);
        assertEquals("market://details?id=" + setting.getResources().getStringArray(R.array.developer_values)[0], next().getDataString());
        // Follow and privacy each start one intent carrying their page address.
        shadowOf(setting).clickMenuItem(R.id.M_FOLLOW);
        assertEquals("https://twitter.com/sample_dev", next().getDataString());
        shadowOf(setting).clickMenuItem(R.id.M_PRIVACY);
        assertEquals(string(R.string.url_privacy_policy), next().getDataString());
        // checkActivities(true) makes starting an activity throw when nothing resolves the intent;
        // here neither click may crash the activity, and nothing is recorded as started.
        shadowOf(context()).checkActivities(true);
        shadowOf(setting).clickMenuItem(R.id.M_FOLLOW);
        shadowOf(setting).clickMenuItem(R.id.M_PRIVACY);
        assertEquals(null, next());
    }

    @Test
    public void backStartsMainInNewTask() {
        // Back opens the main screen as a fresh task and finishes settings, with the same flags as
        // the main screen's settings button.
        setting.onBackPressed();
        Intent main = next();
        assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        assertTrue(setting.isFinishing());
    }
}
