/*
 * Looks up a string by integer position in a static shared map, and falls back to the caller's
 * default when the key is absent.
 */
package common.util.photo;

import android.annotation.SuppressLint;

import java.util.HashMap;

public class IntStringLookup
{
	@SuppressLint("UseSparseArrays")
	private static HashMap<Integer, String> cache = new HashMap<Integer, String>();
	
	public static String getString(int position, String defaultstring)
	{
		String string = null;
		if(cache != null && cache.containsKey(position)){
			string = cache.get(position);
		} else {
			string = defaultstring;
		}
		return string;
	}
}
