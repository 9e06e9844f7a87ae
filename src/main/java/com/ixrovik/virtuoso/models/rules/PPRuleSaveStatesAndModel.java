/*
 * Groups rule save states under an "and" list; the getter returns the stored list itself.
 */
package com.ixrovik.virtuoso.models.rules;

import java.util.List;

public class PPRuleSaveStatesAndModel {

    private List<PPRuleSaveStatesModel> and;

    public List<PPRuleSaveStatesModel> getAnd() {
        return and;
    }

    public void setAnd(List<PPRuleSaveStatesModel> and) {
        this.and = and;
    }
}
