/*
 * Opens the system Settings screen from any Context.
 */
package common.util;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class SettingsLauncher {
    public static void openSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        // NEW_TASK lets a non-Activity Context start the screen; any failure to launch is
        // swallowed.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        } catch (Exception e) {

        }
    }
}
