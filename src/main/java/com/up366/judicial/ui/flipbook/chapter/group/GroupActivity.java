/*
 * Shows the groups of one chapter passed in through the launching intent, and opens the paper list
 * for a group when it is tapped. onCreate registers with the event bus, keeps the screen on,
 * injects views and click handlers through xUtils, and reads the chapter. onResume creates the
 * adapter once, then refills it from the chapter on each resume. Tapping a group that is not a
 * text row passes that GroupInfo to PapersActivity. The back button or a LogoutEvent closes the
 * screen, and onDestroy unregisters from the bus.
 */
package com.up366.judicial.ui.flipbook.chapter.group;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.up366.common.utils.EventBusUtils;
import com.up366.common.utils.JumperUtils;
import com.up366.judicial.R;
import com.up366.judicial.common.bus.LogoutEvent;
import com.up366.judicial.db.model.flipbook.ChaptersBean;
import com.up366.judicial.db.model.flipbook.GroupInfo;
import com.up366.judicial.ui.base.BaseActivity;
import com.up366.judicial.ui.flipbook.chapter.papers.PapersActivity;

import java.util.HashMap;
import java.util.List;

@ContentView(R.layout.group_list_activity_content)
public class GroupActivity extends BaseActivity {
	
	@ViewInject(R.id.group_register_title_text)
	private final TextView chapterName = null;

	@ViewInject(R.id.group_list)
	private final ListView group_list = null;

	@ViewInject(R.id.group_list_title_back)
	private final LinearLayout group_list_title_back = null;

	private GroupListAdapter groupListAdapter = null;

	private List<GroupInfo> groupList;

	/**
	 * Read once in onCreate from the "chapterBean" extra; if the extra is absent it stays null,
	 * and the title and list stay empty.
	 */
	private ChaptersBean chapterBean;

	private int position = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering here and unregistering in onDestroy keeps onEventMainThread receiving
		// LogoutEvent for the whole life of the activity, including while PapersActivity is on top
		// of it.
		EventBusUtils.register(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Must run before onResume, because the annotated view fields stay null until injection
		// fills them; it also binds onItemClick and onClick to their views.
		ViewUtils.inject(this); // 注入view和事件
		chapterBean = (ChaptersBean) getIntent().getSerializableExtra("chapterBean");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the first resume builds and attaches the adapter; later resumes reuse it and just
		// push the data again.
		if (groupListAdapter == null) {
			groupListAdapter = new GroupListAdapter(this);
			group_list.setAdapter(groupListAdapter);
		}
		initGroupListView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBusUtils.unregister(this);
	}

	/**.
	 * 初始化组列表数据
	 */
	private void initGroupListView() {
		if (chapterBean != null) {
			groupList = chapterBean.getGroupList();
			chapterName.setText(chapterBean.getChapter_name());
		}
		// A missing or empty list leaves the adapter's earlier data in place, which on first show
		// is its empty list, so no rows appear.
		if (groupList != null && groupList.size() > 0) {
			groupListAdapter.setData(groupList);
		}
	}

	/**.
	 * 组项点击事件
	 */
	@OnItemClick(R.id.group_list)
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		this.position = position;
		// groupList is the same list handed to the adapter, so the tapped position indexes the row
		// that was tapped.
		GroupInfo groupInfo = groupList.get(position);
		// Text rows act as headings and do nothing on tap; only the other rows open the paper
		// list.
		if (!groupInfo.isText()) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("chapterId", groupInfo.getChapterBean().getChapter_id());
			map.put("chapterName", chapterBean.getChapter_name());
			map.put("groupID", groupInfo.getGroupId());
			map.put("groupName", groupInfo.getGroupName());
			jumpPapersActivity(groupInfo);
		}
	}
	
	/**.
	 * 返回按钮点击事件
	 */
	@OnClick({ R.id.group_list_title_back})
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.group_list_title_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**.
	 * 跳转到试卷列表Activity
	 * 
	 * @param groupinfo
	 */
	private void jumpPapersActivity(GroupInfo groupinfo) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("groupInfo", groupinfo);
		// The key "groupInfo" must match the one PapersActivity reads with getSerializableExtra.
		JumperUtils.JumpTo(this, PapersActivity.class, bundle);
	}

	/**.
	 * 注销事件处理
	 * 
	 * @param logoutEvent
	 */
	public void onEventMainThread(LogoutEvent logoutEvent) {
		// Closes this screen whenever a logout is posted on the bus, even if it is not in front.
		finish();
	}
	
}
