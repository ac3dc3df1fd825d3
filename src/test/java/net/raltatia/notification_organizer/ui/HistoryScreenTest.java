/*
 * Robolectric tests of the per-app history screen. setUp sets the clock and installs the Mail
 * package. start() opens ActivityHistory for a package, waits for the load with settle and lays
 * out the RecyclerView. row() scrolls and lays out again so that a bound row view can be read.
 * Tests check paging, row appearance, the broadcasts sent on taps, swipes and menu deletion, and
 * the layout behaviours.
 */
package net.raltatia.notification_organizer.ui;

import static net.raltatia.notification_organizer.TestRows.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import ads.AdView;
import net.raltatia.notification_organizer.R;
import net.raltatia.notification_organizer.TestRows;

@RunWith(RobolectricTestRunner.class)
public class HistoryScreenTest {

    private static final String PKG = "com.example.mail";
    /**
     * Prefix of the app's internal broadcast actions, which broadcasts() adds before matching.
     */
    private static final String PREFIX = "net.example_dev.notification_organizer.";

    private ActivityHistory history;
    private RecyclerView list;

    @Before
    public void setUp() {
        // The framework reads today's date from Robolectric's clock, which starts in 1970.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Rows from earlier tests are removed and recno starts again at 1.
        TestRows.clear();
        // The label Mail is what the screen later shows as its title.
        TestRows.install(PKG, "Mail");
    }

    private void start(String pkg) {
        // The package_name extra picks which app's rows are listed.
        history = Robolectric.buildActivity(ActivityHistory.class, new Intent().putExtra("package_name", pkg)).setup().get();
        TestRows.settle();
        list = history.findViewById(R.id.RV_MAIN);
        layout();
    }

    private void layout() {
        // RecyclerView creates and binds row views only during layout, so without this
        // findViewHolderForAdapterPosition finds nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    private View row(int position) {
        // Scrolling alone does not bind the row; the layout that follows does.
        list.scrollToPosition(position);
        layout();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private NotificationHistoryAdapter adapter() {
        return (NotificationHistoryAdapter) list.getAdapter();
    }

    private List<Intent> broadcasts(String action) {
        return shadowOf(context()).getBroadcastIntents().stream().filter(i -> (PREFIX + action).equals(i.getAction())).collect(Collectors.toList());
    }

    @Test
    public void pagesOfTwentyLoadWhileScrollingNewestFirst() {
        TestRows.insert(PKG, 45);
        start(PKG);
        // Forty-five rows load twenty at a time, with the newest recno first.
        assertEquals(20, adapter().getItemCount());
        assertEquals(45, adapter().getItem(0).getRecno());
        // Each scroll to the end loads the next page: 20 becomes 40, then 45, and a further scroll
        // adds nothing because no rows remain.
        for (int expected : new int[] {40, 45, 45}) {
            list.scrollBy(0, 100000);
            TestRows.settle();
            layout();
            assertEquals(expected, adapter().getItemCount());
        }
        // No row is loaded twice, and the last item is the oldest, recno 1.
        assertEquals(45, adapter().getItems().stream().map(i -> i.getRecno()).distinct().count());
        assertEquals(1, adapter().getItem(44).getRecno());
    }

    @Test
    public void rowsShowTheirPartsAndDisabledRowsAreGreyed() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Three days and one hour after the epoch is long before today, so this row shows a date.
        // It has no icon and is disabled.
        TestRows.insert(PKG, "old", 86_400_000L * 3 + 3_600_000L, null, "Reply", false);
        // The newer row stores the PNG bytes of a 4 by 4 bitmap as its large icon.
        TestRows.insert(PKG, "new", System.currentTimeMillis(), png.toByteArray(), "Reply", true);
        start(PKG);
        assertEquals("Mail", history.getTitle().toString());
        assertNotNull(((Toolbar) history.findViewById(R.id.toolbar)).getLogo());

        // Newest first puts the new row at position 0. Its empty sub text and info are hidden, and
        // its time shows as hours and minutes.
        View today = row(0);
        assertEquals("new", ((TextView) today.findViewById(R.id.TV_CONTENT_TITLE)).getText().toString());
        assertTrue(((TextView) today.findViewById(R.id.TV_POST_TIME)).getText().toString().matches("\\d\\d:\\d\\d"));
        assertEquals(View.GONE, today.findViewById(R.id.TV_SUB_TEXT).getVisibility());
        assertEquals(View.GONE, today.findViewById(R.id.TV_CONTENT_INFO).getVisibility());
        assertEquals(View.VISIBLE, today.findViewById(R.id.IV_LARGE_ICON).getVisibility());
        assertNotNull(((ImageView) today.findViewById(R.id.IV_LARGE_ICON)).getDrawable());
        assertEquals(View.VISIBLE, today.findViewById(R.id.LL_ACTION).getVisibility());

        View old = row(1);
        assertTrue(((TextView) old.findViewById(R.id.TV_POST_TIME)).getText().toString().matches("\\d\\d/\\d\\d"));
        assertEquals(View.GONE, old.findViewById(R.id.IV_LARGE_ICON).getVisibility());
        // The disabled row hides its action bar even though action1 is set, and its title takes
        // the disabled colour.
        assertEquals(View.GONE, old.findViewById(R.id.LL_ACTION).getVisibility());
        assertEquals(context().getColor(R.color.colorHistoryDisabled), ((TextView) old.findViewById(R.id.TV_CONTENT_TITLE)).getCurrentTextColor());
    }

    @Test
    public void onlyTodaysPostsShowTheTime() {
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1);
        // The same calendar date one year back still shows a date, so matching today takes the
        // year into account.
        TestRows.insert(PKG, "year ago", yearAgo.getTimeInMillis(), null, null, true);
        TestRows.insert(PKG, "today", System.currentTimeMillis(), null, null, true);
        start(PKG);
        assertTrue(((TextView) row(0).findViewById(R.id.TV_POST_TIME)).getText().toString().matches("\\d\\d:\\d\\d"));
        assertTrue(((TextView) row(1).findViewById(R.id.TV_POST_TIME)).getText().toString().matches("\\d\\d/\\d\\d"));
    }

    @Test
    public void updateBroadcastReloadNotifiesTheRowsItShows() {
        TestRows.insert(PKG, 25);
        start(PKG);
        int[] notified = {adapter().getItemCount()};
        // The observer tracks what the adapter announces: a full change resets the count to the
        // adapter size, and inserts add their count.
        adapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notified[0] = adapter().getItemCount();
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                notified[0] += count;
            }
        });
        context().sendBroadcast(new Intent(PREFIX + "ACTION_UPDATE_HISTORY").setPackage(context().getPackageName()).putExtra("package_name", PKG));
        TestRows.settle();
        // With 25 stored rows the reload drops back to the first page of 20, and the announced
        // count matches it.
        assertEquals(20, adapter().getItemCount());
        assertEquals(20, notified[0]);
    }

    @Test
    public void missingPackageNameClosesAtOnce() {
        // A missing or empty package_name makes the activity finish during setup.
        assertTrue(Robolectric.buildActivity(ActivityHistory.class, new Intent()).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(ActivityHistory.class, new Intent().putExtra("package_name", "")).setup().get().isFinishing());
    }

    @Test
    public void tapsSendIntentsAndResultRemovesRow() {
        TestRows.insert(PKG, "a", 1, null, "Reply", true);
        long recno = TestRows.insert(PKG, "b", 2, null, "Reply", true);
        // Row b has the later post time, so it sits at position 0.
        start(PKG);
        row(0).performClick();
        row(0).findViewById(R.id.B_ACTION1).performClick();
        List<Intent> sent = broadcasts("ACTION_PENDING_INTENT_SEND");
        // Tapping the row sends the send request with no index; the action button sends index 1.
        assertEquals(recno, sent.get(0).getIntExtra("recno", 0));
        assertFalse(sent.get(0).hasExtra("index"));
        assertEquals(1, sent.get(1).getIntExtra("index", 0));

        // A result for the recno removes the row from the adapter and from T_HISTORY and announces
        // a history update.
        context().sendBroadcast(new Intent(PREFIX + "ACTION_PENDING_INTENT_RESULT").setPackage(context().getPackageName()).putExtra("recno", (int) recno));
        TestRows.settle();
        assertEquals(1, adapter().getItemCount());
        assertEquals(0, TestRows.count("recno = " + recno));
        assertFalse(broadcasts("ACTION_UPDATE_HISTORY").isEmpty());
    }

    @Test
    public void swipingDeletesRowsAndTheLastOneCloses() {
        TestRows.insert(PKG, 2);
        start(PKG);
        // ItemTouchHelper is read as the last item decoration, and its callback is taken from the
        // private mCallback field.
        ItemTouchHelper.Callback swipe = ReflectionHelpers.getField(list.getItemDecorationAt(list.getItemDecorationCount() - 1), "mCallback");
        swipe.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        // Of rows 1 and 2, position 0 holds recno 2. A left swipe sends its delete broadcast and
        // deletes the row, but keeps the screen open while one row remains.
        assertEquals(2, broadcasts("ACTION_PENDING_INTENT_DELETE").get(0).getIntExtra("recno", 0));
        assertEquals(1, TestRows.count(null));
        assertFalse(history.isFinishing());
        // Layout runs again so position 0 is rebound to the remaining row. A right swipe also
        // deletes, and deleting the last row finishes the activity.
        layout();
        swipe.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.RIGHT);
        assertEquals(0, TestRows.count(null));
        assertTrue(history.isFinishing());
    }

    @Test
    public void deleteAllSendsDeleteForEachRowAndCloses() {
        TestRows.insert(PKG, 3);
        TestRows.install("com.example.chat", "Chat");
        TestRows.insert("com.example.chat", 1);
        start(PKG);
        shadowOf(history).clickMenuItem(R.id.M_ALL_DELETE);
        // One delete broadcast goes out for each of the three Mail rows, while the chat row stays
        // in the table.
        assertEquals(3, broadcasts("ACTION_PENDING_INTENT_DELETE").size());
        assertEquals(0, TestRows.count("package_name = '" + PKG + "'"));
        assertEquals(1, TestRows.count(null));
        assertTrue(history.isFinishing());
    }

    @Test
    public void layoutBehavioursAndFixedToolbar() {
        TestRows.insert(PKG, 1);
        start(PKG);
        Toolbar toolbar = history.findViewById(R.id.toolbar);
        View appBar = (View) toolbar.getParent();
        // By default the toolbar has scroll flags set, and the ad container at the bottom holds an
        // AdView.
        assertTrue(((CoordinatorLayout.LayoutParams) appBar.getLayoutParams()).getBehavior() instanceof FixAppBarLayoutBehavior);
        assertTrue(((AppBarLayout.LayoutParams) toolbar.getLayoutParams()).getScrollFlags() != 0);
        LinearLayout ad = history.findViewById(R.id.LL_AD);
        assertTrue(((CoordinatorLayout.LayoutParams) ad.getLayoutParams()).getBehavior() instanceof FixedBottomViewBehavior);
        assertTrue(ad.getChildAt(0) instanceof AdView);

        // With toolbar_fixed true, a newly started screen clears the toolbar's scroll flags.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("toolbar_fixed", true).commit();
        start(PKG);
        assertEquals(0, ((AppBarLayout.LayoutParams) ((Toolbar) history.findViewById(R.id.toolbar)).getLayoutParams()).getScrollFlags());
    }
}
