/*
 * Manages six shortcut buttons: a filled button launches its stored Intent, and an empty one
 * starts a picker so the user can fill it. A list of Shortcut records ties each Button to its
 * title and launch Intent. The title and the Intent's URI form are kept in shared preferences
 * under a key with the slot index appended, and the icon is kept as a PNG in app-private storage
 * named by the same index. onResume rebuilds the buttons from those stores, or on first run puts
 * Maps and a dialer into the first two slots, and onPause writes the list back. A tap or long
 * press records the button id in shortcutPressed, and the later picker result or context-menu
 * delete acts on the slot with that id, after which updatePositions shows or hides the fourth to
 * sixth slots from their neighbours' data.
 */
package com.dornefen.speedview.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.dornefen.speedview.R;
import com.dornefen.speedview.activity.ShortcutsList;
import com.dornefen.speedview.util.DrawableUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click and long-click listener for all six shortcut buttons and for the back and
 * more buttons, telling them apart by view id.
 */
public class ShortcutsFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

    private static final String LOG_TAG = "ShortcutsFragment";

    /**
     * Explicit component for the default first slot; if it doesn't resolve, the four-argument
     * setShortcut finds no ActivityInfo and leaves slot 0 empty.
     */
    private static final String MAPS_PACKAGE_NAME = "com.google.android.apps.maps";
    private static final String MAPS_CLASS_NAME = "com.google.android.maps.MapsActivity";
    /**
     * Item id of the only context-menu entry, and the only id that onContextItemSelected acts on.
     */
    private static final int MENU_DELETE_ITEM = 0;

    private SharedPreferences sharedPrefs;
    /**
     * Their ids are what shortcutPressed holds and what setShortcut and the delete handler compare
     * against.
     */
    private Button shortcut1, shortcut2, shortcut3, shortcut4, shortcut5, shortcut6;
    private ImageButton backButton, moreButton;
	/**
	 * Id of the shortcut button last tapped or long-pressed. It is set before the picker result or
	 * the context-menu choice arrives, and those callbacks use it to find the slot to fill or
	 * clear, so only one pending pick or delete is tracked at a time.
	 */
	private int shortcutPressed;
    /**
     * Slots in on-screen order; the index is both the preference-key suffix and the icon file
     * name, so index 0 uses "0.png". Rebuilt in onCreateView and on reset.
     */
    private List<Shortcut> shortcuts;
    private PackageManager packageManager;
    /**
     * Becomes true after any RESULT_OK result, after which showUI no longer makes the back and
     * more buttons visible; nothing in this class sets it back to false.
     */
    private boolean hasResult;


    // factory method pattern
    public static ShortcutsFragment newInstance() {
        return new ShortcutsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // PackageManager object gives us access to other app's assets (resources, icons, etc.).
        packageManager = getActivity().getPackageManager();

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.shortcuts_fragment, container, false);

        // Find and set back button
        backButton = rootView.findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        // Find and set more button
        moreButton = rootView.findViewById(R.id.more_button);
        moreButton.setOnClickListener(this);

        // Find views
        shortcut1 = rootView.findViewById(R.id.shortcut1);
        shortcut2 = rootView.findViewById(R.id.shortcut2);
        shortcut3 = rootView.findViewById(R.id.shortcut3);
        shortcut4 = rootView.findViewById(R.id.shortcut4);
        shortcut5 = rootView.findViewById(R.id.shortcut5);
        shortcut6 = rootView.findViewById(R.id.shortcut6);

        // Set onClickListeners
        shortcut1.setOnClickListener(this);
        shortcut2.setOnClickListener(this);
        shortcut3.setOnClickListener(this);
        shortcut4.setOnClickListener(this);
        shortcut5.setOnClickListener(this);
        shortcut6.setOnClickListener(this);

        // onLongClick opens the context menu itself for filled slots and turns a long press on an
        // empty slot into a tap; the registerForContextMenu calls below let openContextMenu show
        // the menu built in onCreateContextMenu.
        shortcut1.setOnLongClickListener(this);
        shortcut2.setOnLongClickListener(this);
        shortcut3.setOnLongClickListener(this);
        shortcut4.setOnLongClickListener(this);
        shortcut5.setOnLongClickListener(this);
        shortcut6.setOnLongClickListener(this);

        // Register context menus
        registerForContextMenu(shortcut1);
        registerForContextMenu(shortcut2);
        registerForContextMenu(shortcut3);
        registerForContextMenu(shortcut4);
        registerForContextMenu(shortcut5);
        registerForContextMenu(shortcut6);

        // Add default shortcut data to list
        shortcuts = new ArrayList<Shortcut>();
        // Every record starts with null title and data; onResume, which runs after this method,
        // fills them through populateViewsWithData.
        shortcuts.add(new Shortcut(shortcut1, null, null));
        shortcuts.add(new Shortcut(shortcut2, null, null));
        shortcuts.add(new Shortcut(shortcut3, null, null));
        shortcuts.add(new Shortcut(shortcut4, null, null));
        shortcuts.add(new Shortcut(shortcut5, null, null));
        shortcuts.add(new Shortcut(shortcut6, null, null));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including the return from a picker; the three-argument setShortcut
        // has already written the new slot to preferences, so it reads back the same here.
        populateViewsWithData();

        // Show the buttons, unless returning with a result.
        showUI();

    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on each pause also stores the first-setup flag as false, so the Maps and Phone
        // defaults are only added while that flag is still true.
        savePersistentData();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The menu is the same for every button; which slot it deletes comes from shortcutPressed,
        // set at the end of onLongClick.
        menu.add(Menu.NONE, MENU_DELETE_ITEM, Menu.NONE, getString(R.string.delete_shortcut));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case MENU_DELETE_ITEM:

                // Finds the slot whose button id matches shortcutPressed and returns it to the
                // empty add look; the null tag marks it empty for onClick and onLongClick.
                for (int i = 0; i < shortcuts.size(); i++) {
                    Shortcut shortcut = shortcuts.get(i);

                    if (shortcut.view.getId() != shortcutPressed)
                        continue;

                    shortcut.view.setBackgroundResource(R.drawable.add_button);
                    Drawable addIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_add);
                    shortcut.view.setCompoundDrawablesWithIntrinsicBounds(null, addIcon, null, null);
                    shortcut.view.setText(null);
                    shortcut.view.setTag(null);

                    // Update the list with the default shortcut data
                    shortcut.title = null;
                    shortcut.data = null;

                    // Clear the shortcut data in shared preferences
                    SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                    // Clears this slot's stored title and data at once; for the third slot (index
                    // 2) the keys are the two preference strings with "2" appended.
                    prefsEditor.putString(getString(R.string.pref_shortcut_title) + i, null);
                    prefsEditor.putString(getString(R.string.pref_shortcut_data) + i, null);
                    prefsEditor.apply();

                    break;
                }

                // Update positions of applicable shortcuts
                updatePositions(true);

                break;

        }

        // Returns the superclass result even after the delete has been handled.
        return super.onContextItemSelected(item);

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.back_button:
                // Back hands over to the host activity's back handling.
                getActivity().onBackPressed();
                break;
            case R.id.more_button:
                // The popup comes from shortcuts_menu, and its selection goes to
                // OnMenuItemClickListener.
                PopupMenu popup = new PopupMenu(getActivity(), view);
                popup.setOnMenuItemClickListener(new OnMenuItemClickListener());
                popup.inflate(R.menu.shortcuts_menu);
                popup.show();
                break;
            case R.id.shortcut1:
            case R.id.shortcut2:
            case R.id.shortcut3:
            case R.id.shortcut4:
            case R.id.shortcut5:
            case R.id.shortcut6:

                // A null tag means an empty slot; filled slots hold their launch Intent as the
                // tag.
                if (view.getTag() == null) { // Add a shortcut

                    // Adds one extra picker entry, labelled by R.string.applications with the
                    // system default app icon. If it is picked, the result's EXTRA_SHORTCUT_NAME
                    // equals that label, and request 0 in onActivityResult opens a list of
                    // launcher apps instead.
                    ArrayList<String> shortcutNames = new ArrayList<String>();
                    shortcutNames.add(getString(R.string.applications));

                    ArrayList<Parcelable> shortcutIcons = new ArrayList<Parcelable>();
                    shortcutIcons.add(Intent.ShortcutIconResource.fromContext(getActivity(),
                            android.R.drawable.sym_def_app_icon));

                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList(Intent.EXTRA_SHORTCUT_NAME, shortcutNames);
                    bundle.putParcelableArrayList(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIcons);

                    // ShortcutsList gets the ACTION_CREATE_SHORTCUT query in EXTRA_INTENT plus the
                    // extra entry lists, and its result comes back under request code 0.
                    Intent intent = new Intent(getActivity(), ShortcutsList.class);
                    intent.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
                    intent.putExtras(bundle);

                    // Launch picker to choose a shortcut
                    startActivityForResult(intent, 0);

                } else { // Launch the shortcut
                    Intent shortcutIntent;

                    try {
                        // Launch failures are only logged; the slot keeps its Intent and the user
                        // sees nothing.
                        shortcutIntent = (Intent) view.getTag();
                        startActivity(shortcutIntent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(LOG_TAG, "ActivityNotFoundException: " + e.getMessage());
                    } catch (SecurityException e) {
                        Log.e(LOG_TAG, "SecurityException: " + e.getMessage());
                    }

                }

                // Recorded right after the picker starts but before its result can be delivered,
                // so setShortcut in onActivityResult finds this slot.
                shortcutPressed = view.getId();

                break;
        }

    }


    @Override
    public boolean onLongClick(View view) {

        switch (view.getId()) {
            case R.id.shortcut1:
            case R.id.shortcut2:
            case R.id.shortcut3:
            case R.id.shortcut4:
            case R.id.shortcut5:
            case R.id.shortcut6:

                // Only filled slots offer the delete menu; on an empty slot a long press acts like
                // a tap and opens the picker.
                if (view.getTag() != null) {
                    getActivity().openContextMenu(view);
                } else { // Add default behaviour for short tap
                    view.performClick();
                }

                break;
        }

        // Set for every long-pressed view; the context-menu choice arrives later, so the delete
        // handler sees this id.
        shortcutPressed = view.getId();

        // Returning true marks the long press as consumed.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick changes nothing, not even hasResult.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }


        Drawable icon = null;

        // Request codes form a chain. Code 0 is the first picker, which either opens the app list
        // (code 1) or starts the intent the picker returned as-is, whose created shortcut comes
        // back under code 2.
        switch (requestCode) {
            case 0:

                String extraName = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);

                // Is the selected shortcut item "Applications"?
                if (getString(R.string.applications).equals(extraName)) {

                    // ACTION_MAIN with CATEGORY_LAUNCHER lists the activities a launcher would
                    // show.
                    Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                    Intent listIntent = new Intent(getActivity(), ShortcutsList.class);
                    listIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);

                    // Launch picker to choose an application
                    startActivityForResult(listIntent, 1);

                } else {

                    // Launch picker to choose a shortcut
                    startActivityForResult(data, 2);
                }

                break;

            case 1: // Application selected

                // The returned Intent's component names the chosen app activity, and that same
                // Intent becomes the slot's launch Intent below.
                ComponentName componentName = data.getComponent();
                ActivityInfo activityInfo = null;

                try {
                    // If the activity can't be found, activityInfo stays null and the slot is left
                    // unchanged.
                    activityInfo = packageManager.getActivityInfo(componentName, 0 /* no flags */);
                } catch (NameNotFoundException e) {
                    // ignore
                }

                if (activityInfo != null) {
                    CharSequence title = activityInfo.loadLabel(packageManager);
                    // Falls back to the activity's class name when it has no label.
                    if (title == null) {
                        title = activityInfo.name;
                    }

                    ShortcutIconResource iconResource = new ShortcutIconResource();
                    iconResource.packageName = activityInfo.packageName;

                    // Looks up the icon's full resource name; failures are only logged and the
                    // slot is still set, since the icon shown comes from loadIcon.
                    try {
                        Resources resources = packageManager.getResourcesForApplication(iconResource.packageName);
                        iconResource.resourceName = resources.getResourceName(activityInfo.getIconResource());
                    } catch (NameNotFoundException e) {
                        Log.e(LOG_TAG, "NameNotFoundException: " + e.getMessage());
                    } catch (NotFoundException e) {
                        Log.e(LOG_TAG, "NotFoundException: " + e.getMessage());
                    }

                    // Fills the slot recorded in shortcutPressed, saves its icon and preferences,
                    // and updates neighbour visibility.
                    setShortcut(title.toString(), activityInfo.loadIcon(packageManager), data);
                }

                break;
            case 2: // Shortcut selected

                // Standard shortcut-result extras: the Intent to launch, its label, and either a
                // bitmap or an icon resource.
                Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);

                Bitmap bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);

                // Use the returned bitmap icon, if any
                if (bitmap != null) {
                    // A returned bitmap takes priority over an icon resource.
                    icon = new FastBitmapDrawable(DrawableUtils.createBitmapThumbnail(bitmap, getActivity()));
                } else {

                    // Otherwise load the icon from the returned icon resource
                    Parcelable extra;
                    // Any failure here, such as a missing package or an unknown name that gives id
                    // 0 and then a NotFoundException, leaves icon null.
                    try {
                        extra = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
                        if (extra != null && extra instanceof ShortcutIconResource) {
                            ShortcutIconResource iconResource = (ShortcutIconResource) extra;
                            Resources res = packageManager.getResourcesForApplication(iconResource.packageName);
                            // resourceName is a full "package:type/name" name, so no default type
                            // or package is passed. The id belongs to that package's resources.
                            int id = res.getIdentifier(iconResource.resourceName, null, null);
                            icon = ResourcesCompat.getDrawable(res, id, null);
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }

                // Without a usable icon, the package manager's default activity icon is used, so
                // this setShortcut always gets a drawable.
                setShortcut(name, icon == null ? packageManager.getDefaultActivityIcon() : icon, intent);

                break;
        }

        // Set for every OK result, including request 0, which only opens the next picker.
        hasResult = true;

    }

    private void populateViewsWithData() {

        // Check for first run
        boolean isFirstRun = sharedPrefs.getBoolean(getString(R.string.pref_first_setup), true);
        Drawable drawable = null;
        // The flag reads as true when it has never been stored, so a fresh install takes this
        // branch; onPause stores false and reset stores true again.
        if (isFirstRun) {

            // Add default Maps shortcut
            Intent mapsIntent = new Intent(android.content.Intent.ACTION_VIEW);
            // Slot 0 opens the Maps activity through an explicit component.
            mapsIntent.setComponent(new ComponentName(MAPS_PACKAGE_NAME, MAPS_CLASS_NAME));

            // Get the Maps icon
            Drawable mapsIcon;
            try {
                // This icon goes to setShortcut, which uses the activity's own icon instead when
                // the component resolves and leaves the slot empty when it doesn't.
                mapsIcon = packageManager.getApplicationIcon(mapsIntent.getComponent().getPackageName());
            } catch (NameNotFoundException e) {
                Log.e(LOG_TAG, "NameNotFoundException: " + e.getMessage());
                mapsIcon = null;
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception: " + e.getMessage());
                mapsIcon = null;
            }

            setShortcut(0, getString(R.string.maps), mapsIcon, mapsIntent);


            // Add default Phone shortcut
            Intent phoneIntent = new Intent(Intent.ACTION_DIAL);

            // The first activity that handles ACTION_DIAL becomes the component; if there is none,
            // the intent keeps a null component.
            List<ResolveInfo> appsList = packageManager.queryIntentActivities(phoneIntent, 0);
            if (appsList.size() > 0) {

                ResolveInfo info = appsList.get(0);
                ComponentName componentName = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                phoneIntent.setComponent(componentName);

            }

            try {
                // With a null component, getComponent().getPackageName() throws
                // NullPointerException, which the Exception clause catches, leaving drawable null.
                drawable = packageManager.getApplicationIcon(phoneIntent.getComponent().getPackageName());
            } catch (NameNotFoundException e) {
                Log.e(LOG_TAG, "NameNotFoundException: " + e.getMessage());
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception: " + e.getMessage());
            }

            setShortcut(1, getString(R.string.phone), drawable, phoneIntent);

        } else { // Load shortcut data from shared preferences
            // Slot i reads the title and data keys with i appended and its icon from "i.png",
            // matching what setShortcut and savePersistentData write. Afterwards
            // updatePositions(false) sets the visibility of slots 4 to 6 from this data without
            // animation.
            for (int i = 0; i < shortcuts.size(); i++) { // Places icons!

                Shortcut shortcut = shortcuts.get(i);
                shortcut.title = sharedPrefs.getString(getString(R.string.pref_shortcut_title) + i, null);

                // A null title marks an empty slot.
                if (shortcut.title != null) {

                    shortcut.view.setText(shortcut.title);
                    shortcut.view.setBackgroundResource(R.drawable.shortcut_button);

                    FastBitmapDrawable iconDrawable = null;

                    try {
                        // Icon file written by saveBitmapToStorage for this index; if it is
                        // missing or unreadable, the error is logged and the button keeps its
                        // current drawable.
                        FileInputStream fis = getActivity().openFileInput(i + ".png");
                        Bitmap bitmap = BitmapFactory.decodeStream(fis);
                        fis.close();
                        iconDrawable = new FastBitmapDrawable(
                                DrawableUtils.createBitmapThumbnail(bitmap, getActivity()));
                        shortcut.view.setCompoundDrawablesWithIntrinsicBounds(null, iconDrawable, null, null);
                    } catch (FileNotFoundException e) {
                        Log.e(LOG_TAG, "FileNotFoundException: " + e.getMessage());
                    } catch (java.io.IOException e) {
                        Log.e(LOG_TAG, "IOException: " + e.getMessage());
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Exception: " + e.getMessage());
                    }


                    String data = sharedPrefs.getString(getString(R.string.pref_shortcut_data) + i, null);

                    // Starts as an empty Intent, so a missing or unparsable URI still leaves a
                    // non-null tag and data, and the slot still counts as filled.
                    Intent intent = new Intent();
                    try {
                        intent = Intent.parseUri(data, 0);
                    } catch (URISyntaxException e) {
                        Log.e(LOG_TAG, "URISyntaxException: " + e.getMessage());
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Exception: " + e.getMessage());
                    }

                    // Update the list with the shortcut data
                    shortcut.data = intent;
                    shortcut.view.setTag(intent);
                    shortcut.view.setVisibility(View.VISIBLE);
                } else {
                    // Empty slots get the add look; their data keeps its current value, which is
                    // null for a list just built in onCreateView.
                    shortcut.view.setBackgroundResource(R.drawable.add_button);
                    Drawable addIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_add);
                    shortcut.view.setCompoundDrawablesWithIntrinsicBounds(null, addIcon, null, null);
                }
            }

            // Update positions of applicable shortcuts
            updatePositions(false);
        }

    }

    private void showUI() {

        // Runs on every resume; once hasResult is set, the buttons keep whatever visibility they
        // already have.
        if (hasResult)
            return;

        backButton.setVisibility(View.VISIBLE);
        moreButton.setVisibility(View.VISIBLE);
    }

    private void savePersistentData() {

        // Save shortcut data to shared preferences
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        // The flag is written together with all six slots in a single apply.
        prefsEditor.putBoolean(getString(R.string.pref_first_setup), false);
        for (int i = 0; i < shortcuts.size(); i++) {
            Shortcut shortcut = shortcuts.get(i);

            prefsEditor.putString(getString(R.string.pref_shortcut_title) + i, shortcut.title);

            // Stored with toUri(0) and read back in populateViewsWithData with
            // Intent.parseUri(data, 0). Icons aren't written here; they are saved when a slot is
            // set.
            if (shortcut.data != null)
                prefsEditor.putString(getString(R.string.pref_shortcut_data) + i, ((Intent) shortcut.data).toUri(0));
            else
                prefsEditor.putString(getString(R.string.pref_shortcut_data) + i, null);
        }
        prefsEditor.apply();

    }

    /**
     * Fills the slot whose button id equals shortcutPressed and saves it at once: the icon to
     * "<index>.png", and the title and URI to preferences. If no button matches, only
     * updatePositions runs.
     */
    private void setShortcut(String title, Drawable drawable, Intent baseIntent) {
        for (int i = 0; i < shortcuts.size(); i++) {
            Shortcut shortcut = shortcuts.get(i);

            // Only one slot can match, because the loop breaks after the first one it updates.
            if (shortcut.view.getId() != shortcutPressed)
                continue;

            shortcut.view.setText(title);
            shortcut.view.setBackgroundResource(R.drawable.shortcut_button);
            shortcut.view.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            shortcut.view.setTag(baseIntent);

            // Update the list with the shortcut data
            shortcut.title = title;
            shortcut.data = baseIntent;

            // Save shortcut icon to local storage
            saveBitmapToStorage(i, drawable);

            // Save shortcut data to shared preferences
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            // Written now rather than only in onPause, so populateViewsWithData in the following
            // onResume reads the new values.
            prefsEditor.putString(getString(R.string.pref_shortcut_title) + i, title);
            prefsEditor.putString(getString(R.string.pref_shortcut_data) + i, ((Intent) shortcut.data).toUri(0));
            prefsEditor.apply();

            break;
        }

        // Update positions of applicable shortcuts
        updatePositions(true);

    }

    /**
     * Handles the more-button popup; only reset_shortcuts is handled, and any other id returns
     * false so the event isn't consumed.
     */
    private class OnMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem item) {

            switch (item.getItemId()) {
                case R.id.reset_shortcuts:

                    Drawable addIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_add);
                    // The first two are emptied too; the Maps and Phone defaults below fill them
                    // again where those apps are installed.
                    shortcut1.setBackgroundResource(R.drawable.add_button);
                    shortcut1.setCompoundDrawablesWithIntrinsicBounds(null, addIcon, null, null);
                    shortcut1.setText(null);
                    shortcut1.setTag(null);
                    shortcut2.setBackgroundResource(R.drawable.add_button);
                    shortcut2.setCompoundDrawablesWithIntrinsicBounds(null, addIcon, null, null);
                    shortcut2.setText(null);
                    shortcut2.setTag(null);

                    shortcut3.setBackgroundResource(R.drawable.add_button);
                    shortcut3.setCompoundDrawablesWithIntrinsicBounds(null, addIcon, null, null);
                    shortcut3.setText(null);
                    shortcut3.setTag(null);

                    shortcut4.setBackgroundResource(R.drawable.add_button);
                    shortcut4.setCompoundDrawablesWithIntrinsicBounds(null, addIcon, null, null);
                    shortcut4.setText(null);
                    shortcut4.setTag(null);
                    // Slots 4 to 6 are hidden. The first-run population below doesn't call
                    // updatePositions, so they stay hidden until it next runs.
                    shortcut4.setVisibility(View.INVISIBLE);

                    shortcut5.setBackgroundResource(R.drawable.add_button);
                    shortcut5.setCompoundDrawablesWithIntrinsicBounds(null, addIcon, null, null);
                    shortcut5.setText(null);
                    shortcut5.setTag(null);
                    shortcut5.setVisibility(View.INVISIBLE);

                    shortcut6.setBackgroundResource(R.drawable.add_button);
                    shortcut6.setCompoundDrawablesWithIntrinsicBounds(null, addIcon, null, null);
                    shortcut6.setText(null);
                    shortcut6.setTag(null);
                    shortcut6.setVisibility(View.INVISIBLE);

                    // Clear the shortcut data in shared preferences
                    SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                    prefsEditor.putString(getString(R.string.pref_shortcut_title) + "3", null);
                    prefsEditor.putString(getString(R.string.pref_shortcut_data) + "3", null);

                    prefsEditor.putString(getString(R.string.pref_shortcut_title) + "4", null);
                    prefsEditor.putString(getString(R.string.pref_shortcut_data) + "4", null);

                    prefsEditor.putString(getString(R.string.pref_shortcut_title) + "5", null);
                    prefsEditor.putString(getString(R.string.pref_shortcut_data) + "5", null);

                    prefsEditor.putString(getString(R.string.pref_shortcut_title) + "6", null);
                    prefsEditor.putString(getString(R.string.pref_shortcut_data) + "6", null);
                    prefsEditor.apply();

                    // Update the list with the default shortcut data
                    shortcuts = new ArrayList<Shortcut>();
                    // A fresh list with all data null, so the records no longer refer to the old
                    // Intents.
                    shortcuts.add(new Shortcut(shortcut1, null, null));
                    shortcuts.add(new Shortcut(shortcut2, null, null));
                    shortcuts.add(new Shortcut(shortcut3, null, null));
                    shortcuts.add(new Shortcut(shortcut4, null, null));
                    shortcuts.add(new Shortcut(shortcut5, null, null));
                    shortcuts.add(new Shortcut(shortcut6, null, null));

                    // Set first run to true to enable default Maps and Phone shortcuts
                    sharedPrefs.edit().putBoolean(getString(R.string.pref_first_setup), true).apply();

                    // Takes the first-run branch and fills slots 0 and 1 where Maps and a dialer
                    // resolve; the next onPause stores the flag as false again.
                    populateViewsWithData();

                    return true;

                default:
                    return false;
            }
        }

    }


    /**
     * Fills a slot by index without looking at shortcutPressed, and without writing preferences or
     * calling updatePositions; its title and data reach preferences on the next
     * savePersistentData. With a non-null intent the icon shown is the resolved activity's own
     * icon, and the drawable argument is only logged.
     */
    private void setShortcut(int position, String title, Drawable drawable, Intent baseIntent) {
        Drawable icon = drawable;
        ActivityInfo activityInfo = null;
        // instanceof is false for null, so a null intent skips the lookup and keeps the given
        // drawable.
        if (baseIntent instanceof Intent) {

            ComponentName componentName = baseIntent.getComponent();

            try {
                activityInfo = packageManager.getActivityInfo(componentName, 0 /* no flags */);
            } catch (NameNotFoundException e) {
                Log.e(LOG_TAG, "NameNotFoundException: " + e.getMessage());
                activityInfo = null;
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception: " + e.getMessage());
                activityInfo = null;
            }

            if (activityInfo != null) {

                ShortcutIconResource iconResource = new ShortcutIconResource();
                iconResource.packageName = activityInfo.packageName;

                try {
                    Resources resources = packageManager.getResourcesForApplication(iconResource.packageName);
                    iconResource.resourceName = resources.getResourceName(activityInfo.getIconResource());
                } catch (NotFoundException e) {
                    Log.e(LOG_TAG, "NotFoundExceptione: " + e.getMessage());
                } catch (NameNotFoundException e) {
                    Log.e(LOG_TAG, "NameNotFoundException: " + e.getMessage());
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Exception: " + e.getMessage());
                }

                icon = activityInfo.loadIcon(packageManager);
            } else {
                icon = null;
            }

        }

        Log.i(LOG_TAG, "icon: " + drawable);
        // When no icon is available, nothing on the slot is changed or saved; for example, an
        // unresolved Maps component leaves slot 0 as an add button.
        if (icon == null)
            return;


        // position is used directly as the list index, so it must be in 0 to 5.
        Shortcut shortcut = shortcuts.get(position);
        shortcut.view.setText(title);
        shortcut.view.setBackgroundResource(R.drawable.shortcut_button);
        shortcut.view.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        shortcut.view.setTag(baseIntent);

        // Update the shortcut data
        shortcut.title = title;
        shortcut.data = baseIntent;

        // Save shortcut icon to local storage
        saveBitmapToStorage(position, icon);

    }

    /**
     * Shows or hides the shortcuts after the third one depending on the data of their neighbours,
     * optionally with a scale animation when showing.
     */
    private void updatePositions(boolean hasAnimation) {

        Shortcut previousShortcut = null;

        // Starts at index 2 so the third slot can serve as the first "previous"; slots 1 to 3 are
        // never shown or hidden here. Example: slots 0 to 2 filled and 3 to 5 empty and hidden. At
        // i=3 the previous slot has data, so index 3 is shown; at i=4 and i=5 the previous slot is
        // empty and the views are already hidden, so nothing changes.
        for (int i = 2; i < shortcuts.size(); i++) {

            Shortcut shortcut = shortcuts.get(i);

            // The third shortcut is never changed, it only serves as the previous one
            if (i != 2) {

                // Previous shortcut has data & the view is hidden
                if (previousShortcut.data != null
                        && shortcut.view.getVisibility() == View.INVISIBLE) {
                    // Show view with scale animation or instantly?
                    shortcut.view.setVisibility(View.VISIBLE);
                    if (hasAnimation)
                        animateScale(shortcut.view, 0.0f, 1.0f, 250);
                }

                // Hiding example: if index 2 was just deleted while index 3 is an empty visible
                // slot and index 4 is empty, then at i=3 all three are empty and index 3 is
                // hidden.
                Shortcut nextShortcut;

                // The last slot is its own next neighbour, so only its previous slot and itself
                // decide whether it is hidden.
                if (i < shortcuts.size() - 1)
                    nextShortcut = shortcuts.get(i + 1);
                else
                    nextShortcut = shortcut;

                // True if the current, previous, and next tab have no data, & the view is visible
                if (shortcut.data == null
                        && previousShortcut.data == null
                        && nextShortcut.data == null
                        && shortcut.view.getVisibility() == View.VISIBLE) {
                    // Hide view instantly.
                    shortcut.view.setVisibility(View.INVISIBLE);
                }
            }

            // The next iteration compares against this slot's data, not its visibility, so showing
            // or hiding it just now doesn't change that check.
            previousShortcut = shortcut;

        }
    }


    // saves an icon to local storage
    private void saveBitmapToStorage(int position, Drawable drawable) {

        // Converts the drawable through DrawableUtils before writing it.
        Bitmap bitmap = DrawableUtils.drawableToBitmap(drawable);
        FileOutputStream fos;
        try {
            // Writes "<position>.png" in app-private storage, replacing any earlier icon for that
            // slot; populateViewsWithData reads the same name.
            fos = getActivity().openFileOutput(position + ".png", Context.MODE_PRIVATE);
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (java.io.IOException e) {
            // icon is left unsaved
        }
    }


    /**
     * Mutable record that links a slot button with its title and launch Intent. Null data means an
     * empty slot for updatePositions and savePersistentData, and the data is cast to Intent
     * wherever it is saved.
     */
    private class Shortcut {

        Button view;
        String title;
        Object data;

        Shortcut(Button view, String title, Object data) {
            this.view = view;
            this.title = title;
            this.data = data;
        }

    }


    /**
     * Makes the view visible at scale start, then animates both axes to end over duration
     * milliseconds; updatePositions uses 0 to 1 in 250 ms to grow a newly shown slot.
     */
    private void animateScale(View view, float start, float end, int duration) {

        view.setVisibility(View.VISIBLE);
        view.setScaleX(start);
        view.setScaleY(start);

        // The ViewPropertyAnimator starts by itself, so no start call is needed.
        view.animate().scaleX(end).scaleY(end).setDuration(duration);

    }


    /**
     * Paints one bitmap at the top-left of its bounds without scaling. Its intrinsic and minimum
     * sizes equal the bitmap's, so setCompoundDrawablesWithIntrinsicBounds makes the bounds
     * exactly the bitmap's size.
     */
    private class FastBitmapDrawable extends Drawable {

        private Bitmap bitmap;
        private int width;
        private int height;
        /**
         * Bitmap filtering starts on, and setFilterBitmap can switch it off.
         */
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        /**
         * Mirrors the paint's alpha so getAlpha can return it; starts fully opaque at 255.
         */
        private int alpha = 255;

        /**
         * A null bitmap gives an intrinsic size of 0 by 0.
         */
        public FastBitmapDrawable(Bitmap b) {
            bitmap = b;
            if (bitmap != null) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            } else {
                width = height = 0;
            }
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Only the left and top of the bounds are used; their width and height don't scale the
            // bitmap.
            canvas.drawBitmap(bitmap, bounds.left, bounds.top, paint);
        }

        /**
         * Keeps width and height in step with the new bitmap; it doesn't call invalidateSelf, so
         * the change shows on the next redraw of the view.
         */
        public void setBitmap(Bitmap b) {
            bitmap = b;
            if (bitmap != null) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            } else {
                width = height = 0;
            }
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public void setAlpha(int alpha) {
            // The field and the paint are updated together, so getAlpha always matches what draw
            // uses.
            this.alpha = alpha;
            paint.setAlpha(alpha);
        }

        @Override
        public void setFilterBitmap(boolean filter) {
            paint.setFilterBitmap(filter);
        }

        @Override
        public int getAlpha() {
            return alpha;
        }

        @Override
        public int getIntrinsicWidth() {
            return width;
        }

        @Override
        public int getIntrinsicHeight() {
            return height;
        }

        @Override
        public int getMinimumWidth() {
            return width;
        }

        @Override
        public int getMinimumHeight() {
            return height;
        }

        @Override
        public int getOpacity() {
            // Always reported as translucent, whatever the bitmap holds, so the drawable is never
            // treated as opaque.
            return PixelFormat.TRANSLUCENT;
        }
    }


}
