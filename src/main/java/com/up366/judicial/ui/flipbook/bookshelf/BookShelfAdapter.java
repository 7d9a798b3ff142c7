/*
 * Binds a list of flipbooks to list rows and keeps each row's download state current. getView
 * reuses rows through BookItemHolder, draws the cover through showCricleImg and formats the name.
 * It then calls initDownloadStatus, which shows the status widget that matches the bean's download
 * status. Cover images are cached as local files, and a blurred copy is written on a background
 * executor. As a DownloadListener, refreshData writes incoming progress into the matching bean and
 * redraws every row.
 */
package com.up366.judicial.ui.flipbook.bookshelf;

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

public class BookShelfAdapter extends BaseAdapter implements DownloadListener{
	private List<FlipBookBean> flipbookList = new ArrayList<FlipBookBean>();
	private final BitmapUtils bmUtils;
	private final LayoutInflater inflater;
	/**
	 * Holder of the row being bound. getView sets it before showCricleImg and initDownloadStatus
	 * read it, so those helpers act on the row from the latest getView call.
	 */
	private BookItemHolder holder;
	/**
	 * Fade-in animation, applied only when a cover is fetched from the network and not when it is
	 * read from the local cache.
	 */
	private final Animation anmi;

	public BookShelfAdapter(Context context) {
		this.bmUtils = new BitmapUtils(context);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		anmi = AnimationUtils.loadAnimation(context, R.anim.fade_in_pic);
	}

	public List<FlipBookBean> getNotbookList() {
		return flipbookList;
	}

	/**
	 * A null argument keeps the current list but still redraws. A non-null list is held by
	 * reference, so later changes to it appear on the next redraw.
	 */
	public void setNotbookList(List<FlipBookBean> flipBookList) {
		if (flipBookList != null) {
			this.flipbookList = flipBookList;
		}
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
		// Positions double as ids, so an id does not follow its book if the list changes order.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		// A new row gets a holder stored as its view tag, plus 10dp side padding. A recycled row
		// gets its holder back from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.main_book_shelf_item, null);
			holder = new BookItemHolder(convertView);
			convertView.setPadding(DPUtils.dp2px(10), 0, DPUtils.dp2px(10), 0);
			convertView.setTag(holder);
		} else {
			holder = (BookItemHolder) convertView.getTag();
		}
		// All three status widgets are hidden first, so initDownloadStatus only has to show the
		// one a status needs. Without this, a recycled row could keep a widget from its earlier
		// book.
		holder.statePic.setVisibility(View.GONE);
		holder.progressBar.setVisibility(View.GONE);
		holder.button.setVisibility(View.GONE);
		
		FlipBookBean flipbook = flipbookList.get(position);
		String img_url = flipbook.getImg_url();

		// The placeholder is set first and stays if the image URL is empty; a recycled row's earlier
		// cover is cleared so it does not cover the placeholder.
		holder.bookPic.setBackgroundResource(R.drawable.common_book_pic);
		holder.bookPic.setImageDrawable(null);
		holder.textTitle.setVisibility(View.GONE);
		holder.normalContent.setVisibility(View.VISIBLE);
		if (!StringUtils.isEmptyOrNull(img_url)) {
			// A bean with book id HELP_TITLE and a non-empty image URL shows the text title panel
			// instead of a cover. With an empty URL it keeps the normal content and the
			// placeholder.
			if("HELP_TITLE".equals(flipbook.getBook_id())){
				holder.textTitle.setVisibility(View.VISIBLE);
				holder.normalContent.setVisibility(View.GONE);
			}else {
				showCricleImg(holder.bookPic, img_url);
			}
		}
		String book_name = flipbook.getBook_name();

		// A name with a full-width opening parenthesis after its first character is split there.
		// For example, "Civil Law（Part 1）" gives a black "Civil Law" followed by "（Part 1）" in
		// smaller text. A parenthesis at index 0, or none at all, leaves the whole name black.
		if (book_name.indexOf("（") > 0) {
			String fname = book_name.substring(0, book_name.indexOf("（"));
			String lname = book_name.substring(book_name.indexOf("（"));
			holder.bookName.setText(Html.fromHtml("<font color=\"#000000\">"
					+ fname + "</font>" + "<small>" + lname + "</small>"));
		} else {
			holder.bookName.setText(Html.fromHtml("<font color=\"#000000\">"
					+ book_name + "</font>"));
		}

		initDownloadStatus(flipbook);
		return convertView;
	}
	
	/**
	 * Picks the cover source by local cache. If the image file for this URL is missing, the image
	 * is downloaded with a fade-in, saved to imagePath, and a blurred copy is made; otherwise the
	 * saved file is shown directly. Decoding is capped at 600 by 600.
	 */
	private void showCricleImg(CircleImageView bookPic, final String img_url) {
		final String imagePath = FileHelper.getNotBookImagePath(img_url);
		final String blurImagePath = FileHelper.getNotBookBlurImagePath(img_url);
		BitmapDisplayConfig displayConfig = new BitmapDisplayConfig();
		displayConfig.setBitmapMaxSize(new BitmapSize(600, 600));
		if (!FileHelper.isFileExists(imagePath)) {
			displayConfig.setAnimation(anmi);
			bmUtils.display(holder.bookPic, img_url, displayConfig,new BitmapLoadCallBack<ImageView>() {
						@Override
						public void onLoadCompleted(ImageView imageView, String img_url, Bitmap bm,
													BitmapDisplayConfig config, BitmapLoadFrom loadmFrom) {
							imageView.setImageBitmap(bm);
							BitmapUtil.saveMyBitmap(imagePath, bm);
							saveBlurImg(imagePath,blurImagePath);
						}
						@Override
						public void onLoadFailed(ImageView imageView, String url, Drawable errorDrawable) {
							// On failure only the URL is logged, and the placeholder background
							// stays visible.
							Logger.error("img_url" + url);
						}
					});
		} else {
			bmUtils.display(holder.bookPic, imagePath, displayConfig);
		}
	}

	/**
	 * Writes a blurred copy at most once per path: it is skipped if the source is missing or the
	 * blur file already exists. Decoding and blurring run on the global executor, off the calling
	 * thread, and a file that fails to decode produces nothing.
	 */
	private void saveBlurImg(final String imagePath, final String blurImagePath) {
		if(FileHelper.isFileExists(imagePath) && !FileHelper.isFileExists(blurImagePath)){
			TaskUtils.getGlobalExecutor().post(new Task() {
				@Override
				public void run() {
					Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
					if (bitmap != null) {
						bitmap = BitmapUtil.createBlurBitmap(bitmap,3);
						BitmapUtil.saveMyBitmap(blurImagePath,bitmap);
					}
				}
			});
		}
	}

	/**
	 * Relies on getView having hidden the status widgets, so each case only shows its own. Status
	 * -1 shows its own label, and any unlisted status shows nothing.
	 */
	private void initDownloadStatus(FlipBookBean bean){
		int status = bean.getFlipBookDownStatus();
		switch (status){
		// waiting
		case 1:
			holder.button.setVisibility(View.VISIBLE);
			holder.button.setText("等待");
			break;
		// downloading
		case 3:
			holder.progressBar.setVisibility(View.VISIBLE);
			DownloadInfo info = bean.getDownloadInfo();
			if(info != null){
				// Total and current are cast to int for the progress bar.
				holder.progressBar.setMax((int)info.getTotal());
				holder.progressBar.setProgress((int)info.getCurrent());
			}
			break;
		// downloaded, uncompressing
		case 4:
			DownloadInfo d = bean.getDownloadInfo();
			if(d != null){
				holder.button.setVisibility(View.VISIBLE);
				holder.button.setText(d.getCompressPercent()+"%");
			}
			break;
		// uncompressed
		case 5:
			holder.statePic.setVisibility(View.VISIBLE);
			// When no chapters are loaded, this asks the flipbook manager to load them from the
			// network. Because it runs on every bind of such a row, the request can repeat until
			// chapters arrive.
			if(bean.getChapters()== null || bean.getChapters().size() < 1){
				ContextMgr.getService(IFlipbookMgr.class).noChaptersLoadChaptersFromNet(bean, false, null);
			}
			break;
		// not downloaded or download failed
		case 0:
		case 6:
			holder.button.setVisibility(View.VISIBLE);
			holder.button.setText("下载");
			break;
		case -1:
			holder.button.setVisibility(View.VISIBLE);
			holder.button.setText("查看");
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * 刷新数据
	 * 
	 */
	@Override
	public void refreshData(DownloadInfo info) {
		// Only the first bean whose book id equals the info key is updated. The list is redrawn
		// even when no bean matches.
		for (FlipBookBean bookBean : flipbookList) {
			if(info.getKey().equals(bookBean.getBook_id())){
				bookBean.setFlipBookDownStatus(info.getState());
				bookBean.setDownloadInfo(info);
				break;
			}
		}
		notifyDataSetChanged();
	}



}
