/*
 * Adds primary and secondary display text to the name and icon of NamedItem.
 */
package com.dorvino.neptu.filemodel;

public class DetailItem extends NamedItem {
    public String primaryText;

    public String secondaryText;
}
