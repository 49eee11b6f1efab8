/*
 * Wraps a list of call log records as one callLogs property; the empty constructor leaves the list
 * null until setCallLogs is called.
 */
package com.dorvino.neptu.model;

import java.util.List;

public class CallLogJsonWrapper {
    private List<CallLogModel> callLogs;

    public CallLogJsonWrapper() {

    }

    public CallLogJsonWrapper(List<CallLogModel> callLogs) {
        this.callLogs = callLogs;
    }

    public List<CallLogModel> getCallLogs() {
        return this.callLogs;
    }

    public void setCallLogs(List<CallLogModel> callLogs) {
        this.callLogs = callLogs;
    }

}
