/*
 * Holds the result section of the rule-list reply. The manager turns its status code text into a
 * number, treating 0 as success, and then caches the rule list.
 */
package com.up366.judicial.logic.mine.interal;

import com.up366.judicial.model.IntegralRule;

import java.util.List;

class InteralRuleResult {
    private String code;
    private List<IntegralRule> integralRuleList;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public List<IntegralRule> getIntegralRuleList() {
        return integralRuleList;
    }

    public void setIntegralRuleList(List<IntegralRule> integralRuleList) {
        this.integralRuleList = integralRuleList;
    }

    @Override
    public String toString() {
        return "InteralRuleResult [code=" + code + ", integralRuleList="
                + integralRuleList + "]";
    }

}
