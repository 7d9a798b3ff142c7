/*
 * Contract for the book manager: it loads book lists and chapters from the server or the local
 * database, reads paper info, submits exercise logs and compares an end time with the current
 * time. The two nested interfaces are the callbacks through which list and chapter loads hand back
 * their results.
 */
package com.up366.judicial.logic.flipbook;

import com.up366.judicial.db.model.flipbook.ChaptersBean;
import com.up366.judicial.db.model.flipbook.FlipBookBean;
import com.up366.judicial.logic.log.ExerciseLog;
import com.up366.judicial.logic.service.IBaseMgr;

import java.util.List;

public interface IFlipbookMgr extends IBaseMgr{

    public interface flipChaptersResult{
        public abstract void onResult(List<ChaptersBean> chaptersBeanList);
    }

    public interface flipBookListResult{
        public abstract void onResult(List<FlipBookBean> flipBookBeanList);
    }

    public void getFlipBookListDataFromNet(int bookType,flipBookListResult result);

    public List<FlipBookBean> getFlipBookListDataFromDB(int bookType);

    public FlipBookBean getFlipBookBeanFromDB(String bookId);

    public void noChaptersLoadChaptersFromNet(FlipBookBean flipBookBean, boolean updateUI, flipChaptersResult result);

    public ChaptersBean parseGroupAndPaperInfo(ChaptersBean chaptersBean);

    public void submitExerlogToServer(ExerciseLog log);

    public void submitExerlog(final ExerciseLog log);

    public void uploadExerlog();

    /**
     * Positive, zero or negative as end_time is after, equal to or before the current time.
     */
    public int JudgeOverTime(String end_time);
}
