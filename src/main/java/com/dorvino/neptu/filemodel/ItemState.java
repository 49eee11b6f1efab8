/*
 * List row state with a label, a nesting level, and expanded and enabled flags.
 */
package com.dorvino.neptu.filemodel;

public class ItemState extends BaseItem {
    public String label;

    public int level;

    public boolean expanded;

    public boolean enabled;
}
