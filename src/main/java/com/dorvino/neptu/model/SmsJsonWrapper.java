/*
 * Holds a message list as one object so SmsCategory can write it as JSON. The empty constructor
 * leaves the list null.
 */
package com.dorvino.neptu.model;

import java.util.List;

public class SmsJsonWrapper {
    private List<SmsModel> smses;

    public SmsJsonWrapper() {

    }

    public SmsJsonWrapper(List<SmsModel> smses) {
        this.smses = smses;
    }

    public List<SmsModel> getSmses() {
        return this.smses;
    }

    public void setSmses(List<SmsModel> smses) {
        this.smses = smses;
    }

}
