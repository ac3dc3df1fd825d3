/*
 * Robolectric tests of the app's shared classes: DataApp ordering and equality, the DataHistory
 * parcel round trip, the null-parameter messages, ElevationOverlayHelper in night and day themes,
 * RoundedAlertDialogBuilder's dialogs and EndlessScrollListener's page requests. Each test builds
 * its objects directly against the shared test context.
 */
package net.raltatia.notification_organizer;

import static net.raltatia.notification_organizer.TestRows.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.shape.MaterialShapeDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.colors.ElevationOverlayHelper;
import app.dialog.RoundedAlertDialogBuilder;
import app.dialogs.EndlessScrollListener;
import net.raltatia.notification_organizer.model.DataApp;
import net.raltatia.notification_organizer.model.DataHistory;

@RunWith(RobolectricTestRunner.class)
public class PublicClassesTest {

    private static DataApp app(String pkg, String name) {
        DataApp app = new DataApp();
        app.setPackageName(pkg);
        app.setAppName(name);
        return app;
    }

    @Test
    public void dataAppOrdersByNameAndComparesAllFields() {
        // Ordering ignores the package and letter case, so "Mail" and "mail" compare equal.
        assertEquals(0, app("a", "Mail").compareTo(app("b", "mail")));
        // Case is ignored, so "apple" sorts before "Banana" although 'a' (97) follows 'B' (66) in
        // plain string order.
        assertTrue(app("a", "apple").compareTo(app("a", "Banana")) < 0);
        // Equality and hash code cover every field, so a different package or a set icon makes two
        // apps unequal.
        assertEquals(app("a", "Mail"), app("a", "Mail"));
        assertEquals(app("a", "Mail").hashCode(), app("a", "Mail").hashCode());
        assertNotEquals(app("a", "Mail"), app("b", "Mail"));
        DataApp withIcon = app("a", "Mail");
        withIcon.setIcon(new ColorDrawable());
        assertNotEquals(app("a", "Mail"), withIcon);
        // The expected order puts the Latin name first, then the two hiragana names, then the
        // katakana one.
        List<DataApp> apps = new ArrayList<>(Arrays.asList(app("c", "カメラ"), app("d", "あめ"), app("e", "Zip"), app("f", "いぬ")));
        apps.sort(new DataApp.AppListComparator());
        assertEquals("[Zip, あめ, いぬ, カメラ]", apps.toString());
    }

    private static DataHistory roundTrip(DataHistory history) {
        Parcel parcel = Parcel.obtain();
        history.writeToParcel(parcel, 0);
        // Reading must start from position 0, or it would begin after the written data.
        parcel.setDataPosition(0);
        return DataHistory.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void dataHistoryParcelRoundTrip() {
        DataHistory plain = new DataHistory(3, "com.example.mail", 42L, "t", "x", "s", "i", null, null, null, null, false);
        assertEquals(plain, roundTrip(plain));
        Bitmap icon = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        DataHistory full = new DataHistory(4, "com.example.mail", 43L, "t", "x", "s", "i", icon, "A", "B", "C", true);
        DataHistory back = roundTrip(full);
        // The largeIcon part is cut from both strings because the unparcelled bitmap is a new
        // instance; sameAs then compares its pixels.
        assertEquals(full.toString().replaceAll("largeIcon=[^,]*", ""), back.toString().replaceAll("largeIcon=[^,]*", ""));
        assertTrue(icon.sameAs(back.getLargeIcon()));
    }

    @Test
    public void nullChecksNameTheParameter() {
        // The null argument is contentTitle, and the message ends with that parameter name in the
        // form RuntimeHelpers.checkNotNullParameter builds.
        NullPointerException e = assertThrows(NullPointerException.class, () -> new DataHistory(0, "p", 0L, null, "", "", "", null, null, null, null, true));
        assertTrue(e.getMessage().endsWith("contentTitle"));
        assertThrows(NullPointerException.class, () -> app("a", "A").compareTo(null));
    }

    @Test
    public void elevationOverlayOnlyOnSurfaceWhileEnabled() {
        // Night qualifiers enable the overlay; the later "notnight" switch turns it off for the
        // light half.
        RuntimeEnvironment.setQualifiers("+night");
        ContextThemeWrapper dark = new ContextThemeWrapper(context(), R.style.AppTheme);
        ElevationOverlayHelper helper = new ElevationOverlayHelper(dark);
        int surface = MaterialColors.getColor(dark, com.google.android.material.R.attr.colorSurface, 0);
        assertTrue(helper.isEnabled());
        // Alpha is 0 at elevation 0, grows with elevation and is capped at 1 for a huge elevation.
        assertEquals(0f, helper.calculateOverlayAlpha(0f), 0f);
        assertTrue(helper.calculateOverlayAlpha(4f) < helper.calculateOverlayAlpha(16f));
        assertEquals(1f, helper.calculateOverlayAlpha(1e30f), 0f);
        // Only the theme's surface color gets the overlay; any other color, such as 0xFF123456,
        // comes back unchanged.
        assertNotEquals(surface, helper.compositeOverlayIfNeeded(surface, 8f));
        assertEquals(0xFF123456, helper.compositeOverlayIfNeeded(0xFF123456, 8f));

        RuntimeEnvironment.setQualifiers("notnight");
        ContextThemeWrapper light = new ContextThemeWrapper(context(), R.style.AppTheme);
        int lightSurface = MaterialColors.getColor(light, com.google.android.material.R.attr.colorSurface, 0);
        // In the light theme even the surface color stays unchanged.
        assertEquals(lightSurface, new ElevationOverlayHelper(light).compositeOverlayIfNeeded(lightSurface, 8f));
    }

    @Test
    public void roundedDialogShowsItsPartsOnInsetShapedBackground() {
        ContextThemeWrapper themed = new ContextThemeWrapper(context(), R.style.AppTheme);
        AlertDialog dialog = new RoundedAlertDialogBuilder(themed).setTitleRes(R.string.msg_all_delete).setMessage("Body")
                .setPositiveRes(android.R.string.ok, null).setNegativeRes(android.R.string.cancel, null).create();
        dialog.show();
        assertEquals("Body", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(context().getString(android.R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(context().getString(android.R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The window background is an InsetDrawable wrapping a MaterialShapeDrawable, which gives
        // the dialog its rounded, inset shape.
        InsetDrawable background = (InsetDrawable) dialog.getWindow().getDecorView().getBackground();
        assertTrue(background.getDrawable() instanceof MaterialShapeDrawable);

        AlertDialog list = new RoundedAlertDialogBuilder(themed).setTitle("Pick").addItems(new CharSequence[] {"one", "two"}, null).create();
        list.show();
        assertEquals(2, list.getListView().getAdapter().getCount());
    }

    @Test
    public void endlessScrollAsksForEachPageOnce() {
        List<Integer> pages = new ArrayList<>();
        // A one-element array lets the test change the count the anonymous adapter reports.
        int[] count = {20};
        RecyclerView list = new RecyclerView(context());
        LinearLayoutManager manager = new LinearLayoutManager(context());
        list.setLayoutManager(manager);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                TextView row = new TextView(parent.getContext());
                row.setHeight(100);
                return new RecyclerView.ViewHolder(row) { };
            }
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }
            public int getItemCount() {
                return count[0];
            }
        });
        EndlessScrollListener listener = new EndlessScrollListener(manager) {
            public boolean onLoadMore(int page, int total) {
                return pages.add(page);
            }
        };
        // With no window the list is measured and laid out by hand; 100 px rows in a 3000 px high
        // list put all 20 rows, and later the last rows of 40, on screen.
        Runnable layout = () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 500, 3000);
        };
        layout.run();
        // Across these three scrolls over 20 rows, exactly one request, for page 1, is expected.
        listener.onScrolled(list, 0, 10);
        listener.onScrolled(list, 0, 10);
        listener.onScrolled(list, 0, -10);
        // With 40 rows and the end in view, the two scrolls must make exactly one request, for
        // page 2.
        count[0] = 40;
        list.getAdapter().notifyDataSetChanged();
        list.scrollToPosition(39);
        layout.run();
        listener.onScrolled(list, 0, 10);
        listener.onScrolled(list, 0, 10);
        // After reset the count starts over, so the next scroll asks for page 1 again.
        listener.reset();
        listener.onScrolled(list, 0, 10);
        assertEquals(Arrays.asList(1, 2, 1), pages);
    }
}
