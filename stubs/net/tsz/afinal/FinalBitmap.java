// Stand-in for the afinal image loader (FinalBitmap): loads an image from an http(s) URL (HttpURLConnection) or a
// file path on a worker thread, decodes it with BitmapFactory and sets it on the ImageView on the main looper; on
// failure the given fallback bitmap is set. Decoded images are kept in a memory cache of the configured size. There
// is no disk cache, so clearDiskCache has nothing to remove.
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class FinalBitmap {

	private static final int DEFAULT_MEMORY_CACHE_SIZE = 8 * 1024 * 1024;

	private static FinalBitmap instance;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "FinalBitmap");
			thread.setDaemon(true);
			return thread;
		}
	});
	/** The URL each ImageView was last asked to show, so an older load does not overwrite a newer one. */
	private final Map<ImageView, String> requested = new WeakHashMap<ImageView, String>();
	private LruCache<String, Bitmap> memoryCache = newCache(DEFAULT_MEMORY_CACHE_SIZE);

	private FinalBitmap() {
	}

	/**
	 * The context is ignored in this stub, unlike afinal, which uses it to set up its disk cache
	 * directory.
	 */
	public static synchronized FinalBitmap create(Context context) {
		if (instance == null) {
			instance = new FinalBitmap();
		}
		return instance;
	}

	private static LruCache<String, Bitmap> newCache(int bytes) {
		return new LruCache<String, Bitmap>(bytes) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	public FinalBitmap configMemoryCacheSize(int size) {
		if (size > 0 && size != memoryCache.maxSize()) {
			memoryCache.resize(size);
		}
		return this;
	}

	/**
	 * Has no effect here: bitmaps that leave the cache may still be shown by a view, so they are left to the garbage
	 * collector instead of being recycled.
	 */
	public FinalBitmap configRecycleImmediately(boolean recycleImmediately) {
		return this;
	}

	public void display(final ImageView imageView, final String uri, final Bitmap loadingBitmap) {
		if (imageView == null) {
			return;
		}
		synchronized (requested) {
			requested.put(imageView, uri);
		}
		if (uri == null || uri.length() == 0) {
			imageView.setImageBitmap(loadingBitmap);
			return;
		}
		Bitmap cached = memoryCache.get(uri);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageBitmap(loadingBitmap);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(uri);
				if (bitmap != null) {
					memoryCache.put(uri, bitmap);
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (requested) {
							if (!uri.equals(requested.get(imageView))) {
								return;
							}
						}
						imageView.setImageBitmap(bitmap != null ? bitmap : loadingBitmap);
					}
				});
			}
		});
	}

	private static Bitmap load(String uri) {
		InputStream in = null;
		HttpURLConnection connection = null;
		try {
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				connection = (HttpURLConnection) new URL(uri).openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(15000);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				in = connection.getInputStream();
			} else {
				in = new FileInputStream(uri.startsWith("file://") ? uri.substring("file://".length()) : uri);
			}
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public void clearMemoryCache() {
		memoryCache.evictAll();
	}

	public void clearDiskCache() {
	}

	public void clearCache() {
		clearMemoryCache();
		clearDiskCache();
	}
}
