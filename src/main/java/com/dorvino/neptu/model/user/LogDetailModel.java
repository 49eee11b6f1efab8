/*
 * Describes one log record: its type and status codes, a device id, a list of per-category item
 * counts, a creation time, location fields and details of the Android phone. The four-argument
 * constructor builds a fresh record on the phone, stamping the current time in milliseconds and
 * reading maker, model and OS release from android.os.Build. The no-argument constructor leaves
 * every field at its default for Jackson to fill. dateConvert then formats the stored time as
 * hours and minutes.
 */
package com.dorvino.neptu.model.user;

import android.os.Build;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LogDetailModel {

    /**
     * Location is kept as whole ints, and the building constructor sets both coordinates to 0.
     */
    private int longitude;
    private int latitude;
    private String deviceID;
    private String phoneName;
    private String phoneSystemName;
    private String phoneSystemVersion;
    private String phoneModel;
    private int type; //日志类型
    private String address;
    /**
     * Neither constructor sets identifier, so it stays 0 unless a setter or JSON supplies it.
     */
    private int identifier;
    /**
     * Held as a double. The building constructor stores milliseconds, while dateConvert also
     * accepts seconds because it keeps only the first ten digits.
     */
    private double date;
    private int version;
    private String phoneType;
    private ArrayList<LogListDetailItemModel> items;
    private int status; //日志状态


    /**
     * Jackson needs this to create an instance before filling it from JSON, and all fields keep
     * their Java defaults.
     */
    public LogDetailModel() {
    }

    /**
     * items is stored as passed, not copied, so later changes to the caller's list show up in this
     * record. Location is zeroed, address is empty and version is fixed at 1.
     */
    public LogDetailModel(int type, int status, String deviceID, ArrayList<LogListDetailItemModel> items) {
        this.date = new Date().getTime();
        this.longitude = 0;
        this.latitude = 0;
        this.address = "";
        this.items = items;
        this.deviceID = deviceID;
        this.status = status;
        this.type = type;
        this.phoneName = PhoneName();
        this.phoneModel = PhoneModel();
        this.phoneSystemName = PhoneSystemName();
        this.phoneSystemVersion = PhoneSystemVersion();
        // phoneType reuses the manufacturer string, so it equals phoneName right after
        // construction.
        this.phoneType = PhoneName();
        this.version = 1;
    }


    /**
     * Reads Build.MANUFACTURER at call time. The helpers below read Build.MODEL and
     * Build.VERSION.RELEASE, and the system name is fixed to Android.
     */
    private String PhoneName() {
        return Build.MANUFACTURER;
    }

    private String PhoneSystemName() {
        return "Android";
    }

    private String PhoneSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    private String PhoneModel() {
        return Build.MODEL;
    }


    public void setLongitude(int longitude) {
        this.longitude = longitude;
    }

    public int getLongitude() {
        return longitude;
    }

    public void setLatitude(int latitude) {
        this.latitude = latitude;
    }

    public int getLatitude() {
        return latitude;
    }

    public void setPhoneName(String phoneName) {
        this.phoneName = phoneName;
    }

    public String getPhoneName() {
        return phoneName;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setIdentifier(int identifier) {
        this.identifier = identifier;
    }

    public int getIdentifier() {
        return identifier;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setDate(double date) {
        this.date = date;
    }

    public double getDate() {
        return date;
    }

    public void setPhoneSystemName(String phoneSystemName) {
        this.phoneSystemName = phoneSystemName;
    }

    public String getPhoneSystemName() {
        return phoneSystemName;
    }

    public void setItems(ArrayList<LogListDetailItemModel> items) {
        this.items = items;
    }

    public ArrayList<LogListDetailItemModel> getItems() {
        return items;
    }

    public void setPhoneSystemVersion(String phoneSystemVersion) {
        this.phoneSystemVersion = phoneSystemVersion;
    }

    public String getPhoneSystemVersion() {
        return phoneSystemVersion;
    }

    public void setPhoneModel(String phoneModel) {
        this.phoneModel = phoneModel;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setPhoneType(String phoneType) {
        this.phoneType = phoneType;
    }

    public String getPhoneType() {
        return phoneType;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    //将date转换成string
    public String dateConvert() {
        String format = "HH:mm";

        String s = "";
        // A date of 0 or less yields empty text instead of a formatted time.
        if (this.date > 0) {
            s = String.valueOf((long) this.date);
            // Keeping the first ten digits lets a millisecond value be read as seconds:
            // 1700000000123 becomes 1700000000, and multiplying by 1000 gives 1700000000000 ms. A
            // value of ten or fewer digits is already treated as seconds.
            if (s.length() > 10) {
                s = s.substring(0, 10);
            }
            // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
            // It uses the default time zone and locale and shows only hours and minutes, so the
            // day is dropped.
            SimpleDateFormat sf = new SimpleDateFormat(format);
            Date date = new Date(Long.parseLong(s) * 1000l);
            s = sf.format(date);
        }
        return s;
    }

}
