/*
 * Reports a bitmap's size in bytes through an implementation chosen once at class load, by API
 * level 12.
 */
package com.veldalin.util;

import android.graphics.Bitmap;
import android.os.Build;

public abstract class ApiLevel12 {
	public abstract int getBitmapByteCount(Bitmap bmp);

	public static final ApiLevel12 mInstance;

	static {
		if(Build.VERSION.SDK_INT < 12) {
			mInstance = new Old();
		} else {
			mInstance = new New();
		}
	}

	public static int getBitmapSize(Bitmap bmp) {
		return mInstance.getBitmapByteCount(bmp);
	}

	/* ***********************************************************************************************
	 * The actual classes
	 */

	private static class Old extends ApiLevel12 {
		@Override
		public int getBitmapByteCount(Bitmap bmp) {
			// Example: a 100 by 50 bitmap with 400 bytes per row gives 20,000 bytes.
			return bmp.getRowBytes() * bmp.getHeight();
		}
	}

	private static class New extends ApiLevel12 {
		@Override
		public int getBitmapByteCount(Bitmap bmp) {
			return bmp.getByteCount();
		}
	}
}
