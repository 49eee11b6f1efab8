/*
 * Shows FileItem entries as a grid (viewMode 0) or a list (viewMode 1), with a checkbox per item,
 * and keeps selection in each item's selected field. For either mode getView inflates a new row on
 * each call and fills in the name and info text. Photo and video items get a thumbnail from the
 * cache directory, which ThumbCreator creates when it is absent; other items get their icon
 * resource. Checkbox changes update the item and ask the host ActivityBackupFileList to refresh
 * its select-all button. getSelectedFiles collects the checked items.
 */
package com.dorvino.neptu.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.filemodel.FileItem;
import com.dorvino.neptu.model.ThumbCreator;
import com.dorvino.neptu.ui.backup.ActivityBackupFileList;
import com.dorvino.neptu.util.UiHelper;
import com.dorvino.neptu.CacheConfig;
import common.util.sortlist.AppLogger;

import java.io.File;
import java.util.ArrayList;

public class FileGridAdapter extends BaseAdapter {

    /**
     * 0 is grid and 1 is list; for any other value getView keeps whatever convertView it was
     * given.
     */
    public int viewMode;
    /**
     * Public and returned by getFiles, so callers share the very list the adapter shows.
     */
    public ArrayList<FileItem> files;
    private Activity activity;

    public FileGridAdapter(int viewMode, Activity activity, ArrayList<FileItem> files) {
        this.viewMode = viewMode;
        this.files = files;
        this.activity = activity;
    }

    public final void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        notifyDataSetChanged();
    }

    public final int getViewMode() {
        return this.viewMode;
    }

    /**
     * Copies into the existing list instead of swapping the reference, so references already
     * handed out stay in step. Passing the adapter's own list leaves it empty, because it is
     * cleared before the copy.
     */
    public final void replaceFiles(ArrayList<FileItem> list) {
        this.files.clear();
        for (int i = 0; i < list.size(); i++) {
            this.files.add(list.get(i));
        }

        notifyDataSetChanged();
    }

    /**
     * Sets every item's flag and redraws. The checkbox listeners do not run for this, so the
     * activity's select-all state is not refreshed here.
     */
    public final void selectAll(boolean selected) {
        if (null != this.files && 0 < this.files.size()) {
            for (int i = 0; i < files.size(); i++) {
                files.get(i).selected = selected;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Returns an empty list when nothing is selected, as its callers take its size.
     */
    public final ArrayList<FileItem> getSelectedFiles() {
        ArrayList<FileItem> result = new ArrayList<FileItem>();
        if (null != files && 0 < files.size()) {
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i).selected) {
                    if (null == result) {
                        result = new ArrayList<FileItem>();
                    }

                    result.add(files.get(i));
                }
            }
        }

        return result;
    }

    public final ArrayList<FileItem> getFiles() {
        return this.files;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    public FileItem getFile(int position) {
        return files.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getFile(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A row is inflated for every call in modes 0 and 1, so convertView is not recycled and
        // each row gets a new holder.
        switch (viewMode) {
            case 0:
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_file_grid_select, null);
                break;
            case 1:
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_file_list_select, null);
                break;
        }

        FileViewHolder viewHolder = new FileViewHolder();

        viewHolder.nameText = (TextView) convertView.findViewById(R.id.text_name);
        viewHolder.infoText = (TextView) convertView.findViewById(R.id.text_info);
        viewHolder.iconImage = (ImageView) convertView.findViewById(R.id.image_icon);
        viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.check_select);
        convertView.setTag(viewHolder);

        FileItem file = getFile(position);
        viewHolder.nameText.setText(file.name);
        viewHolder.infoText.setText(file.primaryText);
        if (file.iconRes == R.mipmap.image) {
            // The thumbnail is named from primaryText and name joined by an underscore inside the
            // cache directory, e.g. primaryText X and name a.jpg give X_a.jpg.
            File thumbFile = new File(CacheConfig.CacheDirs.getCacheDir(), "/"+file.primaryText+"_"+file.name);
            if (!thumbFile.exists()) {
                AppLogger.info("Adapter file", "thumb is " + thumbFile.getAbsolutePath());
                // Tags the view with the thumbnail path it expects, then hands the creator the
                // source file.title, that path and the view.
                viewHolder.iconImage.setTag(thumbFile.getAbsolutePath());
                ThumbCreator.getCreator().createPhotoThumb(activity, file.title, thumbFile.getAbsolutePath(), viewHolder.iconImage);

            } else {
                UiHelper.displayImage(activity, thumbFile.getAbsolutePath(), viewHolder.iconImage);
            }
        } else if (file.iconRes == R.mipmap.video) {
            File thumbFile = new File(CacheConfig.CacheDirs.getCacheDir(), "/"+file.primaryText+"_"+file.name);
            if (!thumbFile.exists()) {
                viewHolder.iconImage.setTag(thumbFile.getAbsolutePath());
                ThumbCreator.getCreator().createVideoThumb(activity, file.title, thumbFile.getAbsolutePath(), viewHolder.iconImage);
            } else {
                UiHelper.displayImage(activity, thumbFile.getAbsolutePath(), viewHolder.iconImage);
            }
        } else {
            viewHolder.iconImage.setImageResource(file.iconRes);
        }

        // Set before the listener is attached, so this initial check does not fire it.
        if (file.selected) {
            viewHolder.checkBox.setChecked(true);
        }

        viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Uses the captured position; the host activity must be an ActivityBackupFileList
                // for the cast to succeed.
                files.get(position).selected = isChecked;
                ((ActivityBackupFileList) activity).setAllCheckButtonStatus();
            }
        });

        return convertView;
    }

    class FileViewHolder {
        TextView nameText;
        TextView infoText;
        ImageView iconImage;
        CheckBox checkBox;
    }

}
