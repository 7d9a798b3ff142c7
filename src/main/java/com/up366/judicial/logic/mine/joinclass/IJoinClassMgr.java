package com.up366.judicial.logic.mine.joinclass;

public interface IJoinClassMgr {

    /**
     * 加入班级
     * @param invitationCode 邀请码
     * @param callBack 回调
     */
    void joinClassByInvitationCode(String invitationCode, IJoinClassCallBack callBack);

    /**
     * 根据邀请码查询班级
     * @param invitationCode 班级邀请码
     * @param callBack 查询结果回调
     */
    void findClassByInvitationCode(String invitationCode, IFindClassCallBack callBack);

    /**
     * Receives the server's info text, whatever the result code.
     */
    interface IJoinClassCallBack{
        void onResult(String info);
    }

    /**
     * Receives "true,school,class" on success or "false,info" on failure.
     */
    interface IFindClassCallBack{
        void onResult(String info);
    }


}
