/*
 * One per-category entry inside a log record, counting failures, successes and a delta for a
 * titled category with an optional label. Every constructor that takes a title first passes it
 * through getLogTitle, which maps a Chinese or English category name to a fixed lowercase key,
 * while setTitle stores text unmapped.
 */
package com.dorvino.neptu.model.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LogListDetailItemModel {

    private int failCount;
    private int deltaCount;
    private int successCount;
    private String title;
    private String label;

    /**
     * Placeholder values: counts of 1 and the title "test....". When Jackson builds the object
     * through this constructor, these values remain for any property missing from the JSON.
     */
    public LogListDetailItemModel() {
        this.failCount = 1;
        this.title = "test....";
        this.successCount = 1;
        this.deltaCount = 1;
        this.label = "";
    }

    public LogListDetailItemModel(int failCount, String title, int successCount, int deltaCount, String label) {
        this.failCount = failCount;
        this.title = getLogTitle(title);
        this.successCount = successCount;
        this.deltaCount = deltaCount;
        this.label = label;
    }

    public LogListDetailItemModel(int failCount, String title, int successCount, int deltaCount) {
        this.failCount = failCount;
        this.title = getLogTitle(title);
        this.successCount = successCount;
        this.deltaCount = deltaCount;
        this.label = "";
    }

    /**
     * Counts only failures, so success and delta start at 0.
     */
    public LogListDetailItemModel(int failCount, String title) {
        this.failCount = failCount;
        this.title = getLogTitle(title);
        this.successCount = 0;
        this.deltaCount = 0;
        this.label = "";
    }

    /**
     * The title-only form records a single success: successCount 1, with failCount and deltaCount
     * 0.
     */
    public LogListDetailItemModel(String title) {
        this.failCount = 0;
        this.title = getLogTitle(title);
        this.successCount = 1;
        this.deltaCount = 0;
        this.label = "";
    }

    //将分类名称（中文或英文）映射为日志标题
    private String getLogTitle(String title) {
        // title must not be null, because equals is called on it.
        String temp = title;

        // Matching is exact and case-sensitive: "Picture" maps to photo, but "picture", like any
        // name not listed, is returned unchanged.
        if (temp.equals("图片") || temp.equals("Picture")) {
            temp = "photo";
        } else if (temp.equals("视频") || temp.equals("Video")) {
            temp = "video";
        } else if (temp.equals("音频") || temp.equals("Audio")) {
            temp = "audio";
        } else if (temp.equals("短消息") || temp.equals("SMS")) {
            temp = "sms";
        } else if (temp.equals("通讯录") || temp.equals("Contacts")) {
            temp = "contact";
        } else if (temp.equals("通话记录") || temp.equals("Call_log")) {
            temp = "call_log";
        } else if (temp.equals("收纳箱") || temp.equals("Share_box")) {
            temp = "collection";
        } else if (temp.equals("文档") || temp.equals("Document")) {
            temp = "document";
        }

        return temp;
    }


    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public int getFailCount() {
        return failCount;
    }

    /**
     * Stores the text as given, skipping the category mapping that the constructors apply.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setDeltaCount(int deltaCount) {
        this.deltaCount = deltaCount;
    }

    public int getDeltaCount() {
        return deltaCount;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

}
