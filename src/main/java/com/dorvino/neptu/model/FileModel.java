/*
 * Stores one file's metadata for a backup list, and orders and groups files by a pinyin form of
 * the name. getPinyin converts the name once and caches it. setName drops that cache, so compareTo
 * and getKey always work from the current name. getKey reads the first cached character; for
 * example, pinyin "ZHANG" gives key "Z".
 */
package com.dorvino.neptu.model;

import com.dorvino.neptu.util.PinyinConverter;

/**
 * A document or a file shared to the app, waiting to be backed up. selected is the page's choice,
 * fileChecked whether the file takes part in the backup. Files sort by the pinyin of their name,
 * grouped under KEYS.
 */
public class FileModel extends ContentModel implements Comparable<FileModel> {
    public static final String[] KEYS = CloudItem.KEYS;

    private long id;
    private String name;
    private String path;
    private long date;
    private long shareDate;
    private long parent;
    private ShareFileCode fileCode;
    private String fileMimeType;
    private boolean selected;
    private boolean fileChecked;
    private String pinyin;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        // Without this reset, sorting and grouping would still use the old name's pinyin.
        pinyin = null;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setFileSize(long size) {
        setSize(size);
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getShareDate() {
        return shareDate;
    }

    public void setShareDate(long shareDate) {
        this.shareDate = shareDate;
    }

    public long getParent() {
        return parent;
    }

    public void setParent(long parent) {
        this.parent = parent;
    }

    public ShareFileCode getFileCode() {
        return fileCode;
    }

    public void setFileCode(ShareFileCode fileCode) {
        this.fileCode = fileCode;
    }

    public void setFileMimeType(String fileMimeType) {
        this.fileMimeType = fileMimeType;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Reads and writes the same field as isSelected and setSelected, so the two getter and setter
     * pairs are interchangeable.
     */
    public boolean getFileSelected() {
        return selected;
    }

    public void setFileSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean getFileChecked() {
        return fileChecked;
    }

    public void setFileChecked(boolean fileChecked) {
        this.fileChecked = fileChecked;
    }

    public String getKey() {
        // An empty pinyin, as for a null name, becomes '#', which falls outside A–Z.
        char first = getPinyin().isEmpty() ? '#' : getPinyin().charAt(0);
        // Only uppercase ASCII letters form their own group; lowercase letters, digits and symbols
        // all go to KEYS[0].
        return first >= 'A' && first <= 'Z' ? String.valueOf(first) : KEYS[0];
    }

    private String getPinyin() {
        // A null name caches "", which sorts before every non-empty pinyin.
        if (pinyin == null) pinyin = name == null ? "" : PinyinConverter.toPinyin(name);
        return pinyin;
    }

    @Override
    public int compareTo(FileModel another) {
        // Uses plain String order by UTF-16 code units, so case and non-letters affect the order.
        return getPinyin().compareTo(another.getPinyin());
    }
}
