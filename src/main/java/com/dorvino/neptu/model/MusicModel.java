/*
 * Audio model whose string form joins bucket, album, artist, name, title and path with "|".
 */
package com.dorvino.neptu.model;

public class MusicModel extends AudioModel {
    @Override
    public String toString() {
        return getBucketDisplayName() + "|" + getAlbum() + "|" + getArtist() + "|" + getDisplayName() + "|" + getTitle() + "|" + getData();
    }
}
