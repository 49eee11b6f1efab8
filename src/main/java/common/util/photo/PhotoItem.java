package common.util.photo;

/**
 * One row of BackupSelectAdapter: a picture's name and path, where it comes from (sourceType,
 * handed to IntStringLookup with the path), an info line, and whether it is selected.
 */
public class PhotoItem {

    private String name;
    private String path;
    private int sourceType;
    public CharSequence info;
    public boolean selected;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getSourceType() {
        return sourceType;
    }
}
