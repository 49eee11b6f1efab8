/*
 * Base model for PIM items. Its scan id indexes PimCategory's selection arrays, its group code
 * defaults to backup, and its checked flag is left out of JSON by Jackson.
 */
package com.dorvino.neptu.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties({"checked"})
public class PimModel extends ContentModel implements Serializable {
    protected int scanId;
    private int group = EntryGroup.BACKUP.getCode();
    private boolean checked;

    public PimModel(int scanId) {
        this.scanId = scanId;
    }

    public int getScanId() {
        return scanId;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

}
