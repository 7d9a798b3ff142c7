// Stands in for xUtils 2 (com.lidroid.xutils): loads images into views through a memory cache, a
// disk cache of files named <md5(uri)>.0 and a configurable Downloader. The disk cache size is not
// enforced and entries do not expire.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.core.BitmapSize;
import com.lidroid.xutils.bitmap.download.DefaultDownloader;
import com.lidroid.xutils.bitmap.download.Downloader;
import com.lidroid.xutils.cache.FileNameGenerator;
import com.lidroid.xutils.cache.MD5FileNameGenerator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BitmapUtils {

    private static final int DEFAULT_MEM_CACHE_SIZE = 4 * 1024 * 1024;
    private static final int DEFAULT_DISK_CACHE_SIZE = 50 * 1024 * 1024;
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(3, 3, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    static {
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    private final Context context;
    private final File diskCacheDir;
    private final LruCache<String, Bitmap> memoryCache;
    private final FileNameGenerator fileNameGenerator = new MD5FileNameGenerator();
    /**
     * The task each view waits for; a new display on the view cancels the one before.
     */
    private final Map<View, BitmapLoadTask<?>> tasks = new WeakHashMap<View, BitmapLoadTask<?>>();
    private Downloader downloader;
    private BitmapSize defaultMaxSize;
    private Drawable defaultLoadingDrawable;
    private Drawable defaultLoadFailedDrawable;

    public BitmapUtils(Context context) {
        this(context, new File(context.getCacheDir(), "xBitmapCache").getPath(), DEFAULT_MEM_CACHE_SIZE,
                DEFAULT_DISK_CACHE_SIZE);
    }

    /**
     * @param memCacheSize bytes of decoded bitmaps kept in memory
     */
    public BitmapUtils(Context context, String diskCachePath, int memCacheSize, int diskCacheSize) {
        this.context = context;
        diskCacheDir = new File(diskCachePath);
        diskCacheDir.mkdirs();
        memoryCache = new LruCache<String, Bitmap>(memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        defaultMaxSize = new BitmapSize(metrics.widthPixels, metrics.heightPixels);
        configDownloader(new DefaultDownloader());
    }

    public BitmapUtils configDownloader(Downloader downloader) {
        downloader.setContext(context);
        this.downloader = downloader;
        return this;
    }

    /**
     * Used when the display config sets no max size; the screen size until set.
     */
    public BitmapUtils configDefaultBitmapMaxSize(int maxWidth, int maxHeight) {
        defaultMaxSize = new BitmapSize(maxWidth, maxHeight);
        return this;
    }

    /**
     * Shown while an image not in the memory cache loads.
     */
    @SuppressWarnings("deprecation")
    public BitmapUtils configDefaultLoadingImage(int resId) {
        defaultLoadingDrawable = context.getResources().getDrawable(resId);
        return this;
    }

    /**
     * Shown when loading fails, and handed to BitmapLoadCallBack.onLoadFailed.
     */
    @SuppressWarnings("deprecation")
    public BitmapUtils configDefaultLoadFailedImage(int resId) {
        defaultLoadFailedDrawable = context.getResources().getDrawable(resId);
        return this;
    }

    public <T extends View> void display(T container, String uri) {
        display(container, uri, null, null);
    }

    public <T extends View> void display(T container, String uri, BitmapDisplayConfig displayConfig) {
        display(container, uri, displayConfig, null);
    }

    public <T extends View> void display(T container, String uri, BitmapLoadCallBack<T> callBack) {
        display(container, uri, null, callBack);
    }

    /**
     * Shows the image at uri in container, an ImageView's image or any other view's background,
     * or hands it to callBack. Call on the main thread: a memory-cache hit is delivered at once,
     * anything else loads in the background.
     */
    public <T extends View> void display(T container, String uri, BitmapDisplayConfig displayConfig,
            BitmapLoadCallBack<T> callBack) {
        if (container == null) {
            return;
        }
        if (displayConfig == null) {
            displayConfig = new BitmapDisplayConfig();
        }
        synchronized (tasks) {
            BitmapLoadTask<?> previous = tasks.remove(container);
            if (previous != null) {
                previous.cancelled = true;
            }
        }
        if (TextUtils.isEmpty(uri)) {
            loadFailed(container, uri, callBack);
            return;
        }
        Bitmap bitmap = memoryCache.get(uri);
        if (bitmap != null) {
            loadCompleted(container, uri, bitmap, displayConfig, callBack, BitmapLoadFrom.MEMORY_CACHE);
            return;
        }
        if (defaultLoadingDrawable != null) {
            setDrawable(container, defaultLoadingDrawable);
        }
        BitmapLoadTask<T> task = new BitmapLoadTask<T>(container, uri, displayConfig, callBack);
        synchronized (tasks) {
            tasks.put(container, task);
        }
        EXECUTOR.execute(task);
    }

    /**
     * The disk cache file of uri, or null when there is none.
     */
    public File getBitmapFileFromDiskCache(String uri) {
        File file = getCacheFile(uri);
        return file.exists() ? file : null;
    }

    /**
     * Drops uri from the memory and the disk cache.
     */
    public void clearCache(String uri) {
        memoryCache.remove(uri);
        getCacheFile(uri).delete();
    }

    private File getCacheFile(String uri) {
        return new File(diskCacheDir, fileNameGenerator.generate(uri) + ".0");
    }

    private <T extends View> void loadCompleted(T container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
            BitmapLoadCallBack<T> callBack, BitmapLoadFrom from) {
        if (callBack != null) {
            callBack.onLoadCompleted(container, uri, bitmap, config, from);
            return;
        }
        setDrawable(container, new BitmapDrawable(context.getResources(), bitmap));
        if (from != BitmapLoadFrom.MEMORY_CACHE && config.getAnimation() != null) {
            container.startAnimation(config.getAnimation());
        }
    }

    private <T extends View> void loadFailed(T container, String uri, BitmapLoadCallBack<T> callBack) {
        if (callBack != null) {
            callBack.onLoadFailed(container, uri, defaultLoadFailedDrawable);
        } else if (defaultLoadFailedDrawable != null) {
            setDrawable(container, defaultLoadFailedDrawable);
        }
    }

    @SuppressWarnings("deprecation")
    private static void setDrawable(View container, Drawable drawable) {
        if (container instanceof ImageView) {
            ((ImageView) container).setImageDrawable(drawable);
        } else {
            container.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Decodes file no larger than needed: halves the size while both sides stay at or above
     * maxSize.
     */
    private static Bitmap decode(File file, BitmapSize maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sampleSize = 1;
        while (maxSize.getWidth() > 0 && maxSize.getHeight() > 0
                && options.outWidth / (sampleSize * 2) >= maxSize.getWidth()
                && options.outHeight / (sampleSize * 2) >= maxSize.getHeight()) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /**
     * Loads one URI for one view: from the disk cache, else through the Downloader into it.
     */
    public class BitmapLoadTask<T extends View> implements Runnable {

        private final WeakReference<T> containerReference;
        private final String uri;
        private final BitmapDisplayConfig config;
        private final BitmapLoadCallBack<T> callBack;
        private volatile boolean cancelled;

        private BitmapLoadTask(T container, String uri, BitmapDisplayConfig config, BitmapLoadCallBack<T> callBack) {
            this.containerReference = new WeakReference<T>(container);
            this.uri = uri;
            this.config = config;
            this.callBack = callBack;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * The view, or null once it is gone or waits for another task.
         */
        public T getTargetContainer() {
            T container = containerReference.get();
            synchronized (tasks) {
                return container != null && tasks.get(container) == this ? container : null;
            }
        }

        /**
         * Hands download progress to the callback's onLoading on the main thread.
         */
        public void updateProgress(final long total, final long current) {
            if (callBack == null) {
                return;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    T container = getTargetContainer();
                    if (container != null) {
                        callBack.onLoading(container, uri, config, total, current);
                    }
                }
            });
        }

        @Override
        public void run() {
            BitmapLoadFrom from = BitmapLoadFrom.DISK_CACHE;
            File file = getCacheFile(uri);
            Bitmap bitmap = null;
            try {
                if (!file.exists()) {
                    from = BitmapLoadFrom.URI;
                    download(file);
                }
                if (file.exists() && !cancelled) {
                    bitmap = decode(file, config.getBitmapMaxSize() != null ? config.getBitmapMaxSize() : defaultMaxSize);
                    if (bitmap == null) {
                        file.delete();
                    } else {
                        memoryCache.put(uri, bitmap);
                    }
                }
            } catch (Exception e) {
                // reported below as a failed load, like a download that returned -1
            }
            final Bitmap result = bitmap;
            final BitmapLoadFrom loadFrom = from;
            post(new Runnable() {
                @Override
                public void run() {
                    T container = getTargetContainer();
                    if (container == null) {
                        return;
                    }
                    synchronized (tasks) {
                        tasks.remove(container);
                    }
                    if (result != null) {
                        loadCompleted(container, uri, result, config, callBack, loadFrom);
                    } else {
                        loadFailed(container, uri, callBack);
                    }
                }
            });
        }

        /**
         * Downloads into a temporary file first, so the cache file only ever holds a whole image.
         */
        private void download(File file) throws Exception {
            File temp = new File(file.getPath() + ".tmp");
            OutputStream out = new BufferedOutputStream(new FileOutputStream(temp));
            long expiry;
            try {
                expiry = downloader.downloadToStream(uri, out, this);
            } finally {
                out.close();
            }
            if (expiry < 0 || !temp.renameTo(file)) {
                temp.delete();
            }
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
