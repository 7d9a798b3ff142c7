/*
 * Holds one exercise question built from a JSON object: flag, question id, mp3, delay and display,
 * plus a duration that only its setter changes. The JSON constructor reads each optional key only
 * if it is present, so an absent key leaves the field at its default.
 */
package com.up366.judicial.model;

import com.alibaba.fastjson.JSONObject;
import com.up366.common.log.Logger;

import java.io.Serializable;

/** 
 * @Title: 题目信息对象, 对应每条练习题目
 */
public class QuestionInfo implements Serializable {

	private static final long serialVersionUID = -5092071767239166968L;

	/**
	 * Named values 1 and 0 for the two question kinds; nothing in this class checks flag against
	 * them.
	 */
	public static final int REAL_QUESTION = 1;
	public static final int FAULT_QUESTION = 0;
	
	private final String kJsonFlag = "flag";
	private final String kJsonQuestionId = "questionId";
	private final String kJsonMp3 = "mp3";
	private final String kJsonDelay = "delay";
	private final String kJsonDisplay = "display";
	private int flag;
	private String questionId;
	private String mp3;
	private String delay;
	private int display;
	/**
	 * Duration starts at 0 and is never read from JSON, so it stays 0 until setDuration is called.
	 */
	private int duration = 0;
	
	public QuestionInfo(){
		
	}
	
	public QuestionInfo(JSONObject jsonObj) {
		try {
			// fastjson's getIntValue gives 0 when the flag is missing, so a question without a
			// flag gets 0.
			flag = jsonObj.getIntValue(kJsonFlag);
			if (jsonObj.containsKey(kJsonQuestionId)) {
				questionId = jsonObj.getString(kJsonQuestionId);
			}
			if (jsonObj.containsKey(kJsonMp3)) {
				mp3 = jsonObj.getString(kJsonMp3);
			}
			if (jsonObj.containsKey(kJsonDelay)) {
				delay = jsonObj.getString(kJsonDelay);
			}
			if (jsonObj.containsKey(kJsonDisplay)) {
				String tmpDisplay = jsonObj.getString(kJsonDisplay);
				// An empty string becomes 0 and "3" becomes 3. A non-numeric value throws, and the
				// catch below leaves display at 0 while keeping the fields already read.
				display = "".equals(tmpDisplay) ? 0 : Integer.valueOf(tmpDisplay);
			}
		} catch (Exception e) {
			// Any failure, including a null jsonObj, is only logged, so the constructor always
			// returns an object, possibly only partly filled.
			Logger.error(e.getMessage());
		}
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String getQuestionId() {
		return questionId;
	}

	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}

	public String getMp3() {
		return mp3;
	}

	public void setMp3(String mp3) {
		this.mp3 = mp3;
	}

	public String getDelay() {
		return delay;
	}

	public void setDelay(String delay) {
		this.delay = delay;
	}

	public int getDisplay() {
		return display;
	}

	public void setDisplay(int display) {
		this.display = display;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	
}
