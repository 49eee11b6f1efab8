/*
 * Builds an Android VIEW Intent for a local file path, with a MIME type fixed per constant. Each
 * constant's create(String) passes its type to the private two-argument create, which wraps the
 * path in a file URI. The Intent is only returned; starting it is left to the caller.
 */
package com.dorvino.neptu.model;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

public enum FileViewer {
    UNKNOWN {
        public Intent create(String filePath) {
            // A wildcard type, so matching handlers are not narrowed by MIME type.
            return FileViewer.create(filePath,"*/*");
        }
    },

    IMAGE {
        public Intent create(String filePath) {
            return FileViewer.create(filePath,"image/*");
        }
    },

    AUDIO {
        public Intent create(String filePath) {
            return FileViewer.create(filePath,"audio/*");
        }
    },

    VIDEO {
        public Intent create(String filePath) {
            return FileViewer.create(filePath,"video/*");
        }
    },

    PDF {
        public Intent create(String filePath) {
            return FileViewer.create(filePath,"application/pdf");
        }
    },

    WORD {
        public Intent create(String filePath) {
            return FileViewer.create(filePath,"application/msword");
        }
    },

    EXCEL {
        public Intent create(String filePath) {
            return FileViewer.create(filePath,"application/vnd.ms-excel");
        }
    },

    PPT {
        public Intent create(String filePath) {
            return FileViewer.create(filePath,"application/vnd.ms-powerpoint");
        }
    },

    APK {
        public Intent create(String filePath) {
            return FileViewer.create(filePath,"application/vnd.android.package-archive");
        }
    },

    TEXT {
        public Intent create(String filePath) {
            return FileViewer.create(filePath,"text/plain");
        }
    },
    ;

    public abstract Intent create(String filePath);

    private static Intent create(String filePath, String type) {
        Intent intent = new Intent("android.intent.action.VIEW");
        File file = new File(filePath);
        // setDataAndType is used because setData and setType each clear the other field when
        // called separately.
        intent.setDataAndType(Uri.fromFile(file), type);
        return intent;
    }

}
