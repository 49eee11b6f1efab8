package com.dorvino.neptu.model;

public class AudioModel extends MediaModel {
    // Next scan id; the scan resets it and steps it back for every row it drops.
    public static int nextId = 0;

    private String album;
    private String title;

    public AudioModel() {
        super(1);
        scanId = nextId++;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
