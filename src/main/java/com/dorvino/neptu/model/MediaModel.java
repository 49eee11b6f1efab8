/*
 * Holds one media-store row's fields for a photo, video or audio entry. The type is fixed by the
 * constructor. PhotoModel and VideoModel pass 0 or 2 and set scanId from their own static
 * counters, so scanId is unique only within one subclass.
 */
package com.dorvino.neptu.model;

/**
 * A photo, video or audio file from the media store. mediaType is 0 for a photo, 1 for audio and 2
 * for a video; scanId indexes the category's selection array.
 */
public class MediaModel extends ContentModel {
    /**
     * Final, with no setter, so a model cannot change category after construction.
     */
    private final int mediaType;
    /**
     * Protected with no setter here, so only a subclass constructor assigns it and a row keeps the
     * number it got when created.
     */
    protected int scanId;
    private int id;
    private String displayName;
    private String bucketDisplayName;
    private String artist;
    private String thumbData;
    private long date;
    private long dateTaken;
    private long modifiedTime;
    private int width;
    private int height;
    private int duration;

    /**
     * The caller picks the type code; nothing here checks it against 0, 1 or 2.
     */
    public MediaModel(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getMediaType() {
        return mediaType;
    }

    public int getScanId() {
        return scanId;
    }

    /**
     * The media-store row id, separate from scanId, which only indexes the selection array.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getBucketDisplayName() {
        return bucketDisplayName;
    }

    public void setBucketDisplayName(String bucketDisplayName) {
        this.bucketDisplayName = bucketDisplayName;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getThumbData() {
        return thumbData;
    }

    public void setThumbData(String thumbData) {
        this.thumbData = thumbData;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDateTaken(long dateTaken) {
        this.dateTaken = dateTaken;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
