package com.dorvino.neptu.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

/**
 * One SMS as read from content://sms and stored on the device. Two messages are equal when they
 * have the same address, body, date and type, so a message backed up from two phones, or backed up
 * twice, is kept once and is not restored over itself.
 */
public class SmsModel extends PimModel {
    // Next scan id; the scan resets it and steps it back for every row it drops.
    public static int nextId = 0;

    private int id;
    private int threadId;
    private String subject;
    private String body;
    private String address;
    private int type;
    private long date;
    private int read;
    private int protocol;
    private int status;
    private int index;
    private String person;
    private long sourcePhoneID;
    private boolean selected;

    public SmsModel() {
        super(nextId++);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getThreadId() {
        return threadId;
    }

    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getPerson() {
        return person;
    }

    public void setPerson(String person) {
        this.person = person;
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

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SmsModel)) return false;
        SmsModel other = (SmsModel) o;
        return date == other.date && type == other.type && Objects.equals(address, other.address)
                && Objects.equals(body, other.body);
    }

    @Override
    public int hashCode() {
        return Objects.hash(address, body, date, type);
    }
}
