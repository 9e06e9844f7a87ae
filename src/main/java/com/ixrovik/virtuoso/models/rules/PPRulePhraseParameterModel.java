package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;
import java.util.List;

/**
 * A parameter of a rule phrase: its name, category (1 a value the user enters, 5 a device id),
 * the values it can take, its current value, description and range (null when open).
 */
public class PPRulePhraseParameterModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private int category;
    private List<PPRulePhraseValuesModel> values;
    private String value;
    private String desc;
    private String minValue;
    private String maxValue;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public List<PPRulePhraseValuesModel> getValues() {
        return values;
    }

    public void setValues(List<PPRulePhraseValuesModel> values) {
        this.values = values;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getMinValue() {
        return minValue;
    }

    public void setMinValue(String minValue) {
        this.minValue = minValue;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }
}
