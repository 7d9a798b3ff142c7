/*
 * Shows a book's chapters as list rows, each with a name, an icon and a download status widget,
 * and keeps that status current as progress arrives. getView reuses rows through a
 * ChapterItemHolder kept as the view tag. It hides every status widget, then shows the one the
 * chapter's status calls for. refreshData, called as a DownloadListener, copies state and progress
 * into the chapter whose id matches and then redraws.
 */
package com.up366.judicial.ui.flipbook.chapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.up366.judicial.R;
import com.up366.judicial.db.model.flipbook.ChaptersBean;
import com.up366.judicial.logic.download.DownloadListener;
import com.up366.judicial.model.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

public class CatalogAdapter extends BaseAdapter implements DownloadListener{
	private final LayoutInflater inflater;
	private List<ChaptersBean> chapterInfos = new ArrayList<ChaptersBean>();

	public CatalogAdapter(Context context) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Replaces the list by reference and redraws at once. getCount and getView read this list
	 * directly.
	 */
	public void setData(List<ChaptersBean> chapterInfos) {
		this.chapterInfos = chapterInfos;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return chapterInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return chapterInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChapterItemHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.catalog_list_item, null);
			holder = new ChapterItemHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ChapterItemHolder) convertView.getTag();
		}
		// Hidden first so a recycled row does not keep its previous chapter's widget; each status
		// case below shows only its own.
		holder.statePic.setVisibility(View.GONE);
		holder.progressBar.setVisibility(View.GONE);
		holder.downText.setVisibility(View.GONE);

		ChaptersBean chapterInfo = chapterInfos.get(position);
		String chapter_name = chapterInfo.getChapter_name();
		holder.chapterName.setText(chapter_name);
		if (chapterInfo.getIs_free() == 1) {
			holder.chapterName.setTextColor(Color.parseColor("#222222"));
			holder.chapterIcon.setBackgroundResource( R.drawable.catalog_list_item_icon);
		} else {
			holder.chapterName.setTextColor(Color.parseColor("#222222"));
			holder.chapterIcon.setBackgroundResource( R.drawable.catalog_list_item_icon);
		}

		int status = chapterInfo.getChapterDownStatus();
		// Statuses 0, 6 and 1 share the text label, and 3 uses the progress bar. 4 shows a
		// percentage only when download info exists, 5 shows the state image, and other values
		// leave everything hidden.
		switch (status){
		// downloading
		case 3:
			holder.progressBar.setVisibility(View.VISIBLE);
			DownloadInfo info = chapterInfo.getDownloadInfo();
			if(info != null){
				// Without download info the bar is shown with whatever max and progress it already
				// held, which may come from a recycled row.
				holder.progressBar.setMax((int)info.getTotal());
				holder.progressBar.setProgress((int)info.getCurrent());
			}
			break;
		// downloaded, uncompressing
		case 4:
			DownloadInfo d = chapterInfo.getDownloadInfo();
			if(d != null){
				holder.downText.setVisibility(View.VISIBLE);
				holder.downText.setText(d.getCompressPercent()+"%");
			}
			break;
		// uncompressed
		case 5:
			holder.statePic.setVisibility(View.VISIBLE);
			break;
		// not downloaded or download failed
		case 0:
		case 6:
			holder.downText.setVisibility(View.VISIBLE);
			holder.downText.setText("下载");
			break;
		// waiting
		case 1:
			holder.downText.setVisibility(View.VISIBLE);
			holder.downText.setText("等待");
			break;

		default:
			break;
		}
		return convertView;
	}

	/**
	 * 刷新数据
	 * 
	 */
	@Override
	public void refreshData(DownloadInfo info) {
		// Matches on chapter id and updates only the first chapter whose id equals the info key.
		// The list redraws even if nothing matched.
		for (ChaptersBean cBean : chapterInfos) {
			if(info.getKey().equals(cBean.getChapter_id())){
				cBean.setChapterDownStatus(info.getState());
				cBean.setDownloadInfo(info);
				break;
			}
		}
		notifyDataSetChanged();
	}
}
