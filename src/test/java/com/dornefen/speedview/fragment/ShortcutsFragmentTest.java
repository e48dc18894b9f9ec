/*
 * Drives the main activity under Robolectric, opens the shortcuts screen from the drawer, and
 * checks the six shortcut buttons against fake installed apps and stored preferences. Helpers
 * install fake activities in the shadow package manager and write slot entries straight into
 * default shared preferences. They also run the picker activity by hand and feed its result back
 * to the main activity. Each test keeps one activity: openShortcuts builds it on the first call,
 * and later calls reopen the screen after a back press. Slot numbers passed to slot() run from 1,
 * while preference key suffixes run from 0, so slot 4 is stored under index 3.
 */
package com.dornefen.speedview.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.dornefen.speedview.R;
import com.dornefen.speedview.activity.MainActivity;
import com.dornefen.speedview.activity.ShortcutsList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

/** The shortcuts screen as the drawer opens it, with its picker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShortcutsFragmentTest {
    /**
     * Button ids in slot order; slot(n) reads entry n-1, so slot(1) is shortcut1.
     */
    private static final int[] SLOTS = {R.id.shortcut1, R.id.shortcut2, R.id.shortcut3,
            R.id.shortcut4, R.id.shortcut5, R.id.shortcut6};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences, holding the keys that storeSlot writes and the tests read back.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());
    /**
     * Null until the first openShortcuts call; pick uses it to pause and resume the activity
     * around the picker.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Runs the main looper's queued tasks, including any delayed by up to one second, so posted UI
     * work is done before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void openShortcuts() {
        // The activity is built once per test, so a second call after onBackPressed reopens the
        // screen on the same activity and shows what was kept.
        if (activity == null) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            idle();
        }
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // The fourth drawer row opens the shortcuts screen; getChildAt(3) needs at least four
        // laid-out rows.
        drawer.performItemClick(drawer.getChildAt(3), 3, 3);
        idle();
    }

    private Button slot(int number) {
        // Number 0 or 7 falls outside SLOTS and throws ArrayIndexOutOfBoundsException.
        return activity.findViewById(SLOTS[number - 1]);
    }

    private ComponentName install(String packageName, String className, String label, IntentFilter filter)
            throws Exception {
        ComponentName component = new ComponentName(packageName, className);
        // The returned info is the package manager's record, so setting its label here changes the
        // name the picker lists.
        ActivityInfo info = packages.addActivityIfNotPresent(component);
        info.nonLocalizedLabel = label;
        packages.addIntentFilterForActivity(component, filter);
        return component;
    }

    private ComponentName installLauncherApp(String packageName, String label) throws Exception {
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The class name is derived from the package, e.g. "org.example.tracks" gives
        // "org.example.tracks.Main".
        return install(packageName, packageName + ".Main", label, launcher);
    }

    /** Runs the picker that the screen started, as Android would, picks the row and hands back its result. */
    private void pick(String label) {
        // Takes the oldest pending start-for-result; if nothing was started it returns null and
        // the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ShortcutsList.class.getName(), started.intent.getComponent().getClassName());
        // Pausing mirrors the main activity leaving the foreground while the picker runs; resume
        // follows once the result is in.
        controller.pause();
        ShortcutsList picker = Robolectric.buildActivity(ShortcutsList.class, started.intent).setup().get();
        ListView rows = picker.getListView();
        int position = 0;
        // Linear search on each row's toString; a label that is not listed runs past the end and
        // throws from getItem.
        while (!label.equals(rows.getAdapter().getItem(position).toString())) {
            position++;
        }
        // The row view comes from the adapter directly, not from laid-out children of the list.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        // The picker must finish itself once a row is chosen, or its result would not be final.
        assertTrue(picker.isFinishing());
        // Delivers the picker's own result code and intent as the main activity's
        // onActivityResult.
        shadowOf(activity).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        controller.resume();
        idle();
    }

    /**
     * Storing first-setup as false keeps the Maps and Phone defaults from being placed; each entry
     * is a view intent whose package is the title, serialised with toUri(0).
     */
    private void storeSlot(int index, String title) {
        prefs.edit().putBoolean(app.getString(R.string.pref_first_setup), false)
                .putString(app.getString(R.string.pref_shortcut_title) + index, title)
                .putString(app.getString(R.string.pref_shortcut_data) + index,
                        new Intent(Intent.ACTION_VIEW).setPackage(title).toUri(0)).commit();
    }

    @Test
    public void pickedAppFillsTheSlotLaunchesAndIsRestoredWithItsIcon() throws Exception {
        installLauncherApp("org.example.notes", "Notes");
        ComponentName tracks = installLauncherApp("org.example.tracks", "Tracks");
        packages.addActivityIcon(tracks, new BitmapDrawable(app.getResources(),
                Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));
        openShortcuts();
        assertTrue(slot(1).getText().toString().isEmpty());

        slot(1).performClick();
        // Picking is two-level: the applications category first, then the app itself, each run
        // through the picker.
        pick(app.getString(R.string.applications));
        pick("Tracks");
        assertEquals("Tracks", slot(1).getText().toString());
        assertEquals(View.VISIBLE, slot(3).getVisibility());
        assertEquals(View.INVISIBLE, slot(4).getVisibility());

        slot(1).performClick();
        assertEquals(tracks, shadowOf(activity).getNextStartedActivity().getComponent());

        // Leaving and reopening the screen makes the slot show what was kept, not what was just
        // set.
        activity.onBackPressed();
        idle();
        openShortcuts();
        assertEquals("Tracks", slot(1).getText().toString());
        // The 96-pixel bitmap must come back at the system app icon size; index 1 of the compound
        // drawables is the top one.
        int iconSize = (int) app.getResources().getDimension(android.R.dimen.app_icon_size);
        assertEquals(iconSize, slot(1).getCompoundDrawables()[1].getIntrinsicWidth());
        slot(1).performClick();
        assertEquals(tracks, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void shortcutIconResourceIsTakenFromItsOwnPackage() throws Exception {
        // An activity that answers ACTION_CREATE_SHORTCUT, so picking it starts it for a result
        // instead of filling the slot directly.
        ComponentName bookmarks = install("org.example.bookmarks", "org.example.bookmarks.Create", "Bookmarks",
                new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
        // Any id works as long as getIdentifier and getDrawable below agree on it.
        final int iconId = 0x7f990001;
        final BitmapDrawable icon = new BitmapDrawable(app.getResources(),
                Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        // That app's resources, where its own id names its own icon.
        ShadowPackageManager.resources.put(bookmarks.getPackageName(), new Resources(app.getAssets(),
                app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String packageName) {
                // Any other name gives 0, the not-found result of getIdentifier.
                return "org.example.bookmarks:drawable/star".equals(name) ? iconId : 0;
            }

            @Override
            public Drawable getDrawable(int id, Resources.Theme theme) {
                // Other ids fail, so a lookup by the wrong id cannot return this icon.
                if (id != iconId) throw new NotFoundException();
                return icon;
            }
        });
        openShortcuts();
        slot(1).performClick();
        pick("Bookmarks");
        ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        // Choosing the bookmarks activity starts it for result rather than filling slot 1.
        assertEquals(bookmarks, create.intent.getComponent());
        Intent.ShortcutIconResource star = new Intent.ShortcutIconResource();
        star.packageName = bookmarks.getPackageName();
        star.resourceName = "org.example.bookmarks:drawable/star";
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW))
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Home page")
                .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, star));
        idle();
        assertEquals("Home page", slot(1).getText().toString());
        // assertSame proves the drawable came from the bookmarks package's own Resources and not
        // from the app's.
        assertSame(icon, slot(1).getCompoundDrawables()[1]);
    }

    @Test
    public void filledSlotsRevealTheNextOneAndDeleteHidesTheEmptyTail() {
        // Fills preference indices 0 to 3, which show as slots 1 to 4.
        for (int index = 0; index < 4; index++) {
            storeSlot(index, "org.example.app" + index);
        }
        openShortcuts();
        assertEquals("org.example.app3", slot(4).getText().toString());
        // Slot 5 is the first empty slot and is shown; slot 6 after it stays hidden.
        assertEquals(View.VISIBLE, slot(5).getVisibility());
        assertEquals(View.INVISIBLE, slot(6).getVisibility());

        // A long press on a filled slot opens a list dialog whose first item is delete.
        slot(4).performLongClick();
        assertEquals(app.getString(R.string.delete_shortcut), ShadowAlertDialog.getLatestAlertDialog()
                .getListView().getAdapter().getItem(0).toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        // Deleting slot 4 clears both its tag and its stored title at index 3.
        assertNull(slot(4).getTag());
        assertNull(prefs.getString(app.getString(R.string.pref_shortcut_title) + 3, null));
        // Slot 4 is now the first empty slot and stays visible, while slot 5 is hidden again.
        assertEquals(View.VISIBLE, slot(4).getVisibility());
        assertEquals(View.INVISIBLE, slot(5).getVisibility());

        // A long press on an empty slot acts as a tap: the picker opens.
        slot(5).performLongClick();
        assertEquals(ShortcutsList.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void firstUsePlacesMapsAndPhoneAndResetClearsTheRest() throws Exception {
        // No first-setup flag is stored, so opening the screen places the defaults: Maps in slot 1
        // and Phone in slot 2.
        install("com.google.android.apps.maps", "com.google.android.maps.MapsActivity", "Maps",
                new IntentFilter(Intent.ACTION_VIEW));
        install("org.example.dialer", "org.example.dialer.Dial", "Dialer", new IntentFilter(Intent.ACTION_DIAL));
        openShortcuts();
        assertEquals(app.getString(R.string.maps), slot(1).getText().toString());
        assertEquals(app.getString(R.string.phone), slot(2).getText().toString());
        slot(2).performClick();
        // The Phone slot launches the activity that answers ACTION_DIAL.
        assertEquals("org.example.dialer.Dial", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onBackPressed();
        idle();
        // Indices 2 and 3 fill slots 3 and 4, so slot 5 becomes the visible empty slot.
        storeSlot(2, "org.example.app2");
        storeSlot(3, "org.example.app3");
        openShortcuts();
        assertEquals(View.VISIBLE, slot(5).getVisibility());

        activity.findViewById(R.id.more_button).performClick();
        // performIdentifierAction returns true only if the reset item was handled.
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.reset_shortcuts, 0));
        // Reset puts the Maps default back in slot 1, clears slot 3, and hides slots 4 to 6.
        assertEquals(app.getString(R.string.maps), slot(1).getText().toString());
        assertNull(slot(3).getTag());
        for (int number = 4; number <= 6; number++) {
            assertEquals(View.INVISIBLE, slot(number).getVisibility());
        }
        activity.onBackPressed();
        idle();
        // Once the screen is left, the stored entries agree: index 2 is gone and index 0 holds the
        // Maps title.
        assertNull(prefs.getString(app.getString(R.string.pref_shortcut_title) + 2, null));
        assertEquals(app.getString(R.string.maps), prefs.getString(app.getString(R.string.pref_shortcut_title) + 0, null));
    }
}
