/*
 * Aggregate user result holding oauth, account, profile and info sub-models, a last-login string
 * and a list of devices. Besides plain accessors, setDevice appends a device built from a uuid and
 * delDevice removes one by uuid, so the devices list can be edited locally after it is read from
 * JSON.
 */
package com.dorvino.neptu.model.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserResultModel {

    private UserOauthModel oauth;
    private UserAccountModel account;
    private UserProfileModel profile;
    private UserInfoModel info;
    private String lastLoggedAt;
    private ArrayList<UserDeviceInfo> devices;


    public UserOauthModel getOauth() {
        return oauth;
    }

    public UserAccountModel getAccount() {
        return account;
    }

    public UserProfileModel getProfile() {
        return profile;
    }

    public UserInfoModel getInfo() {
        return info;
    }

    public ArrayList<UserDeviceInfo> getDevices() {
        return devices;
    }

    public void setOauth(UserOauthModel oauth) {
        this.oauth = oauth;
    }

    public void setAccount(UserAccountModel account) {
        this.account = account;
    }

    public void setProfile(UserProfileModel profile) {
        this.profile = profile;
    }

    public void setInfo(UserInfoModel info) {
        this.info = info;
    }

    public void setDevices(ArrayList<UserDeviceInfo> devices) {
        this.devices = devices;
    }

    public String getLastLoggedAt() {
        return lastLoggedAt;
    }

    public void setLastLoggedAt(String lastLoggedAt) {
        this.lastLoggedAt = lastLoggedAt;
    }

    /**
     * Builds a new list with the old entries plus the new device, so a list obtained earlier from
     * getDevices is not changed. A uuid that is already present is added again.
     */
    public void setDevice(String uuid){
        UserDeviceInfo device = new UserDeviceInfo(uuid);
        // A null list is treated as empty, so the first call yields a one-element list.
        if (this.devices == null){
            this.devices = new ArrayList<>();
        }
        ArrayList<UserDeviceInfo> deviceInfos = new ArrayList<>();
        for(UserDeviceInfo dd : this.devices){
            deviceInfos.add(dd);
        }
        deviceInfos.add(device);
        setDevices(deviceInfos);
    }
    /**
     * Unlike setDevice, this edits the current list in place, so a list obtained earlier from
     * getDevices sees the removal. A null or empty list leaves everything unchanged.
     */
    public void delDevice(String uuid){
        UserDeviceInfo device;

        if(this.devices != null && this.devices.size()>0){
            device = null;
            // The loop does not stop at a match, so with duplicate uuids the last matching entry
            // is the one passed to remove. Each stored device must have a non-null uuid, because
            // equals is called on it.
            for(UserDeviceInfo dd : devices){
                if(dd.getUuid().equals(uuid)){
                    device = dd;
                }
            }
            if (device != null){
                this.devices.remove(device);
            }
        }
    }
}
