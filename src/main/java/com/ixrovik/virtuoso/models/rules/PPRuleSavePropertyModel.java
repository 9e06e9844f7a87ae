package com.ixrovik.virtuoso.models.rules;

import java.util.List;

/**
 * A trigger, state or action of a rule being saved: the phrase id and its parameters.
 */
public class PPRuleSavePropertyModel {

    private int id;
    private List<PPRuleSaveParameterModel> parameter;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public List<PPRuleSaveParameterModel> getParameter() {
        return parameter;
    }

    public void setParameter(List<PPRuleSaveParameterModel> parameter) {
        this.parameter = parameter;
    }
}
