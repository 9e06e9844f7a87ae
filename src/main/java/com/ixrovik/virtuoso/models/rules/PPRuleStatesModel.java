package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;
import java.util.List;

/**
 * The states (conditions besides the trigger) of a rule, listed directly or in and-groups.
 */
public class PPRuleStatesModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<PPRulePropertyModel> state;
    private List<PPRuleAndModel> and;

    public List<PPRulePropertyModel> getState() {
        return state;
    }

    public void setState(List<PPRulePropertyModel> state) {
        this.state = state;
    }

    public List<PPRuleAndModel> getAnd() {
        return and;
    }

    public void setAnd(List<PPRuleAndModel> and) {
        this.and = and;
    }
}
