/*
 * Holds a message-list reply in the shape that JSON.parseObject fills in
 * MessageMgr.onNewMsgJsonResponse: a msgList object carrying the msg array and a result block. The
 * class has only getters, setters and toString.
 */
package com.up366.judicial.logic.mine.messages;

import com.up366.judicial.db.model.mine.Messages;
import com.up366.judicial.model.ResultInfo;

import java.util.List;

public class GetMessageUrl {

	private MsgList msgList;

	public MsgList getMsgList() {
		return msgList;
	}

	public void setMsgList(MsgList msgList) {
		this.msgList = msgList;
	}

	@Override
	public String toString() {
		return "MessageRecord [msgList=" + msgList + "]";
	}

	/**
	 * Inner type for the msgList object; its msg list becomes the rows that are saved locally.
	 */
	public class MsgList {
		private List<Messages> msg;
		private ResultInfo result;

		public List<Messages> getMsg() {
			return msg;
		}

		public void setMsg(List<Messages> msg) {
			this.msg = msg;
		}

		public ResultInfo getResult() {
			return result;
		}

		public void setResult(ResultInfo result) {
			this.result = result;
		}

		@Override
		public String toString() {
			return "MsgList [msg=" + msg + ", result=" + result + "]";
		}

	}

}
