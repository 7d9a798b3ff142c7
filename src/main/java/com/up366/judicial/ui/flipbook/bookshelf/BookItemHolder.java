/*
 * Holds direct references to the views of one bookshelf row. The constructor fills them through
 * xUtils annotation injection from the inflated row, so the adapter can reuse a row without
 * looking its views up again.
 */
package com.up366.judicial.ui.flipbook.bookshelf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.up366.judicial.R;
import com.up366.judicial.ui.widget.CircleImageView;

public class BookItemHolder {
	@ViewInject(R.id.book_shelf_book_name)
	public TextView bookName;
	@ViewInject(R.id.book_shelf_book_pic)
	public CircleImageView bookPic;
	@ViewInject(R.id.book_shelf_book_state)
	public ImageView statePic;
	@ViewInject(R.id.book_shelf_progress)
	public ProgressBar progressBar;
	@ViewInject(R.id.book_shelf_download_button)
	public TextView button;
	@ViewInject(R.id.book_item_normal)
	public View normalContent;
	@ViewInject(R.id.book_item_text)
	public View textTitle;

	/**
	 * The view ids named in the annotations must exist in the layout given here.
	 */
	public BookItemHolder(View convertView) {
		ViewUtils.inject(this, convertView);
	}

}
