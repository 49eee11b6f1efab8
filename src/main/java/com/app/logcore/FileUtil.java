package com.app.logcore;

import java.io.File;

//////////日志文件的准备
public class FileUtil
{
    /**
     * Creates the missing parent folders of file; a folder standing at file's path is removed so
     * the file can be created there.
     */
    public static void prepareFile(final File file) {
        if (file.isDirectory()) {
            file.delete();
        }
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
    }
}
