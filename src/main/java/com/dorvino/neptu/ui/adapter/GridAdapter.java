package com.dorvino.neptu.ui.adapter;

import android.widget.BaseAdapter;

/**
 * Base of the photo and video grids (ImageBackupSelectAdapter, ImageVaultSelectAdapter). The
 * select mode decides whether cells show check boxes; each subclass keeps its own selection.
 */
public abstract class GridAdapter extends BaseAdapter {

    protected int selectMode;

    public void setMode(int mode) {
        selectMode = mode;
        notifyDataSetChanged();
    }

    public void setAllSelected(boolean selected) {
        selectAllItems(selected);
    }

    public abstract void selectAllItems(boolean status);
}
