/*
 * UI helpers: phone number normalization, a capped button thumbnail, image display through the
 * Universal Image Loader singleton (set up on first use), and Toasty toasts in three styles.
 */
package com.dorvino.neptu.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.ImageView;

import es.dmoral.toasty.Toasty;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import common.util.sortlist.AppLogger;

public class UiHelper {
	/**
	 * Strips whitespace and hyphens, then a leading +86 and then any leading +: "+86
	 * 138-1234-5678" becomes "13812345678" and "+44 20" becomes "4420"; null or empty gives an
	 * empty string.
	 */
	public static String normalizePhoneNumber(String phoneNumber) {
        if(phoneNumber == null || phoneNumber.isEmpty()) {
        	return "";
        }

        String normalized = phoneNumber.replaceAll("\\s", "");

        // remove - from number
        normalized = normalized.replaceAll("-", "");

        if(normalized.startsWith("+86")) {
            normalized = normalized.substring(3, normalized.length());
        }

        if(normalized.startsWith("+")) {
            normalized = normalized.substring(1, normalized.length());
        }

        return normalized;
    }
	
	public static void setButtonThumbnail(Context context ,String path,Button button) {
		
		BitmapFactory.Options op = new BitmapFactory.Options();
		// Decodes at half width and half height to save memory.
		op.inSampleSize = 2;
		Bitmap bmp = BitmapFactory.decodeFile(path,op);
		
        Drawable drawable = new BitmapDrawable(context.getResources(), bmp);
        int drawableWidth = drawable.getMinimumWidth();
        int drawableHeight = drawable.getMinimumHeight();
        // Each side is capped at 200 separately, so a drawable reporting 400x150 is squeezed to
        // 200x150.
        if(drawableWidth > 200){
        	drawableWidth = 200;
        }
        if(drawableHeight > 200){
        	drawableHeight = 200;
        }
        drawable.setBounds(0, 0, drawableWidth,drawableHeight);
        // The drawable is placed above the button text.
        button.setCompoundDrawables(null, drawable, null, null);
		
	}

	/**
	 * No memory or disk cache, EXIF orientation applied, and RGB_565 at 2 bytes per pixel instead
	 * of ARGB_8888's 4.
	 */
	private static final DisplayImageOptions DEFAULT_OPTIONS = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false).considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565).build();
	
	public static void displayImage(Context context, String uri, ImageView imageView) {
		UiHelper.displayImageWithOptions(context,"file://" + uri, imageView,DEFAULT_OPTIONS);
	}
	
	public static void displayImageWithListener(Context context, String uri, com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener listener) {
		UiHelper.displayImageWithOptionsAndListener(context,"file://" + uri,DEFAULT_OPTIONS,listener);
	}
	
	private static void displayImageWithOptions(Context con,String uri, ImageView imageView,DisplayImageOptions options) {

		final ImageLoader imageLoader = ImageLoader.getInstance();

		// Whichever display helper runs first configures the shared loader: 2 threads at priority
		// 3, one cached size per image, and newest requests served first.
		if(!imageLoader.isInited()) {
			AppLogger.info("Views","image loader init");

			ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(con);
			builder.threadPriority(3);
			builder.denyCacheImageMultipleSizesInMemory();
			builder.threadPoolSize(2);
			builder.tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.LIFO);
			imageLoader.init(builder.build());
		}
		imageLoader.displayImage(uri, imageView, options);
	}
	
	private static void displayImageWithOptionsAndListener(Context con,String uri, DisplayImageOptions options,com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener listener) {

		final ImageLoader imageLoader = ImageLoader.getInstance();

		if(!imageLoader.isInited()) {
			AppLogger.info("Views","image loader init");

			ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(con);
			builder.threadPriority(3);
			builder.denyCacheImageMultipleSizesInMemory();
			builder.threadPoolSize(2);
			builder.tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.LIFO);
			imageLoader.init(builder.build());
		}
		// Loads the bitmap for the listener without binding it to a view.
		imageLoader.loadImage(uri, options, listener);
	}
	
    public static void showInfoToast(Context context, String msg) {
		// 0 is passed as Toasty's duration, the value of Toast.LENGTH_SHORT, and true shows the
		// style icon.
		showInfoToastWithDuration(context, msg, 0);
    }
	
    public static void showInfoToastWithDuration(Context context, String msg, int second) {
		Toasty.info(context, msg,
				second, true).show();

    }
	
	public static void showWarningToast(Context context, String msg) {
		showWarningToastWithDuration(context, msg, 0);
    }
	
    public static void showWarningToastWithDuration(Context context, String msg, int second) {
		Toasty.warning(context, msg,
				second, true).show();

    }
	
	public static void showErrorToast(Context context, String msg) {
		showErrorToastWithDuration(context, msg, 0);
    }
	
    public static void showErrorToastWithDuration(Context context, String msg, int second) {
		Toasty.error(context, msg,
				second, true).show();

    }
}
