/*
 * Maps one message row of the message table to a serializable object, with pkid as the
 * app-assigned key and a stored checked flag next to the message fields. Equality and hashing both
 * rest on pkid alone, so two objects with the same pkid but different other fields count as the
 * same message in sets, maps and list lookups.
 */
package com.up366.judicial.db.model.mine;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

@Table(name = "message")
public class Messages implements Serializable {// 消息实体

	/**
	 * Fixed, so serialized messages stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 2994833420424440335L;

	public static final int NO_READ = 0;
	public static final int HAS_READ = 1;

	@Id(column = "pkid")
	@NoAutoIncrement
	private String pkid;
	@Column(column = "subject")
	private String subject;// 消息标题
	@Column(column = "body")
	private String body;// 消息正文
	@Column(column = "messagetype")
	private int messagetype;
	@Column(column = "readtime")
	private String readtime;// 已读时间
	@Column(column = "sendtime")
	private String sendtime;// 发送时间
	@Column(column = "sendaccount")
	private String sendaccount;// 发送人
	@Column(column = "readflag")
	private int readflag;
	
	/**
	 * Persisted as a column like the rest, and false for each new object until setChecked is
	 * called.
	 */
	@Column(column = "checked")
	private boolean checked = false;

	public String getPkid() {
		return pkid;
	}

	public void setPkid(String pkid) {
		this.pkid = pkid;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public int getMessagetype() {
		return messagetype;
	}

	public void setMessagetype(int messagetype) {
		this.messagetype = messagetype;
	}

	public String getReadtime() {
		return readtime;
	}

	public void setReadtime(String readtime) {
		this.readtime = readtime;
	}

	public String getSendtime() {
		return sendtime;
	}

	public void setSendtime(String sendtime) {
		this.sendtime = sendtime;
	}

	public String getSendaccount() {
		return sendaccount;
	}

	public void setSendaccount(String sendaccount) {
		this.sendaccount = sendaccount;
	}

	public int getReadflag() {
		return readflag;
	}

	public void setReadflag(int readflag) {
		this.readflag = readflag;
	}

	@Override
	public boolean equals(Object o) {
		Messages mes = (Messages) o;
		return pkid.equals(mes.getPkid());
	}

	/**
	 * Returns 0 for a null pkid, so hashing a message with no key does not throw; otherwise it
	 * matches equals by hashing pkid alone.
	 */
	@Override
	public int hashCode() {
		return pkid == null ? 0 : pkid.hashCode();
	}
	public boolean isChecked() {
	    return checked;
	}
	
	public void setChecked(boolean checked) {
	    this.checked = checked;
	}
}
