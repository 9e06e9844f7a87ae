/*
 * Request wrapper holding a single rule to save; rule is null until setRule is called.
 */
package com.ixrovik.virtuoso.models.rules;

public class PPRuleSaveRequestModel {

    private PPRuleSaveModel rule;

    public PPRuleSaveModel getRule() {
        return rule;
    }

    public void setRule(PPRuleSaveModel rule) {
        this.rule = rule;
    }
}
