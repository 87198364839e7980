/*
 * Sets WebView zoom-control visibility through one instance chosen at class load: below API level
 * 11 the call does nothing, otherwise it reaches WebSettings.setDisplayZoomControls.
 */
package com.veldalin.util;

import android.os.Build;
import android.webkit.WebSettings;

public abstract class ApiLevel11{
	public abstract void setWebDisplayZoomControls(WebSettings webSettings, boolean value);

	public static final ApiLevel11 mInstance;

	static {
		// Running this check once, when the class loads, means older platforms never call the
		// level-11 method.
		if(Build.VERSION.SDK_INT < 11) {
			mInstance = new Old();
		} else {
			mInstance = new New();
		}
	}

	public static void setDisplayZoomControls(WebSettings webSettings, boolean value) {
		mInstance.setWebDisplayZoomControls(webSettings, value);
	}

	/* ***********************************************************************************************
	 * The actual classes
	 */

	private static class Old extends ApiLevel11 {
		@Override
		public void setWebDisplayZoomControls(WebSettings webSettings, boolean value) {
			// method does not exist pre honeycomb
		}
	}

	private static class New extends ApiLevel11 {
		@Override
		public void setWebDisplayZoomControls(WebSettings webSettings, boolean value) {
			webSettings.setDisplayZoomControls(value);
		}
	}
}
