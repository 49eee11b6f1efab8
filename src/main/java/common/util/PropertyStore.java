/*
 * Wraps the private SharedPreferences file "DeviceProperty" to read and write single values and to
 * save a fixed set of result fields from a Bundle. Every method opens the same file, so values
 * written by saveInt or saveResultBundle are what the getters read back.
 */
package common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public class PropertyStore {
    private Context mContext = null;

    public PropertyStore(Context paramContext) {
        this.mContext = paramContext;
    }

    public void saveInt(String paramString, int paramInt) {
        SharedPreferences.Editor localEditor = this.mContext.getSharedPreferences("DeviceProperty", Context.MODE_PRIVATE).edit();
        localEditor.putInt(paramString, paramInt);
        // commit writes synchronously on the calling thread, so the value is stored by the time
        // this returns.
        localEditor.commit();
    }

    public int getInt2(String paraString) {
        // A missing key reads as 0 here, as 0L in getLong2 and as "" in getString2, so a missing
        // value and a stored zero look alike.
        return this.mContext.getSharedPreferences("DeviceProperty", Context.MODE_PRIVATE).getInt(paraString, 0);
    }

    public long getLong2(String paraString) {
        return this.mContext.getSharedPreferences("DeviceProperty", Context.MODE_PRIVATE).getLong(paraString, 0L);
    }

    public String getString2(String paraString) {
        return this.mContext.getSharedPreferences("DeviceProperty", Context.MODE_PRIVATE).getString(paraString, "");
    }

    public void saveResultBundle(Bundle paramBundle) {
        SharedPreferences.Editor localEditor = this.mContext.getSharedPreferences("DeviceProperty", Context.MODE_PRIVATE).edit();
        // All fields go through one editor and one commit, so they are stored together. A key
        // absent from the Bundle is stored as 0 for ints and longs.
        localEditor.putInt("RESULT_VERSION_CODE", paramBundle.getInt("RESULT_VERSION_CODE"));
        localEditor.putInt("RESULT_MAX_VERSION", paramBundle.getInt("RESULT_MAX_VERSION"));
        localEditor.putInt("RESULT_TARGET_VERSION", paramBundle.getInt("RESULT_TARGET_VERSION"));
        localEditor.putInt("RESULT_MIN_VERSION", paramBundle.getInt("RESULT_MIN_VERSION"));
        localEditor.putInt("RESULT_EMMC_PROC_SN", paramBundle.getInt("RESULT_EMMC_PROC_SN"));
        // Bundle.getString gives null for a missing key, and putString with null removes that
        // preference, so getString2 then returns an empty string.
        localEditor.putString("RESULT_CPU_ID_3in1", paramBundle.getString("RESULT_CPU_ID_3in1"));
        localEditor.putString("RESULT_DEVICE_NAME", paramBundle.getString("RESULT_DEVICE_NAME"));
        localEditor.putInt("RESULT_HARD_VER_MAX", paramBundle.getInt("RESULT_HARD_VER_MAX"));
        localEditor.putInt("RESULT_HARD_VER_MIN", paramBundle.getInt("RESULT_HARD_VER_MIN"));
        localEditor.putInt("RESULT_USER_PASSWORD_IS_SET", paramBundle.getInt("RESULT_USER_PASSWORD_IS_SET"));
        localEditor.putInt("RESULT_LABEL_VER", paramBundle.getInt("RESULT_LABEL_VER"));
        localEditor.putInt("RESULT_LABEL_COUNT", paramBundle.getInt("RESULT_LABEL_COUNT"));
        localEditor.putInt("RESULT_FILE_LIST_COUNT", paramBundle.getInt("RESULT_FILE_LIST_COUNT"));
        localEditor.putInt("RESULT_ADK_FLAG", paramBundle.getInt("RESULT_ADK_FLAG"));
        localEditor.putLong("RESULT_TOTAL_SIZE", paramBundle.getLong("RESULT_TOTAL_SIZE"));
        localEditor.putLong("RESULT_FREE_SIZE", paramBundle.getLong("RESULT_FREE_SIZE"));
        localEditor.commit();
    }
}
