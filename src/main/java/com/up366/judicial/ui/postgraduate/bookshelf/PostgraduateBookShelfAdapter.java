/*
 * Feeds a list of flip books into a list view, one recycled row per book, and turns each book's
 * download status into a button, a progress bar or a state icon. setNotbookList replaces the list
 * and redraws. refreshData, the DownloadListener callback, copies a new status onto the matching
 * book and redraws. getView sets the shared holder field first, and showCricleImg and
 * initDownloadStatus then write through that field, so they only work when called from getView. A
 * cover is read from a local file when one exists; otherwise it is fetched, saved, and a blurred
 * copy is written in the background.
 */
package com.up366.judicial.ui.postgraduate.bookshelf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.core.BitmapSize;
import com.up366.common.log.Logger;
import com.up366.common.task.Task;
import com.up366.common.task.TaskUtils;
import com.up366.common.utils.BitmapUtil;
import com.up366.common.utils.DPUtils;
import com.up366.common.utils.StringUtils;
import com.up366.judicial.R;
import com.up366.judicial.common.utils.file.FileHelper;
import com.up366.judicial.db.model.flipbook.FlipBookBean;
import com.up366.judicial.logic.download.DownloadListener;
import com.up366.judicial.logic.flipbook.IFlipbookMgr;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.model.DownloadInfo;
import com.up366.judicial.ui.widget.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class PostgraduateBookShelfAdapter extends BaseAdapter implements DownloadListener {

    /**
     * 推荐题库列表
     */
    private List<FlipBookBean> flipbookList = new ArrayList<FlipBookBean>();
    private final LayoutInflater inflater;
    private final BitmapUtils bmUtils;
    /**
     * One fade-in instance is shared by all rows and is applied only when a cover has to be
     * fetched remotely.
     */
    private final Animation anmi;

    public PostgraduateBookShelfAdapter(Context context) {
        bmUtils = new BitmapUtils(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        anmi = AnimationUtils.loadAnimation(context, R.anim.fade_in_pic);
    }

    /**
     * @return 题库列表
     */
    public List<FlipBookBean> getNotbookList() {
        return flipbookList;
    }

    /**
     * 设置题库列表
     *
     * @param flipBooks 题库列表
     */
    public void setNotbookList(List<FlipBookBean> flipBooks) {
        // A null argument keeps the current list, but the view is still told to redraw.
        if (flipBooks != null)
            this.flipbookList = flipBooks;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return flipbookList.size();
    }

    @Override
    public Object getItem(int position) {
        return flipbookList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so an id follows the position, not the book, when
        // the list changes.
        return position;
    }

    /**
     * 缓存模式的model
     */
    private PostgraduateBookItemHolder holder;

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row builds its holder once and stores it as the tag. A recycled row reuses that
        // tag, so its views still show another book's state until they are reset below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.main_book_shelf_item,
                    null);
            holder = new PostgraduateBookItemHolder(convertView);
            convertView.setPadding(DPUtils.dp2px(10), 0, DPUtils.dp2px(10), 0);
            convertView.setTag(holder);
        } else {
            holder = (PostgraduateBookItemHolder) convertView.getTag();
        }
        // Every status view is hidden first because initDownloadStatus only shows the one the
        // current status needs; without this a recycled row would keep the previous book's button
        // or progress bar.
        holder.statePic.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);
        holder.button.setVisibility(View.GONE);
        FlipBookBean flipbook = flipbookList.get(position);
        String img_url = flipbook.getImg_url();
        holder.bookPic
                .setBackgroundResource(R.drawable.common_book_pic);
        // A recycled row's earlier cover would stay over the placeholder.
        holder.bookPic.setImageDrawable(null);
        holder.textTitle.setVisibility(View.GONE);
        holder.recommendTipText.setText("推荐的考研题库");
        holder.normalContent.setVisibility(View.VISIBLE);
        // With an empty or null URL the placeholder stays. A book whose id is HELP_TITLE becomes a
        // text title row instead of a cover row, but only when it also has a URL.
        if (!StringUtils.isEmptyOrNull(img_url)) {
            if ("HELP_TITLE".equals(flipbook.getBook_id())) {
                holder.textTitle.setVisibility(View.VISIBLE);
                holder.normalContent.setVisibility(View.GONE);
            } else {
                showCricleImg(holder.bookPic, img_url);
            }
        }
        String book_name = flipbook.getBook_name();
        // The check only passes when the full-width parenthesis comes after at least one
        // character. For 书名（第二版） the name splits into 书名 in black and （第二版） in small text. A name
        // that starts with the parenthesis has index 0 and takes the else branch.
        if (book_name.indexOf("（") > 0) { // 书名含有（）
            String fname = book_name.substring(0, book_name.indexOf("（"));
            String lname = book_name.substring(book_name.indexOf("（"));
            holder.bookName.setText(Html.fromHtml("<font color=\"#000000\">"
                    + fname + "</font><small>" + lname + "</small>"));
        } else {
            holder.bookName.setText(Html.fromHtml("<font color=\"#000000\">"
                    + book_name + "</font>"));
        }
        // This runs last so the status views it shows are not hidden again by the resets above.
        initDownloadStatus(flipbook);
        return convertView;
    }

    private void showCricleImg(CircleImageView bookPic, String img_url) {
        // 获取图片路径地址
        final String imagePath = FileHelper.getNotBookImagePath(img_url);
        // Both the cover path and the blurred-copy path are derived from the same URL, so each URL
        // maps to one pair of local files.
        final String blurImagePath = FileHelper.getNotBookBlurImagePath(img_url);
        BitmapDisplayConfig displayConfig = new BitmapDisplayConfig();
        // Decoding is capped at 600 by 600 for both the remote and the local source.
        displayConfig.setBitmapMaxSize(new BitmapSize(600, 600));
        // Only the remote load fades in; a cover already on disk is shown at once.
        if (!FileHelper.isFileExists(imagePath)) { // 本地不存在图片，获取远程图片，并设置动画
            displayConfig.setAnimation(anmi);
            bmUtils.display(holder.bookPic, img_url, displayConfig,
                    new BitmapLoadCallBack<ImageView>() {
                        @Override
                        public void onLoadCompleted(ImageView view,
                                                    String url, Bitmap bitmap, BitmapDisplayConfig config,
                                                    BitmapLoadFrom from) {
                            view.setImageBitmap(bitmap);
                            // Saving the fetched bitmap sends later rows down the local branch,
                            // and the blur step below reads that saved file.
                            BitmapUtil.saveMyBitmap(imagePath, bitmap);

                            saveBlurImg(imagePath, blurImagePath);
                        }

                        @Override
                        public void onLoadFailed(ImageView view, String img_url,
                                                 Drawable drawable) {
                            Logger.error("img_url" + img_url);
                        }
                    });
        } else { // 本地存在图片，直接获取本地图片并显示
            bmUtils.display(holder.bookPic, imagePath, displayConfig);
        }
    }

    private void saveBlurImg(final String imagePath,
                             final String blurImagePath) {
        // Nothing is done when there is no source file to blur or when the blurred copy already
        // exists.
        if (!FileHelper.isFileExists(imagePath)
                || FileHelper.isFileExists(blurImagePath)) {
            return;
        }
        // Decoding and blurring run on the global executor, off the thread that delivered the load
        // callback.
        TaskUtils.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                Bitmap sentBitmap = BitmapFactory.decodeFile(imagePath);
                // A file that cannot be decoded gives null, and then no blurred file is written.
                if (sentBitmap != null) {
                    sentBitmap = BitmapUtil.createBlurBitmap(sentBitmap, 3);
                    BitmapUtil.saveMyBitmap(blurImagePath, sentBitmap);
                }
            }
        });
    }

    private void initDownloadStatus(FlipBookBean bean) {
        // -1 shows 查看; 0 and 6 show 下载; 1 shows 等待; 3 shows the progress bar; 4 shows a
        // percentage; 5 shows the state icon. Any other value leaves all status views hidden.
        switch (bean.getFlipBookDownStatus()) {
            case -1:
                holder.button.setVisibility(View.VISIBLE);
                holder.button.setText("查看");
                break;
            case 0:
            case 6:
                holder.button.setVisibility(View.VISIBLE);
                holder.button.setText("下载");
                break;
            case 3:
                holder.progressBar.setVisibility(View.VISIBLE);
                DownloadInfo info = bean.getDownloadInfo();
                if (info != null) {
                    // The bar's maximum comes from the total and its progress from the current
                    // count, so a total of 2000 with 500 done fills a quarter of the bar.
                    holder.progressBar.setMax((int) info.getTotal());
                    holder.progressBar.setProgress((int) info.getCurrent());
                }
                break;
            case 1:
                holder.button.setVisibility(View.VISIBLE);
                holder.button.setText("等待");
                break;
            case 4:
                DownloadInfo d = bean.getDownloadInfo();
                // Without download info, a row in this status shows no button at all.
                if (d != null) {
                    holder.button.setVisibility(View.VISIBLE);
                    holder.button.setText(d.getCompressPercent() + "%");
                }
                break;
            case 5:
                holder.statePic.setVisibility(View.VISIBLE);
                // Because getView runs on every redraw, a book in this status with no chapters
                // asks the flipbook service to load them from the network each time until the
                // chapters arrive.
                if (bean.getChapters() == null || bean.getChapters().size() < 1) {
                    ContextMgr
                            .getService(IFlipbookMgr.class)
                            .noChaptersLoadChaptersFromNet(bean, false, null);
                }
                break;
        }
    }

    @Override
    public void refreshData(DownloadInfo downloadInfo) {
        // downloadInfo and its key must not be null. Only the first book whose id equals the key
        // is updated, and the view is redrawn even when no book matches.
        for (FlipBookBean bookBean : flipbookList) {
            if (downloadInfo.getKey().equals(bookBean.getBook_id())) {
                bookBean.setFlipBookDownStatus(downloadInfo.getState());
                bookBean.setDownloadInfo(downloadInfo);
                break;
            }
        }
        notifyDataSetChanged();
    }
}
