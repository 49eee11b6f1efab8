/*
 * Static file helpers that parse names, delete and copy files, read a whole text file into a
 * string and list the regular files of one directory. The I/O helpers catch their own errors and
 * only log or print them, so callers see a failure as a null result or a missing target file.
 */
package common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class FileUtils {
    public static String textValue1 = "";
    public static String textValue2 = "";
    public static String textValue3 = "";
    public static String textValue4 = "";
    public static String textValue5 = "";
    public static String textValue6 = "";
    public static String textValue7 = "";
    public static String textValue8 = "";

    /**
     * 从文件路径中提取文件名称
     *
     * @param filePath 文件路径
     * @return 取filePath最后"/"后面的字符串.若filePath为路径，返回文件夹名称；filePath为文件，则返回文件名称，含扩展名
     */
    public static final String getFileName(String filePath) {
        // Keeps what follows the last '/': "/sdcard/a/b.txt" gives "b.txt", a name without a slash
        // comes back whole, and a trailing slash gives "".
        return filePath.substring(filePath.lastIndexOf('/') + 1);
    }

    /**
     * 删除文件或目录
     *
     * @param filePath
     */
    public static final void deleteFile(String filePath) {
        try {
            final File f = new File(filePath);
            // File.delete removes only files and empty directories, and its boolean result is
            // ignored, so a non-empty directory stays in place without notice.
            if (f.exists())
                f.delete();
        } catch (Exception e) {
            CommonUtils.logDebug("deleteFile Exception = " + e.toString());
        }
    }

    /**
     * 读取txt文件的内容
     *
     * @param fileRoutr 想要读取文件的文件路径
     * @return 返回文件内容
     */
    public static String readFileText(final String fileRoutr, int bufferSize) {
        final File file = new File(fileRoutr);
        String txtContent = null;
        try {
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[bufferSize];
                int len = 0;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                while ((len = in.read(buffer)) > 0) {
                    bos.write(buffer, 0, len);
                }

                buffer = bos.toByteArray();
                // Decoding only after all bytes are collected keeps UTF-8 characters that were
                // split across chunks intact; carriage returns are then dropped, so CRLF text
                // comes back with plain newlines.
                txtContent = new String(buffer, "UTF-8");
                txtContent = txtContent.replaceAll("\r", "");
            } finally {
                in.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Stays null when the file cannot be opened or read.
        return txtContent;
    }

    /**
     * 列出目录下所有文件的路径
     *
     * @param rootPath
     * @return 文件绝对路径列表，目录为空时返回null
     */
    public static ArrayList<String> listFilePaths(File rootPath) {
        ArrayList<String> listFilePath = null;
        try {
            final File[] files = rootPath.listFiles();
            // A path that is not a directory, or an empty directory, gives null; a directory
            // holding only subdirectories gives an empty list, since only regular files are added
            // and subdirectories are not searched.
            if (files != null && files.length > 0) {
                File file = null;
                listFilePath = new ArrayList<String>();
                for (int i = 0; i < files.length; i++) {
                    file = files[i];
                    if (file.isFile()) {
                        listFilePath.add(file.getAbsolutePath());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return listFilePath;
    }

    /**
     * 两个文件相互拷贝
     *
     * @param oldPath
     * @param newPath
     */
    public static void copyFile(String oldPath, String newPath) {
        try {
            int bytesum = 0;
            int byteread = 0;
            final File oldfile = new File(oldPath);
            // A missing source returns without creating newPath; an existing newPath is truncated
            // and overwritten by FileOutputStream.
            if (oldfile.exists()) { //文件存在时
                final InputStream inStream = new FileInputStream(oldPath); //读入原文件
                try {
                    final FileOutputStream fs = new FileOutputStream(newPath);
                    try {
                        byte[] buffer = new byte[1444];

                        while ((byteread = inStream.read(buffer)) != -1) {
                            bytesum += byteread; //字节数 文件大小
                            System.out.println(bytesum);
                            fs.write(buffer, 0, byteread);
                        }

                        fs.flush();
                    } finally {
                        fs.close();
                    }
                } finally {
                    inStream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getExtension(String fullName) {
        if (fullName == null || fullName.length() <= 0) {
            return fullName;
        }

        // "photo.jpg" gives "jpg"; a name with no dot or ending in a dot ("photo.") is returned
        // whole, as is a null or empty name.
        final int dot = fullName.lastIndexOf('.');
        if (dot > -1 && dot < (fullName.length() - 1))
            return fullName.substring(dot + 1);
        else
            return fullName;
    }

    public static String getBaseName(String fullName) {
        if (fullName == null || fullName.length() <= 0) {
            return fullName;
        }

        // Cuts at the last dot, so "a.tar.gz" gives "a.tar", "photo." gives "photo" and ".nomedia"
        // gives an empty string; with no dot the name is returned whole.
        final int dot = fullName.lastIndexOf('.');
        if (dot > -1 && dot < (fullName.length()))
            return fullName.substring(0, dot);
        else
            return fullName;
    }
}
