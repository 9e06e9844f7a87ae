/*
 * Describes one row of the picker: the device fields plus three phrase lists. The list setters
 * store the caller's list, not a copy, and the getters hand back that same list, so changes made
 * through either side alter this row.
 */
package com.ixrovik.virtuoso.models.rules;

import java.util.List;

/**
 * One row of the rule editor's picker: a device (or a built-in entry such as "schedule") with
 * the trigger, state and action phrases it offers, sorted by sequence.
 */
public class PPRuleDevicePhrasesModel {

    private String deviceId;
    /**
     * deviceType and display are primitive ints, so they read 0 until set.
     */
    private int deviceType;
    private String deviceName;
    private String deviceIcon;
    private int display;
    /**
     * Stored as an Integer but set through an int setter, so getSequence returns null until
     * setSequence is called, and code that sorts rows by sequence must allow for that.
     */
    private Integer sequence;
    /**
     * triggers, states and actions stay null, not empty, until their setters run.
     */
    private List<PPRulePhraseModel> triggers;
    private List<PPRulePhraseModel> states;
    private List<PPRulePhraseModel> actions;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceIcon() {
        return deviceIcon;
    }

    public void setDeviceIcon(String deviceIcon) {
        this.deviceIcon = deviceIcon;
    }

    public int getDisplay() {
        return display;
    }

    public void setDisplay(int display) {
        this.display = display;
    }

    public Integer getSequence() {
        return sequence;
    }

    /**
     * Takes an int, so once a sequence is set it cannot be cleared back to null.
     */
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public List<PPRulePhraseModel> getTriggers() {
        return triggers;
    }

    public void setTriggers(List<PPRulePhraseModel> triggers) {
        this.triggers = triggers;
    }

    public List<PPRulePhraseModel> getStates() {
        return states;
    }

    public void setStates(List<PPRulePhraseModel> states) {
        this.states = states;
    }

    public List<PPRulePhraseModel> getActions() {
        return actions;
    }

    public void setActions(List<PPRulePhraseModel> actions) {
        this.actions = actions;
    }
}
