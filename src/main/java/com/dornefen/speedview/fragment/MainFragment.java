/*
 * Drives the main speedometer screen: current speed and distance, a clock, a battery icon, and
 * gauges for maximum and overall average speed. onStart reads the orientation and units, fills the
 * views from shared preferences, and in portrait shows a spinning "searching" panel. It then
 * registers three receivers: a local one for location and provider broadcasts, the system minute
 * tick, and battery changes. The first location fix hides the search panel and animates the bottom
 * gauges in, while a provider-disabled broadcast swaps in a warning that opens the location
 * settings. onStop unregisters all three receivers and clears the handler.
 */
package com.dornefen.speedview.fragment;

import static android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornefen.speedview.Constants;
import com.dornefen.speedview.R;
import com.dornefen.speedview.util.HelperUtils;
import com.dornefen.speedview.view.SpeedometerView;

import java.util.Calendar;

public class MainFragment extends Fragment
        implements View.OnClickListener {
    private static final String LOG_TAG = "MainFragment";
    private OnUserInteractionListener callback;
    private SharedPreferences sharedPrefs;
    /**
     * Bound to the main looper; onStop removes every callback and message queued on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TickReceiver tickReceiver;
    private BatteryReceiver batteryReceiver;
    private LocationReceiver locationReceiver;
    private ImageButton mainMenu;
    private LinearLayout timeLayout;
    private TextView timeHours, timeMinutes, timePeriod;
    private ImageView batteryIcon;
    private SpeedometerView speedometerView;
    private LinearLayout searchLayout;
    private ImageView loaderIcon;
    private TextView statusMessage;
    private LinearLayout bottomPanel;
    private LinearLayout leftGaugeView;
    private TextView leftGaugeType, leftGaugeValue;
    private ImageView warningIcon;
    private LinearLayout rightGaugeView;
    private TextView rightGaugeType, rightGaugeValue;
    /**
     * Both are re-read in every onStart; orientation decides whether showUI reveals the clock and
     * search panel, and displayUnits is passed to the speedometer and the gauge formatting.
     */
    private int orientation, displayUnits;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Handle callbacks from OnUserInteractionListener interface
        // to communicate with the parent activity:
        // This makes sure that the host activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            // The cast fails when the host does not implement the interface; it is rethrown with a
            // message that names the host.
            callback = (OnUserInteractionListener) context;
        } catch (ClassCastException e) {
            // The hosting activity doesn't implement the interface,
            // throw exception
            throw new ClassCastException(context.toString()
                    + " must implement OnUserInteractionListener");
        }
    }

    /** Callback interface that all activities using this fragment must implement. */
    public interface OnUserInteractionListener {
        /**
         * Called when the main menu button is tapped.
         */
        void onMenuItemPressed();
        /**
         * Called when the speedometer itself is tapped.
         */
        void onHudModeTriggered();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialize globally accessible variables
        locationReceiver = new LocationReceiver();
        tickReceiver = new TickReceiver();
        batteryReceiver = new BatteryReceiver();
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.main_fragment, container, false);

        mainMenu = layout.findViewById(R.id.main_menu);
        mainMenu.setOnClickListener(this);
        timeLayout = layout.findViewById(R.id.time_layout);
        timeHours = layout.findViewById(R.id.time_hours);
        timeMinutes = layout.findViewById(R.id.time_minutes);
        timePeriod = layout.findViewById(R.id.time_period);
        batteryIcon = layout.findViewById(R.id.battery_icon);
        speedometerView = layout.findViewById(R.id.speedometer_view);
        speedometerView.setOnClickListener(this);
        searchLayout = layout.findViewById(R.id.search_layout);
        loaderIcon = layout.findViewById(R.id.loader_icon);
        statusMessage = layout.findViewById(R.id.status_message);
        bottomPanel = layout.findViewById(R.id.bottom_panel);
        leftGaugeView = layout.findViewById(R.id.left_gauge_view);
        leftGaugeView.setOnClickListener(this);
        leftGaugeType = layout.findViewById(R.id.left_gauge_type);
        leftGaugeValue = layout.findViewById(R.id.left_gauge_value);
        warningIcon = layout.findViewById(R.id.warning_icon);
        warningIcon.setOnClickListener(this);
        rightGaugeView = layout.findViewById(R.id.right_gauge_view);
        rightGaugeView.setOnClickListener(this);
        rightGaugeType = layout.findViewById(R.id.right_gauge_type);
        rightGaugeValue = layout.findViewById(R.id.right_gauge_value);

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();

        orientation = getResources().getConfiguration().orientation;

        // Read the user's choice of unit of measurement
        displayUnits =  Integer.parseInt(sharedPrefs.getString(
                getString(R.string.pref_speed_units),"0"));
        speedometerView.setUnits(displayUnits);

        // The views are filled before the receivers are registered, so the clock and gauges show
        // stored values instead of waiting for the first tick or fix.
        populateViewsWithData();
        showUI();

        // Register to receive location change updates as
        // android intent broadcasts:
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Location Update");
        intentFilter.addAction("Provider Enabled");
        intentFilter.addAction("Provider Disabled");
        LocalBroadcastManager
                .getInstance(getActivity())
                .registerReceiver(locationReceiver, intentFilter);
        // Register to receive TIME_TICK intent for updating system clock:
        getActivity().registerReceiver(tickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        // Register to receive ACTION_BATTERY_CHANGED intent for updating battery level:
        getActivity().registerReceiver(batteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onStop() {
        super.onStop();

        LocalBroadcastManager
                .getInstance(getActivity())
                .unregisterReceiver(locationReceiver);
        // Both system receivers must be unregistered from the same activity they were registered
        // with in onStart.
        getActivity().unregisterReceiver(tickReceiver);
        getActivity().unregisterReceiver(batteryReceiver);

        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.main_menu:
                callback.onMenuItemPressed();
                break;
            case R.id.speedometer_view:
                callback.onHudModeTriggered();
                break;
        }
    }

    private void populateViewsWithData() {
        updateClock();
        updateUI();
    }

    private void updateUI() {
        float distance = sharedPrefs.getFloat("Distance", 0);
        float maxSpeed = sharedPrefs.getFloat("Max Speed", 0);
        long movingTime = sharedPrefs.getLong("Moving Time", 0);
        long totalTime = sharedPrefs.getLong("Total Time", 0);
        long stoppedTime = sharedPrefs.getLong("Stopped Time", 0);
        float movingAverage = sharedPrefs.getFloat("Moving Average", 0);
        float overallAverage = sharedPrefs.getFloat("Overall Average", 0);

        // Distance goes to the speedometer, the left gauge shows maximum speed, and the right
        // gauge shows the overall average.
        speedometerView.updateDistance(distance);

        leftGaugeType.setText(getString(R.string.max_speed));
        leftGaugeValue.setText(HelperUtils.getSpeedString(maxSpeed, displayUnits, false));

        rightGaugeType.setText(getString(R.string.avg_speed));
        rightGaugeValue.setText(HelperUtils.getSpeedString(overallAverage,
                displayUnits, false));
    }

    private void showUI() {
        Log.i(LOG_TAG, "showUI()");
        mainMenu.setVisibility(View.VISIBLE);
        batteryIcon.setVisibility(View.VISIBLE);
        // Only portrait shows the clock and the searching panel; in landscape those views keep the
        // visibility that the layout gives them.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            timeLayout.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.VISIBLE);

            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_infinite);
            loaderIcon.setImageResource(R.drawable.ic_loader);
            loaderIcon.startAnimation(animation);
            statusMessage.setText(R.string.searching_for_gps);
        }
    }

    private void updateClock() {
        Calendar calendar = Calendar.getInstance();

        // In 12-hour mode 13:05 shows "1" "05" "pm", and 00:30 shows "12" "30" "am".
        if (!DateFormat.is24HourFormat(getActivity())) {
            // Calendar.HOUR is 0 at noon and midnight; a 12-hour clock shows 12
            int hour = calendar.get(Calendar.HOUR);
            timeHours.setText(String.valueOf(hour == 0 ? 12 : hour));
            timePeriod.setVisibility(View.VISIBLE);
            if (calendar.get(Calendar.AM_PM) == Calendar.AM)
                timePeriod.setText("am");
            else
                timePeriod.setText("pm");
        } else {
            // In 24-hour mode the hour is not padded, so 07:05 shows "7" "05", and the am/pm view
            // is removed from the layout.
            timeHours.setText(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
            timePeriod.setVisibility(View.GONE);
        }

        // %02d pads single-digit minutes, so 5 shows as "05".
        @SuppressLint("DefaultLocale")
        String minutes = String.format("%02d", calendar.get(Calendar.MINUTE));
        timeMinutes.setText(minutes);
    }

    /**
     * The view is made visible and set to the start alpha before animating, so a view that was
     * hidden fades in from that value; the duration is in milliseconds.
     */
    private void animateFade(View view, float start, float end, int duration) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(start);
        view.animate().alpha(end).setDuration(duration);
    }

    /**
     * As with animateFade, the start scale is applied first, so the view grows from that size to
     * the end size on both axes.
     */
    private void animateScale(View view, float start, float end, int duration) {
        view.setVisibility(View.VISIBLE);
        view.setScaleX(start);
        view.setScaleY(start);
        view.animate().scaleX(end).scaleY(end).setDuration(duration);
    }

    // Create receiver to update the system clock every minute.
    private class TickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateClock();
        }
    }

    // Create receiver to get battery status information
    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If the extra is absent, status is -1; only CHARGING or FULL count as charging, so
            // the icon uses its charging variant in those two states.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;

            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // Integer percentage: a level of 45 on a scale of 100 gives 45, which falls in the 30
            // to 49 band and picks the 50 icon.
            int percent = (level * 100) / scale;

            // The bands are 0-5 empty, 6-19 the 20 icon, 20-29, 30-49, 50-59, 60-79, 80-95 the 90
            // icon, and anything else, including above 95, the full icon.
            if (percent >= 0 && percent <= 5)
                batteryIcon.setImageResource(isCharging ?
                        R.drawable.ic_battery_empty_ch : R.drawable.ic_battery_empty);
            else if (percent > 5 && percent < 20)
                batteryIcon.setImageResource(isCharging ?
                        R.drawable.ic_battery_20_ch : R.drawable.ic_battery_20);
            else if (percent >= 20 && percent < 30)
                batteryIcon.setImageResource(isCharging ?
                        R.drawable.ic_battery_30_ch : R.drawable.ic_battery_30);
            else if (percent >= 30 && percent < 50)
                batteryIcon.setImageResource(isCharging ?
                        R.drawable.ic_battery_50_ch : R.drawable.ic_battery_50);
            else if (percent >= 50 && percent < 60)
                batteryIcon.setImageResource(isCharging ?
                        R.drawable.ic_battery_60_ch : R.drawable.ic_battery_60);
            else if (percent >= 60 && percent < 80)
                batteryIcon.setImageResource(isCharging ?
                        R.drawable.ic_battery_80_ch : R.drawable.ic_battery_80);
            else if (percent >= 80 && percent <= 95)
                batteryIcon.setImageResource(isCharging ?
                        R.drawable.ic_battery_90_ch : R.drawable.ic_battery_90);
            else
                batteryIcon.setImageResource(isCharging ?
                        R.drawable.ic_battery_full_ch : R.drawable.ic_battery_full);
        }
    }

    // Receiver for locally broadcast location and provider state updates.
    private class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "Location Update":
                    Bundle extras = intent.getExtras();
                    // Missing "Speed" or "Bearing" extras read as 0.
                    float speed = extras.getFloat("Speed");
                    float bearing = extras.getFloat("Bearing");

                    speedometerView.updateSpeed(speed, bearing);
                    updateUI();

                    Log.i(LOG_TAG, "isShown: " + searchLayout.isShown());
                    // isShown is true only while the panel and all its ancestors are visible, so
                    // the reveal runs once per search phase: after it, the panel is gone and later
                    // updates skip this block.
                    if (searchLayout.isShown()) {
                        loaderIcon.clearAnimation();
                        searchLayout.setVisibility(View.GONE);
                        animateFade(bottomPanel, 0, 1, 500);
                        animateScale(leftGaugeValue, 0, 1, 500);
                        animateScale(rightGaugeValue, 0, 1, 500);
                    }
                    break;
                case "Provider Enabled":
                    // Back to searching, as on start, until the next fix.
                    showUI();
                    break;
                case "Provider Disabled":
                    // Passes SPEED_NA in place of a speed reading.
                    speedometerView.updateSpeed(Constants.SPEED_NA, 0);
                    loaderIcon.setImageResource(R.drawable.ic_warning_on);
                    loaderIcon.clearAnimation();
                    statusMessage.setText(R.string.location_is_disabled);
                    searchLayout.setVisibility(View.VISIBLE);
                    // Tapping the panel opens the system location settings so the user can turn
                    // location back on.
                    searchLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent settings = new Intent(ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(settings);
                        }
                    });
                    break;
            }
        }
    }
}
