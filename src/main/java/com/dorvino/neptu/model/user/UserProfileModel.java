/*
 * Profile data made of a nickname, an avatar location split into a base URL and a path, a locale
 * and a gender, all as plain strings. Unknown properties are ignored on read and null ones are
 * omitted on write.
 */
package com.dorvino.neptu.model.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * 用户信息
 */

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserProfileModel {

    private String firstName;//昵称
    /**
     * The avatar address is kept in two parts. Nothing here joins avatarBaseUrl and avatarPath, so
     * callers must combine them.
     */
    private String avatarPath;//头像存储地址
    private String avatarBaseUrl;//头像baseurl
    private String locale;//地区
    /**
     * Gender is free text, and no set of allowed values is checked here.
     */
    private String gender;//性别


    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarBaseUrl(String avatarBaseUrl) {
        this.avatarBaseUrl = avatarBaseUrl;
    }

    public String getAvatarBaseUrl() {
        return avatarBaseUrl;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getLocale() {
        return locale;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getGender() {
        return gender;
    }


}
