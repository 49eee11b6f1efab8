package com.dorvino.neptu.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Root of the phone content models: the local file path (data), its size and its MD5. The path and
 * the digest belong to this phone, so they are left out of the JSON stored on the device.
 */
public class ContentModel {
    private String data;
    public long size;
    private byte[] md5;

    @JsonIgnore
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @JsonIgnore
    public byte[] getMD5() {
        return md5;
    }

    public void setMD5(byte[] md5) {
        this.md5 = md5;
    }
}
