/*
 * Runs the app's main screen: a fullscreen activity that keeps the screen on and has a navigation
 * drawer. Its header, three items and footer toggles decide which fragment fills the content
 * frame. onCreate builds the drawer, adds MainFragment under a tag and starts BackgroundService.
 * onStart reloads preferences and refreshes the item and toggle icons, and onDestroy stops the
 * service. A drawer choice swaps in a secondary fragment after short handler delays and locks the
 * drawer closed; Back or a fragment callback restores MainFragment and unlocks it. Toggles write
 * straight to the default SharedPreferences.
 */
package com.dornefen.speedview.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dornefen.speedview.Constants;
import com.dornefen.speedview.R;
import com.dornefen.speedview.component.DrawerAdapter;
import com.dornefen.speedview.component.DrawerItem;
import com.dornefen.speedview.fragment.AdvancedFragment;
import com.dornefen.speedview.fragment.HUDFragment;
import com.dornefen.speedview.fragment.MainFragment;
import com.dornefen.speedview.fragment.ShortcutsFragment;
import com.dornefen.speedview.service.BackgroundService;
import com.dornefen.speedview.view.GraphView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements MainFragment.OnUserInteractionListener,
        AdvancedFragment.OnUserInteractionListener,View.OnClickListener
{
    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    private static final String MAIN_FRAG_TAG = MainFragment.class.getSimpleName();

    /**
     * Runs the delayed drawer steps on the UI thread; onDestroy removes everything still pending
     * on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The default preferences file, the same one SettingsActivity edits, so changes made there are
     * read here in onStart.
     */
    private SharedPreferences sharedPrefs;

    /* preferences loaded in onStart */
    private int speedUnitsPref;
    /**
     * Chooses the HUD or the zoom name and icon for the second drawer item, and its pressed icon.
     */
    private boolean hudViewPref;
    private boolean trackLogPref;
    private boolean speedWarnPref;
    private boolean runInBgPref;

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private DrawerAdapter drawerAdapter;
    private List<DrawerItem> drawerItems;
    /**
     * Footer toggles whose icons mirror trackLogPref, speedWarnPref and runInBgPref.
     */
    private ImageButton logButton;
    private ImageButton warnButton;
    private ImageButton bgButton;

    /**
     * Stays null if the package lookup fails, in which case the footer label reads "v.null".
     */
    private String versionName;

    /* start/stop and reset background service as needed */
    private Intent serviceIntent;

    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Hides the status bar for this activity's window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Keeps the display awake while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.main_activity);


        try
        {
            // Flags 0 asks for no extra package details; only versionName is read.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.left_drawer);

        LayoutInflater inflater = getLayoutInflater();

        // Inflated with no parent and added as the list header, so it takes position 0 and shifts
        // the items to positions 1 to 3.
        View drawerHeader = inflater.inflate(R.layout.drawer_header, null, false);
        drawerList.addHeaderView(drawerHeader);
        ImageButton moreButton = drawerHeader.findViewById(R.id.more_button);
        moreButton.setOnClickListener(this);

        // Add the drawer items
        drawerItems = new ArrayList<>();
        // Order matters: list index 0 to 2 appears at drawer positions 1 to 3, and onStart
        // rewrites index 1 as the HUD or zoom item.
        drawerItems.add(new DrawerItem(getString(R.string.advanced), R.drawable.ic_advanced));
        drawerItems.add(new DrawerItem(getString(R.string.hud_view), R.drawable.ic_hud_view));
        drawerItems.add(new DrawerItem(getString(R.string.shortcuts), R.drawable.ic_shortcuts));

        View drawerFooter = inflater.inflate(R.layout.drawer_footer, null, false);
        // Added after the items, so the footer follows the last of them.
        drawerList.addFooterView(drawerFooter);
        logButton = drawerFooter.findViewById(R.id.log_button);
        warnButton = drawerFooter.findViewById(R.id.warn_button);
        bgButton = drawerFooter.findViewById(R.id.bg_button);

        logButton.setOnClickListener(this);
        warnButton.setOnClickListener(this);
        bgButton.setOnClickListener(this);

        Button settingsButton = drawerFooter.findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(this);

        TextView versionTextView = drawerFooter.findViewById(R.id.app_version);
        versionTextView.setText(getVersionString());
        versionTextView.setOnClickListener(this);

        drawerAdapter = new DrawerAdapter(this, R.layout.drawer_item, drawerItems);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        fragmentManager = getSupportFragmentManager();

        // Add the main fragment
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The tag is how onStart and onBackPressed tell whether the main screen is showing.
        transaction.replace(R.id.content_frame, MainFragment.newInstance(), MAIN_FRAG_TAG);
        transaction.commit();

        // Kept in a field so onDestroy and restartService stop the same service this call starts.
        serviceIntent = new Intent(this, BackgroundService.class);

        startService(serviceIntent);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Load settings that could have been changed
        String speedUnitsString = getString(R.string.pref_speed_units);
        // The list preference stores its choice as a string, so it is parsed here; when no value
        // is set, "0" gives 0.
        speedUnitsPref = Integer.valueOf(sharedPrefs.getString(speedUnitsString, "0"));
        String hudViewString = getString(R.string.pref_hud_view);
        hudViewPref = sharedPrefs.getBoolean(hudViewString, true);
        String trackLogString = getString(R.string.pref_track_logging);
        trackLogPref = sharedPrefs.getBoolean(trackLogString, false);
        String speedWarnString = getString(R.string.pref_speed_warning);
        speedWarnPref = sharedPrefs.getBoolean(speedWarnString, false);
        String runInBgString = getString(R.string.pref_background_mode);
        runInBgPref = sharedPrefs.getBoolean(runInBgString, false);


        // Index 1 is the HUD item, shown as the zoom item when hudViewPref is false.
        DrawerItem item = drawerItems.get(1);
        item.setItemName(getString(hudViewPref ? R.string.hud_view : R.string.zoom_view));
        item.setImageResID(hudViewPref ? R.drawable.ic_hud_view : R.drawable.ic_zoom_view);
        // Rows already shown are bound again with the current name and icon.
        drawerAdapter.notifyDataSetChanged();

        // Icons are set from the reloaded values, since settings may have changed them while the
        // activity was stopped.
        logButton.setImageResource(trackLogPref ? R.drawable.ic_log_active : R.drawable.ic_log);
        warnButton.setImageResource(speedWarnPref ? R.drawable.ic_warn_active : R.drawable.ic_warn);
        bgButton.setImageResource(runInBgPref ? R.drawable.ic_bg_active : R.drawable.ic_bg);

        // selectDrawerItem locks the drawer closed for secondary screens, so it is unlocked again
        // here only while the main screen shows.
        if(fragmentManager.findFragmentByTag(MAIN_FRAG_TAG) != null)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Drop delayed drawer steps, so none runs on this finished activity.
        handler.removeCallbacksAndMessages(null);

        // The service is stopped whenever this activity is destroyed.
        if(serviceIntent != null)
            stopService(serviceIntent);
    }

    @Override
    public void onBackPressed()
    {
        // Back works in three steps: close an open drawer first, else return from a secondary
        // screen to MainFragment, else let the activity handle it as usual.
        if(drawerLayout.isDrawerOpen(drawerList)) // close drawer if currently open
            drawerLayout.closeDrawer(drawerList);

        else if(fragmentManager.findFragmentByTag(MAIN_FRAG_TAG) == null)
        {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // A new MainFragment is created rather than an earlier one restored, and the drawer is
            // unlocked after selectDrawerItem locked it.
            transaction.replace(R.id.content_frame, MainFragment.newInstance(), MAIN_FRAG_TAG);
            transaction.commit();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        else super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.more_button:
                // The popup is anchored to the header's more button, and only its clear_all_data
                // entry is handled.
                final PopupMenu menu = new PopupMenu(this, v);
                menu.setOnMenuItemClickListener(new OnMenuItemClickListener());
                menu.inflate(R.menu.main_menu);
                menu.show();
                break;
            case R.id.bg_button:
                // Each toggle flips its field, swaps the icon and saves the value under the same
                // key onStart reads, so the state survives a restart.
                runInBgPref = !runInBgPref;
                bgButton.setImageResource(runInBgPref ? R.drawable.ic_bg_active : R.drawable.ic_bg);
                // apply updates the preferences in memory at once and writes them to disk in the
                // background.
                sharedPrefs.edit().putBoolean(getString(R.string.pref_background_mode), runInBgPref).apply();
                break;
            case R.id.log_button:
                trackLogPref = !trackLogPref;
                logButton.setImageResource(trackLogPref ? R.drawable.ic_log_active : R.drawable.ic_log);
                sharedPrefs.edit().putBoolean(getString(R.string.pref_track_logging), trackLogPref).apply();
                break;
            case R.id.warn_button:
                speedWarnPref = !speedWarnPref;
                warnButton.setImageResource(speedWarnPref ? R.drawable.ic_warn_active : R.drawable.ic_warn);
                sharedPrefs.edit().putBoolean(getString(R.string.pref_speed_warning), speedWarnPref).apply();
                break;
            case R.id.settings_button:

                // The drawer starts closing first, and the settings screen opens 250 ms later;
                // onStart reloads any changes on return.
                drawerLayout.closeDrawer(drawerList);

                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                    }
                },250);

                break;
            case R.id.app_version:
                // Tapping the version label only closes the drawer.
                drawerLayout.closeDrawer(drawerList);
                break;
        }
    }

    /**
     * Implements MainFragment.OnUserInteractionListener
     */
    @Override
    public void onMenuItemPressed()
    {
        // Lets MainFragment's menu control open the drawer.
        drawerLayout.openDrawer(drawerList);
    }

    /**
     * Implements MainFragment.OnUserInteractionListener
     */
    @Override
    public void onHudModeTriggered()
    {
        // Position 2 selects HUDFragment, since position 0 is the drawer header; child indexes
        // count from the first visible row.
        selectDrawerItem(drawerList.getChildAt(Constants.Menu.HUD - drawerList.getFirstVisiblePosition()), Constants.Menu.HUD); // trigger HUDFragment
    }

    /**
     * Shared by the fragment callbacks, so their back control follows the same steps as the system
     * Back key.
     */
    @Override
    public void onBackItemPressed()
    {
        // trigger onBackPressed() to easily reuse code above
        onBackPressed();
    }

    /**
     * The position counts the header as 0, so the three items arrive as 1 to 3 and match
     * Constants.Menu.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id)
        {
            selectDrawerItem(view, position);
        }
    }

    private class OnMenuItemClickListener implements PopupMenu.OnMenuItemClickListener
    {
        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            switch(item.getItemId())
            {
                // Clearing waits 250 ms after the drawer starts closing, then resets graph data
                // and trip statistics.
                case R.id.clear_all_data:

                    drawerLayout.closeDrawer(drawerList);

                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(MainActivity.this, "All data cleared", Toast.LENGTH_SHORT).show();

                            SharedPreferences.Editor editor = sharedPrefs.edit();
                            editor.putInt(getString(R.string.pref_graph_array_pt), 0); // reset array pointer index
                            editor.putString(getString(R.string.pref_graph_hex_str), null); // remove graph data
                            editor.apply();

                            // The graph keys are cleared here, and the trip statistics inside
                            // restartService.
                            restartService(); // restart the service to clear values
                        }
                    },250);

                    return true;
            }

            // Returning false leaves any other menu item unhandled.
            return false;
        }
    }

    /**
     * Stops the service, zeroes every stored statistic and starts the service again. The values
     * are written before startService, and apply changes them in memory at once, so the new
     * service instance reads zeros.
     */
    private void restartService()
    {
        stopService(serviceIntent);

        SharedPreferences.Editor editor = sharedPrefs.edit();

        editor.putFloat(Constants.Stored.DISTANCE, 0.0f);
        editor.putFloat(Constants.Stored.MAX_SPEED, 0.0f);
        editor.putLong(Constants.Stored.MOVING_TIME, 0);
        editor.putLong(Constants.Stored.STOPPED_TIME, 0);
        editor.putLong(Constants.Stored.TOTAL_TIME, 0);
        editor.putFloat(Constants.Stored.MOVING_AVG, 0.0f);
        editor.putFloat(Constants.Stored.OVERALL_AVG, 0.0f);

        editor.apply();

        startService(serviceIntent);
    }

    /**
     * Flashes the item's pressed icon, puts back the original after 50 ms, and after 150 ms closes
     * the drawer, locks it closed and commits the fragment swap. The transaction is built now but
     * committed later. For a position outside 1 to 3 the transaction stays empty, yet it is still
     * committed and the drawer is still locked.
     */
    private void selectDrawerItem(View view, int position)
    {
        final ImageView itemIcon = view.findViewById(R.id.drawer_item_icon);
        // The original icon id is read from the view's tag before the pressed icon replaces it.
        final int resId = getDrawableId(itemIcon);

        final FragmentTransaction transaction = fragmentManager.beginTransaction();

        switch(position)
        {
            case Constants.Menu.ADVANCED:
                itemIcon.setImageResource(R.drawable.ic_advanced_pressed);
                transaction.replace(R.id.content_frame, AdvancedFragment.newInstance());
                break;
            case Constants.Menu.HUD:
                // The pressed icon follows hudViewPref so it matches the HUD or zoom icon set in
                // onStart.
                itemIcon.setImageResource(hudViewPref ? R.drawable.ic_hud_view_pressed : R.drawable.ic_zoom_view_pressed);
                transaction.replace(R.id.content_frame, HUDFragment.newInstance());
                break;
            case Constants.Menu.SHORTCUTS:
                itemIcon.setImageResource(R.drawable.ic_shortcuts_pressed);
                transaction.replace(R.id.content_frame, ShortcutsFragment.newInstance());
                break;
            default:
                break;
        }

        // restore the original drawer icon after the pressed one was shown
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                itemIcon.setImageResource(resId);
            }
        },50);

        // close the drawer and commit the transaction
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                drawerLayout.closeDrawer(drawerList);
                // Locked so a swipe cannot open the drawer over a secondary screen; onBackPressed
                // and onStart unlock it once the main screen is back.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                // The user may have left the activity in the 150 ms, after its state was saved.
                transaction.commitAllowingStateLoss();
            }
        },150);
    }

    private int getDrawableId(ImageView imageView)
    {
        // Unboxing cast: the tag must be an Integer, since a null tag throws NullPointerException
        // and any other type throws ClassCastException.
        return (int)imageView.getTag();
    }

    private String getVersionString()
    {
        // Adds a "v." prefix to the package's version name.
        return "v." + versionName;
    }

    /**
     * Fake speed for driving the graph with the volume keys: it starts at 0 and moves in 0.5 steps
     * with no lower limit, so up, up, down gives 0.5, 1.0, then 0.5.
     */
    float testSpeed = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The lookup covers the whole view tree, so it finds the graph only while the fragment
        // that holds it is shown.
        GraphView graphView = findViewById(R.id.graph_view);
        // Only the advanced screen has the graph; elsewhere the keys keep their usual meaning.
        if (graphView == null)
            return super.onKeyDown(keyCode, event);

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // The compound assignment passes the new value, so the first press sends 0.5
                // rather than 0; returning true consumes the key so the volume does not change.
                graphView.onSpeedChanged(testSpeed += 0.5f);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                graphView.onSpeedChanged(testSpeed -= 0.5f);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
