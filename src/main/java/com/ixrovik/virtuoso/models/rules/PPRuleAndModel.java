package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;
import java.util.List;

/**
 * A group of states of a rule that must all hold.
 */
public class PPRuleAndModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<PPRulePropertyModel> state;

    public List<PPRulePropertyModel> getState() {
        return state;
    }

    public void setState(List<PPRulePropertyModel> state) {
        this.state = state;
    }
}
