package shiyan.gira.android.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import shiyan.gira.android.Constant;

/**
 * 异步图片加载: shows the placeholder first, fetches the image off the UI thread through
 * HttpClientHelper.getNetBitmap (a path without host from HOST1), keeps it in a memory cache
 * shared by all instances and sets it on the ImageView on the main thread, unless that view has
 * since been given another url.
 */
public class BitmapManager {

	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};
	private static final ExecutorService pool = Executors.newFixedThreadPool(4);
	private static final Map<ImageView, String> imageViews = new WeakHashMap<ImageView, String>();

	private Bitmap defaultBmp;

	public BitmapManager() {
	}

	public BitmapManager(Bitmap def) {
		this.defaultBmp = def;
	}

	/**
	 * 清除内存中的图片缓存
	 */
	public static void clearCache() {
		cache.evictAll();
	}

	public void loadBitmap(String url, ImageView imageView) {
		loadBitmap(url, imageView, 0, 0);
	}

	/**
	 * 加载图片; width/height 大于 0 时缩放到该尺寸
	 */
	public void loadBitmap(final String url, final ImageView imageView, final int width, final int height) {
		if (imageView == null)
			return;
		synchronized (imageViews) {
			imageViews.put(imageView, url);
		}
		final String key = url + "#" + width + "x" + height;
		Bitmap bitmap = StringUtils.isEmpty(url) ? null : cache.get(key);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		if (defaultBmp != null)
			imageView.setImageBitmap(defaultBmp);
		if (StringUtils.isEmpty(url))
			return;
		pool.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bmp = null;
				try {
					bmp = HttpClientHelper.getNetBitmap(url.startsWith("/") ? Constant.HOST1 + url : url);
					if (bmp != null && width > 0 && height > 0)
						bmp = ImageUtils.zoomBitmap(bmp, width, height);
				} catch (Exception e) {
					bmp = null;
				}
				if (bmp == null)
					return;
				cache.put(key, bmp);
				final Bitmap result = bmp;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						String current;
						synchronized (imageViews) {
							current = imageViews.get(imageView);
						}
						if (url.equals(current))
							imageView.setImageBitmap(result);
					}
				});
			}
		});
	}
}
