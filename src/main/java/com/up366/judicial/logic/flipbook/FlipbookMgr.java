/*
 * Loads the book list and chapters from the server into the local database and reads them back,
 * filtered by book type. getFlipBookListDataFromNet replaces the stored book list.
 * loadBooksPriceFromWeb then fetches prices for the listed product ids, writes them into matching
 * rows, and hands the priced, filtered list to the caller's callback. Chapters come from the
 * network when a book has none, and paper details come from an XML file on disk through a SAX
 * handler. Exercise logs are saved locally first and deleted only after the server accepts them,
 * so uploadExerlog can resend any that remain.
 */
package com.up366.judicial.logic.flipbook;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.up366.common.digest.MD5;
import com.up366.common.http.HttpMgr;
import com.up366.common.http.request.RequestCommon;
import com.up366.common.log.Logger;
import com.up366.common.utils.NetworkStatus;
import com.up366.common.utils.StringUtils;
import com.up366.common.utils.TimeUtils;
import com.up366.judicial.common.utils.PreferenceUtils;
import com.up366.judicial.db.model.flipbook.ChaptersBean;
import com.up366.judicial.db.model.flipbook.FlipBookBean;
import com.up366.judicial.logic.log.ExerciseLog;
import com.up366.judicial.logic.mine.authlogin.IAuthMgr;
import com.up366.judicial.logic.service.BaseMgr;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.logic.service.MgrFactory;
import com.up366.judicial.logic.utils.DataCache;
import com.up366.judicial.model.ResultInfo;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class FlipbookMgr extends BaseMgr implements IFlipbookMgr{
    /**
     * Preference key for a stored time in milliseconds; JudgeOverTime uses the device clock when
     * it is absent.
     */
    private static final String TIME_KEY = "timekey";


    public FlipbookMgr(MgrFactory mgrFactory) {
        super(mgrFactory);
    }

    @Override
    public void getFlipBookListDataFromNet(final int bookType,final flipBookListResult result) {
       // The student id is read once before the request; getStudentInfo must not return null.
       final String studentUuid = ContextMgr.getService(IAuthMgr.class).getStudentInfo().getStudentUuid();

        // When offline nothing is requested and result is never called.
        if(NetworkStatus.isConnected()){
            HttpMgr.getString("getJudicialbookOfAll", new RequestCommon<String>() {
                @Override
                public void initParams(Map<String, String> params) {
                    params.put("student_uuid", studentUuid);
                }

                @Override
                public String hanleResponse(String response) {
                    // "[{}]" means no books: the database is left as is, and loadBooksPriceFromWeb
                    // gets null, so it returns without calling result.
                    if(response.equals("[{}]")){
                        loadBooksPriceFromWeb(bookType,null,result);
                        return null;
                    }
                    List<FlipBookBean> flipBookList = JSON.parseArray(response,FlipBookBean.class);
                    // Status and hashed end times are set before the table is wiped and refilled,
                    // so the stored rows carry them.
                    NotBookFileUtils.initFlipBookStatus(flipBookList);
                    enDetaTime(flipBookList);
                    deleteAll(FlipBookBean.class);
                    saveOrUpdateAll(flipBookList);

                    loadBooksPriceFromWeb(bookType,flipBookList,result);
                    // The refresh time is kept per student, in seconds.
                    PreferenceUtils.putInt("flip_book_refresh_time_" + ContextMgr.getService(IAuthMgr.class).getStudentInfo().getStudentUuid(),TimeUtils.getCurrentTimeInSeconds());

                    return null;
                }
            });
        }
    }

    /**
     * Keeps books whose book_advanced_type equals bookType; for example, types 1, 2, 1 with
     * bookType 1 keep two. A null or empty source is returned as the same object, so null can come
     * back.
     */
    private List<FlipBookBean> filterFlipBookWithBookType(List<FlipBookBean> source,int bookType){
        List<FlipBookBean> resultList = source;
        if(source != null && source.size() > 0){
            resultList = new ArrayList<>();
            for(FlipBookBean bookBean : source){
                if(bookBean.getBook_advanced_type() == bookType){
                    resultList.add(bookBean);
                }
            }
        }
        return resultList;
    }

    /**
     * Returns without calling result when offline, or when the list is null or empty and so gives
     * no product ids.
     */
    private void loadBooksPriceFromWeb(final int bookType, final List<FlipBookBean> flipBookList,final flipBookListResult result) {
        if(NetworkStatus.isConnected()){
            final String productIds = flipBookList == null ? null : getProductListString(flipBookList);
            if(StringUtils.isEmptyOrNull(productIds)){
                return;
            }
            HttpMgr.getString("getproductprice", new RequestCommon<List<FlipBookBean>>() {

                @Override
                public void initParams(Map<String, String> params) {
                    params.put("spId","9");
                    params.put("productId",productIds);
                }

                @Override
                public List<FlipBookBean> hanleResponse(String response) {
                    List<FlipBookBean> resultList = null;
                    if(flipBookList != null){
                        // With a nonzero result code no prices are written and resultList stays
                        // null.
                        UrlProductPrice productPriceUrl = JSON.parseObject(response, UrlProductPrice.class);
                        int code = productPriceUrl.getResult().getCode();
                        if (code != 0) {
                            Logger.error("loadBooksPriceFromWeb error,code : " + code + "info :" + response + " productIds:" + productIds);
                        } else {
                            List<UrlProductPrice.ProductPrice.Price> priceList = productPriceUrl.getResult().getPriceList();
                            for(int i=0; i < priceList.size();i++){
                                UrlProductPrice.ProductPrice.Price price = priceList.get(i);
                                // Each price goes into a bare bean, and only the price column of
                                // rows with that product_id is updated, so other stored fields are
                                // kept.
                                FlipBookBean bean = new FlipBookBean();
                                bean.setProduct_id(price.getProductId());
                                bean.setPrice(price.getPrice());

                                WhereBuilder where = WhereBuilder.b("product_id","==",String.valueOf(price.getProductId()));
                                update(bean, where, "price");
                            }

                            // The list is read back after the updates so it carries the new
                            // prices, then filtered by bookType.
                            List<FlipBookBean> pricedList = findAll(FlipBookBean.class);
                            DataCache.addCacheFlag("loadBooksPriceFromWeb", 20);
                            resultList = filterFlipBookWithBookType(pricedList,bookType);
                        }
                    }

                    return resultList;
                }

                @Override
                public void onResponse(List<FlipBookBean> flipBooks) {
                    if(result != null){
                        result.onResult(flipBooks);
                    }
                }
            });

        }
        
    }

    /**
     * Appends a comma after every id: ids 11 and 12 give "11,12,", and an empty list gives an
     * empty string.
     */
    private synchronized String getProductListString(List<FlipBookBean> products){
        StringBuilder idbuild = new StringBuilder();
        for(FlipBookBean book : products){
            idbuild.append(book.getProduct_id() + ",");
        }

        return idbuild.toString();
    }
    @Override
    public List<FlipBookBean> getFlipBookListDataFromDB(int bookType) {
        // All stored books are filtered by type before initFlipBookStatus runs on them.
        List<FlipBookBean> flipBookList = findAll(FlipBookBean.class);
        flipBookList = filterFlipBookWithBookType(flipBookList,bookType);
        NotBookFileUtils.initFlipBookStatus(flipBookList);
        return flipBookList;
    }

    @Override
    public FlipBookBean getFlipBookBeanFromDB(String  bookId) {
        FlipBookBean bean = findById(FlipBookBean.class, bookId);
        // Only a non-empty chapter list is passed to initChapterStatus.
        List<ChaptersBean> chapters = bean.getChapters();
        if (chapters != null && chapters.size() != 0) {
            NotBookFileUtils.initChapterStatus(chapters);
        }
        return bean;
    }

    @Override
    public void noChaptersLoadChaptersFromNet(FlipBookBean flipBookBean,boolean updateUi,flipChaptersResult result) {
        if(flipBookBean == null)
            return;
        // Chapters are fetched only when none are stored; otherwise result is never called.
        if(flipBookBean.getChapters() == null || flipBookBean.getChapters().size() < 1){
            getFlipBookChapterDataFromNet(flipBookBean.getBook_id(),updateUi,result);

        }
    }

    private void getFlipBookChapterDataFromNet(final String bookId, final boolean updateUi,final flipChaptersResult result) {
        if(NetworkStatus.isConnected()){
            HttpMgr.getString("getJudicialbookOfChapters", new RequestCommon<List<ChaptersBean>>() {
                @Override
                public void initParams(Map<String, String> params) {
                    params.put("bookId", bookId);
                }

                @Override
                public List<ChaptersBean> hanleResponse(String response) {
                    // Chapters are saved before onResponse, which calls result only when updateUi
                    // is set.
                    List<ChaptersBean> chapters = JSON.parseArray(response,ChaptersBean.class);
                    NotBookFileUtils.initChapterStatus(chapters);
                    saveOrUpdateAll(chapters);
                    return chapters;
                }

                @Override
                public void onResponse(List<ChaptersBean> chapterList) {
                    if(updateUi && result != null){
                        result.onResult(chapterList);
                    }
                }
            });
        }

    }

    @Override
    public ChaptersBean parseGroupAndPaperInfo(ChaptersBean chaptersBean) {
        // Returns the input unchanged when the XML file is absent.
        String xmlPath = NotBookFileUtils.getInfoXMLPath(chaptersBean.getBook_id(), chaptersBean.getChapter_id());
        File file = new File(xmlPath);
        if (file.exists()) {
            PaperContentSAX paperContentSAXHandler = new PaperContentSAX();
            try {
                XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                try {
                    // External entities are turned off where the parser supports it, so the file
                    // cannot pull in outside content.
                    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException e) {
                    // parser does not support these features; keep its defaults
                }
                xmlReader.setContentHandler(paperContentSAXHandler);
                xmlReader.parse(new InputSource(new FileInputStream(file)));
            } catch (Exception e) {
                Logger.error("Parse XML error" + e.getMessage());
            }
            // Runs even after a parse error, using whatever the handler collected before it.
            chaptersBean = paperContentSAXHandler.parseChaptersBean(chaptersBean);
        }
        return chaptersBean;
    }

    @Override
    public void submitExerlogToServer(ExerciseLog exerciseLog) {
        // Saved before sending, so a failed or offline submit leaves the log for uploadExerlog.
        saveOrUpdate(exerciseLog);
        submitExerlog(exerciseLog);
    }
    
    @Override
    public void submitExerlog(final ExerciseLog log) {

        // When offline the log is neither sent nor removed.
        if(NetworkStatus.isConnected()){
            HttpMgr.postString("submitExerciseLogData", new RequestCommon<String>() {
                @Override
                public void initParams(Map<String, String> params) {
                    params.put("student_uuid",log.getStudId());
                    params.put("book_id",log.getBookId());
                    params.put("paper_id",log.getPaperId());
                    params.put("chapter_id",log.getChapterId());
                    params.put("question_id",log.getQuestionId());
                    params.put("answer",log.getAnswer());
                    params.put("result",log.getResult()+"");
                    params.put("add_time",TimeUtils.getDateTimeStringInSeconds(log.getAddTime()));
                    params.put("fragenummer",log.getFragenummer());
                }

                @Override
                public String hanleResponse(String response) {
                    ResultInfo userResult = JSON.parseObject(response,ResultInfo.class);
                    int code = userResult.getCode();
                    if (code != 0) {
                        Logger.error("SubmitExerlog error : " + response);
                    } else {
                        // Only code 0 deletes the local copy by guid; other codes keep it for a
                        // later upload.
                        deleteById(ExerciseLog.class,log.getGuid());
                    }
                    return null;
                }
            });
        }
    }

    @Override
    public void uploadExerlog() {
        // Each stored log is sent in its own request through submitExerlog.
        List<ExerciseLog> logs = findAll(ExerciseLog.class);
        if (logs != null) {
            for (ExerciseLog log : logs) {
                submitExerlog(log);
            }
        }
    }

    private void enDetaTime(List<FlipBookBean> flipBookBeanList) {

        for(FlipBookBean fib : flipBookBeanList){
            if(!StringUtils.isEmptyOrNull(fib.getEnd_time())){
                // enTime is the MD5 of book_id followed by end_time; books without end_time keep
                // their existing enTime.
                fib.setEnTime(MD5.md5(fib.getBook_id() + fib.getEnd_time()));
            }
        }

    }



    @Override
    public int JudgeOverTime(String end_time) {

        // "Now" is the stored millisecond value if present, otherwise System.currentTimeMillis().
        long currentTime = PreferenceUtils.getLong(TIME_KEY, System.currentTimeMillis());
        String current_time = TimeUtils.getDateStringY_M_D(currentTime);

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();

        // If parsing fails the error is logged, and the Calendar that failed keeps the present
        // moment, so the comparison still runs.
        try {
            c1.setTime(df.parse(end_time));
            c2.setTime(df.parse(current_time));
        } catch (ParseException e) {
            Logger.error("格式不正确" + e.getMessage());
            e.printStackTrace();
        }

        // Calendar.compareTo gives 1 when end_time is later than the current time, 0 when equal,
        // and -1 when earlier.
        int result = c1.compareTo(c2);
        return result ;
    }





}
