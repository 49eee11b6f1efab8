package common.util;

import android.content.Context;
import android.content.SharedPreferences;

/*
 * Utils class to manipulate share preferences.
 */
public class NeptuPrefs {
    /**
     * Both fields are static, so each constructor call replaces them for every instance. Calling a
     * method before any instance is built throws NullPointerException.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;

    // Constructor
    public NeptuPrefs(Context context) {
        prefs = context.getSharedPreferences("NEPTU", Context.MODE_PRIVATE); // PrivateMode
        editor = prefs.edit();
    }

    /**
     * Function to write string to preferences
     * @param key
     * @param value
     */
    public void putString(String key, String value) {
        editor.putString(key, value);
        // commit writes to disk synchronously on the calling thread, and its success result is
        // ignored.
        editor.commit();
    }
    
    /**
     * Function to write boolean to preferences
     * @param key
     * @param value
     */
    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }
    
    /**
     * Function to write int to preferences
     * @param key
     * @param value
     */
    public void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }
    
    /**
     * Function to write long to preferences
     * @param key
     * @param value
     */
    public void putLong(String key, long value) {
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Function to read string from preferences
     * @param key
     * @param defValue
     * @return value for key
     */
    public String getString(String key, String defValue) {
    	// Returns defValue when the key is absent; a key stored under another type throws
    	// ClassCastException.
    	return prefs.getString(key, defValue);
    }
    
    /** Function to read boolean from preferences
     * @param key
     * @param defValue
     * @return value
     */
    public boolean getBoolean(String key, boolean defValue) {
    	return prefs.getBoolean(key, defValue);
    }
    
    /** Function to read int from preferences
     * @param key
     * @param defValue
     * @return value
     */
    public int getInt(String key, int defValue) {
    	return prefs.getInt(key, defValue);
    }
    
    /** Function to read long from preferences
     * @param key
     * @param defValue
     * @return value
     */
    public long getLong(String key, long defValue) {
    	return prefs.getLong(key, defValue);
    }
    
}
