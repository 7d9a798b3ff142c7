/*
 * Supplies paper rows to the list from the list last given to setData, starting from an empty list
 * so nothing shows until data arrives. getView reuses a recycled row and its PaperItemHolder from
 * the tag, or inflates a row and attaches a new holder, then writes the paper name.
 */
package com.up366.judicial.ui.flipbook.chapter.papers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.up366.judicial.R;
import com.up366.judicial.db.model.flipbook.PaperInfo;

import java.util.ArrayList;
import java.util.List;

public class PaperListAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private List<PaperInfo> paperList = new ArrayList<PaperInfo>();

	public PaperListAdapter(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * 设置数据
	 */
	public void setData(List<PaperInfo> paperList) {
		// The caller's list is kept by reference, so PapersActivity indexes the same list that the
		// rows show.
		this.paperList = paperList;
		notifyDataSetChanged();
	}

	/**
	 * 获取所有总数
	 */
	@Override
	public int getCount() {
		return paperList.size();
	}

	@Override
	public Object getItem(int position) {
		return paperList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PaperItemHolder paperHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.paper_list_item, null);
			paperHolder = new PaperItemHolder(convertView);
			convertView.setTag(paperHolder);
		} else {
			paperHolder = (PaperItemHolder) convertView.getTag();
		}
		PaperInfo paperInfo = paperList.get(position);
		String paper_name = paperInfo.getPaperName();
		paperHolder.paper_name.setText(paper_name);
		return convertView;
	}

}
