/*
 * Holds the views of one bookshelf row, so a book can be bound to the row without looking its
 * views up again. The constructor fills every annotated field from the given row view through
 * xUtils injection, and the adapter keeps the instance as the row's tag.
 */
package com.up366.judicial.ui.postgraduate.bookshelf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.up366.judicial.R;
import com.up366.judicial.ui.widget.CircleImageView;

public class PostgraduateBookItemHolder {

    /**
     * 正常内容容器
     */
    @ViewInject(R.id.book_item_normal)
    public View normalContent;

    /**
     * 封面
     */
    @ViewInject(R.id.book_shelf_book_pic)
    public CircleImageView bookPic;
    /**
     * 状态
     */
    @ViewInject(R.id.book_shelf_book_state)
    public ImageView statePic;
    /**
     * 进度条
     */
    @ViewInject(R.id.book_shelf_progress)
    public ProgressBar progressBar;
    /**
     * 按钮
     */
    @ViewInject(R.id.book_shelf_download_button)
    public TextView button;

    /**
     * 书名
     */
    @ViewInject(R.id.book_shelf_book_name)
    public TextView bookName;

    /**
     * 文字内容
     */
    @ViewInject(R.id.book_item_text)
    public View textTitle;
    /**
     * 推荐文字提示
     */
    @ViewInject(R.id.recommend_tip_text)
    public TextView recommendTipText;

    public PostgraduateBookItemHolder(View itemView) {
        // Each field stays null until this call finds its annotated id inside itemView, so the
        // layout passed in must contain all eight ids.
        ViewUtils.inject(this, itemView);
    }
}
