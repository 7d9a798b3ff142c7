package com.up366.judicial.logic.log;

/**
 * Record of one look at a question's analysis text: chapter and question ids with the start and
 * end times in milliseconds, kept as strings.
 */
public class PlayDetailLog {

	private String chapterId;
	private String questionId;
	private String startTime;
	private String endTime;

	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}

	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
}
