/*
 * Records one question interaction and exports it as a fastjson JSONObject through toJsonObject.
 * It holds the book, chapter and question ids, the start and end times, a click count, and whether
 * the check was clicked. Values arrive through setters, and the private key constants fix the JSON
 * names.
 */
package com.up366.judicial.logic.log;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.up366.common.log.Logger;

public class QuestionLog {
  	
  	private static final String keybookId = "bookId";
  	private static final String keychapterId = "chapterId";
  	private static final String keyquestionId = "questionId";
  	private static final String keystartTime = "startTime";
  	private static final String keyendTime = "endTime";
  	private static final String keyclickCount = "clickCount";
  	private static final String keyisClickCheck = "isClickCheck";
  	
  	private String bookId;
  	private String chapterId;
  	private String questionId;
  	private int startTime;
  	private int endTime;
  	private int clickCount;
  	/**
  	 * isClickCheck is an int that starts at CLICK_NO (0); its setter accepts any int, and nothing
  	 * here limits it to CLICK_YES or CLICK_NO.
  	 */
  	private int isClickCheck = 0;
  	
  	public static final int CLICK_YES    = 1;
  	public static final int CLICK_NO     = 0;
  	
    /**
     * Builds a new JSONObject with all seven keys on every call; unset ids are passed to put as
     * null, and ints go in as boxed values.
     */
    public JSONObject toJsonObject() {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put(keybookId, bookId);
            jsonObj.put(keychapterId, chapterId);
            jsonObj.put(keyquestionId , questionId);
			jsonObj.put(keystartTime, startTime);
			jsonObj.put(keyendTime, endTime);
            jsonObj.put(keyclickCount, clickCount);
            jsonObj.put(keyisClickCheck, isClickCheck);
        } catch (JSONException e) {
            Logger.error("Generate PlayLog json object failed: " + e.getMessage());
        }

        return jsonObj;
    }

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}


	public String getChapterId() {
		return chapterId;
	}

	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}

	public String getQuestionId() {
		return questionId;
	}

	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}

	public int getStartTime() {
		return startTime;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public int getEndTime() {
		return endTime;
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

	public int getClickCount() {
		return clickCount;
	}

	public void setClickCount(int clickCount) {
		this.clickCount = clickCount;
	}

	public int getIsClickCheck() {
		return isClickCheck;
	}

	public void setIsClickCheck(int isClickCheck) {
		this.isClickCheck = isClickCheck;
	}
}
