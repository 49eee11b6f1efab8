/*
 * File entry for lists. Its name holds the path, items sort by that name, and getFileIcon maps the
 * path's extension to an icon resource in a big or small variant.
 */
package com.dorvino.neptu.filemodel;

import android.widget.ImageView;

import com.dorvino.neptu.R;

import common.util.FileUtils;

public class FileItem extends BaseItem implements Comparable {
    public String extension;
    public String mimeType;
    public String title;
    public long id;
    public long lastModified;
    public boolean selected;
    public boolean checked = false;
    /**
     * Marked transient, so the view is left out when the item is serialized.
     */
    public transient ImageView iconView;

    /**
     * Throws ClassCastException when compared with anything other than a FileItem.
     */
    @Override
    public int compareTo(Object another) {
        return compareByName((FileItem) another);
    }

    /**
     * Uses case-sensitive String order, so "B.txt" sorts before "a.txt".
     */
    public int compareByName(FileItem o) {
        return this.name.compareTo(o.name);
    }

    /**
     * The icon is chosen from the path's extension at the moment the path is set.
     */
    public void setPath(String path, int style) {
        this.name = path;
        this.iconRes = getFileIcon(path, style);
    }

    /**
     * The extension is matched case-insensitively, and the first matching group wins. Style 0
     * picks the big icon and any other value picks the small one, while images and videos use a
     * single icon for both. For "Report.DOCX" with style 1 the result is doc_word, and an unknown
     * extension gets the others icon.
     */
    public static int getFileIcon(String file, int style) {
        int icon;
        String ext = FileUtils.getExtension(file);

        if (ext.equalsIgnoreCase("xls") || ext.equalsIgnoreCase("xlsx")) {
            icon = (style == 0) ? R.mipmap.doc_big_xls : R.mipmap.doc_xls;
        } else if (ext.equalsIgnoreCase("doc") || ext.equalsIgnoreCase("docx")) {
            icon = (style == 0) ? R.mipmap.doc_big_word : R.mipmap.doc_word;
        } else if (ext.equalsIgnoreCase("ppt") || ext.equalsIgnoreCase("pptx")) {
            icon = (style == 0) ? R.mipmap.doc_big_ppt : R.mipmap.doc_ppt;
        } else if (ext.equalsIgnoreCase("pdf") || ext.equalsIgnoreCase("pdf")) {
            icon = (style == 0) ? R.mipmap.doc_big_pdf : R.mipmap.doc_pdf;
        } else if (ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("gif") || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("bmp") || ext.equalsIgnoreCase("tiff") || ext.equalsIgnoreCase("tif") || ext.equalsIgnoreCase("icon")) {
            icon = R.mipmap.image;
        } else if (ext.equalsIgnoreCase("mp3") || ext.equalsIgnoreCase("mp2") || ext.equalsIgnoreCase("mpga") || ext.equalsIgnoreCase("m4a") || ext.equalsIgnoreCase("m4p") || ext.equalsIgnoreCase("wav") || ext.equalsIgnoreCase("ogg") || ext.equalsIgnoreCase("mid") || ext.equalsIgnoreCase("midi") || ext.equalsIgnoreCase("amr") || ext.equalsIgnoreCase("aac") || ext.equalsIgnoreCase("m3u") || ext.equalsIgnoreCase("ram") || ext.equalsIgnoreCase("ra") || ext.equalsIgnoreCase("aif") || ext.equalsIgnoreCase("aiff") || ext.equalsIgnoreCase("aifc") || ext.equalsIgnoreCase("flac") || ext.equalsIgnoreCase("ape")) {
            icon = (style == 0) ? R.mipmap.audio_big : R.mipmap.audio;
        } else if (ext.equalsIgnoreCase("mpeg") || ext.equalsIgnoreCase("mpg") || ext.equalsIgnoreCase("mpe") || ext.equalsIgnoreCase("mov") || ext.equalsIgnoreCase("qt") || ext.equalsIgnoreCase("mp4") || ext.equalsIgnoreCase("3gp") || ext.equalsIgnoreCase("mxu") || ext.equalsIgnoreCase("flv") || ext.equalsIgnoreCase("wmx") || ext.equalsIgnoreCase("avi") || ext.equalsIgnoreCase("MP4") || ext.equalsIgnoreCase("mkv")) {
            icon = R.mipmap.video;
        } else if (ext.equalsIgnoreCase("txt") || ext.equalsIgnoreCase("rtf") || ext.equalsIgnoreCase("cvs") || ext.equalsIgnoreCase("xml") || ext.equalsIgnoreCase("css")) {
            icon = (style == 0) ? R.mipmap.doc_big : R.mipmap.doc;
        } else if (ext.equalsIgnoreCase("zip") || ext.equalsIgnoreCase("zip")) {
            icon = (style == 0) ? R.mipmap.compress_big : R.mipmap.compress;
        } else {
            icon = (style == 0) ? R.mipmap.others_big : R.mipmap.others;
        }
        return icon;
    }
}
