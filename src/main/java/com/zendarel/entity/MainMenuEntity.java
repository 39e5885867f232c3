/*
 * A plain mutable holder for one main menu entry: a tag, a string resource id for its name, a
 * bitmap and a visibility flag. None of the setters check their input.
 */
package com.zendarel.entity;

import android.graphics.Bitmap;

public class MainMenuEntity {
    private int tag;
    private int itemNameResId;
    /**
     * Stored by reference; nothing here copies or recycles the bitmap.
     */
    private Bitmap itemImageBitmap;
    private boolean itemVisible;

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getItemNameResId() {
        return itemNameResId;
    }

    public void setItemNameResId(int itemNameResId) {
        this.itemNameResId = itemNameResId;
    }

    public Bitmap getItemImageBitmap() {
        return itemImageBitmap;
    }

    public void setItemImageBitmap(Bitmap itemImageBitmap) {
        this.itemImageBitmap = itemImageBitmap;
    }

    public boolean isItemVisible() {
        return itemVisible;
    }

    public void setItemVisible(boolean itemVisible) {
        this.itemVisible = itemVisible;
    }
}
