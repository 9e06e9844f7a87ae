/*
 * Gathers what a rule save sends: the flat settings plus the trigger, calendar, states and
 * actions, each in its save-time type. Setters only store references and check nothing, so the
 * caller must fill every part it wants sent. Fields left unset stay null or 0.
 */
package com.ixrovik.virtuoso.models.rules;

import java.util.List;

/**
 * A rule being saved: name, status (1 on), time zone, trigger, time windows, states and
 * actions. It is sent as JSON inside PPRuleSaveRequestModel.
 */
public class PPRuleSaveModel {

    private String name;
    /**
     * Stays 0 unless set; 1 means on.
     */
    private int status;
    private String timeZone;
    private PPRuleSavePropertyModel trigger;
    /**
     * Named calendar, singular, while PPRuleModel uses calendars, so the two models carry this
     * list under different keys.
     */
    private List<PPRuleCalendarModel> calendar;
    private PPRuleSaveStatesAndModel states;
    private PPRuleSaveActionsModel actions;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public PPRuleSavePropertyModel getTrigger() {
        return trigger;
    }

    public void setTrigger(PPRuleSavePropertyModel trigger) {
        this.trigger = trigger;
    }

    public List<PPRuleCalendarModel> getCalendar() {
        return calendar;
    }

    public void setCalendar(List<PPRuleCalendarModel> calendar) {
        this.calendar = calendar;
    }

    public PPRuleSaveStatesAndModel getStates() {
        return states;
    }

    public void setStates(PPRuleSaveStatesAndModel states) {
        this.states = states;
    }

    public PPRuleSaveActionsModel getActions() {
        return actions;
    }

    public void setActions(PPRuleSaveActionsModel actions) {
        this.actions = actions;
    }
}
