/*
 * Backs a list of PhotoItem rows for choosing what to back up. Each row shows a name, info text,
 * an optional thumbnail and, in mode 0, a selection checkbox. Rows are recycled through a
 * BackupViewHolder stored in the view tag. Thumbnails load through the shared ImageLoader, which
 * initImageLoader must configure first. Toggling a checkbox writes straight into the selected flag
 * of the matching PhotoItem, so the photos list itself holds the selection state.
 */
package com.dorvino.neptu.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dorvino.neptu.R;
import common.util.CommonUtils;
import common.util.photo.IntStringLookup;
import common.util.photo.PhotoItem;

import java.util.ArrayList;

public class BackupSelectAdapter extends BaseAdapter {

    /**
     * Caches the row's child views so a recycled row skips the findViewById lookups; it is stored
     * as the row's tag and read back in getView.
     */
    class BackupViewHolder {
        ImageView iconView;
        TextView nameView;
        CheckBox checkBox;
        TextView infoView;
    }

    /**
     * Display mode: 0 shows the selection checkbox and any other value hides it. It is read on
     * each getView call, so a change shows only after the list redraws.
     */
    public int mode;
    public ArrayList<PhotoItem> photos;
    private Activity activity;

    /**
     * Thumbnails are cached in memory only and decoded as RGB_565, two bytes per pixel with no
     * alpha. They are downsampled by powers of two, so a 1000-pixel image for a 200-pixel view
     * decodes at a factor of 4, giving 250 pixels.
     */
    public static DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
            .cacheOnDisc(false).bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

    @Override
    public Object getItem(int position) {
        return getPhoto(position);
    }

    /**
     * Applies the ImageLoaderConfiguration to the shared ImageLoader.getInstance() instance that getView loads thumbnails through.
     * Call it before any row with a path is shown.
     */
    public static final void initImageLoader(Context context) {
        // Builds the loader's settings with debug logging switched on and library defaults for
        // everything else.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).writeDebugLogs().build();
        ImageLoader.getInstance().init(config);
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public PhotoItem getPhoto(int position) {
        return photos.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        BackupViewHolder viewHolder;
        if (convertView != null) {
            viewHolder = (BackupViewHolder) convertView.getTag();
        } else {
            // When activity is null, the layout is inflated from the parent's context instead.
            convertView = LayoutInflater.from(activity != null ? activity : parent.getContext()).inflate(R.layout.item_backup_select, null);
            viewHolder = new BackupViewHolder();
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.text_name);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.check_select);
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.icon_menu);
            viewHolder.infoView = (TextView) convertView.findViewById(R.id.text_info);
            convertView.setTag(viewHolder);
        }

        PhotoItem photo = getPhoto(position);
        viewHolder.nameView.setText(photo.getName());

        // Only rows with a non-empty path load a thumbnail. The path is first passed through
        // IntStringLookup with the item's source type, and the result is the string handed to the
        // loader.
        if (!CommonUtils.isNullOrEmpty(photo.getPath())) {
            String path = IntStringLookup.getString(photo.getSourceType(), photo.getPath());
            ImageLoader.getInstance().displayImage(path, viewHolder.iconView, displayOptions);
        }

        if (mode == 0) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            // detach the recycled view's listener before restoring this item's state
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            viewHolder.checkBox.setChecked(photo.selected);
            // The listener captures this row's position, so a check change updates whichever item
            // is at that index in photos when it fires.
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    photos.get(position).selected = isChecked;
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the checkbox's space in the layout, so the other
            // views stay in the same place in every mode.
            viewHolder.checkBox.setVisibility(View.INVISIBLE);
        }
        viewHolder.infoView.setText(photo.info);
        return convertView;
    }
}
