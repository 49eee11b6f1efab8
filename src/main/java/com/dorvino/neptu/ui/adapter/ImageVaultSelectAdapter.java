/*
 * Feeds a grid of cloud vault entries held as CloudItem objects, each row with a square thumbnail,
 * an optional check box and a duration label for videos. Selection is the flag on each CloudItem.
 * selectAllItems sets it for every item, and the check mark is shown only when selectMode is 2.
 * Thumbnails are shown from the file at the item's thumb path, or are queued on ImageLoader when
 * that file is missing. Video durations are read from the entry label for versions above 2 and
 * from the entry itself otherwise.
 */
package com.dorvino.neptu.ui.adapter;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.SyncHandler;
import common.util.CommonUtils;
import common.util.sortlist.AppLogger;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.CloudItem;
import com.dorvino.neptu.model.ImageLoader;
import com.dorvino.neptu.model.VideoCategory;
import com.dorvino.neptu.util.UiHelper;

import java.io.File;
import java.util.LinkedList;

public class ImageVaultSelectAdapter extends GridAdapter {

    private Activity activity;

    public LinkedList<CloudItem> cloudItems;

    static class VaultImageViewHolder {
        public ImageView imageView;
        CheckBox checkBox;
        TextView infoView;
        /**
         * Thumb path bound last to this row; set to null for a new row and overwritten only when
         * the item has a thumb.
         */
        String thumbPath;
    }

    /**
     * Square side in pixels, a third of the display width, for example 360 on a 1080-pixel-wide
     * screen.
     */
    private int thumbSize;

    /**
     * Gets the cloud item at the given position.
     *
     * @param position the position
     * @return the cloud item
     */
    public Object getItem(int position) {
        return getCloudItem(position);
    }

    /**
     * Instantiates a new image vault select adapter.
     *
     * @param imageShow the select mode
     * @param activity the activity
     * @param cloudItems the image list
     */
    public ImageVaultSelectAdapter(int imageShow, Activity activity, LinkedList<CloudItem> cloudItems) {
        super();
        // selectMode is inherited from GridAdapter; getView shows check boxes only when it is 2.
        this.selectMode = imageShow;
        this.activity = activity;
        this.cloudItems = cloudItems;
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        thumbSize = dm.widthPixels / 3;
    }

    /**
     * Sets the select check Status.
     */
    @Override
    public final void selectAllItems(boolean status) {

        if (cloudItems != null) {
            if (cloudItems.size() > 0) {
                for (int each = 0; each < cloudItems.size(); each++) {
                    AppLogger.debug("AdapterImageVaultSelect","selected:"+status);
                    cloudItems.get(each).setSelected(status);
                }
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        AppLogger.debug("AdapterImageVaultSelect","list count:"+cloudItems.size());
        return cloudItems.size();
    }

    public CloudItem getCloudItem(int position) {
        return cloudItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        AppLogger.debug("AdapterImageVaultSelect","getview for:"+position);
        View view = null;
        VaultImageViewHolder mViewHolder;


        if (convertView == null) {
            mViewHolder = new VaultImageViewHolder();
            LayoutInflater inflater = LayoutInflater.from(activity);
            view = inflater.inflate(R.layout.item_image_select, null);


            mViewHolder.imageView = (ImageView) view.findViewById(R.id.image_show);
            mViewHolder.checkBox = (CheckBox) view.findViewById(R.id.check_select);
            mViewHolder.infoView = (TextView)view.findViewById(R.id.text_info);
            mViewHolder.thumbPath = null;
            view.setTag(mViewHolder);
        } else {

            view = convertView;
            mViewHolder = (VaultImageViewHolder) convertView.getTag();
        }

        // The square size is applied on every bind, recycled rows included.
        ViewGroup.LayoutParams params =  mViewHolder.imageView.getLayoutParams();
        params.width = thumbSize;
        params.height = thumbSize;
        mViewHolder.imageView.setLayoutParams(params);

        CloudItem cloudItem = cloudItems.get(position);
        // setSelected only sets the view's selected state; the checked mark is set further down,
        // and only in select mode 2.
        mViewHolder.checkBox.setSelected(cloudItem.isSelected());

        if (cloudItem.getThumb() != null) {
            File thumb = new File(cloudItem.getThumb());
            AppLogger.debug("AdapterImageVaultSelect","pos:" + position + ",thumb path:" + cloudItem.getThumb() + "item name:" + cloudItem.getName());
            mViewHolder.thumbPath = cloudItem.getThumb();
            // A missing file is queued on ImageLoader with the item's signature, -1 and the row
            // position; an existing file is shown directly.
            if (!thumb.exists()) {
                AppLogger.info("AdapterImageVaultSelect", ",cache miss, load "+cloudItem.getThumb());
                ImageLoader.getLoader().addLoadItemForThumb(activity, mViewHolder.imageView, mViewHolder.thumbPath,
                                                            cloudItem.getSignature(), -1,position);
            } else {
                UiHelper.displayImage(activity, mViewHolder.thumbPath, mViewHolder.imageView);
            }
        } else {
            // Items without a thumb path show the app icon.
            mViewHolder.imageView.setImageResource(R.mipmap.app);
        }
        if (selectMode == 2) {
            AppLogger.debug("AdapterImageVaultSelect","display check box");
            mViewHolder.checkBox.setVisibility(View.VISIBLE);

            boolean isSelected=cloudItems.get(position).isSelected();
            mViewHolder.checkBox.setChecked(isSelected);

        } else {
            AppLogger.debug("AdapterImageVaultSelect","hide the checkbox");
            mViewHolder.checkBox.setVisibility(View.INVISIBLE);
        }

        int duration = 0;
        // Entries with a version above 2 keep the duration in their label, which the VIDEO
        // category decodes; older entries carry it as a field.
        if (cloudItem.getEntry().getVersion() > 2) {
            VideoCategory videoCategory = (VideoCategory) SyncHandler.getInstance().getCategory(CategoryCode.VIDEO);
            duration = videoCategory.getDurationFromLabel(cloudItem.getEntry().getLabel());
        } else {
            duration = cloudItem.getEntry().getDuration();
        }
        AppLogger.debug("AdapterImageVaultSelect","video duration:"+duration);

        boolean isVideo = cloudItem.getEntry().getTag() == CategoryCode.VIDEO.getCode() ? true : false;
        boolean isVersionOne = cloudItem.getEntry().getVersion() == 1 ? true : false;
        // The label shows only for a positive duration on a VIDEO-tagged entry that is not version
        // 1; a duration of 65535 gets the max_duration text instead of a formatted time.
        if (duration > 0 && isVideo && !isVersionOne) {
            if (duration == 65535) {
                mViewHolder.infoView.setText(activity.getString(R.string.max_duration));
            } else {
                mViewHolder.infoView.setText(CommonUtils.formatDuration(duration));
            }
            // An alpha of 125 out of 255 makes the label background partly visible; 0 hides it
            // when there is no label.
            mViewHolder.infoView.getBackground().setAlpha(125);
        } else {
            mViewHolder.infoView.setText("");
            mViewHolder.infoView.getBackground().setAlpha(0);
        }

        return view;
    }
}
