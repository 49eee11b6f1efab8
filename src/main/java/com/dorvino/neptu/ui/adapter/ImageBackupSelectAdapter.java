/*
 * Feeds a grid of local photos or videos to be picked for backup. Each row has a square thumbnail
 * a third of the screen wide, a check mark and, for videos, a duration label. Selection is not
 * kept on the models. It lives in the mediaSelectedInfo byte array of the PHOTO or VIDEO
 * MediaCategory, indexed by each item's scan id, and getView reads it back for every row.
 * Thumbnails come from an existing thumb file when there is one, else from ThumbCreator, else a
 * placeholder. setThumbsEnabled(false) forces placeholders, and releaseThumbs stops the thumb
 * creator.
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
import com.dorvino.neptu.backup.CategoryManager;
import common.util.CommonUtils;
import common.util.sortlist.AppLogger;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.MediaCategory;
import com.dorvino.neptu.model.MediaModel;
import com.dorvino.neptu.model.ThumbCreator;
import com.dorvino.neptu.model.VideoModel;
import com.dorvino.neptu.ui.backup.ActivityImageGrid;
import com.dorvino.neptu.util.UiHelper;

import java.io.File;
import java.util.List;

/**
 * The Class ImageBackupSelectAdapter.
 */
public class ImageBackupSelectAdapter extends GridAdapter {

	/** The activity. */
	private Activity activity;

	/** The image list. */
	public List<? extends MediaModel> mediaList;

    /**
     * Chosen once in the constructor from ActivityImageGrid.listIndex, so that static value must
     * be set before the adapter is built.
     */
    private MediaCategory mediaCategory;

    static class BackupImageViewHolder {
        ImageView imageView;
        CheckBox checkBox;
        TextView infoView;
    }

    /**
     * Side length in pixels of each square thumbnail, a third of the display width: a
     * 1080-pixel-wide screen gives 360.
     */
    private int thumbSize;
    /**
     * While false, getView returns right after drawing a placeholder, skipping the check mark, the
     * duration label and any thumbnail load.
     */
    private boolean thumbsEnabled=true;

	/**
	 * Gets the media at the given position.
	 *
	 * @param position the position
	 * @return the media
	 */
	public Object getItem(int position) {
		return getMedia(position);
	}

    /**
     * Instantiates a new image backup select adapter.
     *
     * @param imageSelect the image select
     * @param activity the activity
     * @param mediaList the image list
     */
    public ImageBackupSelectAdapter(int imageSelect, Activity activity,
			                        List<? extends MediaModel> mediaList) {
		super();
		// selectMode is a field inherited from GridAdapter.
		this.selectMode = imageSelect;
		this.activity = activity;
		this.mediaList = mediaList;
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        thumbSize = dm.widthPixels / 3;
        // A listIndex of -1 selects the VIDEO category; any other value selects PHOTO.
        CategoryCode category = ActivityImageGrid.listIndex == -1 ? CategoryCode.VIDEO:CategoryCode.PHOTO;
        mediaCategory = (MediaCategory) CategoryManager.getInstance().getCategory(category);

    }

	/**
	 * Sets the select check Status.
	 */
	@Override
	public final void selectAllItems(boolean status) {

		// This is the category's own array, so the bytes written here are the selection state that
		// getView reads back through the category.
		byte[] selectStatus = mediaCategory.mediaSelectedInfo;

		if (mediaList != null) {
			if (mediaList.size() > 0) {
				for (int each = 0; each < mediaList.size(); each++) {
					AppLogger.debug("AdapterImageBackupSelect","selected:"+status);
					// Each scan id must be a valid index into the array; 1 marks selected and 0
					// not selected.
					selectStatus[mediaList.get(each).getScanId()] = (byte) (status ? 1:0);
				}
			}
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mediaList.size();
	}

	public MediaModel getMedia(int position) {
		return mediaList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View photo = convertView;

		// New rows get their holder and square size in createItemView; recycled ones already carry
		// the holder as tag.
		if (photo == null) {
			photo = createItemView(position);
		}
		BackupImageViewHolder holder = (BackupImageViewHolder) photo.getTag();

        MediaModel mediaModel = mediaList.get(position);
        // media type 2 is video
        boolean isVideo = mediaModel.getMediaType() == 2 ? true : false;
        if (!thumbsEnabled) {
            // Clearing the tag makes the next bind with thumbnails enabled load the thumbnail
            // again instead of trusting a stale path.
            holder.imageView.setTag(null);
            if (isVideo) {
                holder.imageView.setImageDrawable(activity.getDrawable(R.mipmap.video_default));
            } else {
                holder.imageView.setImageDrawable(activity.getDrawable(R.mipmap.picture_default));
            }
            return photo;
        }

        boolean needLoadThumb = true;
        String path = mediaModel.getThumbData();
        // The image view's tag holds the thumb path last shown in it; when a recycled row already
        // shows this path the load is skipped, and a null path leaves the tag unchanged.
        if (path != null && holder.imageView.getTag() != null
            && path.equals((String)holder.imageView.getTag())) {
            needLoadThumb = false;
        } else if (path != null){
            holder.imageView.setTag(path);
        }

        // Reads this item's byte from the category's selection array; only a value of 1 counts as
        // selected.
        int status = mediaCategory.getSelectByteForSingleMedia(mediaModel);
        boolean isSelected = status == 1 ? true : false;
        AppLogger.info("AdapterImageBackupSelect", "position:"+position+",status:"+isSelected);
        holder.checkBox.setChecked(isSelected);

        // An alpha of 125 out of 255 makes the label background partly visible on videos; 0 hides
        // it on photos.
        holder.infoView.getBackground().setAlpha(isVideo ? 125:0);
        if (isVideo) {
            // The stored duration is divided by 1000 before formatting, so 83500 becomes 83.
            int duration = ((VideoModel)mediaModel).getDuration() / 1000;
            holder.infoView.setText(CommonUtils.formatDuration(duration));
        } else {
            holder.infoView.setText("");
        }

		if (needLoadThumb) {
            if (path!=null) {
                File file = new File(path);
                // An existing thumb file is shown straight away; otherwise a thumbnail is built
                // from the media data, or a placeholder is shown when there is no data.
                if (file.exists()) {
                    AppLogger.debug("AdapterImageBackupSelect","load thumb directly:"+path+",file size:"+file.length());
                    UiHelper.displayImage(activity, path, holder.imageView);
                } else {
                    AppLogger.info("AdapterImageBackupSelect", "add position:"+position+",thumb:"+path);
                    if (mediaModel.getData()!=null) {
                        loadThumb(mediaModel, holder.imageView);
                    } else {
                        if (isVideo) {
                            holder.imageView.setImageDrawable(activity.getDrawable(R.mipmap.video_default));
                        } else {
                            holder.imageView.setImageDrawable(activity.getDrawable(R.mipmap.picture_default));
                        }
                    }
                }
            } else {
                // Without a thumb path the same choice applies: build from the data if present,
                // else show a placeholder.
                if (mediaModel.getData()!=null) {
                    loadThumb(mediaModel, holder.imageView);
                } else {
                    if (isVideo) {
                        holder.imageView.setImageDrawable(activity.getDrawable(R.mipmap.video_default));
                    } else {
                        holder.imageView.setImageDrawable(activity.getDrawable(R.mipmap.picture_default));
                    }
                }
            }
		}


		return photo;
	}

    private void loadThumb(final MediaModel mediaModel,ImageView imageView) {

        // Media type 2 is video, as in getView; any other type is treated as a photo.
        if (mediaModel.getMediaType() == 2) {
            ThumbCreator.getCreator().createVideoThumb(activity,mediaModel,imageView);
        } else {
            ThumbCreator.getCreator().createPhotoThumb(activity,mediaModel,imageView);
        }
    }

    public void releaseThumbs() {
        // Stops the thumb creator returned by ThumbCreator.getCreator, which loadThumb uses.
        ThumbCreator.getCreator().terminateThumbCreator();
    }

    public void setThumbsEnabled(boolean enabled) {
        thumbsEnabled = enabled;
    }


	/**
	 * Creates the item view.
	 *
	 * @param position the position
	 * @return the item view
	 */
	private View createItemView(int position) {
		AppLogger.debug("AdapterImageBackupSelect","get image view at:"+position);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.item_image_select, null);
		BackupImageViewHolder holder = new BackupImageViewHolder();
		holder.imageView = (ImageView) view.findViewById(R.id.image_show);
        ViewGroup.LayoutParams params =  holder.imageView.getLayoutParams();
        // The size is set once here, so recycled rows keep it.
        params.width = thumbSize;
        params.height = thumbSize;
        holder.imageView.setLayoutParams(params);
		holder.checkBox = (CheckBox) view.findViewById(R.id.check_select);
		// Taps on the box do not toggle it; it only mirrors the selection array on each bind.
		holder.checkBox.setClickable(false);
		holder.infoView = (TextView)view.findViewById(R.id.text_info);
		view.setTag(holder);
		return view;
	}


}
