/*
 * Numeric category codes with an int lookup and predicates that group codes into personal data,
 * media and file-only kinds.
 */
package com.dorvino.neptu.model;

import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;

import java.util.HashSet;

public enum CategoryCode {
	UNKNOWN(0),
	CONTACTS(1),
	SMS(2),
	CALL_LOG(3), 
	PHOTO(4),
	VIDEO(5),
	AUDIO(6),
	APPLICATION(7),
	NOTE(8),
	RECORDING(9),
	BROWSER(10),
	EMAIL(11),
	FILE(12),
	FOLDER(13),
	DOCUMENT(14),
	STEMEDU(15);

	private final int code;
	public int getCode() {
		return code;
	}
	
	private static HashSet<Integer> validTags;
	
	static {
		validTags = new HashSet<Integer>();
	}
	private CategoryCode(int id) {
		this.code = id;
	}
	
	/**
	 * Linear search by code; an unmatched id such as 99 yields UNKNOWN instead of an exception.
	 */
	public static CategoryCode valueOf(int id) {
		for (CategoryCode code: values()) {
			if (code.code == id) {
				return code;
			}
		}
		return UNKNOWN;
	}
	public static boolean isCategoryValid(int category) {
		// Codes 0, 7, 9, 10, 11 and 13 are not valid here.
		int[] validCategory = {1, 2, 3, 4, 5, 6, 8, 12, 14, 15};
		for (int i = 0; i < validCategory.length; i++) {
			if (validCategory[i] == category) {
				return true;
			} 
		}
		return false;
		
	}

	public static boolean isPim(int category) {
		boolean isPim = (category == CategoryCode.CONTACTS.getCode()
				|| category == CategoryCode.SMS.getCode()
				|| category == CategoryCode.CALL_LOG.getCode());
		return isPim;
	}
	
	public static boolean isPim(CategoryCode category) {
		boolean isPim = (category == CategoryCode.CONTACTS
				|| category == CategoryCode.SMS
				|| category == CategoryCode.CALL_LOG);
		return isPim;
	}
	
	public static boolean isMedia(CategoryCode category) {
		boolean isMedia = (category == CategoryCode.VIDEO
				|| category == CategoryCode.PHOTO
				|| category == CategoryCode.AUDIO);
		return isMedia;
	}

	/**
	 * Only photo and video count here; audio is media without a thumbnail.
	 */
	public static boolean isMediaWithThumb(int category) {
		boolean isMediaWithThumb = (category == CategoryCode.VIDEO.getCode()
				|| category == CategoryCode.PHOTO.getCode());
		return isMediaWithThumb;
	}
	
	public static boolean isFileOnly(CategoryCode category) {
		boolean isFileOnly = (category == CategoryCode.DOCUMENT);
		return isFileOnly;
	}

	public static String getTitle(CategoryCode category) {
		// Titles are indexed by code minus one, e.g. CONTACTS (1) uses titles[0] and NOTE (8) uses
		// titles[7]; FILE shares titles[6] with APPLICATION, and only codes 1 to 8 or FILE have an
		// entry.
		int titles[] = {R.string.contact, R.string.sms, R.string.call_log,
				R.string.photo, R.string.video, R.string.audio, R.string.collection_box, R.string.secure_note};
		if (category != CategoryCode.FILE) {
			return MyApplication.getMyContext().getString(titles[category.getCode()-1]);
		} else {
			return MyApplication.getMyContext().getString(titles[6]);
		}
	}
}
