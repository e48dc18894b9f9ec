/*
 * Gates entry to the app on location being available. On create, and again on return from the
 * system location settings screen, it asks LocationManager whether the GPS or network provider is
 * enabled. If either is, it starts MainActivity and finishes itself. If both are off, it shows a
 * dialog that cannot be dismissed by tapping outside: yes opens the settings screen for a result,
 * and no finishes the activity.
 */
package com.dornefen.speedview.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.dornefen.speedview.R;

public class LocationActivity extends Activity 
{
    private static final String LOG_TAG = LocationActivity.class.getSimpleName();
    
    /**
     * Lets onActivityResult tell the return from the settings screen apart from other results.
     */
    private static final int ENABLE_LOCATION_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        checkLocationSettings();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is not read; the providers are queried again, so the settings screen's
        // own result does not matter.
        if (requestCode == ENABLE_LOCATION_REQUEST)
        {
            checkLocationSettings();
        }
    }
    
    private void checkLocationSettings()
    {
        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // One enabled provider is enough; for example, GPS off with network on still continues to
        // MainActivity.
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        
        if (isGPSEnabled || isNetworkEnabled) 
        {
            startActivity(new Intent(LocationActivity.this, MainActivity.class));
            // Finishing removes this activity from the back stack, so Back from MainActivity does
            // not return here.
            finish();
        } 
        
        else // are both disabled?
        {
            showLocationDialog(); 
        }
    }
    
    // Shows a dialog prompting the user to enable location services
    private void showLocationDialog()
    {
        // Because the dialog is not cancelable, the user must choose yes or no.
        new AlertDialog.Builder(LocationActivity.this)
                .setTitle(R.string.location_is_disabled)
                .setMessage(R.string.enabled_location_msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int id) 
                    {
                        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Started for a result so onActivityResult runs the provider check again
                        // when the user comes back.
                        startActivityForResult(i, ENABLE_LOCATION_REQUEST);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int id) 
                    {
                        // Declining closes the activity without opening MainActivity.
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }
}
