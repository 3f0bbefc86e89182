/*
 * Serves bitmaps by URL. On a cache hit the bitmap is set on the view at once, on the calling
 * thread. On a miss it is downloaded on one of three pool threads, decoded, cached and then posted
 * to the main looper for the view. The cache map is shared by the caller's thread and the pool
 * threads, so every access holds its lock.
 */
package ru.norlevo.ikidslight.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from the web in the background, keeps them in memory and sets them on their
 * views on the UI thread. A null view only fetches the image into the cache.
 */
public class ImageLoader {
	private static final String TAG = ImageLoader.class.getSimpleName();

	/**
	 * Keyed by the exact URL string; entries are never removed.
	 */
	private final Map<String, Bitmap> mCache = new HashMap<String, Bitmap>();
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public void DisplayImage(final String url, final ImageView view) {
		Bitmap cached;
		// The lock covers only the lookup, so a running download never blocks other callers.
		synchronized (mCache) {
			cached = mCache.get(url);
		}
		if (cached != null) {
			if (view != null)
				view.setImageBitmap(cached);
			return;
		}
		mExecutor.submit(new Runnable() {
			public void run() {
				try {
					InputStream is = new URL(url).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(is);
					is.close();
					// Data that does not decode is not cached, so a later call tries again.
					if (bitmap == null)
						return;
					synchronized (mCache) {
						mCache.put(url, bitmap);
					}
					if (view != null) {
						// setImageBitmap must run on the main thread, so it is posted through the
						// main-looper handler.
						mHandler.post(new Runnable() {
							public void run() {
								view.setImageBitmap(bitmap);
							}
						});
					}
				} catch (Exception e) {
					// Any failure is only logged; the view keeps whatever it showed before.
					Log.e(TAG, "Can't load " + url);
				}
			}
		});
	}
}
