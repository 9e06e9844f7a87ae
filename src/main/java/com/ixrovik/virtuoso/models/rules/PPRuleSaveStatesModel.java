package com.ixrovik.virtuoso.models.rules;

import java.util.List;

/**
 * The states of a rule being saved.
 */
public class PPRuleSaveStatesModel {

    private List<PPRuleSavePropertyModel> state;

    public List<PPRuleSavePropertyModel> getState() {
        return state;
    }

    public void setState(List<PPRuleSavePropertyModel> state) {
        this.state = state;
    }
}
