/*
 * Entry with a type, parent path, name, size and hidden flag, sorted by name using case-sensitive
 * String comparison. compareTo casts its argument, so comparing with another class throws
 * ClassCastException.
 */
package com.dorvino.neptu.filemodel;

public class SortableEntry implements Comparable {
    public int type;

    public String parentPath;

    public String name;

    public long size;

    public boolean hidden;

    public SortableEntry() {}

    @Override
    public int compareTo(Object another) {
        return this.compareByName((SortableEntry) another);
    }

    public int compareByName(SortableEntry another) {
        return name.compareTo(another.name);
    }
}
