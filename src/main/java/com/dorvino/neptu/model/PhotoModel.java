package com.dorvino.neptu.model;

public class PhotoModel extends MediaModel {
    // Next scan id; the scan resets it and steps it back for every row it drops.
    public static int nextId = 0;

    public PhotoModel() {
        super(0);
        scanId = nextId++;
    }
}
