/*
 * Plain mutable holder for a device's id, storage size, eMMC id, user id, version code range and
 * battery calibration, together with the phone's id, system, system version, maker and model, plus
 * an unprefixed versionName and versionCode. Every field has a bare getter and setter with no
 * checks, so any value, including null strings, passes through unchanged. The int fields start at
 * 0 and deviceSize starts null until set. Unlike the other models here, it carries no Jackson
 * annotations of its own.
 */
package com.dorvino.neptu.model.user;

public class ConnectModel {

    private String deviceId;
    /**
     * Boxed Long, so it stays null until set, and unboxing an unset value into a long throws
     * NullPointerException.
     */
    private Long deviceSize;
    /**
     * Stored as int, so it defaults to 0 and an unset value cannot be told apart from a real 0.
     */
    private int deviceEmmcId;
    private String userId;
    /**
     * Four device version codes: current, max, target and min. Nothing here checks that min <=
     * target <= max or that the current code lies in that range, so callers must compare them.
     */
    private int deviceVersionCode;
    private int deviceVersionCodeMax;
    private int deviceVersionCodeTarget;
    private int deviceVersionCodeMin;
    /**
     * A separate hard version range that is also unchecked, so min is not required to be below
     * max.
     */
    private int deviceHardVersionCodeMax;
    private int deviceHardVersionCodeMin;
    private int deviceBatteryCalibration;
    /**
     * The phone fields are strings that default to null rather than to empty text.
     */
    private String phoneId;
    private String phoneSystem;
    private String phoneSystemVersion;
    private String phoneManufacturer;
    private String phoneModel;
    /**
     * versionName and versionCode are set independently, and nothing keeps the name and the code
     * in step.
     */
    private String versionName;
    private int versionCode;


    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Accepts null, which clears any size stored earlier.
     */
    public void setDeviceSize(Long deviceSize) {
        this.deviceSize = deviceSize;
    }

    public Long getDeviceSize() {
        return deviceSize;
    }


    public void setDeviceEmmcId(int deviceEmmcId) {
        this.deviceEmmcId = deviceEmmcId;
    }

    public int getDeviceEmmcId() {
        return deviceEmmcId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setDeviceVersionCode(int deviceVersionCode) {
        this.deviceVersionCode = deviceVersionCode;
    }

    public int getDeviceVersionCode() {
        return deviceVersionCode;
    }

    public void setDeviceVersionCodeMax(int deviceVersionCodeMax) {
        this.deviceVersionCodeMax = deviceVersionCodeMax;
    }

    public int getDeviceVersionCodeMax() {
        return deviceVersionCodeMax;
    }

    public void setDeviceVersionCodeTarget(int deviceVersionCodeTarget) {
        this.deviceVersionCodeTarget = deviceVersionCodeTarget;
    }

    public int getDeviceVersionCodeTarget() {
        return deviceVersionCodeTarget;
    }

    public void setDeviceVersionCodeMin(int deviceVersionCodeMin) {
        this.deviceVersionCodeMin = deviceVersionCodeMin;
    }

    public int getDeviceVersionCodeMin() {
        return deviceVersionCodeMin;
    }

    public void setDeviceHardVersionCodeMax(int deviceHardVersionCodeMax) {
        this.deviceHardVersionCodeMax = deviceHardVersionCodeMax;
    }

    public int getDeviceHardVersionCodeMax() {
        return deviceHardVersionCodeMax;
    }

    public void setDeviceHardVersionCodeMin(int deviceHardVersionCodeMin) {
        this.deviceHardVersionCodeMin = deviceHardVersionCodeMin;
    }

    public int getDeviceHardVersionCodeMin() {
        return deviceHardVersionCodeMin;
    }

    public void setDeviceBatteryCalibration(int deviceBatteryCalibration) {
        this.deviceBatteryCalibration = deviceBatteryCalibration;
    }

    public int getDeviceBatteryCalibration() {
        return deviceBatteryCalibration;
    }

    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public String getPhoneId() {
        return phoneId;
    }

    public void setPhoneSystem(String phoneSystem) {
        this.phoneSystem = phoneSystem;
    }

    public String getPhoneSystem() {
        return phoneSystem;
    }

    public void setPhoneSystemVersion(String phoneSystemVersion) {
        this.phoneSystemVersion = phoneSystemVersion;
    }

    public String getPhoneSystemVersion() {
        return phoneSystemVersion;
    }

    public void setPhoneManufacturer(String phoneManufacturer) {
        this.phoneManufacturer = phoneManufacturer;
    }

    public String getPhoneManufacturer() {
        return phoneManufacturer;
    }

    public void setPhoneModel(String phoneModel) {
        this.phoneModel = phoneModel;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public int getVersionCode() {
        return versionCode;
    }


}
