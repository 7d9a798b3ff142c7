package com.up366.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lidroid.xutils.util.IOUtils;
import com.up366.common.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具
 */
public class BitmapUtil {

	/**
	 * True when the file decodes as an image; a null file is not one.
	 */
	public static boolean isPicture(File file) {
		if (file == null || !file.isFile()) {
			return false;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		return options.outWidth > 0 && options.outHeight > 0;
	}

	/**
	 * Writes the bitmap as PNG, creating parent directories. Errors are logged.
	 */
	public static void saveMyBitmap(String path, Bitmap bitmap) {
		FileHelper.mkdirParentDir(path);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (IOException e) {
			Logger.error("save bitmap error : " + path, e);
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * A new bitmap blurred with a box of 2 * radius + 1 pixels, first along rows, then along
	 * columns. Slow for large images: call it off the UI thread.
	 */
	public static Bitmap createBlurBitmap(Bitmap source, int radius) {
		int w = source.getWidth();
		int h = source.getHeight();
		int[] pixels = new int[w * h];
		int[] temp = new int[w * h];
		source.getPixels(pixels, 0, w, 0, 0, w, h);
		boxBlur(pixels, temp, w, h, radius, 1, w);
		boxBlur(temp, pixels, h, w, radius, w, 1);
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Averages each of the lines of length pixels over the window around each pixel, repeating
	 * the edge pixels; step is the index distance between neighbours and lineStep between lines.
	 */
	private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
		int n = 2 * radius + 1;
		for (int line = 0; line < lines; line++) {
			int start = line * lineStep;
			for (int i = 0; i < length; i++) {
				int a = 0, r = 0, g = 0, b = 0;
				for (int k = -radius; k <= radius; k++) {
					int p = in[start + Math.min(length - 1, Math.max(0, i + k)) * step];
					a += p >>> 24;
					r += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
				}
				out[start + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | b / n;
			}
		}
	}
}
