package com.dorvino.neptu.model;

public class VideoModel extends MediaModel {
    // Next scan id; the scan resets it and steps it back for every row it drops.
    public static int nextId = 0;

    private String resolution;

    public VideoModel() {
        super(2);
        scanId = nextId++;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }
}
