/*
 * Each row shows a file's name, its primaryText and an icon. Image and video items first get a
 * placeholder. A thumbnail already in the cache directory is then displayed directly; otherwise a
 * load is queued on the ImageLoader. Other items take the small or big variant of their icon to
 * match the display type. Selection lives on each FileItem's selected flag: selectAll writes it,
 * getSelectedCount reads it, and getView mirrors it in the checkbox. setEditMode and
 * setDisplayType redraw only when the value actually changes.
 */
package com.dorvino.neptu.ui.adapter;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvino.neptu.CacheConfig;
import com.dorvino.neptu.R;
import com.dorvino.neptu.filemodel.FileItem;
import com.dorvino.neptu.model.ImageLoader;
import com.dorvino.neptu.util.UiHelper;
import common.util.sortlist.AppLogger;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid or list adapter for vault files. displayType 0 is the grid (big icons) and 1 is the list
 * (small icons). Rows can show a selection checkbox when checkable.
 */
public class FileListAdapter extends BaseAdapter {

    public int displayType;
    public ArrayList<FileItem> fileItems;
    private Activity activity;
    private ImageLoader imageLoader = ImageLoader.getLoader();

    /**
     * smallIcons and bigIcons are parallel: entry i in one is the same icon at the other size, so
     * both arrays must keep the same length and order.
     */
    private int[] smallIcons = {R.mipmap.folder, R.mipmap.doc_xls, R.mipmap.doc_word, R.mipmap.doc_ppt, R.mipmap.doc_pdf, R.mipmap.audio, R.mipmap.doc, R.mipmap.compress, R.mipmap.others};
    private int[] bigIcons = {R.mipmap.folder_big, R.mipmap.doc_big_xls, R.mipmap.doc_big_word, R.mipmap.doc_big_ppt, R.mipmap.doc_big_pdf, R.mipmap.audio_big, R.mipmap.doc_big, R.mipmap.compress_big, R.mipmap.others_big};

    public boolean checkable;
    public Thread worker;
    public boolean workerStarted;
    public boolean animating;
    public AnimationDrawable animationDrawable;

    public Object getItem(int position) {
        return getFileItem(position);
    }

    public FileListAdapter(int layoutType, Activity activity, ArrayList<FileItem> fileItems) {

        this.displayType = layoutType;
        this.fileItems = fileItems;
        this.activity = activity;
        // Runs once per adapter, before getView can queue any thumbnail load.
        imageLoader.reset();

    }

    public final void setEditMode(boolean checkable) {

        // Unchanged values skip notifyDataSetChanged, so repeated calls cause no redraw.
        if (this.checkable != checkable) {
            this.checkable = checkable;
            notifyDataSetChanged();
        }
    }

    public final void setDisplayType(int layoutType) {

        AppLogger.info("AdapterVaultFileGrid", "imageLayoutType is " + layoutType);
        // A change redraws rows, and getIconResource then picks the icon size for the new type.
        if (this.displayType != layoutType) {
            this.displayType = layoutType;
            notifyDataSetChanged();
        }
    }

    public final int getDisplayType() {

        return displayType;
    }

    /**
     * Empties and refills the list the adapter already holds, so the list passed to the
     * constructor is changed in place. If items is that same list, clear empties it first and
     * nothing is re-added. No redraw is requested here.
     */
    public final void setItems(ArrayList<FileItem> items) {

        this.fileItems.clear();
        AppLogger.info("AdapterVaultFileGrid", items.toString());
        fileItems.addAll(items);
    }

    public final ArrayList<FileItem> getItems() {

        return this.fileItems;
    }

    /**
     * Redraws even when there are no items, so checkboxes always reflect the flags afterwards.
     */
    public final void selectAll(boolean select) {

        if (fileItems != null && fileItems.size() > 0) {
            for (int i = 0; i < fileItems.size(); i++) {
                fileItems.get(i).selected = select;
            }
        }
        notifyDataSetChanged();

    }

    public int getSelectedCount() {

        int count = 0;
        for (FileItem fileItem : fileItems) {
            if (fileItem.selected)
                count++;
        }
        return count;
    }

    public int getCount() {
        return fileItems.size();
    }

    public long getItemId(int position) {
        return position;
    }

    public FileItem getFileItem(int index) {
        return fileItems.get(index);
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null)
            AppLogger.debug("AdapterVaultFileGrid", "convertView is null");
        else AppLogger.debug("AdapterVaultFileGrid", "convertView is not null");
        final FileItem fileItem = getFileItem(position);
        ViewHolder holder;
        File thumbFile;
        if (convertView == null) {
            holder = new ViewHolder();
            // A row is inflated for the displayType in force when it is first created. A recycled
            // row keeps that layout.
            switch (displayType) {
                case 0:
                    convertView = LayoutInflater.from(activity).inflate(R.layout.item_file_grid_select, null);
                    break;
                case 1:
                    convertView = LayoutInflater.from(activity).inflate(R.layout.item_file_list_select, null);
                    break;
                default:
                    break;
            }
            holder.nameText = (TextView) convertView.findViewById(R.id.text_name);
            holder.infoText = (TextView) convertView.findViewById(R.id.text_info);
            holder.iconView = (ImageView) convertView.findViewById(R.id.image_icon);
            holder.iconTag = null;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The checkbox is looked up on every call instead of being cached when the row is created.
        holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_select);
        if (!checkable) {
            holder.checkBox.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
            // Not clickable, so a tap on it goes to the row; the checked state is driven only by
            // fileItem.selected.
            holder.checkBox.setClickable(false);
        }
        if (fileItem.selected)
            holder.checkBox.setChecked(true);
        else holder.checkBox.setChecked(false);
        holder.nameText.setText(fileItem.name);

        holder.infoText.setText(fileItem.primaryText);
        AppLogger.debug("AdapterVaultFileGrid", "name is " + fileItem.name);

        // Folders are tagged "folder+" plus their name and other items with their extension, so
        // the extension test below applies only to non-folder items.
        if (fileItem.iconRes == R.mipmap.folder || fileItem.iconRes == R.mipmap.folder_big)
            holder.iconView.setTag("folder+" + fileItem.name);
        else holder.iconView.setTag(fileItem.extension);

        if (fileItem.iconRes == R.mipmap.image) {
            // The placeholder goes in first so a recycled row never shows the previous item's
            // thumbnail while a new one loads.
            holder.iconView.setImageResource(R.mipmap.picture_default);
            // Cache file name is primaryText, an underscore and name, e.g. "12 KB" and "a.jpg"
            // give "12 KB_a.jpg" in the cache directory.
            thumbFile = new File(CacheConfig.CacheDirs.getCacheDir(), "/" + fileItem.primaryText + "_" + fileItem.name);
            if (!thumbFile.exists()) {
                AppLogger.info("AdapterVaultFileGrid", "new thumb load: " + thumbFile.getAbsolutePath());
                // No cached file exists, so the view, target path, extension and row position are
                // handed to the loader to fill in later.
                imageLoader.addLoadItemForThumb(activity, holder.iconView, thumbFile.getAbsolutePath(), fileItem.extension, 0, position);
            } else {
                AppLogger.info("AdapterVaultFileGrid", "thumb exist, show directly" + thumbFile.getAbsolutePath());
                if (holder.iconView.getTag().equals(fileItem.extension)) {
                    UiHelper.displayImage(activity, thumbFile.getAbsolutePath(), holder.iconView);
                }
            }
        } else if (fileItem.iconRes == R.mipmap.video) {
            holder.iconView.setImageResource(R.mipmap.video_default);
            thumbFile = new File(CacheConfig.CacheDirs.getCacheDir(), "/" + fileItem.primaryText + "_" + fileItem.name);
            if (!thumbFile.exists()) {
                imageLoader.addLoadItemForThumb(activity, holder.iconView, thumbFile.getAbsolutePath(), fileItem.extension, 0, position);
            } else {
                if (holder.iconView.getTag().equals(fileItem.extension)) {
                    UiHelper.displayImage(activity, thumbFile.getAbsolutePath(), holder.iconView);
                }
            }

        } else {
            // Non-media items use a static icon sized for the current display type.
            holder.iconView.setImageResource(getIconResource(fileItem.iconRes, displayType));
        }
        return convertView;
    }

    // Returns the small (list) or big (grid) variant of the given icon for the layout type
    private int getIconResource(int iconRes, int layoutType) {

        // Starts at length as a "not found" marker. Because the loop has no break, the last match
        // wins.
        int index = smallIcons.length;
        for (int i = 0; i < smallIcons.length; i++) {
            if (iconRes == smallIcons[i])
                index = i;
        }
        // Example: doc_pdf is smallIcons[4], so type 1 returns it unchanged and any other type
        // returns bigIcons[4], doc_big_pdf.
        if (index < smallIcons.length) {
            if (layoutType == 1)
                return iconRes;
            else return bigIcons[index];
        } else {
            index = bigIcons.length;
            for (int i = 0; i < bigIcons.length; i++) {
                if (iconRes == bigIcons[i])
                    index = i;
            }
            // A big icon stays as it is for type 0; any other type gets its small counterpart at
            // the same index.
            if (index < bigIcons.length) {
                if (layoutType == 0)
                    return iconRes;
                else return smallIcons[index];
            } else {
                // Icons found in neither table fall back to the generic "others" icon in the
                // matching size.
                if (layoutType == 0)
                    return R.mipmap.others_big;
                else return R.mipmap.others;
            }
        }
    }

    /**
     * Holds a row's views. The checkbox is reassigned on each getView call rather than only when
     * the row is created.
     */
    class ViewHolder {

        TextView nameText;
        TextView infoText;
        ImageView iconView;
        String iconTag;
        CheckBox checkBox;


    }
}
