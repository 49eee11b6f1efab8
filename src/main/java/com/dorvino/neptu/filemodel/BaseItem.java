/*
 * Serializable list item that adds a sort position and a visibility flag to DetailItem.
 */
package com.dorvino.neptu.filemodel;

import java.io.Serializable;

public class BaseItem extends DetailItem implements Serializable {
    public int sortOrder;

    public boolean visible;
}
