/*
 * MD5 helpers for strings, byte chunks and files. The file methods read in 1024-byte chunks and
 * return null for anything that is not a regular file, or when reading fails.
 */
package common.util.sortlist;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class Md5Util {
	public static byte[] md5Of(String str) {
		MessageDigest digest = null;
		// The bytes come from the platform default charset, so the same text can hash differently
		// on devices with different defaults.
		byte buffer[] = str.getBytes();
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(buffer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return digest.digest();
	}
	
	public static byte[] updateDigest(MessageDigest digest, byte[] input, int filesize){
		// A positive count feeds that many bytes and returns null; zero or less finishes the hash,
		// returns it and resets the digest.
		if(filesize > 0) { //we have read something from the file.
			digest.update(input,0,filesize);
			return null;
		} else {
			return digest.digest();
		}
	}
	public static String md5Hex(File file) {
		if (!file.isFile()) {
			return null;
		}
		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[1024];
		int len = 0;
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (in != null) try { in.close(); } catch (Exception ignored) { }
			return null;
		}

		// Signum 1 keeps the value positive, but toString drops leading zeros: a digest that
		// starts with 0x0f yields 31 digits, which are padded back to 32.
		String md5Str = new BigInteger(1, digest.digest()).toString(16);
		while (md5Str.length() < 32) {
			md5Str = "0" + md5Str;
		}

		return md5Str;
	}
	public static byte[] md5Digest(File file) {
		if (!file.isFile()) {
			return null;
		}
		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[1024];
		int len = 0;
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (in != null) try { in.close(); } catch (Exception ignored) { }
			return null;
		}
		return digest.digest();
	}	
}
