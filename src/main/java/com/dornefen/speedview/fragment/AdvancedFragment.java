/*
 * Shows trip statistics and a rolling speed graph, both refreshed by locally broadcast location
 * updates. In onStart it reads the unit choice and the saved graph state from the default shared
 * preferences and passes them to GraphView. It then fills the statistic fields and registers
 * LocationReceiver. Each "Location Update" broadcast feeds its speed to the graph, refreshes the
 * scale label and re-reads the statistics from preferences. In onStop the receiver is unregistered
 * and the graph's pointer and hex string are written back, so the next onStart restores the same
 * graph.
 */
package com.dornefen.speedview.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornefen.speedview.R;
import com.dornefen.speedview.util.HelperUtils;
import com.dornefen.speedview.view.GraphView;

public class AdvancedFragment extends Fragment
        implements View.OnClickListener {
    /**
     * Set in onAttach and used by onClick when the back button is tapped.
     */
    private OnUserInteractionListener callback;
    private SharedPreferences sharedPrefs;

    private ImageButton backButton, moreButton;
    private TextView distanceText, movingAvgText, overallAvgText;
    private TextView totalTimeText, movingTimeText, stoppedTimeText;
    private GraphView graphView;
    private TextView graphScaleText;

    /**
     * Created once in onCreate, registered in onStart and unregistered in onStop, so it delivers
     * updates only while the fragment is started.
     */
    private LocationReceiver locationReceiver;

    /**
     * Re-read in every onStart and passed to both GraphView and the HelperUtils formatters, so a
     * change of units shows after the fragment restarts.
     */
    private int units;

    private static final String LOG_TAG = "AdvancedFragment";

    public static AdvancedFragment newInstance() {
        return new AdvancedFragment();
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
        void onBackItemPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialize globally accessible variables
        locationReceiver = new LocationReceiver();
        // Holds both the settings read in onStart and the trip values read by updateUI.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.advanced_fragment, container, false);

        backButton = layout.findViewById(R.id.back_button);
        backButton.setOnClickListener(this);
        moreButton = layout.findViewById(R.id.more_button);
        moreButton.setOnClickListener(this);

        distanceText = layout.findViewById(R.id.total_distance);
        movingAvgText = layout.findViewById(R.id.moving_average);
        overallAvgText = layout.findViewById(R.id.overall_average);
        totalTimeText = layout.findViewById(R.id.total_time);
        movingTimeText = layout.findViewById(R.id.moving_time);
        stoppedTimeText = layout.findViewById(R.id.stopped_time);
        graphView = layout.findViewById(R.id.graph_view);
        graphScaleText = layout.findViewById(R.id.graph_scale_text);

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read the user's choice of unit of measurement
        units =  Integer.valueOf(sharedPrefs.getString(
                getString(R.string.pref_speed_units),"0"));
        graphView.setUnits(units);

        // The pointer and hex string restore what onStop saved, so the graph resumes where it
        // stopped; both must be set before the scale is read below.
        graphView.setArrayPointer(sharedPrefs.getInt(
                getString(R.string.pref_graph_array_pt), 0));

        String hexExtract = sharedPrefs.getString(
                getString(R.string.pref_graph_hex_str),null);
        // This is null until onStop has saved a graph for the first time.
        graphView.setHexArray(hexExtract);

        float scale = graphView.getGraphScale();

        // The label is 100 divided by the graph scale, truncated toward zero: a scale of 0.5 gives
        // "200" and a scale of 3 gives "33".
        String graphScale = String.valueOf((int) (100f / scale));
        graphScaleText.setText(graphScale);

        // The fields are set to "n/a" and then overwritten at once by updateUI.
        populateViewsWithData();
        showUI();

        // Register to receive location change updates as
        // android intent broadcasts:
        IntentFilter intentFilter = new IntentFilter();
        // The action string must match the sender's exactly; MainFragment listens for the same
        // literal.
        intentFilter.addAction("Location Update");
        LocalBroadcastManager
                .getInstance(getActivity())
                .registerReceiver(locationReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();

        LocalBroadcastManager
                .getInstance(getActivity())
                .unregisterReceiver(locationReceiver);

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(getString(R.string.pref_graph_array_pt), graphView.getArrayPointer());
        editor.putString(getString(R.string.pref_graph_hex_str), graphView.getHexArray());
        // apply() commits to memory at once and writes to disk in the background, so onStop does
        // not block on storage.
        editor.apply();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                callback.onBackItemPressed();
                break;
            case R.id.more_button:
                // The popup is anchored to the tapped button, and item taps go to
                // OnMenuItemClickListener.
                PopupMenu popup = new PopupMenu(getActivity(), view);
                popup.setOnMenuItemClickListener(new OnMenuItemClickListener());
                popup.inflate(R.menu.advanced_menu);
                popup.show();
                break;
            default:
                break;
        }
    }

    private void populateViewsWithData() {
        // Initialize view data (placeholders only)
        distanceText.setText("n/a");
        movingAvgText.setText("n/a");
        overallAvgText.setText("n/a");
        totalTimeText.setText("n/a");
        movingTimeText.setText("n/a");
        stoppedTimeText.setText("n/a");

        updateUI();
    }

    private void updateUI() {
        // Every key defaults to 0, so before any trip data exists the fields show zero in the
        // chosen units.
        float distance = sharedPrefs.getFloat("Distance", 0);
        long movingTime = sharedPrefs.getLong("Moving Time", 0);
        long totalTime = sharedPrefs.getLong("Total Time", 0);
        long stoppedTime = sharedPrefs.getLong("Stopped Time", 0);
        float movingAverage = sharedPrefs.getFloat("Moving Average", 0);
        float overallAverage = sharedPrefs.getFloat("Overall Average", 0);

        distanceText.setText(HelperUtils.getDistanceString(distance, units, true));
        movingAvgText.setText(HelperUtils.getSpeedString(movingAverage, units, true));
        overallAvgText.setText(HelperUtils.getSpeedString(overallAverage, units, true));
        totalTimeText.setText(HelperUtils.getElapsedTimeString(totalTime));
        movingTimeText.setText(HelperUtils.getElapsedTimeString(movingTime));
        stoppedTimeText.setText(HelperUtils.getElapsedTimeString(stoppedTime));
    }

    private void showUI() {
        backButton.setVisibility(View.VISIBLE);
    }

    // Receiver for locally broadcast location updates.
    private class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "Location Update":
                    Bundle extras = intent.getExtras();
                    // If the intent carries no "Speed" extra, getFloat returns 0.
                    float speed = extras.getFloat("Speed");

                    // The speed goes to the graph first so that the scale read next reflects the
                    // new point.
                    graphView.onSpeedChanged(speed);

                    float scale = graphView.getGraphScale();
                    String graphScale = String.valueOf((int) (100f / scale));
                    graphScaleText.setText(graphScale);

                    updateUI();
                    break;
            }
        }
    }

    private class OnMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                // This item shows a short toast and returns true to consume the tap; any other
                // item returns false and is left unhandled.
                case R.id.export_gpx_file:
                    Toast.makeText(getActivity(), "Export GPX file -- Work in progress",
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    return false;
            }
            return true;
        }
    }
}
