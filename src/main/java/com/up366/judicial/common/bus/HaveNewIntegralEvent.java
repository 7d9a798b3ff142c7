/*
 * Holds a rule id, a score and a send time. All three are set once by the constructor and are only
 * read afterwards through the getters.
 */
package com.up366.judicial.common.bus;

public class HaveNewIntegralEvent {
    private String ruleId;
    private int score;
    private long sendtime;

    public HaveNewIntegralEvent(String ruleId, int score, long sendtime) {
        this.ruleId = ruleId;
        this.score = score;
        this.sendtime = sendtime;
    }

    public String getRuleId() {
        return ruleId;
    }

    public int getScore() {
        return score;
    }

    public long getSendtime() {
        return sendtime;
    }
}
