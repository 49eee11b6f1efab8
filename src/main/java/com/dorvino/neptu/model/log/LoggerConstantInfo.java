/*
 * Integer codes for log records in two separate groups: log types numbered 0 to 3 and log statuses
 * numbered 1 to 3, whose values overlap.
 */
package com.dorvino.neptu.model.log;

public class LoggerConstantInfo {
    //日志类型
    public static final int LOG_TYPE_FILE_BACKUP = 0;
    public static final int LOG_TYPE_USER_BACKUP = 1;
    public static final int LOG_TYPE_AUTO_BACKUP = 2;
    public static final int LOG_TYPE_ABNORMAL_ACCESS = 3;

    //日志状态
    public static final int STATUS_COMPLETED = 1;
    public static final int STATUS_FAILED = 2;
    public static final int STATUS_CANCELLED = 3;
}
