/*
 * Binds one person row: the name and screen_name text views get an optional left indent and are
 * filled from the cursor through a character buffer kept on each view, while the preview view
 * shows an avatar or is hidden. Padding and density are fixed in the constructor, and setViewValue
 * returns true for every id.
 */
package com.veldalin.ui.facebook;

import android.content.Context;
import android.content.res.Resources;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldalin.R;
import com.veldalin.ui.util.ImageDownloader;
import com.veldalin.util.ui.AltCursorAdapter;

public class BinderPeople implements AltCursorAdapter.ViewBinder {
	
	private final boolean mShowAvatars;
	private final boolean mUsePadding;
	private final float mDensity;
	private final int mPaddingLeft;
	
	public BinderPeople(Context context, boolean showAvatars, boolean usePadding) {
		mShowAvatars = showAvatars;
		mUsePadding = usePadding;
		Resources res = context.getResources();
		mDensity = res.getDisplayMetrics().density;
		if (usePadding) {
			if (mShowAvatars) {
				// With avatars the indent is 66 dips, e.g. at density 2, 66 * 2 + 0.5 = 132.5,
				// truncated to 132 px.
				mPaddingLeft = (int) (66 * mDensity + 0.5f);
			} else {
				// 8 dips padding left
				mPaddingLeft = (int) (8 * mDensity + 0.5f);
			}
		} else {
			// Zero is never applied, since setViewValue skips padding when mUsePadding is false.
			mPaddingLeft = 0;
		}
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		switch (view.getId()) {
		case R.id.name:
		case R.id.screen_name:
			{
				if (mUsePadding) {
					view.setPadding(mPaddingLeft, view.getPaddingTop(),
						view.getPaddingRight(), view.getPaddingBottom());
				}
				
				TextView nameTV = (TextView) view;
				// reuse a per-view buffer to avoid allocating a new string
				CharArrayBuffer nameCache = (CharArrayBuffer) view.getTag();
				if (nameCache == null) {
					nameCache = new CharArrayBuffer(30);
					view.setTag(nameCache);
				}
				cursor.copyStringToBuffer(columnIndex, nameCache);
				// Only sizeCopied characters belong to this row; the array may still hold
				// leftovers from an earlier, longer name.
				final int nameSize = nameCache.sizeCopied;
				
				nameTV.setText(nameCache.data, 0, nameSize);
			}
			break;
		case R.id.preview:
			if (mShowAvatars) {
				view.setVisibility(View.VISIBLE);
				ImageDownloader.getInstance().getPicture(
						(ImageView) view, 
						cursor.getString(columnIndex), 48, 48,
						mDensity,
		                "/Android/data/com.veldalin/cache/avatars/",
		                R.drawable.john_doe_small, 4);
			} else {
				view.setVisibility(View.GONE);
			}
			break;
		}
		
		return true;
	}

	@Override
	public int getItemViewType(Cursor cursor, int position) {
		return 0;
	}

}
