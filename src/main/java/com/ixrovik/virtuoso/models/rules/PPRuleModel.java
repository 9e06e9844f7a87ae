/*
 * Carries one rule as read back from the cloud, and also stands for a section header in the rule
 * list when conditionHeader or actionHeader is true. Each setter stores the reference it is given,
 * so a list handed in stays shared with the caller.
 */
package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;
import java.util.List;

/**
 * A rule: its id, name, status (1 on, 2 off), trigger, states, time windows and actions. The rule
 * list also uses rules flagged as condition or action headers for its section rows.
 */
public class PPRuleModel implements Serializable {

    /**
     * Serialized rules carry this number, and a stream written under a different number fails to
     * read, so change it only to refuse old serialized forms.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    /**
     * Stays 0 until set, which is neither 1 (on) nor 2 (off).
     */
    private int status;
    private PPRulePropertyModel trigger;
    private PPRuleStatesModel states;
    private List<PPRulePropertyModel> actions;
    private List<PPRuleCalendarModel> calendars;
    /**
     * Both flags default to false, so a rule is an ordinary row unless a header flag is set;
     * nothing here stops both being true at once.
     */
    private boolean conditionHeader;
    private boolean actionHeader;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The text the rule was saved under: "If ... then ...".
     */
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

    public PPRulePropertyModel getTrigger() {
        return trigger;
    }

    public void setTrigger(PPRulePropertyModel trigger) {
        this.trigger = trigger;
    }

    public PPRuleStatesModel getStates() {
        return states;
    }

    public void setStates(PPRuleStatesModel states) {
        this.states = states;
    }

    public List<PPRulePropertyModel> getActions() {
        return actions;
    }

    public void setActions(List<PPRulePropertyModel> actions) {
        this.actions = actions;
    }

    public List<PPRuleCalendarModel> getCalendars() {
        return calendars;
    }

    public void setCalendars(List<PPRuleCalendarModel> calendars) {
        this.calendars = calendars;
    }

    public boolean isConditionHeader() {
        return conditionHeader;
    }

    public void setConditionHeader(boolean conditionHeader) {
        this.conditionHeader = conditionHeader;
    }

    public boolean isActionHeader() {
        return actionHeader;
    }

    public void setActionHeader(boolean actionHeader) {
        this.actionHeader = actionHeader;
    }
}
