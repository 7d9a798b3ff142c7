/*
 * Keeps the local Messages table in step with the server. A refresh fetches unread messages, saves
 * them through saveOrUpdateAll and posts every stored row in a MessagesRefreshEvent. Delete and
 * mark-read calls send the selected pkids as one comma-joined msgIds parameter, and their response
 * handlers pass an integer code to an ErrorMessageResult. The storage calls findAll, deleteById,
 * updateAll and saveOrUpdateAll come from BaseMgr.
 */
package com.up366.judicial.logic.mine.messages;

import com.alibaba.fastjson.JSON;
import com.up366.common.http.HttpMgr;
import com.up366.common.http.request.RequestCommon;
import com.up366.common.log.Logger;
import com.up366.common.utils.EventBusUtils;
import com.up366.common.utils.NetworkStatus;
import com.up366.common.utils.StringUtils;
import com.up366.judicial.common.bus.MessagesRefreshEvent;
import com.up366.judicial.db.model.mine.Messages;
import com.up366.judicial.logic.service.BaseMgr;
import com.up366.judicial.logic.service.MgrFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageMgr extends BaseMgr implements IMessageMgr {

	public MessageMgr(MgrFactory factory) {
		super(factory);
	}

	/**
	 * While offline this returns without sending anything; otherwise it behaves the same as
	 * refreshMessagesList.
	 */
	public void refreshMessagesCount() {
		if (!NetworkStatus.isConnected()) {
			return;
		}
		refreshMessagesList();
	}

    /**
     * Unlike refreshMessagesCount, this sends the request whatever the network state. The reply is
     * stored, and every stored message is posted to open lists.
     */
    public void refreshMessagesList() {
        HttpMgr.getString("findUnreadMsgList", new RequestCommon<String>() {
            @Override
            public String hanleResponse(String response) {
				onNewMsgJsonResponse(response);
                EventBusUtils.post(new MessagesRefreshEvent(findAll(Messages.class)));
                return null;
            }
        });
    }

	public void deleteMessages(final ArrayList<Messages> messages, final ErrorMessageResult result) {
		// Computed once before the request; the anonymous request reads it through the final local
		// variable.
		final String ids = convertMessageListToIdsString(messages);
		HttpMgr.postString("deleteMsg", new RequestCommon<Integer>() {
			@Override
			public void initPostParams(Map<String, String> params) {
				params.put("msgIds", ids);
			}

			@Override
			public Integer hanleResponse(String jsonContent) {
				int error = 0;
				// Local rows are removed only when the reply is non-empty and contains the
				// character 0 somewhere. This happens before the code is read below.
				if (!StringUtils.isEmptyOrNull(jsonContent) && jsonContent.contains("0")) {
					for (Messages item : messages) {
						MessageMgr.this.deleteById(Messages.class, item.getPkid());
					}
				}

				// A JSON reply that carries "code" yields result.code, and a parse failure leaves
				// error at 0. Any other reply is read as a bare or quoted number, so "3" becomes
				// 3, and an empty reply gives -1.
				if (jsonContent.contains("code")) {
					try {
						JSONObject jsonObject = new JSONObject(jsonContent);
						error = jsonObject.getJSONObject("result").getInt("code");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Logger.error("delete all msg error code:" + error + " jsonContent:" + jsonContent);
				} else {
					String result = jsonContent.replaceAll("\"", "");
					if (StringUtils.isEmptyOrNull(jsonContent)) {
						error = -1;
					} else {
						error = Integer.parseInt(result);
					}
				}
				return error;
			}

			@Override
			public void onResponse(Integer code) {
				if(result != null) {
					result.onResult(code, "");
				}
			}

			@Override
			public void onErrorResponse(com.alibaba.fastjson.JSONObject error) {
				Logger.debug("load personInfomation onErrorInThreadPool "+error.toString());
				// Network failures report HttpMgr.FAIL_NETWORK in place of a server code.
				if(result != null) {
					result.onResult(HttpMgr.FAIL_NETWORK, "");
				}
			}
		});
	}

	public void updateMarkRead(final ArrayList<Messages> messages, final ErrorMessageResult result) {
		final String ids = convertMessageListToIdsString(messages);
		// The local readflag update runs before the request, and nothing here reverts it, so the
		// local state stands even if the server call fails.
		updateAll(messages, "readflag");
		HttpMgr.postString("updateMarkRead", new RequestCommon<Integer>() {
			@Override
			public void initPostParams(Map<String, String> postParams) {
				postParams.put("msgIds", ids);
			}

			@Override
			public Integer hanleResponse(String response) {
				// The body is read as a quoted or bare integer, so "2" becomes 2; an empty body
				// gives -1.
				String result = response.replaceAll("\"", "");
				int count = 0;
				if (StringUtils.isEmptyOrNull(response)) {
					count = -1;
				} else {
					count = Integer.parseInt(result);
				}
				return count;
			}

			@Override
			public void onResponse(Integer count) {
				if(result != null) {
					result.onResult(count, "");
				}
			}

			@Override
			public void onErrorResponse(com.alibaba.fastjson.JSONObject error) {
				super.onErrorResponse(error);
				if(result != null) {
					result.onResult(HttpMgr.FAIL_NETWORK, "");
				}
			}
		});
	}
	
	/**
	 * Returns every stored message. When there are none, it starts a refresh (only when online)
	 * and returns that result at once, so new rows arrive later through MessagesRefreshEvent.
	 */
	public List<Messages> getLocalMyMessageList(int start, int count) {
		List<Messages> messageList = findAll(Messages.class);
		  
		if (messageList == null || messageList.size() == 0 ) {
			refreshMessagesCount();
		}
		return messageList;
	}

    private String convertMessageListToIdsString(ArrayList<Messages> messageList) {
        List<String> pkids = new ArrayList<String>();
        for (Messages m : messageList) {
            pkids.add(m.getPkid());
        }
        // List.toString gives "[11, 12]", and removing the brackets and all whitespace leaves
        // "11,12". An empty list yields an empty string.
        return pkids.toString().replace("[", "").replace("]", "").replaceAll("\\s*", "");
    }

    public void onNewMsgJsonResponse(String jsonContent) {
        GetMessageUrl messageRecord = JSON.parseObject(jsonContent, GetMessageUrl.class);
        // A reply without a msgList object (an error reply) saves nothing.
        if (messageRecord.getMsgList() != null) {
            saveOrUpdateAll(messageRecord.getMsgList().getMsg());
        }
    }

    public void saveAllMessages(List<Messages> messages) {
		// Uses the same storage path as onNewMsgJsonResponse, but for a list that is already
		// parsed.
		saveOrUpdateAll(messages);
    }
}
