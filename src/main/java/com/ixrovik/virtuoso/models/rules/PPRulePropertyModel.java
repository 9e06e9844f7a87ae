package com.ixrovik.virtuoso.models.rules;

import com.ixrovik.presencepro.util.RuleDescriptions;
import com.ixrovik.presencepro.util.ScheduleFormatter;

import java.io.Serializable;
import java.util.List;

/**
 * A trigger, state or action of a rule: the phrase id, name (the mode name for mode phrases; for
 * a device phrase read from the cloud, the device's name), texts in the present (desc) and past,
 * display code, parameters and the text shown for it.
 */
public class PPRulePropertyModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String desc;
    private String past;
    private int display;
    private List<PPRuleParameterModel> parameters;
    private String ruleText;

    public PPRulePropertyModel() {
    }

    /**
     * Takes the phrase's id, name, texts and display code, with the given parameters.
     */
    public PPRulePropertyModel(PPRulePhraseModel phrase, List<PPRuleParameterModel> parameters) {
        this.id = phrase.getId();
        this.name = phrase.getName();
        this.desc = phrase.getDesc();
        this.past = phrase.getPast();
        this.display = phrase.getDisplay();
        this.ruleText = phrase.getRuleText();
        this.parameters = parameters;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getPast() {
        return past;
    }

    public void setPast(String past) {
        this.past = past;
    }

    public int getDisplay() {
        return display;
    }

    public void setDisplay(int display) {
        this.display = display;
    }

    public List<PPRuleParameterModel> getParameters() {
        return parameters;
    }

    public void setParameters(List<PPRuleParameterModel> parameters) {
        this.parameters = parameters;
    }

    /**
     * The text the editor built for it. One read from the cloud, which keeps only the phrase's
     * texts, has none: a device or time phrase is then said of its device (name) or time, worded
     * as RuleDescriptions does, and any other is its text (desc).
     */
    public String getRuleText() {
        if (ruleText == null && desc != null) {
            switch (display) {
            case 11:
                return RuleDescriptions.describeRule(display, name) + " "
                        + ScheduleFormatter.describeSchedule(parameters.get(0).getValue());
            case 13:
            case 14:
            case 23:
            case 33:
                return RuleDescriptions.describeRule(display, name) + " " + desc;
            default:
                return desc;
            }
        }
        return ruleText;
    }

    public void setRuleText(String ruleText) {
        this.ruleText = ruleText;
    }
}
