package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;
import java.util.List;

/**
 * A trigger, state or action of a rule: the phrase id, name (the mode name for mode phrases),
 * texts in the present (desc) and past, display code, parameters and the text shown for it.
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

    public String getRuleText() {
        return ruleText;
    }

    public void setRuleText(String ruleText) {
        this.ruleText = ruleText;
    }
}
