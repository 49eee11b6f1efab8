/*
 * Stores the user's login flag and token in a private SharedPreferences file named "UserProperty".
 * The file is looked up through the given Context on every read and write rather than being
 * cached.
 */
package common.util;

import android.content.Context;
import android.content.SharedPreferences;

public class UserSession {

	/**
	 * Keys within the "UserProperty" file; changing any of them makes values saved under the old
	 * key unreadable.
	 */
	private String loginKey = "isLongin";
	
	private String tokenKey = "token";
	
	private String profileKey = "profile";
	
	private String devicesKey = "devices";
	
	private Context context;
	
	public UserSession (Context context) {
		this.context = context;
	}

	public void setLoggedIn (boolean flag) {
		saveBoolean(loginKey, flag);
	}
	
	public void setToken (String token) {
		saveString(tokenKey, token);
	}
	
	public String getToken () {
		return loadString(tokenKey);
	}
	
	private String loadString (String key) {
		// The default given here is returned when the key is absent, e.g. when getToken is called
		// before setToken.
		SharedPreferences prefs = context.getSharedPreferences("UserProperty", Context.MODE_PRIVATE);
		return prefs.getString(key, "");
	}
	
	private void saveString (String key, String value) {
		SharedPreferences prefs = context.getSharedPreferences("UserProperty", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		// commit writes synchronously on the calling thread, so the value is persisted before
		// setToken or setLoggedIn returns.
		editor.commit();
	}
	
	private void saveBoolean (String key, boolean value) {
		SharedPreferences prefs = context.getSharedPreferences("UserProperty", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
}
