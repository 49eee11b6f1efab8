/*
 * Maps file name extensions to a drawable icon, a CategoryCode and a FileViewer, with one constant
 * per known extension plus placeholder kinds such as UNKNOWN, FOLDER and the per-category unknown
 * types. parseFileName takes the text after the last dot and returns the first constant, in
 * declaration order, whose name matches it ignoring case, or else the caller's default.
 */
package com.dorvino.neptu.model;

import com.dorvino.neptu.R;

public enum FileType {
    /****
     * Unknown
     ***/
    UNKNOWN("", R.drawable.file_type_doc, CategoryCode.FILE, FileViewer.UNKNOWN),

    /****
     * Upload FileType
     ***/
    UPLOAD("", R.drawable.cloud_upload, CategoryCode.UNKNOWN, null),

    /****
     * Folder
     ***/
    FOLDER("", R.drawable.file_type_folder, CategoryCode.FOLDER, null),

    /****
     * Photo
     ***/
    PHOTO_UNKNOWN("", R.drawable.file_type_photo, CategoryCode.PHOTO, FileViewer.IMAGE),

    /**
     * parseFileName returns the first match in declaration order, so a later constant reusing an
     * extension would never be returned.
     */
    PNG("png", R.drawable.file_type_photo, CategoryCode.PHOTO, FileViewer.IMAGE),

    JPG("jpg", R.drawable.file_type_photo, CategoryCode.PHOTO, FileViewer.IMAGE),

    JPEG("jpeg", R.drawable.file_type_photo, CategoryCode.PHOTO, FileViewer.IMAGE),

    GIF("gif", R.drawable.file_type_photo, CategoryCode.PHOTO, FileViewer.IMAGE),

    BMP("bmp", R.drawable.file_type_photo, CategoryCode.PHOTO, FileViewer.IMAGE),

    TIFF("tiff", R.drawable.file_type_photo, CategoryCode.PHOTO, FileViewer.IMAGE),

    /****
     * Video
     ***/
    VIDEO_UNKNOWN("", R.drawable.file_type_video, CategoryCode.VIDEO,FileViewer.VIDEO),

    MP4("mp4", R.drawable.file_type_video, CategoryCode.VIDEO,FileViewer.VIDEO),

    M4V("m4v", R.drawable.file_type_video, CategoryCode.VIDEO,FileViewer.VIDEO),

    MKV("mkv", R.drawable.file_type_video, CategoryCode.VIDEO,FileViewer.VIDEO),

    RMVB("rmvb", R.drawable.file_type_video, CategoryCode.VIDEO,FileViewer.VIDEO),

    AVI("avi", R.drawable.file_type_video, CategoryCode.VIDEO,FileViewer.VIDEO),

    FLV("flv", R.drawable.file_type_video, CategoryCode.VIDEO,FileViewer.VIDEO),

    MPG("mpg", R.drawable.file_type_video, CategoryCode.VIDEO,FileViewer.VIDEO),

    MPEG("mpeg", R.drawable.file_type_video, CategoryCode.VIDEO,FileViewer.VIDEO),

    THREE_GP("3gp", R.drawable.file_type_video, CategoryCode.VIDEO,FileViewer.VIDEO),

    WMV4("wmv", R.drawable.file_type_video, CategoryCode.VIDEO,FileViewer.VIDEO),

    RM("rm", R.drawable.file_type_video, CategoryCode.VIDEO,FileViewer.VIDEO),

    MOV("mov", R.drawable.file_type_video, CategoryCode.VIDEO,FileViewer.VIDEO),
    /****
     * Audio
     ***/
    AUDIO_UNKNOWN("", R.drawable.file_type_audio, CategoryCode.AUDIO,FileViewer.AUDIO),

    MP3("mp3", R.drawable.file_type_audio, CategoryCode.AUDIO,FileViewer.AUDIO),

    AMR("amr", R.drawable.file_type_audio, CategoryCode.AUDIO,FileViewer.AUDIO),

    AAC("aac", R.drawable.file_type_audio, CategoryCode.AUDIO,FileViewer.AUDIO),

    WMA("wma", R.drawable.file_type_audio, CategoryCode.AUDIO,FileViewer.AUDIO),

    WAV("wav", R.drawable.file_type_audio, CategoryCode.AUDIO,FileViewer.AUDIO),

    OGG("ogg", R.drawable.file_type_audio, CategoryCode.AUDIO,FileViewer.AUDIO),

    APE("ape", R.drawable.file_type_audio, CategoryCode.AUDIO,FileViewer.AUDIO),

    RA("ra", R.drawable.file_type_audio, CategoryCode.AUDIO,FileViewer.AUDIO),

    FLAC("flac", R.drawable.file_type_audio, CategoryCode.AUDIO,FileViewer.AUDIO),

    /****
     * Doc
     ***/
    TXT("txt", R.drawable.file_type_doc, CategoryCode.FILE, FileViewer.TEXT),

    DOC("doc", R.drawable.file_type_word, CategoryCode.FILE, FileViewer.WORD),

    DOCX("docx", R.drawable.file_type_word, CategoryCode.FILE, FileViewer.WORD),

    XLS("xls", R.drawable.file_type_xls, CategoryCode.FILE, FileViewer.EXCEL),

    XLSX("xlsx", R.drawable.file_type_xls, CategoryCode.FILE, FileViewer.EXCEL),

    PPT("ppt", R.drawable.file_type_ppt, CategoryCode.FILE, FileViewer.PPT),

    PPTX("pptx", R.drawable.file_type_ppt, CategoryCode.FILE, FileViewer.PPT),

    PDF("pdf", R.drawable.file_type_pdf, CategoryCode.FILE, FileViewer.PDF),

    WPS("wps", R.drawable.file_type_doc, CategoryCode.FILE, FileViewer.TEXT),

    /****
     * APK
     ***/
    APK("apk", R.drawable.file_type_doc, CategoryCode.APPLICATION, FileViewer.APK),

    /****
     * Others
     ***/
    ZIP("zip", R.drawable.file_type_zip, CategoryCode.FILE, FileViewer.TEXT),
    RAR("rar", R.drawable.file_type_rar, CategoryCode.FILE,FileViewer.TEXT),
    ;

    /**
     * Extension without the dot, compared ignoring case; placeholder kinds such as UNKNOWN and
     * FOLDER have an empty one.
     */
    private final String name;
    /**
     * Drawable resource id shown for this type.
     */
    private final int icon;
    /**
     * Shared across a group, for example every photo extension maps to CategoryCode.PHOTO.
     */
    private final CategoryCode category;
    /**
     * Null only for UPLOAD and FOLDER.
     */
    private final FileViewer viewer;


    FileType(String name, int icon, CategoryCode category, FileViewer viewer) {
        this.name = name;
        this.icon = icon;
        this.category = category;
        this.viewer = viewer;
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }

    public CategoryCode getCategory() {
        return category;
    }

    /**
     * Examples: "photo.JPG" gives JPG; "clip.tar.mp4" gives MP4, since only the last dot counts;
     * "backup.gz" finds no match and gets defaultValue.
     */
    public static FileType parseFileName(String fileName, FileType defaultValue) {
        if( null != fileName) {
            int pos = fileName.lastIndexOf(".");
            // pos > 0 rejects a name whose last dot is its first character, such as ".png", and
            // pos < length - 1 rejects a trailing dot, such as "photo."; both fall through to the
            // default.
            if( pos >0 && pos < fileName.length()-1) {
                    String e = fileName.substring(pos+1);
                  // Linear scan over values(); the extension compared here has at least one
                  // character, so constants with an empty name are never returned.
                  for( FileType t : FileType.values()){
                      if( t.getName().equalsIgnoreCase(e)) {
                          return t;
                      }
                  }
            }
        }
        // Also reached for a null name and for a name without a dot.
        return defaultValue;
    }
}
