/*
 * Wraps a Charger.FileEntry with a FileType for display, passing most getters straight to the
 * entry. It also derives, once and lazily, a pinyin form of the name used for ordering and a
 * one-letter index key from KEYS used for grouping. ROOT and UPLOAD are shared placeholder items
 * built on bare entries.
 */
package com.dorvino.neptu.model;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.util.PinyinConverter;

import common.util.sortlist.AppLogger;

public class CloudItem implements Comparable<CloudItem> {

    private static final String TAG = "CloudItem";

    /**
     * Index keys: "#" at index 0 for names not starting with an uppercase ASCII letter, then "A"
     * to "Z" at 1 to 26.
     */
    public static final String[] KEYS = new String[]{
            "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
            "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"
    };


    /**
     * Both are built once in the static block below on new entries that carry only a name.
     */
    public final static CloudItem ROOT;

    public final static CloudItem UPLOAD;

    static {
        Charger.FileEntry rootEntry = new Charger.FileEntry();
        rootEntry.setName("/");
        ROOT = new CloudItem(rootEntry, FileType.UNKNOWN);
        Charger.FileEntry uploadEntry = new Charger.FileEntry();
        uploadEntry.setName("上传文件");
        UPLOAD = new CloudItem(uploadEntry, FileType.UPLOAD);
    }

    private final FileType type;
    private Charger.FileEntry entry;
    private boolean selected;
    public boolean isChecked;

    private String pinyin;
    private String key;

    public CloudItem(Charger.FileEntry entry, FileType type) {
        this.entry = entry;
        this.type = type;
    }

    public long getId() {
        return entry.getId();
    }

    public long getParent() {
        return entry.getParent();
    }

    public int getTypeCode() {
        return entry.getTypeCode();
    }

    public long getCreateTime() {
        return entry.getCreateTime();
    }

    public long getTimeIntervalSince1970() {
        return entry.getTimeIntervalSince1970();
    }

    public long getModifiedTime() {
        return entry.getModifiedTime();
    }
    /**
     * Without a name, falls back to id_currentTimeMillis, so two calls can return different
     * strings; the pinyin key is computed from the raw entry name, not this fallback.
     */
    public  String getName() {
        String name = entry.getName();
        if (name == null) {
            return String.valueOf(getId()) + "_" + String.valueOf(System.currentTimeMillis());
        }
        return name;
    }

    public String getMD5String(){
        return entry.getDataMD5().toString();
    }

    public long getSize() {
        return entry.getSize();
    }

    public FileType getType() {
        return type;
    }

    public long getDate() {
        return entry.getCreateTime();
    }

    public String getSignature() {
        return entry.getSignature();
    }

    public String getData() {
        return entry.getData();
    }

    public String getThumb() {
        return entry.getThumbData();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Charger.FileEntry getEntry() {
        return entry;
    }

    /**
     * Orders by cached pinyin string as String.compareTo sees it; a null or empty name sorts as
     * "#".
     */
    @Override
    public int compareTo(CloudItem another) {
        return this.getPinyin().compareTo(another.getPinyin());
    }

    @Override
    public String toString() {
        return "[id: " + entry.getId() + " | parent: "
                + entry.getParent() + " | name: " + entry.getName() + " | type: " + type + "]";
    }

    /**
     * The key is set only as a side effect of getPinyin, so it is forced here on first use.
     */
    public String getKey() {
        if (key == null) {
            getPinyin();
        }
        return key;
    }

    /**
     * Computes pinyin and key together on the first call and caches both; later name changes on
     * the entry are not picked up.
     */
    private String getPinyin() {
        if (pinyin == null) {
            if (entry.getName() != null && !entry.getName().isEmpty()) {
                pinyin = PinyinConverter.toPinyin(entry.getName());
                AppLogger.debug(TAG, "getPinyin:pinyin is " + pinyin);
                if (pinyin.isEmpty()) {
                    pinyin = KEYS[0];
                    key = KEYS[0];
                } else {
                    char firstChar = pinyin.charAt(0);
                    if (firstChar < 'A' || firstChar > 'Z') {
                        key = KEYS[0];
                    } else {
                        // Example: pinyin "ZHANG" gives 'Z' - 'A' + 1 = 26, key "Z"; pinyin "abc"
                        // or "1st" gives "#" because only 'A' to 'Z' qualify.
                        key = KEYS[firstChar - 'A' + 1];
                    }
                }
            } else {
                pinyin = KEYS[0];
                key = KEYS[0];
            }
        }
        return pinyin;
    }

}
