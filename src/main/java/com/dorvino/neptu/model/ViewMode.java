/*
 * Two access modes for viewing or editing, each paired with a display name.
 */
package com.dorvino.neptu.model;

public enum ViewMode {
    VIEW("匿名用户"),
    EDIT("普通用户");
    private String name;
    ViewMode(String name) {this.name = name;}

    public String getName() {
        return name;
    }
}
