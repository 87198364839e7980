/*
 * Hides API-level differences behind one instance chosen at class load, with the Old variant below
 * level 4 and New otherwise; the static methods forward to it. The forwarded calls build a tab
 * indicator, report the API level as text, and name the screen-density bucket.
 */
package com.veldalin.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.veldalin.R;

/**
 * Set the tab indicators.
 *
 */
@Deprecated
public abstract class ApiLevel4{
	abstract TabHost.TabSpec setIndicator(ViewGroup parent, TabHost.TabSpec spec, int labelId, int iconId);

    /**
     * Returns the device's API level, such as 3 or 4 (Android Cupcake, Donut).
     * This is different to the platform version string, such as 1.5 or 1.6.
     * @return ApiLevel as String
     */
    abstract String trackApiLevel();

    /**
     * Returns the device's screen density.
     * Can be LDPI, MDPI, HDPI, XHDPI or otherwise the raw dpi value.
     * @return ScreenDensity as String
     */
    abstract String trackScreenDensity(Context context);

	public static final ApiLevel4 mInstance;

	static {
		if(Build.VERSION.SDK_INT < 4) {
			mInstance = new Old();
		} else {
			mInstance = new New();
		}
	}

	/**
	 * The parent is used to reach a Context and, in New, as the layout parent when inflating,
	 * without attaching the view to it.
	 */
	public static TabHost.TabSpec setTabIndicator(ViewGroup parent, TabHost.TabSpec spec, int labelId, int iconId) {
		return mInstance.setIndicator(parent, spec, labelId, iconId);
	}

    public static String getApiLevel() {
        return mInstance.trackApiLevel();
	}

    public static String getScreenDensity(Context context) {
        return mInstance.trackScreenDensity(context);
	}

	/* ***********************************************************************************************
	 * The actual classes
	 */

	private static class Old extends ApiLevel4 {
		@Override
		TabHost.TabSpec setIndicator(ViewGroup parent, TabHost.TabSpec spec, int labelId, int iconId) {
			Context context = parent.getContext();
			// A negative labelId gives a null label, so the tab shows only the icon drawable.
			return spec.setIndicator(labelId < 0 ? null : context.getText(labelId), context.getResources().getDrawable(iconId));
		}

        @Override
        String trackApiLevel() {
            // Always reports "3" without reading the platform.
            return "3";
        }

        @Override
        String trackScreenDensity(Context context) {
            // Without reading display metrics, this variant reports medium density.
            return "MDPI";
        }
	}

	private static class New extends ApiLevel4 {
		@Override
		TabHost.TabSpec setIndicator(ViewGroup parent, TabHost.TabSpec spec, int labelId, int iconId) {
			LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The view is inflated against parent for layout parameters only, because attachToRoot
			// is false; TabHost adds it itself.
			View tabIndicator = inflater.inflate(R.layout.tab_indicator, parent, false);
			TextView tv = (TextView)tabIndicator.findViewById(R.id.tab_title);
			ImageView iv = (ImageView)tabIndicator.findViewById(R.id.tab_icon);

			// labels are hidden, only the icon is shown
			tv.setVisibility(View.GONE);
			// labelId is ignored here, unlike in Old.
			iv.setImageResource(iconId);
			return spec.setIndicator(tabIndicator);
		}

        @Override
        String trackApiLevel() {
            return String.valueOf(Build.VERSION.SDK_INT);
        }

        @Override
        String trackScreenDensity(Context context) {
            final DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            String screenType;
            // Example: 240 dpi matches DENSITY_HIGH and gives "HDPI", while an unlisted value such
            // as 213 comes back as the string "213".
            switch(metrics.densityDpi){
            case DisplayMetrics.DENSITY_LOW :
                screenType = "LDPI";
                break;
            case DisplayMetrics.DENSITY_MEDIUM :
                screenType = "MDPI";
                break;
            case DisplayMetrics.DENSITY_HIGH :
                screenType = "HDPI";
                break;
            case DisplayMetrics.DENSITY_XHIGH :
                screenType = "XHDPI";
                break;
            default :
                screenType = String.valueOf(metrics.densityDpi);
                break;
            }
            return screenType;
        }
	}
}
