/*
 * Wraps a saved rule's actions in one list; as JSON, the getter's name makes its key the singular
 * action.
 */
package com.ixrovik.virtuoso.models.rules;

import java.util.List;

/**
 * The actions of a rule being saved.
 */
public class PPRuleSaveActionsModel {

    private List<PPRuleSavePropertyModel> action;

    public List<PPRuleSavePropertyModel> getAction() {
        return action;
    }

    public void setAction(List<PPRuleSavePropertyModel> action) {
        this.action = action;
    }
}
