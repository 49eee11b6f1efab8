// Stand-in for XRichText's SDCardUtil (com.sendtion.xrichtext, served by no registry here): saves
// a picture that goes into a note as a JPEG file in the shared Pictures folder.
package com.sendtion.xrichtext;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SDCardUtil {

    /**
     * Returns the path of the new file.
     */
    public static String saveToSdCard(Bitmap bitmap) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = File.createTempFile("note_", ".jpg", dir);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }
}
