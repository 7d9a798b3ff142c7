/*
 * Holds the five views of one catalog row. The View constructor binds them through
 * ViewUtils.inject, and the no-argument constructor leaves every field null.
 */
package com.up366.judicial.ui.flipbook.chapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.up366.judicial.R;

public class ChapterItemHolder {
	/** 名称*/
	@ViewInject(R.id.catalog_list_item_chapter_name)
    public TextView chapterName;
	/** 免费图标*/
	@ViewInject(R.id.catalog_list_item_icon)
    public ImageView chapterIcon;
	/** 下载按钮*/
	@ViewInject(R.id.catalog_list_item_download_button)
    public Button downText;
	/** 进度条*/
	@ViewInject(R.id.catalog_list_item_progress)
    public ProgressBar progressBar;
	/** 下载成功图标*/
	@ViewInject(R.id.catalog_list_item_state)
    public ImageView statePic;

	public ChapterItemHolder(View view)
	{
		// Looks up each annotated id inside the given row view, so the view must come from a
		// layout containing those ids.
		ViewUtils.inject(this, view);
	}

	public ChapterItemHolder() {

	}

}
