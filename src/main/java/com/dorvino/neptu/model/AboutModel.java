/*
 * Holds one About screen row as a name and its content text, set and read through plain accessors.
 */
package com.dorvino.neptu.model;

/**
 * One name/content row of the About screen.
 */
public class AboutModel {
    private String name;
    private String content;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
