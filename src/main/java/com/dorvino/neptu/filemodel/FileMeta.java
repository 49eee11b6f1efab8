/*
 * Plain holder for a file's name, path, MD5 text, thumbnail path, MIME type, count and hidden
 * flag.
 */
package com.dorvino.neptu.filemodel;

public class FileMeta {
    public String name;

    public String path;

    public String md5;

    public String thumbnailPath;

    public String mimeType;

    public int count;

    public boolean hidden;
}
