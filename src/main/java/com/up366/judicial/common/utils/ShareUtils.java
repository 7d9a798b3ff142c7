/*
 * Keeps a PNG copy of the launcher icon at the share icon path and opens a one-key share dialog
 * that attaches it. checkShareIcon is the setup step: an existing but empty file is deleted, and a
 * missing one is rebuilt on a background task. showShare reads the share link from config and
 * fills the title, text, link and image path from string resources and that link before showing
 * the dialog. The copy runs asynchronously, so a share started before it finishes can find no icon
 * file.
 */
package com.up366.judicial.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.up366.common.log.Logger;
import com.up366.common.task.Task;
import com.up366.common.task.TaskUtils;
import com.up366.judicial.R;
import com.up366.judicial.Up366Application;
import com.up366.judicial.common.config.LoadConfig;
import com.up366.judicial.common.utils.file.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareUtils {

	public static void checkShareIcon() {
		final String iconPath = FileHelper.getShareIconPath();
		File file = new File(iconPath);
		if (file.exists()) {
			FileInputStream ins;
			try {
				ins = new FileInputStream(file);
				// On a freshly opened file stream, available() gives the bytes left to read, and
				// that count is used here as the file size.
				int fileLen = ins.available();
				ins.close();
				if (fileLen == 0) {
					// The empty file is only deleted here; the next call finds it missing and
					// copies the icon again.
					file.delete();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			copyShareIcon(file);
		}
	}

	private static void copyShareIcon(final File file) {
		TaskUtils.getGlobalExecutor().post(new Task() {

			@Override
			public void run() {
				try {
						// The file is created before decoding, so a failed decode or write leaves
						// it empty, and the next checkShareIcon deletes it.
						file.createNewFile();
						Bitmap pic = BitmapFactory.decodeResource(Up366Application.getGlobalContext().getResources(), R.drawable.ic_launcher);
						FileOutputStream outStream = new FileOutputStream(file);
						pic.compress(Bitmap.CompressFormat.PNG, 100, outStream);
						outStream.flush();
						outStream.close();
				} catch (Throwable e) {
					Logger.error("checkShareIcon  error ", e);
				}
			}
		});
	}

	public static void showShare() {
		final String share_url = LoadConfig.getInstance().loadDataFromConfig("KEY_SHARE_URL");
		final Context context = Up366Application.getGlobalContext();
		// 初始化sharesdk
		ShareSDK.initSDK(context);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		// 设置通知和标题
		oks.setNotification(R.drawable.ic_launcher, context.getString(R.string.app_name));
		oks.setTitle(context.getString(R.string.share));
		oks.setTitleUrl(share_url);
		oks.setText(context.getString(R.string.share_content1));
		oks.setImagePath(FileHelper.getShareIconPath());
		oks.setUrl(share_url);
		oks.setComment(context.getString(R.string.share_content1));
		oks.setSite(context.getString(R.string.app_name));
		oks.setSiteUrl(share_url);
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
				// 新浪微博的分享文字后附加链接
				if("SinaWeibo".equals(platform.getName())){
					// The text and link are joined with no separator; other platforms keep the
					// text set above.
					paramsToShare.setText(context.getString(R.string.share_content1)+share_url);
				}
			}
		});
		oks.setSilent(false);
		oks.setDialogMode();
		oks.show(context);
	}

}
