/*
 * Builds one list from two sources: the caller's named rows come first, then the activities that
 * answer the caller's Intent. Labels and drawables are kept as parallel lists indexed by list
 * position. onCreate fills names, activities and baseIntent, and onListItemClick reads the same
 * three fields to map a tapped position back to its source, so both rely on the names-first order.
 * The adapter supplies only the labels, and getView sets each row's icon from the drawables list.
 */
package com.dornefen.speedview.activity;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Picker for a shortcut slot. It lists the rows passed in EXTRA_SHORTCUT_NAME, with the icons
 * passed in EXTRA_SHORTCUT_ICON_RESOURCE, then each activity that resolves the Intent in
 * EXTRA_INTENT. The picked row comes back as the result; Back leaves RESULT_CANCELED.
 */
public class ShortcutsList extends ListActivity {
    private Intent baseIntent;
    private ArrayList<String> names;
    private List<ResolveInfo> activities;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PackageManager packageManager = getPackageManager();
        Intent intent = getIntent();
        baseIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        names = intent.getStringArrayListExtra(Intent.EXTRA_SHORTCUT_NAME);
        // A missing name list counts as empty, so the list then holds only activity rows and every
        // position maps to an activity.
        if (names == null) {
            names = new ArrayList<String>();
        }
        ArrayList<Parcelable> icons = intent.getParcelableArrayListExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        activities = packageManager.queryIntentActivities(baseIntent, 0);

        final List<CharSequence> labels = new ArrayList<CharSequence>(names);
        final List<Drawable> drawables = new ArrayList<Drawable>();
        // Each name needs a ShortcutIconResource at the same index in the icon list, because icons
        // are read in the same order as names.
        for (int i = 0; i < names.size(); i++) {
            drawables.add(loadIcon(packageManager, (ShortcutIconResource) icons.get(i)));
        }
        for (ResolveInfo info : activities) {
            labels.add(info.loadLabel(packageManager));
            drawables.add(info.loadIcon(packageManager));
        }

        // android.R.layout.activity_list_item supplies both the text1 label the adapter fills and
        // the icon ImageView that getView fills.
        setListAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.activity_list_item,
                android.R.id.text1, labels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter may hand back a recycled convertView with a new label. The icon
                // is set on every call because a recycled row still holds its previous drawable.
                View row = super.getView(position, convertView, parent);
                ((ImageView) row.findViewById(android.R.id.icon)).setImageDrawable(drawables.get(position));
                return row;
            }
        });
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        Intent result;
        // Rows 0 to names.size()-1 are names and the rest are activities. For example, with 2
        // names and 3 activities, position 3 picks activities.get(1).
        if (position < names.size()) {
            // A passed-in row answers with its name.
            result = new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, names.get(position));
        } else {
            // An activity row answers with the asked-for Intent aimed at that activity.
            ActivityInfo info = activities.get(position - names.size()).activityInfo;
            // Copying baseIntent keeps its action, data and extras, and setComponent makes the
            // copy explicit so it launches only the picked activity.
            result = new Intent(baseIntent).setComponent(new ComponentName(info.packageName, info.name));
        }
        setResult(RESULT_OK, result);
        finish();
    }

    private Drawable loadIcon(PackageManager packageManager, ShortcutIconResource iconResource) {
        try {
            // A package that is not installed throws NameNotFoundException, and the row then falls
            // back to the default activity icon.
            Resources resources = packageManager.getResourcesForApplication(iconResource.packageName);
            // getIdentifier gets no type or package here, so resourceName must carry the full
            // package:type/name form.
            return resources.getDrawable(resources.getIdentifier(iconResource.resourceName, null, null), null);
        } catch (NameNotFoundException e) {
            return packageManager.getDefaultActivityIcon();
        }
    }
}
