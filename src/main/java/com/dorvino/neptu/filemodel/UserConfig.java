/*
 * Configuration read and written through Jackson, holding the latest user info text and a
 * needSetting flag behind plain accessors.
 */
package com.dorvino.neptu.filemodel;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UserConfig {
    /**
     * Maps the JSON key latest_user_info onto this field, so the JSON name differs from the Java
     * name.
     */
    @JsonProperty("latest_user_info")
    private String latestUserInfo;

    @JsonProperty("needSetting")
    private boolean needSetting;

    public String getLatestUserInfo() {
        return latestUserInfo;
    }

    public void setLatestUserInfo(String latestUserInfo) {
        this.latestUserInfo = latestUserInfo;
    }

    public boolean isNeedSetting() {
        return needSetting;
    }

    public void setNeedSetting(boolean needSetting) {
        this.needSetting = needSetting;
    }
}
