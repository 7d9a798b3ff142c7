/*
 * Shows the postgraduate bookshelf as a pull-to-refresh list of flip books, with a login and
 * register header when the user is not authenticated. Each resume loads the books from the local
 * database on a named background task and falls back to the network when the database returns
 * none. Both paths end in initFlipBookData, which adds a help entry, sorts by weight and hands the
 * list to the adapter. A tap starts a download or opens the chapter list, and a long press deletes
 * a finished download. Login and logout events re-read the student uuid, then redraw the header,
 * reload the data and rebind the download listener.
 */
package com.up366.judicial.ui.postgraduate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.lidroid.xutils.view.annotation.event.OnItemLongClick;
import com.umeng.analytics.MobclickAgent;
import com.up366.common.task.DbTask;
import com.up366.common.task.Task;
import com.up366.common.task.TaskUtils;
import com.up366.common.utils.EventBusUtils;
import com.up366.common.utils.JumperUtils;
import com.up366.common.utils.NetworkStatus;
import com.up366.common.utils.TimeUtils;
import com.up366.judicial.R;
import com.up366.judicial.Up366Application;
import com.up366.judicial.common.bus.LoginSuccessEvent;
import com.up366.judicial.common.bus.LogoutEvent;
import com.up366.judicial.common.utils.PreferenceUtils;
import com.up366.judicial.common.utils.ShareUtils;
import com.up366.judicial.common.utils.file.FileHelper;
import com.up366.judicial.db.model.flipbook.FlipBookBean;
import com.up366.judicial.logic.download.IDownloadMgr;
import com.up366.judicial.logic.flipbook.IFlipbookMgr;
import com.up366.judicial.logic.log.UMeng;
import com.up366.judicial.logic.mine.authlogin.IAuthMgr;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.logic.statistic.StatisticMgr;
import com.up366.judicial.ui.base.BaseFragment;
import com.up366.judicial.ui.flipbook.chapter.ChapterActivity;
import com.up366.judicial.ui.mine.login.LoginActivity;
import com.up366.judicial.ui.mine.register.RegisterActivity;
import com.up366.judicial.ui.postgraduate.bookshelf.PostgraduateBookShelfAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Registers itself on the event bus in onCreate and unregisters in onDestroy, so the login and
 * logout handlers below can run even while no view exists.
 */
public class PostgraduateFragment extends BaseFragment {
	// 登录
	@ViewInject(R.id.main_book_shelf_login)
	private Button login;
	// 注册
	@ViewInject(R.id.main_book_shelf_register)
	private Button register;
	// 新功能帮助
	@ViewInject(R.id.book_shelf_tip)
	private ImageView helpTip;
	@ViewInject(R.id.main_book_shelf_has_login)
	private LinearLayout hasLogin;
	@ViewInject(R.id.main_book_shelf_no_login)
	private LinearLayout noLogin;
	@ViewInject(R.id.pull_refresh_list1)
	private PullToRefreshListView pullToRefreshListView;
	// 没有书籍时文本提示
	@ViewInject(R.id.recommend_tip_text)
	private TextView recommendTipText;
	// 暂无书籍提示
	@ViewInject(R.id.main_filpbook_nobook_tip)
	private View noBookTip;

	/**
	 * Rebuilt in initView on every onCreateView, and also serves as the download manager's
	 * listener once bindDownloadListener runs.
	 */
	private PostgraduateBookShelfAdapter bookShelfAdapter = null;

	/**
	 * Stays null until the first non-empty load. It holds the help entry as well as the books, and
	 * the item handlers index it with position - 1.
	 */
	private List<FlipBookBean> flipBookList = null;
	/**
	 * Cleared when a pull refresh starts and set by the 10-second timer that ends that refresh.
	 */
	boolean refreshFailedState = false;
	/**
	 * Read when the fragment is built and again at each login or logout event, so the
	 * refresh-time key follows the current student.
	 */
	private String uuid = ContextMgr.getService(IAuthMgr.class)
			.getStudentInfo().getStudentUuid();

	/**
	 * Kept across onCreateView calls so the same inflated layout is reused.
	 */
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only the first call inflates. Later calls detach the cached view from its old parent,
		// because a view can belong to one parent only.
		if (view == null) {
			view = inflater.inflate(R.layout.main_book_shelf_activity_content,
					null);
		} else {
			((ViewGroup) view.getParent()).removeView(view);
		}
		// Binds the @ViewInject fields and the click handlers to this view, so it must run before
		// initPageHead and initView touch those fields.
		ViewUtils.inject(this, view);
		initPageHead();
		initView();
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 注册
		EventBusUtils.register(this);
		super.onCreate(savedInstanceState);
		// 检查分享工具是否存在
		ShareUtils.checkShareIcon();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the shelf reloads from the database each time the fragment
		// comes back.
		initData();
		bindDownloadListener();
		MobclickAgent.onPageStart(getClass().getSimpleName());
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Rebinds when the fragment is shown again. While it is hidden, bindDownloadListener does
		// nothing and leaves whatever listener is already set.
		bindDownloadListener();
	}

	/** The download manager reports to one listener, and a login makes a new manager: the shelf showing takes it. */
	private void bindDownloadListener() {
		if (!isHidden()) {
			ContextMgr.getService(IDownloadMgr.class).setDownloadListener(
					bookShelfAdapter);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getSimpleName());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 解除注册
		EventBusUtils.unregister(this);
	}

	private void initPageHead() {
		boolean isLogin = ContextMgr.getService(IAuthMgr.class).getAuthInfo()
				.isAuthed();
		hasLogin.setVisibility(isLogin ? View.VISIBLE : View.GONE);
		noLogin.setVisibility(isLogin ? View.GONE : View.VISIBLE);
	}

	// 加载页面数据
	private void initData() {
		DbTask.handle(
				new DbTask.DBNoParamHandler<List<FlipBookBean>>(DB_LOAD_FLIP_LIST) {
					@Override
					protected List<FlipBookBean> doInBackground(
							Void... params) {
						// The same type is passed to the network load in loadDataFromWeb.
						return ContextMgr.getService(IFlipbookMgr.class)
								.getFlipBookListDataFromDB(FlipBookBean.BOOK_TYPE_POSTGRADUATE);
					}

					@Override
					protected void onPostExecute(List<FlipBookBean> result) {
						// Null or empty database data triggers a network load. Any stored books go
						// straight to the list, and no network load follows.
						if (result == null || result.size() == 0) {
							loadDataFromWeb();
						} else {
							initFlipBookData(result);
						}
					}
				});
	}

	/**
	 * Used both to start the load in initData and to cancel it in onDestroyView, so the two names
	 * must match.
	 */
	private final String DB_LOAD_FLIP_LIST = "loadfliplist";

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The name given in initData, so the load is cancelled and onPostExecute does not run
		// against a destroyed view.
		DbTask.cancleDBHandleByName(DB_LOAD_FLIP_LIST);
	}

	private void initView() {
		// 初始化adapter
		bookShelfAdapter = new PostgraduateBookShelfAdapter(getActivity());
		pullToRefreshListView.setAdapter(bookShelfAdapter);
		initRefreshListView();
	}

	private void initRefreshListView() {
		// A value of 0 means the user has never pulled to refresh. onRefresh stores 1, so the hint
		// shows only until the first pull.
		if (PreferenceUtils.getInt("main_filp_book_pull_refresh_tip", 0) == 0) {
			helpTip.setVisibility(View.VISIBLE);
			helpTip.setImageResource(R.drawable.shuaxin);
		}
		pullToRefreshListView.setScrollingWhileRefreshingEnabled(false);
		pullToRefreshListView.onRefreshComplete();
		// The key is per student uuid and the value is in seconds. The default of 0 selects the
		// never-refreshed label.
		int lastRefreshTime = PreferenceUtils.getInt(
				"flip_book_refresh_time_" + uuid, 0);
		String label = "上次刷新时间  : "
				+ TimeUtils.getDateTimeStringInSeconds(lastRefreshTime);
		if (lastRefreshTime == 0) {
			label = "上次刷新时间 : 从未刷新过!";
		}
		pullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						PreferenceUtils.putInt("main_filp_book_pull_refresh_tip",
								1);
						helpTip.setVisibility(View.GONE);
						// Read again at each pull so the label shows the stored time as it is at
						// that moment, not as it was at setup.
						int lastRefreshTime = PreferenceUtils.getInt(
								"flip_book_refresh_time_" + uuid, 0);
						String label = "上次刷新时间  : "
								+ TimeUtils.getDateTimeStringInSeconds(lastRefreshTime);
						if (lastRefreshTime == 0) {
							label = "上次刷新时间 : 从未刷新过!";
						}
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);

						// When offline the spinner is ended at once, because no load starts that
						// could end it.
						if (isNetworkDisconnected()) {
							showToastMessage("请连网...");
							pullToRefreshListView.onRefreshComplete();
						} else {
							refreshFailedState = false;
							loadDataFromWeb();

							// A successful non-empty load ends the spinner earlier through
							// initFlipBookData. After a failed or empty load, this 10-second timer
							// is the only thing that ends it.
							TaskUtils.getMainExecutor().postDelayed(
									new Task() {
										@Override
										public void run() throws Exception {
											pullToRefreshListView
													.onRefreshComplete();
											refreshFailedState = true;
										}
									}, 10 * 1000);
						}
					}
				});

		// 5秒首次刷新提示...
		TaskUtils.getMainExecutor().postDelayed(new Task() {
			@Override
			public void run() throws Exception {
				((TextView) noBookTip).setText("下拉刷新...");
			}
		}, 5 * 1000);
	}

	// 更新课程列表数据
	private void initFlipBookData(List<FlipBookBean> list) {
		// Ends a running pull refresh whichever load called this method.
		pullToRefreshListView.onRefreshComplete();
		// An empty or null list leaves the current list and the no-book tip unchanged.
		if (list != null && list.size() > 0) {
			noBookTip.setVisibility(View.GONE);
			flipBookList = sortAndInsertHelpItem(list);
			bookShelfAdapter.setNotbookList(flipBookList);
		}
	}

	/**
	 * 插入帮助项并排序
	 */
	private List<FlipBookBean> sortAndInsertHelpItem(List<FlipBookBean> books) {
		// The sentinel book_id "HELP_TITLE" is what the click and long-press handlers check to
		// skip this entry.
		final FlipBookBean infoHelp = new FlipBookBean();
		infoHelp.setBook_id("HELP_TITLE");
		infoHelp.setBook_name(Up366Application.getGlobalContext().getString(
				R.string.user_manual_name));
		infoHelp.setImg_url("HELP_TITLE");
		List<FlipBookBean> bookList = new ArrayList<FlipBookBean>();
		bookList.add(infoHelp);
		bookList.addAll(books);
		// Weights are computed after the help entry is added, so it is weighted and sorted like
		// the books.
		initListFlag(bookList);
		Collections.sort(bookList, new Comparator<FlipBookBean>() {
			@Override
			public int compare(FlipBookBean lhs, FlipBookBean rhs) {
				// Orders by weight, highest first. For example, lhs weight 3 and rhs weight 7
				// gives 7 - 3 = 4, so lhs sorts after rhs. Collections.sort is stable, so among
				// equal weights the help entry comes first and the books keep their loaded order.
				return rhs.getWeight() - lhs.getWeight();
			}
		});
		return bookList;
	}

	/**
	 * 计算每本书的排序权重
	 *
	 * @param list
	 */
	private void initListFlag(List<FlipBookBean> list) {
		for (FlipBookBean bean : list) {
			bean.initWeight();
		}
	}

	@OnClick({ R.id.main_book_shelf_login, R.id.main_book_shelf_register,
			R.id.title_share_button, R.id.title_share_button_login })
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.main_book_shelf_login:
				StatisticMgr.getInstance().logAppEnterInto(StatisticMgr.LOG_LOGIN_MANUALLY,
						"{enterbtn:1}");
				JumperUtils.JumpTo(getActivity(), LoginActivity.class);
				UMeng.newEvent("login_book");
				break;
			case R.id.main_book_shelf_register:
				StatisticMgr.getInstance()
						.logAppEnterInto(StatisticMgr.LOG_REGISTER, "{registerbtn:1}");
				JumperUtils.JumpTo(getActivity(), RegisterActivity.class);
				UMeng.newEvent("register_book");
				break;
			// Both share buttons, for the logged-in and the logged-out header, open the same share
			// panel.
			case R.id.title_share_button:
			case R.id.title_share_button_login:
				ShareUtils.showShare();
				break;
		}
	}

	// 删除已下载课程方法，通过长按事件判定
	@OnItemLongClick(R.id.pull_refresh_list1)
	public boolean onItemLongClick(AdapterView<?> parent, View view,
								   int position, long id) {
		// Row 1 maps to index 0. Deletion is offered only for a book with status 5, never for the
		// help entry.
		final FlipBookBean flipBookinfo = flipBookList.get(position - 1);
		if (!"HELP_TITLE".equals(flipBookinfo
				.getBook_id())
				&& flipBookinfo.getFlipBookDownStatus() == 5) {
			new AlertDialog.Builder(getActivity())
					.setTitle("提示!")
					.setMessage("确定删除吗?")
					.setPositiveButton("删除",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									// 删除按钮触发事件
									FileHelper
											.deleteDir(FileHelper.getNotBookRootPath(flipBookinfo
													.getBook_id()));
									// Resetting to 0 and persisting it with update means a later
									// tap starts a fresh download.
									flipBookinfo.setFlipBookDownStatus(0);
									ContextMgr.getService(IFlipbookMgr.class)
											.update(flipBookinfo);
									bookShelfAdapter
											.setNotbookList(flipBookList);
								}
							}).setNegativeButton("取消", null).show();
			// Returning true consumes the long press. Returning false lets the usual item handling
			// proceed.
			return true;
		}
		return false;
	}

	// 加载课程方法，通过点击事件判定
	@OnItemClick(R.id.pull_refresh_list1)
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		FlipBookBean flipBookBean = flipBookList.get(position - 1);
		if (!"HELP_TITLE".equals(flipBookBean
				.getBook_id())) {

			// The analytics event records the status before this click changes it.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("bookId", flipBookBean.getBook_id());
			map.put("bookName", flipBookBean.getBook_name());
			map.put("bookDownState",
					String.valueOf(flipBookBean.getFlipBookDownStatus()));
			UMeng.newEvent("click_book", map);
			int status = flipBookBean.getFlipBookDownStatus();
			// The status is read once, before any change, so a book at 0 is set to 1 when online and
			// then still goes on to start its download. A book at -1 is only reset, and a second
			// click starts it.
			if (status == -1) {// 如果是错误状态 则重置状态
				flipBookBean.setFlipBookDownStatus(0);
				bookShelfAdapter.setNotbookList(flipBookList);
			} else {
				if (status == 0 && NetworkStatus.isConnected()) {
					// 状态变成等待中
					flipBookBean.setFlipBookDownStatus(1);
					bookShelfAdapter.setNotbookList(flipBookList);
				}
				// Only status 5 opens the chapter list. Every other status, including a 0 just set
				// to 1, needs a network connection to queue the download.
				if (status == 5) {
					// 跳转
					jumpChapterActivity(flipBookBean);
				} else if (status != 5) {
					// When offline, a book at 0 keeps its status and only the toast is shown.
					if (!NetworkStatus.isConnected()) {
						// 未下载完成时需要网络
						showToastMessage(R.string.no_network_prompt);
					} else {
						// 没有章节时从网络加载章节
						if (null == flipBookBean.getChapters()
								|| flipBookBean.getChapters().size() < 1) {
							// Chapters are requested from the network only when the bean has none,
							// and this happens before the download is queued.
							ContextMgr.getService(IFlipbookMgr.class)
									.noChaptersLoadChaptersFromNet(flipBookBean,
											false, null);
						}
						// 添加下载
						ContextMgr
								.getService(IDownloadMgr.class)
								.addNewDownload(
										flipBookBean.getDownloadInfo());
					}
				}
			}
		}
	}

	// 跳转到章节列表
	private void jumpChapterActivity(FlipBookBean flipbook) {
		Bundle bundle = new Bundle();
		// Passes the whole bean to the chapter screen under the key "flipBookBean".
		bundle.putSerializable("flipBookBean", flipbook);
		JumperUtils.JumpTo(getActivity(), ChapterActivity.class, bundle);
	}

	public void onEventMainThread(LogoutEvent e) {
		// The uuid is re-read before anything else, so later refresh-time lookups use the new
		// student's key. The header visibility comes from the auth state instead.
		uuid = ContextMgr.getService(IAuthMgr.class).getStudentInfo().getStudentUuid();
		initPageHead();
		initData();
		bindDownloadListener();
	}

	public void onEventMainThread(LoginSuccessEvent e) {
		// Same steps as the logout handler. The refresh label itself is not rebuilt here and is
		// recomputed only at the next pull.
		uuid = ContextMgr.getService(IAuthMgr.class).getStudentInfo().getStudentUuid();
		initPageHead();
		initData();
		bindDownloadListener();
	}

	private void loadDataFromWeb() {
		ContextMgr.getService(IFlipbookMgr.class).getFlipBookListDataFromNet(FlipBookBean.BOOK_TYPE_POSTGRADUATE, new IFlipbookMgr.flipBookListResult() {
			@Override
			public void onResult(List<FlipBookBean> booklist) {
				// Null or empty network data is ignored. The shown list stays as it was, and a
				// pending pull refresh is ended only by its timer.
				if (booklist != null && booklist.size() != 0) {
					initFlipBookData(booklist);
				}
			}
		});
	}
}
