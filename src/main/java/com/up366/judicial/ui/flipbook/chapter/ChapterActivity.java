/*
 * Shows one book's chapter catalog: a header with name, price, buy button and cover, and a list of
 * chapters fed to CatalogAdapter. onCreate fills the header from the intent's FlipBookBean, then
 * reloads that book from the database in a background DbTask. When that finishes, a book with flag
 * 1 and an end time has its end time checked against a stored MD5 and for expiry. Chapters then
 * come from the record or the network. Item clicks either warn, open GroupActivity or queue a
 * download, and the buy button needs a login before it starts BuyActivity, whose result code 1
 * unlocks the book.
 */
package com.up366.judicial.ui.flipbook.chapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.lidroid.xutils.view.annotation.event.OnItemLongClick;
import com.umeng.analytics.MobclickAgent;
import com.up366.common.digest.MD5;
import com.up366.common.log.Logger;
import com.up366.common.task.DbTask;
import com.up366.common.utils.EventBusUtils;
import com.up366.common.utils.JumperUtils;
import com.up366.common.utils.NetworkStatus;
import com.up366.common.utils.StringUtils;
import com.up366.judicial.R;
import com.up366.judicial.common.bus.LogoutEvent;
import com.up366.judicial.common.http.HttpMgrUtils;
import com.up366.judicial.common.utils.file.FileHelper;
import com.up366.judicial.db.model.flipbook.ChaptersBean;
import com.up366.judicial.db.model.flipbook.FlipBookBean;
import com.up366.judicial.db.model.mine.Product;
import com.up366.judicial.logic.download.IDownloadMgr;
import com.up366.judicial.logic.flipbook.IFlipbookMgr;
import com.up366.judicial.logic.log.UMeng;
import com.up366.judicial.logic.mine.authlogin.IAuthMgr;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.ui.account.buy.BuyActivity;
import com.up366.judicial.ui.base.BaseActivity;
import com.up366.judicial.ui.flipbook.chapter.group.GroupActivity;
import com.up366.judicial.ui.mine.login.LoginActivity;

import java.util.HashMap;
import java.util.List;

@ContentView(R.layout.catalog_activity_content)
public class ChapterActivity extends BaseActivity{
	
	/**
	 * Starts as the intent's copy and is replaced by the database record when the load task
	 * finishes; its flag decides whether chapters are unlocked and whether buying is offered.
	 */
	private FlipBookBean flipbook;

	/**
	 * Null until getData delivers chapters; the click handlers index it by list position, which
	 * matches the adapter because both hold this same list.
	 */
	private List<ChaptersBean> chapterList;
	
	/**
	 * These view fields are assigned by ViewUtils.inject in onCreate, not by their initialisers.
	 */
	@ViewInject(R.id.catalog_book_info_pic) private final ImageView bookImg = null;
	@ViewInject(R.id.catalog_book_name) private final TextView bookName = null;
	@ViewInject(R.id.catalog_book_price) private final TextView bookPrice = null;
	@ViewInject(R.id.cataog_book_buy_button) private final TextView buyButton = null;
	
	@ViewInject(R.id.catalog_list) private final ListView lv_catalog = null;
	@ViewInject(R.id.catalog_title_back) private final LinearLayout catalog_back = null;

    private BitmapUtils bmUtils;
    private CatalogAdapter catalogAdapter = null;

	private String end_time;

	/**
	 * The same name is used to start the load task and to cancel it in onDestroy, so a pending
	 * load is dropped with the activity.
	 */
	private final String DB_LOAD_FLIP_BOOK = "loadflipbook";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        EventBusUtils.register(this);
        /** 设置无休眠 */
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Must run before initViewData, which writes to the injected header views.
		ViewUtils.inject(this);
		flipbook = (FlipBookBean) getIntent().getSerializableExtra("flipBookBean");
		// chapterList is still null here, so isChapterAllFree returns false and the price and buy
		// button already show whenever flag is 3 or more.
		initViewData();

		DbTask.handle(new DbTask.DBNoParamHandler<FlipBookBean>(DB_LOAD_FLIP_BOOK) {
			@Override
			protected FlipBookBean doInBackground(Void...voids) {
				return ContextMgr.getService(IFlipbookMgr.class)
						.getFlipBookBeanFromDB(flipbook.getBook_id());
			}

			@Override
			protected void onPostExecute(FlipBookBean result) {
				flipbook = result;
				end_time = flipbook.getEnd_time();
				Logger.info("end_time"+end_time);
				// Only records with flag 1 and a non-empty end time get the MD5 and expiry checks;
				// the rest go straight to getData.
				if(flipbook.getFlag()==1 && !StringUtils.isEmptyOrNull(end_time)) {
					/*服务器端返回的结束时间校验*/
					String enTime = MD5.md5(flipbook.getBook_id() + end_time);
					if (!enTime
							.equals(flipbook.getEnTime()))
					{
						showToastMessage(R.string.data_is_changed);
						ContextMgr.getService(IFlipbookMgr.class)
								.delete(flipbook);
						finish();
					}
					/*判断是否过期*/
					int compareResult = ContextMgr.getService(IFlipbookMgr.class).JudgeOverTime(end_time);
					judgeOverTime(compareResult);
					// Redraws the header because judgeOverTime may have raised the flag to 3.
					initViewData();
				}
				getData();
			}
		}, new Void[0]);
	}
	
	/**
	 *          试用时间过期
	 */
	private void judgeOverTime(int result){
		// A result of zero or below moves the book to flag 3, which lets isNeedToBuy return true
		// and stops initChapterListView from unlocking every chapter; both shelf lists, types 1
		// and 2, are then refreshed from the network with no callback.
		if(result<=0){
			Logger.debug("已使用6个月，已过期");
			flipbook.setFlag(3);
			/*更新用户购买状态信息*/
			ContextMgr.getService(IFlipbookMgr.class).getFlipBookListDataFromNet(1, null);
			ContextMgr.getService(IFlipbookMgr.class).getFlipBookListDataFromNet(2, null);
		}else{
			Logger.info("还没过期奥...");
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is built once and reused, but it is set as the download listener again on
        // every resume so that download progress reaches this list.
        if(catalogAdapter == null){
            catalogAdapter = new CatalogAdapter(this);
            lv_catalog.setAdapter(catalogAdapter);
        }
        IDownloadMgr downloadService = ContextMgr.getService(IDownloadMgr.class);
        downloadService.setDownloadListener(catalogAdapter);

        // Paired with onPageEnd and onPause in onPause for page-level analytics.
        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        //MobclickAgent的页面结束统计方法
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregister(this);
        DbTask.cancleDBHandleByName(DB_LOAD_FLIP_BOOK);
    }

    private void initViewData() {
		bookName.setText(flipbook.getBook_name());
			// A price of exactly 0.0 gets the free label and add-to-shelf text; any other price is
			// shown after a yuan sign with the buy text.
			if(flipbook.getPrice()==0.0)
			{
				bookPrice.setText("免费");	
				buyButton.setText("加入书架");
			}else
			{
				bookPrice.setText("￥"+flipbook.getPrice());
				buyButton.setText("购买");
			}
			/**是否显示价格和购买按钮*/
			if(isNeedToBuy()){
				buyButton.setVisibility(View.VISIBLE);
				bookPrice.setVisibility(View.VISIBLE);
			}else {
				buyButton.setVisibility(View.GONE);
				bookPrice.setVisibility(View.GONE);
			}
		    // The cover is drawn only if the file at the path from getNotBookBlurImagePath already
		    // exists locally; nothing is downloaded here.
		    if(!StringUtils.isEmptyOrNull(flipbook.getImg_url())) {
                String imagePath = FileHelper.getNotBookBlurImagePath(flipbook.getImg_url());
                if(FileHelper.isFileExists(imagePath)){
                    bmUtils = new BitmapUtils(this);
                    bmUtils.display(bookImg, imagePath);
                }
            }
	}



	/**
	 * Chapters already on the record are used directly; otherwise, offline, a toast is shown and
	 * the list stays empty, and online the chapters come back through the
	 * noChaptersLoadChaptersFromNet callback.
	 */
	private void getData() {
		/** 从数据库中获取目录数据,首先获取一下，如果数据库没有，再从网络获取 	*/
		List<ChaptersBean> chapters = flipbook.getChapters();
		if (chapters != null && chapters.size() != 0)
		{
			chapterList = chapters;
			initChapterListView();
		} else
		{
			if(!NetworkStatus.isConnected())
            {
                showToastMessage("请连网...");
                return;
            }
			ContextMgr.getService(IFlipbookMgr.class).noChaptersLoadChaptersFromNet(flipbook, true, new IFlipbookMgr.flipChaptersResult() {
                @Override
                public void onResult(List<ChaptersBean> chapterInfos) {
                    chapterList = chapterInfos;
                    initChapterListView();
                }
            });
		}
	}

	/***
	 * 初始化目录列表
	 */
	private void initChapterListView() {
		// A null or empty list leaves the adapter and header unchanged.
		if (chapterList != null && chapterList.size() > 0) {
			// Below flag 3 every chapter is marked is_free 1, so all can be opened or downloaded;
			// at 3 or above, chapters with is_free 0 have their download status reset to 0.
			if(flipbook.getFlag()<3){
				/** 全部设置为可下载，选中状态，可离线查看	*/			
				for (ChaptersBean bean : chapterList) {
					bean.setIs_free(1);
    			}
			}else{
				/** 不免费设置为正常状态	*/
				for (ChaptersBean chapterInfo : chapterList) {
				if (chapterInfo.getIs_free() == 0) {
					chapterInfo.setChapterDownStatus(0);
				}
				}
			}
			catalogAdapter.setData(chapterList);
			// The header is redrawn because isNeedToBuy depends on the chapter list now set.
			initViewData();
		}

	}

	/**
	 * 长按事件
	 */
	@OnItemLongClick(R.id.catalog_list)
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
        final ChaptersBean info = chapterList.get(position);
		// Only chapters with download status 5 offer deletion; returning true consumes the long
		// press.
		if (info.getChapterDownStatus()== 5) {
			new AlertDialog.Builder(ChapterActivity.this)
					.setTitle("提示!").setMessage("确定删除本章吗?")
					.setPositiveButton("删除",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    // Deleting the chapter's directory and resetting the status to
                                    // 0 means the next click queues a fresh download.
                                    FileHelper.deleteDir(
                                            FileHelper.getChapterRootDir(info.getBook_id(), info.getChapter_id()) );
                                    info.setChapterDownStatus(0);
                                    catalogAdapter.notifyDataSetChanged();
								}
							}).setNegativeButton("取消", null).show();
			return true;
		}
		return false;
	}

	@OnItemClick(R.id.catalog_list)
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ChaptersBean chaptersBean = chapterList.get(position);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("bookId", chaptersBean.getBook_id());
		map.put("bookName", flipbook.getBook_name());
		map.put("chapterId", chaptersBean.getChapter_id());
		map.put("chapterName", chaptersBean.getChapter_name());
		map.put("chapterDownState", String.valueOf(chaptersBean.getChapterDownStatus()));
		// The analytics event is sent before the checks below, so clicks on locked chapters are
		// recorded too.
		UMeng.newEvent("click_chapter", map);
		// Three outcomes: a chapter whose is_free is not 1 only shows a toast, status 5 opens its
		// groups, and any other status hands its download info to IDownloadMgr.
		if(chaptersBean.getIs_free() != 1)
        {
            showToastMessage(R.string.not_book_down_no_free_chapter);
        }
        else if(chaptersBean.getChapterDownStatus() == 5)
        {
            chaptersBean = ContextMgr.getService(IFlipbookMgr.class).parseGroupAndPaperInfo(chaptersBean);
            // If parsing yields no groups, the local files are treated as missing and the user is
            // told to delete the chapter and download it again.
            if (chaptersBean.getGroupList() == null
                    || chaptersBean.getGroupList().size() < 1) {
                Toast.makeText(this, "文件丢失，请删除本章后重新下载",Toast.LENGTH_SHORT).show();
                return;
            }
            jumpGroupActivity(chaptersBean);
        }
        else
            ContextMgr.getService(IDownloadMgr.class).addNewDownload(chaptersBean.getDownloadInfo());
    }

	@OnClick({ R.id.catalog_title_back , R.id.cataog_book_buy_button})
	public void onClick(View view) {
		switch (view.getId()) {
		/** 返回*/
		case R.id.catalog_title_back:
			finish();
			break;
		/** 购买书籍*/
		case R.id.cataog_book_buy_button:
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("bookId", flipbook.getBook_id());
			map.put("bookName", flipbook.getBook_name());
			// The price is truncated for the event value, e.g. 29.9 becomes 29.
			UMeng.newEventValue("click_buy_book", map, (int)flipbook.getPrice());
			buyBook();
			break;
		}
	}

    /** 如果未登录，先登录，其次购买*/
    private void buyBook() {
        if(!ContextMgr.getService(IAuthMgr.class).getAuthInfo().isAuthed())
        {
            showToastMessage("请先登录...");
            JumperUtils.JumpTo(this , LoginActivity.class);
        }
        else {
            /** 登录了，生成订单*/
            String service = HttpMgrUtils.getServiceAddress("getMobileCreateOrderUrl");
            // An empty order service address stops the purchase before BuyActivity is started.
            if (StringUtils.isEmptyOrNull(service)) {
               showToastMessage("购买地址为空,请稍后再试...");
                return;
            }
            Intent it = new Intent(this, BuyActivity.class);	
            Product product = new Product();
            product.setSpid("9");
			product.setProductId(flipbook.getProduct_id());//设置的是后台定义的商品ID
            product.setProduct_name(flipbook.getBook_name());
            product.setProduct_price(flipbook.getPrice());

            it.putExtra("product", product);
            // Request code 0 is not checked later; onActivityResult acts only on the result code.
            startActivityForResult(it, 0);
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 购买成功
		switch (resultCode) {
		// Result code 1 sets flag 1, so initChapterListView unlocks every chapter and isNeedToBuy
		// returns false, hiding the price and buy button; both shelf lists are refreshed.
		case 1:
			/** 刷新书架中的记录*/
			/** 刷新当前页面的信息*/
			flipbook.setFlag(1);
			initViewData();
			initChapterListView();
			ContextMgr.getService(IFlipbookMgr.class).getFlipBookListDataFromNet(1 , null);
			ContextMgr.getService(IFlipbookMgr.class).getFlipBookListDataFromNet(2, null);
			break;
		}
	}

    private void jumpGroupActivity(ChaptersBean chapterBean) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("chapterBean", chapterBean);
        JumperUtils.JumpTo(ChapterActivity.this, GroupActivity.class, bundle);
    }

	/**
	 * EventBus main-thread handler, live between register in onCreate and unregister in onDestroy;
	 * a logout closes this screen.
	 */
	public void onEventMainThread(LogoutEvent event)
	{
		finish();
	}

	/**
	 * 是否需要购买（非试用状态且存在收费章节）
	 * @return
	 */
	private boolean isNeedToBuy(){
		// True only when flag is 3 or more and the chapter list is null, empty or contains a
		// chapter with is_free 0.
		if(flipbook.getFlag()>=3 && !isChapterAllFree(chapterList)){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * 书籍章节是否全部免费
	 * @return true 全部免费  false 有收费章节或没有章节
	 */
	private boolean isChapterAllFree(List<ChaptersBean> chapterInfo) {
		// Any is_free value other than 0 counts as free, so a non-empty list with no 0 returns
		// true, and a null or empty list returns false.
		boolean allFree = false;
		if (chapterInfo != null && chapterInfo.size() >= 1)
		{
			for (ChaptersBean chaptersBean : chapterInfo) {
				if(chaptersBean.getIs_free() == 0)
				{
					return allFree;
				}
			}
			return true;
		}
		return allFree;
	}
}
