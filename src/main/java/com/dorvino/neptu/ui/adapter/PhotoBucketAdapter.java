/*
 * Shows photo albums as selectable rows with a thumbnail, a name and a selected-over-total count,
 * for the ActivityBackupPhoto screen. Checking an album sets its selected count and size to the
 * full album or to zero. It then writes 1 or 0 for each of its photos into the photo category's
 * mediaSelectedInfo array, indexed by scan id. Finally it asks the activity to refresh its
 * selection status. Thumbnails come from an existing thumbnail file, or else ThumbCreator builds
 * one from the album's data path.
 */
package com.dorvino.neptu.ui.adapter;

import android.app.Activity;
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
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CategoryManager;
import com.dorvino.neptu.model.BucketModel;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.MediaModel;
import com.dorvino.neptu.model.PhotoCategory;
import com.dorvino.neptu.model.PhotoModel;
import com.dorvino.neptu.model.ThumbCreator;
import com.dorvino.neptu.ui.backup.ActivityBackupPhoto;
import com.dorvino.neptu.util.UiHelper;
import common.util.sortlist.AppLogger;

import java.io.File;
import java.util.List;

public class PhotoBucketAdapter extends BaseAdapter {

    class PhotoBucketViewHolder {
        ImageView iconView;
        TextView nameView;
        CheckBox checkBox;
        TextView infoView;
    }

    public List<BucketModel> buckets;
    private Activity activity;

    /**
     * Caches in memory and on disk, decoding as RGB_565 at two bytes per pixel instead of four for
     * ARGB_8888.
     */
    public static DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
            .cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    @Override
    public Object getItem(int position) {
        return getBucket(position);
    }

    /**
     * albums must be non-null, because its size is logged before it is stored.
     */
    public PhotoBucketAdapter(Activity activity, List<BucketModel> albums) {
        AppLogger.debug("AdapterPhotoBucket", "albums:" + albums.size());
        this.buckets = albums;
        this.activity = activity;
    }

    /**
     * Sets each album's selected flag, and its selected count to the full count or zero. It leaves
     * selectedSize and mediaSelectedInfo as they are. The list is redrawn even when buckets is
     * null or empty.
     */
    public final void selectAll(boolean b) {
        if (buckets != null && buckets.size() > 0) {
            for (int i = 0; i < buckets.size(); i++) {
                BucketModel model = buckets.get(i);
                model.setSelected(b);
                model.setSelectedCount(b ? model.getCount() : 0);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return buckets.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public BucketModel getBucket(int position) {
        return buckets.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PhotoBucketViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_backup_photo_select, null);
            viewHolder = new PhotoBucketViewHolder();
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.text_name);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.check_select);
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.icon_menu);
            viewHolder.infoView = (TextView) convertView.findViewById(R.id.text_info);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PhotoBucketViewHolder) convertView.getTag();
        }


        BucketModel item = getBucket(position);
        viewHolder.nameView.setText(item.getBucketDisplayName());

        AppLogger.debug("AdapterPhotoBucket", "album data:" + item.getData() + "thumb:" + item.getThumbData());
        boolean thumbExist = false;
        // The thumbnail file is checked on disk at every bind, so a thumbnail written after an
        // earlier bind is used on a later one.
        if (item.getThumbData() != null) {
            thumbExist = new File(item.getThumbData()).exists();
        }

        AppLogger.debug("AdapterPhotoBucket", "get view, activity:" + activity);

        if (thumbExist) {
            UiHelper.displayImage(activity, item.getThumbData(), viewHolder.iconView);
        } else {
            if (item.getData() != null) {
                // Records on the icon view the thumbnail path being requested for it before the
                // creator is called.
                viewHolder.iconView.setTag(item.getThumbData());
                ThumbCreator.getCreator().createPhotoThumb(activity, item.getData(), item.getThumbData(), viewHolder.iconView);
            } else {
                // Albums with no data path show the default photo drawable.
                viewHolder.iconView.setImageDrawable(activity.getResources().getDrawable(R.drawable.default_photo));
            }
        }

        AppLogger.debug("AdapterPhotoBucket", "album select:" + item.isSelected());

        // Detaching first stops setChecked from firing the previous album's listener when a row is
        // recycled.
        viewHolder.checkBox.setOnCheckedChangeListener(null);
        viewHolder.checkBox.setChecked(item.isSelected());
        viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Looks up the album by the captured position, so buckets must keep the same order
                // while its rows are shown.
                BucketModel v = buckets.get(position);
                v.setSelectedCount(isChecked ? v.getCount() : 0);
                v.setSelectedSize(isChecked ? v.getSize() : 0L);
                v.setSelected(isChecked);
                updateMediaSelection(v, isChecked);
                ((ActivityBackupPhoto) activity).updateSelectedPhotoStatus();
            }
        });
        // For an album of 10 photos with 3 selected, the label reads "3/10".
        String info = String.valueOf(item.getSelectedCount()) + "/" + String.valueOf(item.getCount());
        viewHolder.infoView.setText(info);
        return convertView;
    }

    /**
     * Marks every photo of the album in the shared photo category, 1 for checked and 0 for
     * unchecked, indexed by scan id. For a checked album containing scan id 7,
     * mediaSelectedInfo[7] becomes 1.
     */
    private void updateMediaSelection(BucketModel v, boolean isChecked) {
        List<? extends MediaModel> mediaModelList = v.getMediaList();
        PhotoCategory category = (PhotoCategory) CategoryManager.getInstance().getCategory(CategoryCode.PHOTO);
        for (int i = 0; i < mediaModelList.size(); i++) {
            // Each media entry must be a PhotoModel, and its scan id must be a valid index into
            // mediaSelectedInfo.
            PhotoModel model = (PhotoModel) mediaModelList.get(i);
            category.mediaSelectedInfo[model.getScanId()] = (byte) (isChecked ? 1 : 0);
        }
    }
}
