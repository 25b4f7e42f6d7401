/*
 * Keeps one image byte array in a static field shared across the process, stored by set and
 * cleared by release.
 */
package com.alibaba.imagesearch;

import android.app.Application;

public class ISApplication extends Application {

	private static byte[] mImageBytes;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public static byte[] getCachedImageBytes() {
		// Returns null before any set call or after release.
		return mImageBytes;
	}

	public static void setCachedImageBytes(byte[] imageBytes) {
		ISApplication.mImageBytes = imageBytes;
	}

	public static void releaseCachedImageBytes() {
		mImageBytes = null;
	}

}
