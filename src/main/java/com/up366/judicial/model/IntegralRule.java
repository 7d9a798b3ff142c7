/*
 * Holds one points rule read elsewhere: the rule's code, its description and the number of points
 * it awards. It also holds constants for the rule codes the app knows. Codes are six-digit
 * strings, so they are compared as text rather than as numbers.
 */
package com.up366.judicial.model;

public class IntegralRule {
	/**
	 * These are the known rulecode values that callers compare against getRulecode(); a code not
	 * listed here has no named constant.
	 */
	public static final String RULE_LOGIN = "010001";
	public static final String RULE_BIG_RADIO = "010002";
	public static final String RULE_SMALL_RADIO = "010003";
	public static final String RULE_THREE_LOGIN = "010004";
	public static final String RULE_QUESTION_EXERCISE = "010006";
	
	private int integration;
	private String rulecode;
	private String ruledesc;
	public int getIntegration() {
		return integration;
	}
	public void setIntegration(int integration) {
		this.integration = integration;
	}
	public String getRulecode() {
		return rulecode;
	}
	public void setRulecode(String rulecode) {
		this.rulecode = rulecode;
	}
	public String getRuledesc() {
		return ruledesc;
	}
	public void setRuledesc(String ruledesc) {
		this.ruledesc = ruledesc;
	}
	@Override
	public String toString() {
		return "IntegralRuleList [integration=" + integration + ", rulecode="
				+ rulecode + ", ruledesc=" + ruledesc + "]";
	}
	
}
