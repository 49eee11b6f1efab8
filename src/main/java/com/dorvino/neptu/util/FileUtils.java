/*
 * Provides small file helpers plus discovery of storage roots. getStoragePaths builds a list from
 * environment variables and the external storage directory, then appends a USB mount found by
 * findUsbStorage. writeFile and readFile move whole files as text, and the other methods wrap File
 * checks.
 */
package com.dorvino.neptu.util;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import common.util.sortlist.AppLogger;

public final class FileUtils {

	/**
	 * Splits the external storage path into its segments.
	 */
	private static final Pattern	SLASH_PATTERN	= Pattern.compile("/");

	public static boolean fileExists(String path) {
		File file = new File(path);
		return file.exists();
	}

	/**
	 * Returns true for a null or missing file, otherwise the result of delete().
	 */
	public static boolean deleteFile(File tempFile) {
		if (tempFile == null || !tempFile.exists()) {
			return true;
		}
		return tempFile.delete();
	}

	public static List<String> getStoragePaths() {
		List<String> paths = new ArrayList<String>();
		final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE"); // default
		final String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
		final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
		// Without EMULATED_STORAGE_TARGET, the primary root is EXTERNAL_STORAGE, or a fixed
		// fallback when that is unset.
		if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
			if (TextUtils.isEmpty(rawExternalStorage)) {
				paths.add("/storage/sdcard0");
			} else {
				paths.add(rawExternalStorage);
			}
		} else {
			// On emulated storage, a numeric last segment is treated as the user id. For example,
			// /storage/emulated/0 ends in 0, giving target + "/0". Before JELLY_BEAN_MR1 the path
			// is empty, the split yields one empty segment, and the bare target is used.
			final String path = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? ""
					: Environment.getExternalStorageDirectory().getAbsolutePath();
			final String[] folders = SLASH_PATTERN.split(path);
			final String lastFolder = folders[folders.length - 1];
			boolean isDigit = false;
			try {
				Integer.valueOf(lastFolder);
				isDigit = true;
			} catch (NumberFormatException ignored) {}
			final String rawUserId = isDigit ? lastFolder : "";
			if (TextUtils.isEmpty(rawUserId)) {
				paths.add(rawEmulatedStorageTarget);
			} else {
				paths.add(rawEmulatedStorageTarget + File.separator + rawUserId);
			}
		}
		if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
			// Secondary roots are split on File.pathSeparator and added as listed, without
			// duplicate checks.
			final String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
			Collections.addAll(paths, rawSecondaryStorages);
		}

		File usbPath = findUsbStorage();
		// The USB root is appended only when an equal path is not already in the list.
		if (usbPath != null && !paths.contains(usbPath.getPath())) {
			paths.add(usbPath.getPath());
		}
		return paths;
	}

	private static File findUsbStorage() {
		File storage = new File("/storage");
		try {
			// listFiles returns null when /storage cannot be listed. The resulting exception is
			// swallowed and the fixed fallbacks are tried. Otherwise the first entry in listing
			// order whose lower-cased name contains "usb" and is executable wins.
			for (File f : storage.listFiles()) {
				if (f.exists() && f.getName().toLowerCase().contains("usb") && f.canExecute()) {
					return f;
				}
			}
		} catch (Exception e) {}

		storage = new File("/mnt/sdcard/usbStorage");
		if (storage.exists() && storage.canExecute()) {
			return storage;
		}
		storage = new File("/mnt/sdcard/usb_storage");
		if (storage.exists() && storage.canExecute()) {
			return storage;
		}

		return null;
	}

	public static void writeFile(File f, String content) throws IOException {
		// Any earlier content is replaced, because the stream opens in overwrite mode.
		if (!f.isFile()) {
			f.createNewFile();
		}
		FileOutputStream fos = new FileOutputStream(f);
		try {
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
			writer.write(content);
			writer.close();
		} finally {
			// Closing fos in finally also covers a failure inside write. Closing it again after
			// writer.close has no further effect.
			fos.close();
		}
	}

	public static String readFile(File file) {
		String data = "";
		BufferedReader reader = null;
		try {
			// Uses the platform default charset, while writeFile writes UTF-8. Lines are joined
			// without separators, so "a\nb" reads back as "ab". On IOException, whatever text was
			// read so far is returned.
			reader = new BufferedReader(new FileReader(file));
			String s = null;
			while ((s = reader.readLine()) != null) {
				data += s;
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e2) {}
			}
		}
		AppLogger.info("Files:", "read file data is " + data);
		return data;
	}

	/**
	 * Returns 0 for missing paths and for directories.
	 */
	public static long getFileSize(File f) throws Exception {
		return f.exists() && f.isFile() ? f.length() : 0L;
	}

}
