package com.solberia.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.solberia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from the web. The download runs on a worker thread; the image is kept in memory and
 * in a file under the app's cache dir, and is set on the ImageView on the UI thread. The stub is
 * shown while loading and when the image can't be had.
 */
public class ImageLoader {

	// one pool and one memory cache for every loader of the app
	private static ExecutorService executorService = Executors.newFixedThreadPool(5);
	private static LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	// longest side an image is decoded to, in pixels
	private static final int REQUIRED_SIZE = 140;

	private File cacheDir;
	private Handler handler = new Handler(Looper.getMainLooper());
	// the url each view should show last; a recycled row drops a load it no longer waits for
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	protected int stubId = R.drawable.ic_launcher;

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	public void DisplayImage(String url, ImageView imageView) {
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null)
			imageView.setImageBitmap(bitmap);
		else {
			imageView.setImageResource(stubId);
			executorService.submit(new PhotoLoader(url, imageView));
		}
	}

	private Bitmap getBitmap(String url) {
		File f = new File(cacheDir, String.valueOf(url.hashCode()));
		Bitmap b = decodeFile(f);
		if (b != null)
			return b;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(f);
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) != -1)
				os.write(buf, 0, n);
			os.close();
			is.close();
			conn.disconnect();
			b = decodeFile(f);
			if (b == null)
				f.delete();
			return b;
		} catch (Exception e) {
			e.printStackTrace();
			f.delete();
			return null;
		}
	}

	// decodes the file scaled down by a power of 2 to about REQUIRED_SIZE
	private Bitmap decodeFile(File f) {
		if (!f.exists())
			return null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), o);
		int scale = 1;
		while (o.outWidth / scale / 2 >= REQUIRED_SIZE && o.outHeight / scale / 2 >= REQUIRED_SIZE)
			scale *= 2;
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		return BitmapFactory.decodeFile(f.getPath(), o2);
	}

	private boolean imageViewReused(String url, ImageView imageView) {
		String tag = imageViews.get(imageView);
		return tag == null || !tag.equals(url);
	}

	class PhotoLoader implements Runnable {
		String url;
		ImageView imageView;

		PhotoLoader(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		public void run() {
			if (imageViewReused(url, imageView))
				return;
			final Bitmap bmp = getBitmap(url);
			if (bmp != null)
				memoryCache.put(url, bmp);
			handler.post(new Runnable() {
				public void run() {
					if (imageViewReused(url, imageView))
						return;
					if (bmp != null)
						imageView.setImageBitmap(bmp);
					else
						imageView.setImageResource(stubId);
				}
			});
		}
	}
}
