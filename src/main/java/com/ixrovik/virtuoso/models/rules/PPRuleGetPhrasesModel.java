/*
 * Holds the three lists of phrases the cloud offers for building rules. Each getter returns the
 * stored list itself, and each list stays null until its setter runs.
 */
package com.ixrovik.virtuoso.models.rules;

import java.util.List;

/**
 * The phrases the cloud offers for building rules: triggers, states and actions.
 */
public class PPRuleGetPhrasesModel {

    /**
     * Connection.bind fills fields from reply keys of the same name, so if this model is bound
     * that way, renaming a field changes which key fills it.
     */
    private List<PPRulePhraseModel> triggers;
    private List<PPRulePhraseModel> states;
    private List<PPRulePhraseModel> actions;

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
