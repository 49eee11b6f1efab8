/*
 * Classifies a Uri as video, image, audio or file by checking whether its string contains a
 * MediaStore content URI for either the internal or external volume.
 */
package com.dorvino.neptu.util;

import android.net.Uri;
import android.provider.MediaStore;

import common.util.sortlist.AppLogger;

public class MediaUrls {

	public static String getMediaType(Uri uri) {
		if (uri == null)
			return null;

		String path = uri.toString();
		// Used as the result when no MediaStore base matches.
		String scheme = "file";

		if (path.contains(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())
			|| path.contains(MediaStore.Video.Media.INTERNAL_CONTENT_URI.toString()))
		{
			scheme = "video";
			AppLogger.debug("MediaUrl", "video url:" + MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		} else if (path.contains(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())
			|| path.contains(MediaStore.Images.Media.INTERNAL_CONTENT_URI.toString())) {
			scheme = "image";
			AppLogger.debug("MediaUrl", "image url:" + MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		} else if (path.contains(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())
			|| path.contains(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString())) {
			scheme = "audio";
			AppLogger.debug("MediaUrl", "audio url:" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		} else {
			scheme = "file";
		}
		AppLogger.debug("MediaUrl", "scheme:" + path + ",type:" + scheme);
		return scheme;
	}



}
