/*
 * Binds a list of DrawerItem objects to rows of a given layout, each showing the item's icon and
 * name. getView inflates a row only when no recycled view is passed in, caching its two child
 * views in a holder stored as the row's tag so reused rows skip the lookups. The context is cast
 * to Activity to get its layout inflater.
 */
package com.dornefen.speedview.component;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dornefen.speedview.R;

import java.util.List;

public class DrawerAdapter extends ArrayAdapter<DrawerItem> {
    private Context context;
    private int layoutResID;
    /**
     * Kept alongside the ArrayAdapter's own reference; getView reads items from this list by
     * position.
     */
    private List<DrawerItem> listItems;

    public DrawerAdapter(Context context, int layoutResID, List<DrawerItem> listItem) {
        super(context, layoutResID, listItem);
        this.context = context;
        this.layoutResID = layoutResID;
        this.listItems = listItem;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get item at position
        DrawerItem drawerItem = listItems.get(position);
        DrawerItemHolder drawerItemHolder;
        // Set view
        if (convertView == null) {
            // Inflate the layout
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            drawerItemHolder = new DrawerItemHolder();
            // Inflated with the parent for layout params but not attached, as the list adds the
            // row itself.
            convertView = inflater.inflate(layoutResID, parent, false);
            // Find the child views
            drawerItemHolder.itemName = convertView.findViewById(R.id.drawer_item_name);
            drawerItemHolder.icon = convertView.findViewById(R.id.drawer_item_icon);
            // Set tag
            convertView.setTag(drawerItemHolder);
        } else {
            // A recycled row already carries the holder set when it was first inflated.
            drawerItemHolder = (DrawerItemHolder) convertView.getTag();
        }

        // Get resource ID and set image
        int imageResID = drawerItem.getImageResID();
        drawerItemHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, imageResID));
        // The icon's tag records which drawable resource ID the row currently shows.
        drawerItemHolder.icon.setTag(imageResID);
        drawerItemHolder.itemName.setText(drawerItem.getItemName());

        return convertView;
    }

    // Holds the child views of a recycled row
    private static class DrawerItemHolder {
        TextView itemName;
        ImageView icon;
    }
}
