/*
 * Robolectric tests of the screen that lists excluded apps. setUp installs three fake packages.
 * Each test then writes the excluded and target sets to SettingsStore and starts ActivityExclude.
 * It uses settle to let the background loads and their main-thread callbacks finish before reading
 * the ListView adapter, the dialogs Robolectric has recorded and the fragments still attached.
 */
package net.raltatia.notification_organizer.ui;

import static net.raltatia.notification_organizer.TestRows.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

import app.data.AppExecutors;
import app.data.SettingsStore;
import net.raltatia.notification_organizer.R;
import net.raltatia.notification_organizer.TestRows;
import net.raltatia.notification_organizer.model.DataApp;

@RunWith(RobolectricTestRunner.class)
public class ExcludeScreenTest {

    private final SettingsStore settings = new SettingsStore(context());
    private ActivityExclude exclude;

    @Before
    public void setUp() {
        TestRows.install("com.example.beta", "Beta");
        // The labels differ in case. alpha is asserted first, ahead of Beta and Gamma, although
        // plain character order would put capitals before lower case.
        TestRows.install("com.example.alpha", "alpha");
        TestRows.install("com.example.gamma", "Gamma");
    }

    private ActivityExclude start() {
        // Each call builds a new activity and replaces the field, so list() reads the most recent
        // screen.
        exclude = Robolectric.buildActivity(ActivityExclude.class).setup().get();
        return exclude;
    }

    private ListView list() {
        return exclude.findViewById(R.id.LV_MAIN);
    }

    private String name(ListView list, int position) {
        return ((DataApp) list.getAdapter().getItem(position)).getAppName();
    }

    private static long progressDialogs() {
        // Counts recorded dialogs that hold a TV_MESSAGE view and are no longer showing, that is,
        // progress dialogs already closed. The tests expect one for each finished load.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.TV_MESSAGE) != null && !d.isShowing()).count();
    }

    @Test
    public void loadsExcludedAppsSortedAndDropsUninstalled() {
        // com.example.gone is not installed, so it is left out of the list and also removed from
        // the stored excluded set.
        settings.setExcludedPackages(Set.of("com.example.beta", "com.example.alpha", "com.example.gone"));
        start();
        TestRows.settle();
        assertEquals(1, progressDialogs());
        // The progress fragment is removed once loading ends, not merely hidden.
        assertNull(exclude.getSupportFragmentManager().findFragmentByTag("DIALOG_PROGRESS"));
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("alpha", name(list(), 0));
        assertEquals("Beta", name(list(), 1));
        assertEquals(Set.of("com.example.beta", "com.example.alpha"), settings.getExcludedPackages());

        settings.setExcludedPackages(Set.of());
        start();
        TestRows.settle();
        // With no excluded apps the empty view is shown.
        assertEquals(View.VISIBLE, exclude.findViewById(R.id.TV_EMPTY).getVisibility());
    }

    @Test
    public void addButtonListsTargetsAndSavesTheChosenOne() {
        settings.setExcludedPackages(Set.of("com.example.beta"));
        settings.setTargetPackages(Set.of("com.example.beta", "com.example.gamma", "com.example.alpha"));
        start();
        TestRows.settle();
        exclude.findViewById(R.id.B_ADD).performClick();
        TestRows.settle();
        DialogFragment picker = (DialogFragment) exclude.getSupportFragmentManager().findFragmentByTag("DIALOG_TARGET");
        ListView targets = picker.getDialog().findViewById(R.id.LV_MAIN);
        // Of the three targets, beta is already excluded, so the picker offers two, sorted with
        // alpha first. Its loading adds a second closed progress dialog.
        assertEquals(2, targets.getAdapter().getCount());
        assertEquals("alpha", name(targets, 0));
        assertEquals(2, progressDialogs());
        assertNull(exclude.getSupportFragmentManager().findFragmentByTag("DIALOG_PROGRESS"));

        // Position 1 in the picker is Gamma. Choosing it saves it, and the sorted main list then
        // shows Beta and then Gamma.
        shadowOf(targets).performItemClick(1);
        TestRows.settle();
        assertEquals(Set.of("com.example.beta", "com.example.gamma"), settings.getExcludedPackages());
        assertEquals("Gamma", name(list(), 1));

        Bundle again = new Bundle();
        again.putString("package_name", "com.example.gamma");
        again.putString("app_name", "Gamma");
        // Delivering the same choice again does not add a second Gamma row.
        exclude.getSupportFragmentManager().setFragmentResult("DIALOG_TARGET", again);
        TestRows.settle();
        assertEquals(2, list().getAdapter().getCount());
    }

    @Test
    public void pickerClosedAndAppAddedWhileListsLoad() {
        settings.setExcludedPackages(Set.of("com.example.beta"));
        settings.setTargetPackages(Set.of("com.example.gamma"));
        CountDownLatch disk = new CountDownLatch(1);
        // This task holds the shared disk executor until the latch is released, so both loads stay
        // pending while the dialogs are cancelled.
        AppExecutors.getInstance().getDiskIO().execute(() -> {
            try {
                disk.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        FragmentManager manager;
        try {
            start();
            // The progress dialog and then the picker are cancelled while their loads are pending.
            // A picked result delivered afterwards is still saved at once.
            manager = exclude.getSupportFragmentManager();
            ((DialogFragment) manager.findFragmentByTag("DIALOG_PROGRESS")).getDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            exclude.findViewById(R.id.B_ADD).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ((DialogFragment) manager.findFragmentByTag("DIALOG_PROGRESS")).getDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            ((DialogFragment) manager.findFragmentByTag("DIALOG_TARGET")).getDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();

            Bundle picked = new Bundle();
            picked.putString("package_name", "com.example.gamma");
            picked.putString("app_name", "Gamma");
            manager.setFragmentResult("DIALOG_TARGET", picked);
            assertEquals(Set.of("com.example.beta", "com.example.gamma"), settings.getExcludedPackages());
        } finally {
            // Released in finally so that a failed assertion does not leave the shared executor
            // blocked for later tests.
            disk.countDown();
            TestRows.settle();
        }
        // When the pending loads finish, the closed picker is not shown again and the list holds
        // both apps.
        assertNull(manager.findFragmentByTag("DIALOG_TARGET"));
        assertEquals(2, list().getAdapter().getCount());
    }

    @Test
    public void longPressRemovesOnlyAfterOk() {
        settings.setExcludedPackages(Set.of("com.example.beta", "com.example.alpha"));
        start();
        TestRows.settle();
        // Row 0 is alpha; the negative button keeps both entries.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestRows.settle();
        assertEquals(2, settings.getExcludedPackages().size());

        // Only the positive button removes alpha, leaving Beta as the single row.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestRows.settle();
        assertEquals(Set.of("com.example.beta"), settings.getExcludedPackages());
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Beta", name(list(), 0));
    }
}
