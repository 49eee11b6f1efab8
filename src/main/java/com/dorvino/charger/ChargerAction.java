/*
 * Maps each charger operation to a numeric code, running without gaps from 0x01 to 0x23. It also
 * turns a received code back into its constant.
 */
package com.dorvino.charger;

public enum ChargerAction {
	OPEN_CHARGER(0x01),
	CLOSE_CHARGER(0x02),
	CLEAR(0x03),
	READ_PROPERTY(0x04),
	READ_META(0x05),
	WRITE_META(0x06),
	DELETE_META(0x07),
	READ_FILE_LIST(0x08),
	READ_THUMBNAIL(0x09),
	READ_FILE(0x0A),
	WRITE_FILE(0x0B),
	WRITE_FILE_PROPERTY(0x0C),
	DELETE_FILE(0x0D),
	UPGRADE(0x0E),
	RESTART(0x0F),
	WRITE_APK(0x10),
	WRITE_DATA_SAFE_PASSWORD(0x11),
	VERIFY_DATA_SAFE_PASSWORD(0x12),
	WRITE_EMPTY_FILE(0x13),
	READ_PARTIAL_FILE(0x14),
	WRITE_PARTIAL_FILE(0x15),
	READ_FILE_FOR_STREAMING(0x16),
	READ_PARTIAL_FILE_COMPLETED(0x17),
	CHARGER_CONNECT(0x18),
	CHECK_PASSWORD_IS_SET(0x19),
	READ_BATTERY_LEVEL(0x1A),
	READ_FILE_LABEL(0x1B),
	WRITE_FILE_LABEL(0x1C),
	DELETE_FILE_LABEL(0x1D),
	CHANGE_FILE_LABEL(0x1E),
	EXCHANGE_SHARE_KEY(0x1F),
	SET_ADK_DESCRIPTION(0x20),
	WRITE_ONE_FILE_LABEL(0x21),
	CLEAR_FILE_LABEL_HEAD(0x22),
	READ_LIST_FILES(0x23);

    private int code;
    private ChargerAction(int code) {
        this.code = code;
    }
    public int code() { return code; }
    
    /**
     * Overloads the enum's built-in valueOf(String) and scans every constant in declaration order.
     * For example, valueOf(0x0A) returns READ_FILE. A code outside 0x01..0x23, such as 0 or 0x24,
     * throws IllegalArgumentException.
     */
    public static ChargerAction valueOf(int code) {
    	ChargerAction[] actions = ChargerAction.values();
    	for (ChargerAction item : actions)
    		if (item.code == code) return item;
    	throw new IllegalArgumentException("Invalid ChargerAction code: " + code);
    }
}
