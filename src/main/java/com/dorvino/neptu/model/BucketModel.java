/*
 * Holds one media bucket: its name, path, thumbnail path, the media it contains, its total count
 * and size, and two parallel sets of flag, count and size, one for selection and one for checking.
 * The media list holds either photos or videos, whichever setter ran last, and compareTo orders
 * buckets by display name.
 */
package com.dorvino.neptu.model;

import java.util.List;

/**
 * An album of photos (or the one "Video" bucket) with its totals and its selection. Buckets sort by
 * name.
 */
public class BucketModel implements Comparable<BucketModel> {
    private String bucketDisplayName;
    private String data;
    private String thumbData;
    /**
     * The wildcard type lets one field hold photo or video lists; readers get MediaModel elements
     * and cannot add to the list through this type.
     */
    private List<? extends MediaModel> mediaList;
    private int count;
    private long size;
    private boolean selected;
    private int selectedCount;
    private long selectedSize;
    /**
     * The checked flag, count and size can be set here but have no getters.
     */
    private boolean checked;
    private int checkedCount;
    private long checkedSize;

    public String getBucketDisplayName() {
        return bucketDisplayName;
    }

    public void setBucketDisplayName(String bucketDisplayName) {
        this.bucketDisplayName = bucketDisplayName;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getThumbData() {
        return thumbData;
    }

    public void setThumbData(String thumbData) {
        this.thumbData = thumbData;
    }

    public List<? extends MediaModel> getMediaList() {
        return mediaList;
    }

    public void setMediaList(List<PhotoModel> mediaList) {
        this.mediaList = mediaList;
    }

    public void setVideoList(List<VideoModel> videoList) {
        this.mediaList = videoList;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public void setSelectedCount(int selectedCount) {
        this.selectedCount = selectedCount;
    }

    public long getSelectedSize() {
        return selectedSize;
    }

    public void setSelectedSize(long selectedSize) {
        this.selectedSize = selectedSize;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setCheckedCount(int checkedCount) {
        this.checkedCount = checkedCount;
    }

    public void setCheckedSize(long checkedSize) {
        this.checkedSize = checkedSize;
    }

    @Override
    public int compareTo(BucketModel another) {
        // String.valueOf turns a null name into the text "null" instead of throwing. The
        // comparison is case-sensitive by char code, so "Camera" sorts before "Video" and "album"
        // after both.
        return String.valueOf(bucketDisplayName).compareTo(String.valueOf(another.bucketDisplayName));
    }
}
