/*
 * Singleton that builds photo and video thumbnail files on a two-thread pool, then shows them in
 * an ImageView. The view's tag works as a token: work starts only if the tag equals thumbPath, and
 * the display posted to the UI thread runs only if it still does, so a reused view never shows
 * another item's thumbnail. On failure a placeholder drawable is saved as a JPEG at thumbPath, and
 * the model's thumb path is cleared if the shared mediaModel still refers to the same source. The
 * MediaModel overloads set that shared field before delegating.
 */
package com.dorvino.neptu.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.util.ThumbnailHelper;
import com.dorvino.neptu.util.UiHelper;

import common.util.sortlist.AppLogger;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbCreator {
	private static final String TAG = "ThumbnailHandler";

	private static final ThumbCreator INSTANCE = new ThumbCreator();

	public static ThumbCreator getCreator() {
		return INSTANCE;
	}

	private ThumbCreator() {
	}

	/**
	 * One field shared by every call, and each MediaModel overload overwrites it; isSameMedia
	 * therefore compares against the latest model, not the one the task was started for.
	 */
	private MediaModel mediaModel = null;
	/**
	 * Two workers; further tasks queue and run as threads free up.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(2);

	public void createPhotoThumb(final Context context, final String path,
								 final String thumbPath, final ImageView view) {
		AppLogger.debug(TAG, "photo path:" + path + "thumb:" + thumbPath
				+ "token is:" + view.getTag());
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				if (thumbPath == null || view == null || view.getTag() == null) {
					return;
				}

				// Skips the work if the view has been rebound to another item since the task was
				// queued.
				if (!thumbPath.equals(view.getTag())) {
					return;
				}

				if (!ThumbnailHelper.savePhotoThumbnail(path, thumbPath)) {
					if (isSameMedia(path)) {
						mediaModel.setThumbData(null);
					}
					saveDefaultDrawableToThumb(context,
							R.mipmap.picture_default, thumbPath);

				}

				// post runs the display on the UI thread; the tag is checked again because
				// generating the thumbnail may take long enough for the view to be rebound.
				view.post(new Runnable() {
					@Override
					public void run() {
						if (thumbPath.equals(view.getTag())) {
							UiHelper.displayImage(context, thumbPath, view);
						}
					}
				});
			}
		});
	}

	public void createPhotoThumb(final Context context,
								 final MediaModel mediaModel, final ImageView view) {
		final String path = mediaModel.getData();
		final String thumbPath = mediaModel.getThumbData();
		this.mediaModel = mediaModel;
		createPhotoThumb(context, path, thumbPath, view);
	}

	private void saveDefaultDrawableToThumb(Context context, int resId,
											String thumbPath) {
		// Context.getDrawable needs API level 21 or later.
		Drawable drawable = context.getDrawable(resId);
		Bitmap bitmap = ThumbnailHelper.drawableToBitmap(drawable);
		ThumbnailHelper.saveBitmapAsJpeg(bitmap, new File(thumbPath));
	}

	public void createVideoThumb(Context context,
								 final MediaModel mediaModel, ImageView view) {
		final String path = mediaModel.getData();
		final String thumbPath = mediaModel.getThumbData();
		this.mediaModel = mediaModel;
		createVideoThumb(context, path, thumbPath, view);
	}

	private boolean isSameMedia(String path) {
		return path.equals(mediaModel.getData());
	}

	public void createVideoThumb(final Context context, final String path,
								 final String thumbPath, final ImageView view) {

		executorService.execute(new Runnable() {
			@Override
			public void run() {
				if (thumbPath == null || view == null || view.getTag() == null) {
					return;
				}

				AppLogger.debug(TAG, "video path:" + path + "thumb:"
						+ thumbPath + "token is:" + view.getTag());
				if (thumbPath.equals(view.getTag())) {
					// As for photos, a placeholder is written on failure, so the later display
					// still finds a file.
					if (!ThumbnailHelper.saveVideoThumbnail(path, thumbPath)) {
						if (isSameMedia(path)) {
							mediaModel.setThumbData(null);
						}
						saveDefaultDrawableToThumb(context,
								R.mipmap.video_default, thumbPath);
					}
					// Assumes the tag is a String; it was already non-null and equal to thumbPath
					// at the check above.
					final String tag = (String) view.getTag();
					if (tag.equals(thumbPath)) {
						view.post(new Runnable() {
							@Override
							public void run() {
								if (thumbPath.equals(view.getTag())) {
									AppLogger
											.info(TAG,
													"create thumbnail success, loads it: "
															+ path
															+ "|"
															+ thumbPath);
									UiHelper.displayImage(context, thumbPath, view);
								}
							}
						});
					}
				}
				else {
					AppLogger.debug(TAG, "ignore it");
				}
			}
		});
	}

	public void terminateThumbCreator() {
	}

}
