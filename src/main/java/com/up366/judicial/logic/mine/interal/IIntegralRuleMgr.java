package com.up366.judicial.logic.mine.interal;

import com.up366.judicial.db.model.mine.Integral;

import java.util.List;

/**
 * Manages integral rules and the user's integral total. Both are cached in preferences, the total
 * keyed per student uuid, and synced with the server.
 */
public interface IIntegralRuleMgr {

    public interface LocalInteResult{
        public void onResult(long value);
    }

    /**
     * Callback that receives a list of integral log records.
     */
    public interface IntegralUploadResult{
        public void onResult(List<Integral> integrals);
    }

    /**
     * 获取积分规则
     */
    void loadRuleFromWeb();

    /**
     * 保存积分
     * @param ruleCode 规则类型
     */
    void saveIntegralLog(String ruleCode);

    /**
     * 上传积分, then reads the total from the server once the upload ends.
     */
    void uploadIntegral();

    /**
     * 获取积分
     */
    void loadMyIntegralFromWeb();

    /**
     * 根据规则类型获取积分
     *
     * @return score
     */
    int getScoreByRuleType(String rule_type);

    /**
     * 从pre获取总积分
     *
     * @return total score
     */
    int getMyIntegralFromPre();

    /**
     * 从pre获取总代金券
     */
    int getMyVoucherFromPre();

}
