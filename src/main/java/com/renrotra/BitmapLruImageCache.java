package com.renrotra;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/** The images in memory by key, their total size in bytes kept under the given size. */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

	public BitmapLruImageCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		// The size is in bytes, so maxSize must be in bytes too. A 16-pixel-wide ARGB_8888 bitmap
		// has 64 row bytes, so a 16x16 one counts 1024.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	public Bitmap getBitmap(String url) {
		return get(url);
	}

	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
