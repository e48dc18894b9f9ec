package com.dornefen.speedview.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornefen.speedview.Constants;
import com.dornefen.speedview.R;
import com.dornefen.speedview.view.HUDView;

/**
 * Shows the current speed in large digits, mirrored for a windshield when the HUD setting is on.
 * While the fragment is started, "Location Update" local broadcasts feed the speed.
 */
public class HUDFragment extends Fragment {
    private HUDView hudView;

    private LocationReceiver locationReceiver;

    public static HUDFragment newInstance() {
        return new HUDFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationReceiver = new LocationReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.hud_fragment, container, false);

        hudView = layout.findViewById(R.id.hud_view);
        // No fix yet: the view shows "---" until the first location update.
        hudView.onSpeedChanged(Constants.SPEED_NA);

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();

        LocalBroadcastManager
                .getInstance(getActivity())
                .registerReceiver(locationReceiver, new IntentFilter(Constants.Action.LOCATION_UPDATE));
    }

    @Override
    public void onStop() {
        super.onStop();

        LocalBroadcastManager
                .getInstance(getActivity())
                .unregisterReceiver(locationReceiver);
    }

    // Receiver for locally broadcast location updates.
    private class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            hudView.onSpeedChanged(intent.getFloatExtra(Constants.Extra.SPEED, 0));
        }
    }
}
