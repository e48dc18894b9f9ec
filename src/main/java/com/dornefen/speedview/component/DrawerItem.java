package com.dornefen.speedview.component;

/**
 * One drawer row: the name shown and the drawable resource of its icon.
 */
public class DrawerItem {
    private String itemName;
    private int imageResID;

    public DrawerItem(String itemName, int imageResID) {
        this.itemName = itemName;
        this.imageResID = imageResID;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public int getImageResID() {
        return imageResID;
    }

    public void setImageResID(int imageResID) {
        this.imageResID = imageResID;
    }
}
