/*
 * Key and value pair with visibility and enabled flags.
 */
package com.dorvino.neptu.filemodel;

public class Setting {
    public boolean visible;

    public boolean enabled;

    public String key;

    public String value;
}
