/*
 * Collects one playback session's book and chapter ids, start and end times, last and next counts,
 * duration and finished flag, and turns them into a fastjson JSONObject through toJsonObject.
 * Fields are filled through setters, and the private key constants decide the JSON names.
 */
package com.up366.judicial.logic.log;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.up366.common.log.Logger;

public class PlayLog {

  	/**
  	 * These constants are the JSON keys that toJsonObject writes, so renaming one changes the
  	 * produced output.
  	 */
  	private static final String keybookId = "bookId";
  	private static final String keychapterId = "chapterId";
  	private static final String keystarttime = "starttime";
  	private static final String keyendtime = "endtime";
  	private static final String keylastCount = "lastCount";
  	private static final String keynextCount = "nextCount";
  	private static final String keyduration = "duration";
  	private static final String keyisfinish = "isfinish";
  	
  	private String bookId;
  	private String chapterId;
  	private int starttime;
  	private int endtime;
  	private int lastCount;
  	private int nextCount;
  	private int duration;
  	/**
  	 * isfinish stays false until setIsfinish(true) is called; the int fields default to 0 and the
  	 * ids to null.
  	 */
  	private boolean isfinish = false;

  	/**
  	 * Each call builds a new object that holds all eight fields, with the ints and the boolean
  	 * boxed by put.
  	 */
  	public JSONObject toJsonObject() {

  		JSONObject jsonObj = new JSONObject();

  		try {
  			jsonObj.put(keybookId, bookId);
  			jsonObj.put(keychapterId, chapterId);
  			jsonObj.put(keystarttime, starttime);
  			jsonObj.put(keyendtime, endtime);
  			jsonObj.put(keylastCount, lastCount);
			jsonObj.put(keynextCount, nextCount);
			jsonObj.put(keyduration, duration);
			jsonObj.put(keyisfinish, isfinish);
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


	public int getDuration() {
		return duration;
	}


	public void setDuration(int duration) {
		this.duration = duration;
	}


	public int getStarttime() {
		return starttime;
	}


	public void setStarttime(int starttime) {
		this.starttime = starttime;
	}


	public int getEndtime() {
		return endtime;
	}


	public void setEndtime(int endtime) {
		this.endtime = endtime;
	}


	public int getLastCount() {
		return lastCount;
	}


	public void setLastCount(int lastCount) {
		this.lastCount = lastCount;
	}


	public int getNextCount() {
		return nextCount;
	}


	public void setNextCount(int nextCount) {
		this.nextCount = nextCount;
	}

	public boolean isIsfinish() {
		return isfinish;
	}

	public void setIsfinish(boolean isfinish) {
		this.isfinish = isfinish;
	}
}
