package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;
import java.util.List;

/**
 * A phrase the cloud offers for building rules (a trigger, state or action): its id, name,
 * text in the present (desc) and past, display code and parameters, plus the text the editor
 * built from it.
 */
public class PPRulePhraseModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String desc;
    private String past;
    private int display;
    private List<PPRulePhraseParameterModel> parameters;
    private String ruleText;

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

    public List<PPRulePhraseParameterModel> getParameters() {
        return parameters;
    }

    public void setParameters(List<PPRulePhraseParameterModel> parameters) {
        this.parameters = parameters;
    }

    public String getRuleText() {
        return ruleText;
    }

    public void setRuleText(String ruleText) {
        this.ruleText = ruleText;
    }
}
