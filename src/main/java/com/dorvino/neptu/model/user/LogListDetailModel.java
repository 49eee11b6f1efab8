/*
 * Log list entry holding a uuid, an id, a type, a creation time in seconds and the log body as a
 * JSON string. getLogDetailModel parses that string into a LogDetailModel through JsonUtils, and
 * dateConvert formats createdAt as a calendar day.
 */
package com.dorvino.neptu.model.user;

import com.dorvino.neptu.util.JsonUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.text.SimpleDateFormat;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LogListDetailModel {

    private String uuid;
    private String logContent;
    private long createdAt;
    private int logId;
    private int logType;

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setLogContent(String logContent) {
        this.logContent = logContent;
    }

    public String getLogContent() {
        return logContent;
    }

    public void setLogId(int logId) {
        this.logId = logId;
    }

    public int getLogId() {
        return logId;
    }

    public void setLogType(int logType) {
        this.logType = logType;
    }

    public int getLogType() {
        return logType;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    //获取logContent更为具体的日志内容
    public LogDetailModel getLogDetailModel() {
        // Nothing is cached, so each call parses logContent again. Changes to the returned model
        // are not written back into logContent.
        LogDetailModel result = JsonUtils.fromJson(logContent, LogDetailModel.class);
        return result;
    }

    //时间戳转换成具体时间
    public String dateConvert() {
        String format = "yyyy-MM-dd";

        String s = "";
        // A createdAt of 0 or less gives empty text.
        if (createdAt > 0) {
            // createdAt is taken as seconds, so 1700000000 becomes 1700000000000 ms. Unlike
            // LogDetailModel, there is no ten-digit cut, so a millisecond value would be
            // multiplied again.
            long t = createdAt * 1000;
            SimpleDateFormat sf = new SimpleDateFormat(format);
            Date date = new Date(t);
            s = sf.format(date);
        }
        return s;
    }

}
