/*
 * Numeric codes for entry groups, including trash groups and combined restore and trash codes,
 * with helpers mapping between them.
 */
package com.dorvino.neptu.model;

public enum EntryGroup {

    BACKUP(1),
    SECRET(2),
    BACKUP_TRASH(3),
    SECRET_TRASH(4),
    RESTORE(21),
    TRASH(22);

    private final int code;

    EntryGroup(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Unknown codes fall back to BACKUP instead of null.
     */
    public static EntryGroup valueOf(int code) {
        for (EntryGroup entryGroup : values()) {
            if (entryGroup.code == code) {
                return entryGroup;
            }
        }
        return BACKUP;
    }

    public static boolean isTrash(EntryGroup entry) {
        return isTrash(entry.getCode());
    }

    public static boolean isTrash(int entry) {
        return entry == BACKUP_TRASH.getCode() || entry == SECRET_TRASH.getCode();
    }

    /**
     * 4 (SECRET_TRASH) maps to 2 (SECRET); every other code, including non-trash ones, maps to 1
     * (BACKUP).
     */
    public static int restoreTrash(int entry) {
        if (entry == SECRET_TRASH.getCode()) {
            return SECRET.getCode();
        } else {
            return BACKUP.getCode();
        }
    }

    /**
     * True for equal codes and when TRASH (22) is paired with 3 or 4 in either order; e.g.
     * isEqual(22, 4) and isEqual(3, 22) are true, isEqual(3, 4) is false.
     */
    public static boolean isEqual(int entry, int group) {
        return entry == group
                || ((entry == TRASH.getCode()) && ((group == BACKUP_TRASH.getCode()) || (group == SECRET_TRASH.getCode())))
                || ((entry == BACKUP_TRASH.getCode() || entry == SECRET_TRASH.getCode()) && group == TRASH.getCode());
    }

}
