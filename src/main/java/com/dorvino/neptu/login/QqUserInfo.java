package com.dorvino.neptu.login;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The QQ user's public profile, parsed by QqLoginManager from the user-info answer, which names the
 * avatars figureurl_qq_1 (40 px) and figureurl_qq_2 (100 px).
 */
public class QqUserInfo {
    private String nickname;
    private String gender;
    @JSONField(name = "figureurl_qq_1")
    private String avatarUrl;
    @JSONField(name = "figureurl_qq_2")
    private String avatarUrl2;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getAvatarUrl2() {
        return avatarUrl2;
    }

    public void setAvatarUrl2(String avatarUrl2) {
        this.avatarUrl2 = avatarUrl2;
    }
}
