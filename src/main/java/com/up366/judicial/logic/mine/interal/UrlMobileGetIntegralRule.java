/*
 * Top-level shape of the rule-list reply that fastjson parses into; the manager reads only its
 * result section.
 */
package com.up366.judicial.logic.mine.interal;

public class UrlMobileGetIntegralRule {

	private InteralRuleResult result;

	public InteralRuleResult getResult() {
		return result;
	}

	public void setResult(InteralRuleResult result) {
		this.result = result;
	}

	@Override
	public String toString() {
		return "UrlMobileGetIntegralRule [result=" + result + "]";
	}


}
