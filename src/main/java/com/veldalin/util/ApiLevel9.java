package com.veldalin.util;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;

/**
 * SharedPreferences.Editor.apply and StrictMode exist from API 9. Older devices commit
 * synchronously and have no StrictMode.
 */
public abstract class ApiLevel9 {
	public abstract void applyEdits(SharedPreferences.Editor editor);

	public abstract void enableStrictMode(boolean enable);

	public static final ApiLevel9 mInstance;

	static {
		if(Build.VERSION.SDK_INT < 9) {
			mInstance = new Old();
		} else {
			mInstance = new New();
		}
	}

	public static void commitEdits(SharedPreferences.Editor editor) {
		mInstance.applyEdits(editor);
	}

	public static void setStrictMode(boolean enable) {
		mInstance.enableStrictMode(enable);
	}

	/* ***********************************************************************************************
	 * The actual classes
	 */

	private static class Old extends ApiLevel9 {
		@Override
		public void applyEdits(SharedPreferences.Editor editor) {
			editor.commit();
		}

		@Override
		public void enableStrictMode(boolean enable) {
			// no StrictMode before gingerbread
		}
	}

	private static class New extends ApiLevel9 {
		@Override
		public void applyEdits(SharedPreferences.Editor editor) {
			editor.apply();
		}

		/**
		 * On: disk and network use on the UI thread and leaked objects are logged. Off: the lax
		 * policies.
		 */
		@Override
		public void enableStrictMode(boolean enable) {
			if(enable) {
				StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
				StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
			} else {
				StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
				StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
			}
		}
	}
}
