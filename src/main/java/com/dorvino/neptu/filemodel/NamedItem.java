/*
 * Serializable base class holding a name and an icon resource id, which FileItem.setPath fills
 * from getFileIcon.
 */
package com.dorvino.neptu.filemodel;

import java.io.Serializable;

public class NamedItem implements Serializable {
    public String name;

    public int iconRes;
}
