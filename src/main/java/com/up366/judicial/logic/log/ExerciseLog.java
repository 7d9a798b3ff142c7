/*
 * Holds one answered question as a row of t_exercise_log for the xUtils database layer: student,
 * book, chapter, question and paper ids, the answer given, its result, the time it was added, and
 * a flag. Getters and setters use camelCase names while the fields keep column-style snake_case
 * names. The boxed Integer fields read as null until set, except flag and answer_no, which start
 * at 0.
 */
package com.up366.judicial.logic.log;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * xUtils DbUtils reads these annotations to map the class to table t_exercise_log and each
 * annotated field to the named column.
 */
@Table(name="t_exercise_log")
public class ExerciseLog {
    /**
     * guid is the primary key column; nothing in this class assigns it, so it gets a value only
     * through setGuid.
     */
    @Id(column="guid")
    private String guid;
    @Column(column="stud_id")
    private String stud_id;
    @Column(column="book_id")
    private String book_id;
    @Column(column="chapter_id")
    private String chapter_id;
    @Column(column="question_id")
    private String question_id;
    @Column(column="answer")
    private String answer;
    /**
     * result and add_time are boxed Integers, so they stay null until a setter fills them.
     */
    @Column(column="result")
    private Integer result;
    @Column(column="add_time")
    private Integer add_time;
    @Column(column="flag")
    private Integer flag = 0;
    @Column(column="fragenummer")
    private String fragenummer;
    @Column(column="paper_id")
    private String paper_id;  
    private Integer answer_no = 0;

    public String getGuid() {
        return guid;
    }
    public void setGuid(String guid) {
        this.guid = guid;
    }
    public String getStudId() {
        return stud_id;
    }
    public void setStudId(String studId) {
        this.stud_id = studId;
    }
    public String getBookId() {
        return book_id;
    }
    public void setBookId(String bookId) {
        this.book_id = bookId;
    }
    public String getChapterId() {
        return chapter_id;
    }
    public void setChapterId(String chapterId) {
        this.chapter_id = chapterId;
    }
    public String getQuestionId() {
        return question_id;
    }
    public void setQuestionId(String questionId) {
        this.question_id = questionId;
    }
    public String getAnswer() {
        return answer;
    }
    public void setAnswer(String answer) {
        this.answer = answer;
    }
    public Integer getResult() {
        return result;
    }
    public void setResult(Integer result) {
        this.result = result;
    }
    public Integer getAddTime() {
        return add_time;
    }
    public void setAddTime(Integer addTime) {
        this.add_time = addTime;
    }
    public Integer getFlag() {
        return flag;
    }
    public void setFlag(Integer flag) {
        this.flag = flag;
    }
    @Override
    public String toString() {
        // The text labels fragenummer as parentId and leaves out paper_id and answer_no.
        return "ExerciseLog [guid=" + guid + ", studId=" + stud_id +
                ", bookId=" + book_id + ", chapterId=" + chapter_id +
                ", questionId=" + question_id + ", answer=" + answer +
                ", result=" + result + ", addTime=" + add_time +
                ", flag=" + flag +", parentId=" + fragenummer + "]";
    }
    public String getFragenummer() {
        return fragenummer;
    }
    public void setFragenummer(String fragenummer) {
        this.fragenummer = fragenummer;
    }
    public String getPaperId() {
        return paper_id;
    }
    public void setPaperId(String paperId) {
        this.paper_id = paperId;
    }
    public Integer getAnswerNo() {
        return answer_no;
    }
    public void setAnswerNo(Integer answerNo) {
        this.answer_no = answerNo;
    }
}
