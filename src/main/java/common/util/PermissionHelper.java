/*
 * Asks for external storage read and write access when write access is not yet granted.
 */
package common.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class PermissionHelper {
    private static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static void requestStoragePermission(Activity activity) {
        int permissionCode = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCode != PackageManager.PERMISSION_GRANTED) {
            // Requests both permissions together; the answer arrives in the activity's
            // onRequestPermissionsResult with request code 1.
            ActivityCompat.requestPermissions(
                    activity,
                    storagePermissions,
                    1);
        }
    }
}
