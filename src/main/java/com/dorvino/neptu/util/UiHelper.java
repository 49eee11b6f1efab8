package com.dorvino.neptu.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.ImageView;

import a.a.a.b_2;

import com.c.a.b.c_2;
import com.c.a.b.d_2;
import com.c.a.b.e_2;

import common.util.sortlist.AppLogger;

public class UiHelper {
	/**
	 * Strips whitespace and dashes, then a leading "+86", then any remaining leading "+". Null or
	 * empty input gives "". For example, "+1 555-0100" becomes "15550100".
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
		// Decodes at half width and half height to cut memory before the bitmap is shown on the
		// button.
		op.inSampleSize = 2;
		Bitmap bmp = BitmapFactory.decodeFile(path,op);
		
        Drawable drawable = new BitmapDrawable(context.getResources(), bmp);
        int drawableWidth = drawable.getMinimumWidth();
        int drawableHeight = drawable.getMinimumHeight();
        // Each side is capped at 200 on its own, so the aspect ratio changes when only one side
        // exceeds the cap.
        if(drawableWidth > 200){
        	drawableWidth = 200;
        }
        if(drawableHeight > 200){
        	drawableHeight = 200;
        }
        drawable.setBounds(0, 0, drawableWidth,drawableHeight);
        // Places the image above the button text.
        button.setCompoundDrawables(null, drawable, null, null);
		
	}

	private static final c_2 DEFAULT_OPTIONS = new c_2.a_2().a(false).c(false).d(true)
			.a(Bitmap.Config.RGB_565).a();
	
	public static void displayImage(Context context, String uri, ImageView imageView) {
		UiHelper.displayImageWithOptions(context,"file://" + uri, imageView,DEFAULT_OPTIONS);
	}
	
	public static void displayImageWithListener(Context context, String uri, com.c.a.b.f.c listener) {
		UiHelper.displayImageWithOptionsAndListener(context,"file://" + uri,DEFAULT_OPTIONS,listener);
	}
	
	private static void displayImageWithOptions(Context con,String uri, ImageView imageView,c_2 options) {

		final d_2 imageLoader = d_2.a();

		// The loader is configured lazily on first use. Both display methods carry the same setup,
		// so whichever runs first configures it.
		if(!imageLoader.b()) {
			AppLogger.info("Views","image loader init");

			e_2.a_2 builder = new e_2.a_2(con);
			builder.b(3);
			builder.a();
			builder.a(2);
			builder.a(com.c.a.b.a.g.LIFO);
			imageLoader.a(builder.c());
		}
		imageLoader.a(uri, imageView, options);
	}
	
	private static void displayImageWithOptionsAndListener(Context con,String uri, c_2 options,com.c.a.b.f.c listener) {

		final d_2 imageLoader = d_2.a();

		if(!imageLoader.b()) {
			AppLogger.info("Views","image loader init");

			e_2.a_2 builder = new e_2.a_2(con);
			builder.b(3);
			builder.a();
			builder.a(2);
			builder.a(com.c.a.b.a.g.LIFO);
			imageLoader.a(builder.c());
		}
		imageLoader.a(uri, options,listener);
	}
	
    public static void showInfoToast(Context context, String msg) {
		showInfoToastWithDuration(context, msg, 0);
    }
	
    public static void showInfoToastWithDuration(Context context, String msg, int second) {
		b_2.b(context, msg,
				second, true).show();

    }
	
	public static void showWarningToast(Context context, String msg) {
		showWarningToastWithDuration(context, msg, 0);
    }
	
    public static void showWarningToastWithDuration(Context context, String msg, int second) {
		b_2.a(context, msg,
				second, true).show();

    }
	
	public static void showErrorToast(Context context, String msg) {
		showErrorToastWithDuration(context, msg, 0);
    }
	
    public static void showErrorToastWithDuration(Context context, String msg, int second) {
		b_2.c(context, msg,
				second, true).show();

    }
}
