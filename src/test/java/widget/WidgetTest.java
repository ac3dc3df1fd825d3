/*
 * Robolectric tests check that the item store is filled when the application is created and
 * whenever all widgets are updated, and that the notification widget shows the total unread count
 * in its badge, hides it when there is nothing or the setting is off, and opens the main activity
 * when tapped. Each test starts with no rows and holds the shadow of the app widget manager, whose
 * createWidget and getViewFor create a widget and expose its inflated views.
 */
package widget;

import static net.raltatia.notification_organizer.TestRows.context;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.notification.util.NotificationUtils;
import net.raltatia.notification_organizer.MyApplication;
import net.raltatia.notification_organizer.R;
import net.raltatia.notification_organizer.TestRows;
import net.raltatia.notification_organizer.WidgetNotification;
import net.raltatia.notification_organizer.ui.ActivityMain;
import store.ItemStore;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        TestRows.clear();
        widgets = shadowOf(AppWidgetManager.getInstance(context()));
    }

    private TextView badge(int id) {
        return widgets.getViewFor(id).findViewById(R.id.TV_BADGE);
    }

    @Test
    public void storeIsLoadedAtStartAndByWidgetUpdate() {
        TestRows.insert("com.example.mail", 2);
        ((MyApplication) context()).onCreate();
        assertEquals(2, ItemStore.getInstance().getItems().get(0).getUnreadCount());
        TestRows.insert("com.example.chat", 3);
        // Updating widgets also reloads the store, so Chat with 3 now ranks ahead of Mail with 2.
        NotificationUtils.updateAllWidgets(context());
        assertEquals("com.example.chat", ItemStore.getInstance().getItems().get(0).getPackageName());
    }

    @Test
    public void widgetDrawsTotalInBadgeAndOpensMain() {
        TestRows.insert("com.example.mail", 2);
        TestRows.insert("com.example.chat", 3);
        // The update runs before the widget exists, yet the new widget's badge shows the total: 2
        // plus 3 gives 5.
        NotificationUtils.updateAllWidgets(context());
        int id = widgets.createWidget(WidgetNotification.class, R.layout.widget_notification);
        assertEquals("5", badge(id).getText().toString());
        assertEquals(View.VISIBLE, badge(id).getVisibility());
        widgets.getViewFor(id).performClick();
        assertEquals(ActivityMain.class.getName(), shadowOf(context()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void badgeFollowsRowsAndSetting() {
        NotificationUtils.updateAllWidgets(context());
        int id = widgets.createWidget(WidgetNotification.class, R.layout.widget_notification);
        // With no rows the badge is hidden rather than showing 0.
        assertEquals(View.GONE, badge(id).getVisibility());
        TestRows.insert("com.example.mail", 4);
        NotificationUtils.updateAllWidgets(context());
        TestRows.settle();
        assertEquals("4", badge(id).getText().toString());
        assertEquals(View.VISIBLE, badge(id).getVisibility());
        TestRows.clear();
        NotificationUtils.updateAllWidgets(context());
        TestRows.settle();
        assertEquals(View.GONE, badge(id).getVisibility());
        TestRows.insert("com.example.mail", 1);
        // With show_badge false the badge stays hidden even though one unread row exists.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("show_badge", false).commit();
        NotificationUtils.updateAllWidgets(context());
        TestRows.settle();
        assertEquals(View.GONE, badge(id).getVisibility());
    }
}
