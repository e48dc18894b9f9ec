/*
 * Drives MainActivity and its fragments under Robolectric through the screen's own views. Each
 * test writes preferences first and then calls launch, so the activity is created with them. Fixes
 * reach the screen in two ways: startedService builds the BackgroundService that MainActivity
 * asked for and returns the location shadow, whose simulated fixes go to that service.
 * sendLocationUpdate skips the service and broadcasts the update locally. Results are read back
 * from text views, from the texts a view draws onto a recording Canvas, from the resource an icon
 * was created from, and from the saved preferences.
 */
package com.dornefen.speedview.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.dornefen.speedview.R;
import com.dornefen.speedview.fragment.AdvancedFragment;
import com.dornefen.speedview.fragment.HUDFragment;
import com.dornefen.speedview.fragment.MainFragment;
import com.dornefen.speedview.service.BackgroundService;
import com.dornefen.speedview.view.GraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The speedometer, drawer, advanced and HUD screens, as MainActivity joins them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Each launch replaces this field, and every helper reads the latest activity.
     */
    private MainActivity activity;

    private void launch(String units) {
        // Units are stored as string codes, where these tests show "0" as mph and "1" as kph.
        // commit writes them synchronously before the activity is built.
        prefs.edit().putString(app.getString(R.string.pref_speed_units), units).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        // One second of looper time lets fragment transactions, broadcasts and short animations
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Idles through the frames of a drawer slide, drawing each as the renderer would. */
    private void drawFrames() {
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms give about 0.96 s of slide. One canvas is reused because only the
        // drawing side effects matter.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(canvas);
        }
    }

    /**
     * The result is cast to whatever type the caller assigns it to, so a wrong type fails there
     * with ClassCastException.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private Fragment shown() {
        // content_frame holds whichever screen fragment is current.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void openDrawerItem(int position) {
        ListView list = view(R.id.left_drawer);
        // getChildAt counts only laid-out rows, so the position must be one the drawer list has on
        // screen. The row id passed is the position itself.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    private static void clickMenuItem(int id) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // performIdentifierAction returns false when no item has that id, and the assertion
        // catches that.
        assertTrue(menu.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    /** The service that MainActivity started, created as Android would. */
    private ShadowLocationManager startedService() {
        // Started services are taken from a queue, so this consumes MainActivity's start request.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
        // Creating the service and sending one start command (flags 0, startId 1) lets it register
        // with the location manager whose shadow is returned.
        Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);
        return shadowOf((LocationManager) app.getSystemService(app.LOCATION_SERVICE));
    }

    /**
     * Speed is in m/s, bearing in degrees and time in milliseconds.
     */
    private static Location fix(float speed, float bearing, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setSpeed(speed);
        location.setBearing(bearing);
        location.setTime(time);
        return location;
    }

    private static void sendLocationUpdate(float speed) {
        // The action and extra keys must match the ones the fragments' receivers read.
        Intent update = new Intent("Location Update").putExtra("Speed", speed).putExtra("Bearing", 0f);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(update);
        idle();
    }

    /** The texts a view draws; a text drawn left of the origin is marked as mirrored. */
    private static List<String> drawn(View view) {
        final List<String> texts = new ArrayList<>();
        // Only the drawText(String, float, float, Paint) overload is overridden, so text drawn
        // through other overloads is not recorded.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // A negative x is the sign the text was drawn through a horizontally flipped
                // canvas.
                texts.add(x < 0 ? "mirrored " + text : text);
            }
        };
        view.draw(canvas);
        return texts;
    }

    private int iconOf(int id) {
        // The shadow remembers the resource id the drawable was created from, so icons compare as
        // R.drawable values.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void speedometerShowsServiceFixesUntilGpsIsTurnedOff() {
        // 1000 m stored as the distance shows as 1.00 in kph mode.
        prefs.edit().putFloat("Distance", 1000f).commit();
        launch("1");
        View speedometer = view(R.id.speedometer_view);
        assertEquals(app.getString(R.string.searching_for_gps), ((TextView) view(R.id.status_message)).getText().toString());
        assertTrue(drawn(speedometer).contains("NO FIX"));
        assertTrue(view(R.id.search_layout).isShown());
        assertFalse(view(R.id.bottom_panel).isShown());

        ShadowLocationManager gps = startedService();
        // 10 m/s times 3.6 gives 36 kph, a bearing of 90 degrees reads as E, and the stored 1000 m
        // gives 1.00.
        gps.simulateLocation(fix(10f, 90f, 1000));
        idle();
        assertEquals(List.of("E", "36", "K P H", "1.00"), drawn(speedometer));
        assertEquals("36", ((TextView) view(R.id.left_gauge_value)).getText().toString());
        assertEquals(View.GONE, view(R.id.search_layout).getVisibility());
        assertTrue(view(R.id.bottom_panel).isShown());

        // Turning the provider off through the shadow notifies the service's listener, and the
        // screen drops back to NO FIX.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        assertTrue(drawn(speedometer).contains("NO FIX"));
        assertEquals(app.getString(R.string.location_is_disabled), ((TextView) view(R.id.status_message)).getText().toString());
        assertEquals(R.drawable.ic_warning_on, iconOf(R.id.loader_icon));
        view(R.id.search_layout).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void clockFollowsThe12Or24HourSetting() {
        // With the system setting at 24 the hour is the hour of the day and the am/pm view is
        // hidden.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        launch("0");
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)),
                ((TextView) view(R.id.time_hours)).getText().toString());
        assertEquals(View.GONE, view(R.id.time_period).getVisibility());

        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        launch("0");
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR);
        // The 12-hour clock shows hour 0 as 12.
        assertEquals(String.valueOf(hour == 0 ? 12 : hour), ((TextView) view(R.id.time_hours)).getText().toString());
        assertEquals(now.get(Calendar.AM_PM) == Calendar.AM ? "am" : "pm",
                ((TextView) view(R.id.time_period)).getText().toString());
    }

    @Test
    public void batteryIconFollowsLevelBandsAndCharging() {
        launch("0");
        // Each row is a level percent, its discharging icon and its charging icon. The rows pin
        // each edge, such as 5 showing empty but 6 the 20 icon, and 95 showing 90 but 96 full.
        int[][] bands = {
                {5, R.drawable.ic_battery_empty, R.drawable.ic_battery_empty_ch},
                {6, R.drawable.ic_battery_20, R.drawable.ic_battery_20_ch},
                {19, R.drawable.ic_battery_20, R.drawable.ic_battery_20_ch},
                {20, R.drawable.ic_battery_30, R.drawable.ic_battery_30_ch},
                {30, R.drawable.ic_battery_50, R.drawable.ic_battery_50_ch},
                {49, R.drawable.ic_battery_50, R.drawable.ic_battery_50_ch},
                {50, R.drawable.ic_battery_60, R.drawable.ic_battery_60_ch},
                {60, R.drawable.ic_battery_80, R.drawable.ic_battery_80_ch},
                {80, R.drawable.ic_battery_90, R.drawable.ic_battery_90_ch},
                {95, R.drawable.ic_battery_90, R.drawable.ic_battery_90_ch},
                {96, R.drawable.ic_battery_full, R.drawable.ic_battery_full_ch},
        };
        int[] charging = {BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_STATUS_FULL};
        for (int[] band : bands) {
            // Even levels test CHARGING and odd levels test FULL, so both non-discharging statuses
            // must give the _ch icon. For example, level 5 is sent as FULL and level 6 as
            // CHARGING.
            for (int status : new int[]{BatteryManager.BATTERY_STATUS_DISCHARGING, charging[band[0] % 2]}) {
                // Level and scale of 200 check that the percentage is taken of the scale.
                app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                        .putExtra(BatteryManager.EXTRA_LEVEL, band[0] * 2)
                        .putExtra(BatteryManager.EXTRA_SCALE, 200)
                        .putExtra(BatteryManager.EXTRA_STATUS, status));
                idle();
                int expected = status == BatteryManager.BATTERY_STATUS_DISCHARGING ? band[1] : band[2];
                assertEquals("level " + band[0] + " status " + status, expected, iconOf(R.id.battery_icon));
            }
        }
    }

    @Test
    public void drawerOpensScreensTogglesSettingsAndClearsData() {
        // These totals and the graph pointer are seeded so the later clear has non-zero values to
        // reset.
        prefs.edit().putFloat("Distance", 5000f).putLong("Total Time", 90000).putLong("Stopped Time", 30000)
                .putInt(app.getString(R.string.pref_graph_array_pt), 7).commit();
        launch("0");
        DrawerLayout drawer = view(R.id.drawer_layout);
        ListView list = view(R.id.left_drawer);
        view(R.id.main_menu).performClick();
        drawFrames();
        assertTrue(drawer.isDrawerOpen(list));
        assertEquals("v.1.0", ((TextView) view(R.id.app_version)).getText().toString());

        // Item 1 is the advanced screen, and the drawer stays locked closed while it is shown.
        openDrawerItem(1);
        drawFrames();
        assertTrue(shown() instanceof AdvancedFragment);
        assertFalse(drawer.isDrawerOpen(list));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(list));
        activity.onBackPressed();
        idle();
        assertTrue(shown() instanceof MainFragment);
        openDrawerItem(3);
        // Item 3 opens the shortcuts screen, which is matched by class name.
        assertEquals("ShortcutsFragment", shown().getClass().getSimpleName());
        activity.onBackPressed();
        idle();

        ImageButton log = view(R.id.log_button);
        log.performClick();
        assertTrue(prefs.getBoolean(app.getString(R.string.pref_track_logging), false));
        assertEquals(R.drawable.ic_log_active, shadowOf(log.getDrawable()).getCreatedFromResId());
        view(R.id.warn_button).performClick();
        assertTrue(prefs.getBoolean(app.getString(R.string.pref_speed_warning), false));
        view(R.id.bg_button).performClick();
        view(R.id.bg_button).performClick();
        assertFalse(prefs.getBoolean(app.getString(R.string.pref_background_mode), true));
        assertEquals(R.drawable.ic_bg, iconOf(R.id.bg_button));

        view(R.id.settings_button).performClick();
        idle();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Earlier start requests are dropped so the next started service checked below comes from
        // the clear action.
        shadowOf(app).clearStartedServices();
        view(R.id.more_button).performClick();
        clickMenuItem(R.id.clear_all_data);
        for (String total : new String[]{"Distance", "Max Speed", "Moving Average", "Overall Average"}) {
            // The default of -1 means a removed key would fail, so clearing must write zeros
            // rather than delete the totals.
            assertEquals(total, 0f, prefs.getFloat(total, -1), 0f);
        }
        for (String time : new String[]{"Moving Time", "Total Time", "Stopped Time"}) {
            assertEquals(time, 0L, prefs.getLong(time, -1));
        }
        assertEquals(0, prefs.getInt(app.getString(R.string.pref_graph_array_pt), -1));
        // Unlike the totals, the graph hex string is removed outright.
        assertNull(prefs.getString(app.getString(R.string.pref_graph_hex_str), null));
        // Clearing stops the service and then starts it again.
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void advancedScreenShowsTotalsKeepsTheGraphAndAnswersItsMenu() {
        // 1609.344 m is one mile, giving 1.00 mi. 10 m/s is about 22.4 mph, giving 22. 3725000 ms
        // is 1 h 2 min 5 s, giving 01:02:05. 125000 ms has no hour part, giving 02:05.
        prefs.edit().putFloat("Distance", 1609.344f).putFloat("Moving Average", 10f)
                .putLong("Total Time", 3725000).putLong("Moving Time", 125000).putLong("Stopped Time", 3600000).commit();
        launch("0");
        openDrawerItem(1);
        assertEquals("1.00 mi", ((TextView) view(R.id.total_distance)).getText().toString());
        assertEquals("22 mph", ((TextView) view(R.id.moving_average)).getText().toString());
        assertEquals("01:02:05", ((TextView) view(R.id.total_time)).getText().toString());
        assertEquals("02:05", ((TextView) view(R.id.moving_time)).getText().toString());
        assertEquals("100", ((TextView) view(R.id.graph_scale_text)).getText().toString());

        // One sample moves the pointer to 1, and 44 mph fits under a scale of 50.
        sendLocationUpdate(20f); // 44 mph
        GraphView graph = view(R.id.graph_view);
        assertEquals(1, graph.getArrayPointer());
        assertEquals("50", ((TextView) view(R.id.graph_scale_text)).getText().toString());
        // 111 mph raises the scale to 200.
        sendLocationUpdate(50f); // 111 mph
        assertEquals("200", ((TextView) view(R.id.graph_scale_text)).getText().toString());

        view(R.id.back_button).performClick();
        idle();
        assertTrue(shown() instanceof MainFragment);
        openDrawerItem(1);
        graph = view(R.id.graph_view);
        // The samples outlive leaving the screen. Each is one byte of whole mph in hex: 0x2c is
        // 44, 0x6f is 111, and the unused slot after them is 00.
        assertEquals(2, graph.getArrayPointer());
        assertTrue(graph.getHexArray().startsWith("2c6f00"));

        view(R.id.more_button).performClick();
        clickMenuItem(R.id.export_gpx_file);
        assertEquals("Export GPX file -- Work in progress", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void volumeKeysMoveTheGraphTestSpeedByHalfAUnit() {
        launch("1");
        // The speedometer has no graph: the key is left to the system volume.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        openDrawerItem(1);
        for (int i = 0; i < 3; i++) {
            // On the graph screen the key is consumed, so onKeyDown returns true.
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        }
        for (int i = 0; i < 4; i++) {
            // In kph the steps are 1.8, 3.6, 5.4, 3.6, 1.8, 0 and -1.8. The stored 01, 03 and 05
            // show the fraction is dropped, not rounded.
            activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        }
        // 0.5, 1.0, 1.5, 1.0, 0.5, 0 and -0.5 m/s in kph; a sample below zero is saved as 00
        assertTrue(((GraphView) view(R.id.graph_view)).getHexArray().startsWith("0103050301000000"));
    }

    @Test
    public void hudShowsDashesThenTheSpeedMirroredOrPlain() {
        launch("1");
        // A tap on the speedometer opens the HUD because the HUD setting is on by default.
        view(R.id.speedometer_view).performClick();
        idle();
        assertTrue(shown() instanceof HUDFragment);
        View hud = view(R.id.hud_view);
        // Before any update the HUD draws dashes, already mirrored.
        assertEquals(List.of("mirrored ---"), drawn(hud));
        sendLocationUpdate(10f);
        // 10 m/s in kph is 36.
        assertEquals(List.of("mirrored 36"), drawn(hud));

        // With the HUD setting off the drawer offers the plain zoom view.
        prefs.edit().putBoolean(app.getString(R.string.pref_hud_view), false).commit();
        // The relaunch uses mph, so the same 10 m/s becomes 22 at the end.
        launch("0");
        ListView list = view(R.id.left_drawer);
        // With the HUD setting off, drawer row 2 is labelled as the zoom view.
        assertEquals(app.getString(R.string.zoom_view),
                ((TextView) list.getChildAt(2).findViewById(R.id.drawer_item_name)).getText().toString());
        openDrawerItem(2);
        sendLocationUpdate(10f);
        // Unmirrored text confirms the zoom view draws plainly, and 10 m/s is about 22.4 mph.
        assertEquals(List.of("22"), drawn(view(R.id.hud_view)));
    }
}
