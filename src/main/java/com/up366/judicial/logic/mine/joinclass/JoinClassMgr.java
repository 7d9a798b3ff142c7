/*
 * Handles invitation codes for classes. One call looks up which school and class a code belongs
 * to, and the other moves the student into that class. Each sends the code as a request parameter,
 * parses the JSON reply with fastjson, and reports to the caller through a callback as a plain
 * string.
 */
package com.up366.judicial.logic.mine.joinclass;

import com.alibaba.fastjson.JSON;
import com.up366.common.http.HttpMgr;
import com.up366.common.http.request.RequestCommon;
import com.up366.common.log.Logger;
import com.up366.judicial.logic.service.BaseMgr;
import com.up366.judicial.logic.service.MgrFactory;
import com.up366.judicial.model.ResultInfo;

import java.util.Map;

public class JoinClassMgr extends BaseMgr implements IJoinClassMgr {

    public JoinClassMgr(MgrFactory serviceFactory) {
        super(serviceFactory);
    }

    @Override
    public void findClassByInvitationCode(final String invitationCode, final IFindClassCallBack callBack) {
        HttpMgr.getString("getClassMessageByCode", new RequestCommon<UrlClassMessageByCode>() {

            @Override
            public void initParams(Map<String, String> params) {
                params.put("invitationCode", invitationCode);
            }

            @Override
            public UrlClassMessageByCode hanleResponse(String response) {
                return JSON.parseObject(response,UrlClassMessageByCode.class);
            }

            @Override
            public void onResponse(UrlClassMessageByCode classResult) {
                UrlClassMessageByCode.ClaInfoResult claInfoResult = classResult.getResult();
                int code = claInfoResult.getCode();
                String info = claInfoResult.getInfo();
                // A negative code means the lookup failed, and the callback gets "false," followed
                // by the server's info text.
                if (code < 0) {
                    Logger.debug("findClassByInvitationCode----------code:"+ code +"info:"+ info);
                    callBack.onResult("false,"+info);
               }else{
                    // Any code of zero or more counts as found, giving for example "true,School
                    // A,Class 1".
                    callBack.onResult("true,"+claInfoResult.getSchoolName()+","+ claInfoResult.getClassName());
                }
            }
        });
    }

    @Override
    public void joinClassByInvitationCode(final String invitationCode, final IJoinClassCallBack callBack) {
        HttpMgr.getString("studentChangeClass", new RequestCommon<ResultInfo>() {

            @Override
            public void initParams(Map<String, String> params) {
                params.put("invitationCode", invitationCode);
            }

            @Override
            public ResultInfo hanleResponse(String response) {
                return JSON.parseObject(response,ResultInfo.class);
            }

            @Override
            public void onResponse(ResultInfo resultInfo) {
                int code = resultInfo.getCode();
                String info = resultInfo.getInfo();
                // Only negative codes are logged. The callback gets just the server's info text
                // for both outcomes, not the code.
                if (code < 0) {
                    Logger.error(info);
                }
                // callBack may be null here; in that case a failure is only logged.
                if (callBack != null) {
                    callBack.onResult(info);
                }
            }
        });
    }

}
