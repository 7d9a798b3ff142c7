/*
 * Lists the papers of one group passed in through the launching intent, and opens the exercise
 * screen for a paper when it is tapped. Setup matches the group screen: bus registration, screen
 * kept on, xUtils injection and the group read in onCreate, with the adapter made once and
 * refilled from the group on each resume. The tapped index is kept in position, so a NextUnitEvent
 * delivered on the main thread opens the paper after it. The back button or a LogoutEvent closes
 * the screen.
 */
package com.up366.judicial.ui.flipbook.chapter.papers;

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
import com.up366.judicial.common.bus.NextUnitEvent;
import com.up366.judicial.db.model.flipbook.GroupInfo;
import com.up366.judicial.db.model.flipbook.PaperInfo;
import com.up366.judicial.ui.base.BaseActivity;
import com.up366.judicial.ui.flipbook.exercise.ExerciseActivity;

import java.util.HashMap;
import java.util.List;

@ContentView(R.layout.paper_list_activity_content)
public class PapersActivity extends BaseActivity {
	
	@ViewInject(R.id.paper_register_title_text)
	private final TextView groupName = null;

	@ViewInject(R.id.paper_list)
	private final ListView paper_list = null;

	@ViewInject(R.id.paper_list_title_back)
	private final LinearLayout paper_list_title_back = null;

	private PaperListAdapter paperListAdapter = null;

	private GroupInfo groupInfo;

	private List<PaperInfo> paperList;


	/**
	 * Index of the last paper opened; it starts at 0, is set by onItemClick and goes up by one
	 * with each NextUnitEvent.
	 */
	private int position = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration lasts until onDestroy, so both event handlers still fire while
		// ExerciseActivity is on top.
		EventBusUtils.register(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ViewUtils.inject(this); // 注入view和事件
		groupInfo = (GroupInfo) getIntent().getSerializableExtra("groupInfo");
	}

	@Override
	public void onResume() {
		super.onResume();
		if (paperListAdapter == null) {
			paperListAdapter= new PaperListAdapter(this);
			paper_list.setAdapter(paperListAdapter);
		}
		initPaperListView();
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
	 * 初始化试卷列表数据
	 */
	private void initPaperListView() {
		if (groupInfo != null) {
			paperList = groupInfo.getPaperList();
			groupName.setText(groupInfo.getGroupName());
			
		}
		// A missing or empty paper list leaves the adapter's empty list in place.
		if (paperList != null && paperList.size() > 0) {
			paperListAdapter.setData(paperList);
		}
	}

	/**.
	 * paper项点击事件
	 */
	@OnItemClick(R.id.paper_list)
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Saved so the next-unit handler continues from the paper opened here.
		this.position = position;
		PaperInfo paperInfo = paperList.get(position);
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("groupId", paperInfo.getGroupInfo().getGroupId());
		map.put("groupName", groupInfo.getGroupName());
		map.put("paperID", paperInfo.getPaperId());
		map.put("paperName", paperInfo.getPaperName());
		jumpExerciseActivity(paperInfo);
	}
	
	/**.
	 * 返回按钮点击事件
	 */
	@OnClick({ R.id.paper_list_title_back})
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.paper_list_title_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**.
	 * 跳转到练习Activity
	 * 
	 * @param paperinfo
	 */
	private void jumpExerciseActivity(PaperInfo paperinfo) {
		Bundle bundle = new Bundle();
		// The key "paperInfo" is what ExerciseActivity is given for the chosen paper.
		bundle.putSerializable("paperInfo", paperinfo);
		JumperUtils.JumpTo(this, ExerciseActivity.class, bundle);
	}

	/**.
	 * 注销事件处理
	 * 
	 * @param logoutEvent
	 */
	public void onEventMainThread(LogoutEvent logoutEvent) {
		// Closes this screen whenever a logout is posted on the bus.
		finish();
	}
	
	
	/**.
	 * 下一单元事件处理
	 */
	public void onEventMainThread(NextUnitEvent nextUnitEvent) {
		// For example, with 3 papers and paper 1 last opened, the event opens paper 2. The next
		// event moves position to 3, equal to the size, so a toast shows and nothing opens.
		position++;
		if(position >= paperList.size()){
			showToastMessage("没有下一单元了");
		}else{
			jumpExerciseActivity(paperList.get(position));
		}
	}
	
}
