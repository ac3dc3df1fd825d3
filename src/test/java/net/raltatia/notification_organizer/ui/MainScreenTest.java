/*
 * Robolectric tests drive the main activity against rows and installed packages prepared through
 * TestRows, then check the package grid, its empty state, the clear-all dialog, the settings
 * button, the permission warning, the update broadcast and the ad banner. Each test seeds rows
 * before calling start(), which brings the activity fully up and then settles pending work, so the
 * grid reflects what was seeded. cell() forces a measure and layout before asking for a view
 * holder, and it reads the shared main field, so it only works after start() or an explicit build.
 */
package net.raltatia.notification_organizer.ui;

import static net.raltatia.notification_organizer.TestRows.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ads.AdView;
import app.notification.util.NotificationUtils;
import net.raltatia.notification_organizer.R;
import net.raltatia.notification_organizer.TestRows;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private ActivityMain main;

    @Before
    public void setUp() {
        // Every test begins with no rows, two installed packages with labels, and the permissions
        // reported as missing; tests that need them granted switch this later.
        TestRows.clear();
        TestRows.install("com.example.mail", "Mail");
        TestRows.install("com.example.chat", "Chat");
        TestRows.permissions(false);
    }

    private ActivityMain start() {
        // setup() runs the lifecycle through create, start and resume and makes the activity
        // visible, so views exist before any assertion.
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Settling after setup lets work started during the lifecycle finish before the grid is
        // inspected.
        TestRows.settle();
        return main;
    }

    private View cell(int position) {
        RecyclerView grid = main.findViewById(R.id.RV_MAIN);
        // A RecyclerView binds no holders until it is laid out, so without this fixed 1080 by 1920
        // pixel pass findViewHolderForAdapterPosition would return null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private boolean broadcastSent(String action) {
        // Matches by action only, over every broadcast the application context has sent so far in
        // this test.
        return shadowOf(context()).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void gridShowsOneCellPerPackageMostRowsFirst() {
        // Mail gets one unread row and Chat three, so most-first ordering puts Chat at position 0
        // even though Mail was inserted first.
        TestRows.insert("com.example.mail", 1);
        TestRows.insert("com.example.chat", 3);
        start();
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.RV_MAIN)).getAdapter().getItemCount());
        assertEquals("Chat", text(cell(0), R.id.TV_TITLE));
        assertEquals("3", text(cell(0), R.id.TV_UNREAD));
        assertNotNull(((android.widget.ImageView) cell(0).findViewById(R.id.IV_MAIN)).getDrawable());
        assertEquals("Mail", text(cell(1), R.id.TV_TITLE));
        assertEquals(View.GONE, main.findViewById(R.id.TV_EMPTY).getVisibility());
        assertTrue(cell(0) instanceof SquareFrameLayout);

        // Clearing rows and starting a fresh activity covers the empty case: the empty text shows
        // and the clear-all button is hidden.
        TestRows.clear();
        start();
        assertEquals(View.VISIBLE, main.findViewById(R.id.TV_EMPTY).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.IB_ALL_DELETE).getVisibility());
    }

    @Test
    public void uninstalledPackageCellKeepsNoOtherAppsIconOrName() {
        TestRows.insert("com.example.chat", 3);
        // com.example.gone is never installed in setUp, so it has no label or icon to resolve.
        TestRows.insert("com.example.gone", 2);
        start();
        RecyclerView grid = main.findViewById(R.id.RV_MAIN);
        // Rebinding the holder that showed Chat to position 1 checks that binding replaces the
        // title with the bare package name and clears the icon instead of leaving Chat's.
        PackageAdapter.PackageViewHolder recycled = (PackageAdapter.PackageViewHolder) grid.getChildViewHolder(cell(0));
        ((PackageAdapter) grid.getAdapter()).onBindViewHolder(recycled, 1);
        assertEquals("com.example.gone", text(recycled.itemView, R.id.TV_TITLE));
        assertNull(((android.widget.ImageView) recycled.itemView.findViewById(R.id.IV_MAIN)).getDrawable());
    }

    @Test
    public void tappingCellOpensHistoryOfThatPackage() {
        TestRows.insert("com.example.mail", 1);
        start();
        cell(0).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityHistory.class.getName(), next.getComponent().getClassName());
        // The chosen package travels as the package_name extra.
        assertEquals("com.example.mail", next.getStringExtra("package_name"));
    }

    @Test
    public void clearButtonEmptiesHistoryOnlyAfterOk() {
        TestRows.insert("com.example.mail", 2);
        start();
        main.findViewById(R.id.IB_ALL_DELETE).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel is pressed first: both rows must survive and the activity stays open.
        TestRows.settle();
        assertEquals(2, TestRows.count(null));
        assertFalse(main.isFinishing());

        main.findViewById(R.id.IB_ALL_DELETE).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After OK every row is gone, widgets and the foreground notification are told to update,
        // and the activity finishes.
        TestRows.settle();
        assertEquals(0, TestRows.count(null));
        // The six-argument insert is expected to report 1 right after the clear, so clearing
        // leaves the store accepting new rows.
        assertEquals(1, TestRows.insert("com.example.mail", "again", 0, null, null, true));
        assertTrue(broadcastSent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        assertTrue(broadcastSent(NotificationUtils.ACTION_UPDATE_FOREGROUND));
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsButtonStartsSettingsInNewTaskAndFinishes() {
        start();
        main.findViewById(R.id.IB_SETTING).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivitySetting.class.getName(), next.getComponent().getClassName());
        // NEW_TASK together with CLEAR_TASK makes settings replace the whole task rather than
        // stack above the main screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(main.isFinishing());
    }

    @Test
    public void permissionWarningShowsUntilAllThreeAreInOrder() {
        // Built without start(), so nothing is settled; the warning must already be shown straight
        // after setup while permissions are denied.
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        TextView toast = main.findViewById(R.id.TV_TOAST);
        assertEquals(context().getString(R.string.msg_permissions_error), toast.getText().toString());
        // While permissions are missing, the settings button carries exactly one animation.
        assertEquals(1, shadowOf((View) main.findViewById(R.id.IB_SETTING)).getAnimations().size());

        // After granting, a newly started activity shows empty, hidden warning text and no
        // animation on the settings button.
        TestRows.permissions(true);
        start();
        assertEquals("", ((TextView) main.findViewById(R.id.TV_TOAST)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.TV_TOAST).getVisibility());
        assertTrue(shadowOf((View) main.findViewById(R.id.IB_SETTING)).getAnimations().isEmpty());
    }

    @Test
    public void updateBroadcastReloadsGridAndClosesWhenEmpty() {
        TestRows.insert("com.example.mail", 1);
        start();
        TestRows.insert("com.example.chat", 2);
        // setPackage limits delivery of the update-history broadcast to this application.
        context().sendBroadcast(new Intent("net.example_dev.notification_organizer.ACTION_UPDATE_HISTORY").setPackage(context().getPackageName()));
        TestRows.settle();
        assertEquals("Chat", text(cell(0), R.id.TV_TITLE));
        // With rows still present the reload keeps the activity open; after clearing, the same
        // broadcast must finish it.
        assertFalse(main.isFinishing());

        TestRows.clear();
        context().sendBroadcast(new Intent("net.example_dev.notification_organizer.ACTION_UPDATE_HISTORY").setPackage(context().getPackageName()));
        TestRows.settle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void bannerSitsInAdContainerAtTheBottom() {
        start();
        android.widget.LinearLayout ad = main.findViewById(R.id.LL_AD);
        assertTrue(ad.getChildAt(0) instanceof AdView);
        // The ad container's CoordinatorLayout params must carry a FixedBottomViewBehavior.
        assertTrue(((androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams) ad.getLayoutParams()).getBehavior() instanceof FixedBottomViewBehavior);
    }
}
