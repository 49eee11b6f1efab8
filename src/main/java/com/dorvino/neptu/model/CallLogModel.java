package com.dorvino.neptu.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

/**
 * One call log record as read from CallLog.Calls and stored on the device. Two records are equal
 * when they have the same number, date, duration and type.
 */
public class CallLogModel extends PimModel {
    // Next scan id; the scan resets it and steps it back for every row it drops.
    public static int nextId = 0;

    private String cachedName;
    private int cachedNumberType;
    private String phoneNumber;
    private long date;
    private long duration;
    private int isRead;
    private int type;
    private long sourcePhoneID;
    private boolean selected;

    public CallLogModel() {
        super(nextId++);
    }

    public String getCachedName() {
        return cachedName;
    }

    public void setCachedName(String cachedName) {
        this.cachedName = cachedName;
    }

    public int getCachedNumberType() {
        return cachedNumberType;
    }

    public void setCachedNumberType(int cachedNumberType) {
        this.cachedNumberType = cachedNumberType;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getSourcePhoneID() {
        return sourcePhoneID;
    }

    public void setSourcePhoneID(long sourcePhoneID) {
        this.sourcePhoneID = sourcePhoneID;
    }

    @JsonIgnore
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * A call whose number the network withheld (an empty number) is private.
     */
    public boolean checkSensitive() {
        return phoneNumber == null || phoneNumber.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CallLogModel)) return false;
        CallLogModel other = (CallLogModel) o;
        return date == other.date && duration == other.duration && type == other.type
                && Objects.equals(phoneNumber, other.phoneNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(phoneNumber, date, duration, type);
    }
}
