/*
 * Fills a list row from a lists cursor: the name and description text views share one path that
 * pads them and copies text through a per-view buffer, the name also gets a lock icon from the
 * list_mode column, and the avatar is loaded or hidden by the constructor's flag.
 */
package com.veldalin.ui.twitter;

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

/**
 * Binds the columns of a lists cursor to the views of a list row.
 */
public class BinderList implements AltCursorAdapter.ViewBinder {
	private final boolean mShowAvatars;
	private float mDensity;
	private final int mPaddingLeft;
	
	public BinderList(final Context context, final boolean showAvatars) {
		mShowAvatars = showAvatars;

		final Resources resources = context.getResources();
		mDensity = resources.getDisplayMetrics().density;
		
		if (mShowAvatars) 
			mPaddingLeft = (int) (66*mDensity + 0.5f);
		else 
			mPaddingLeft = (int) (8*mDensity + 0.5f);
	}
	
	@Override
	public boolean setViewValue(final View view, final Cursor cursor, final int columnIndex) {
		switch (view.getId()) {
			// Name and description share this branch, but each view keeps its own CharArrayBuffer
			// in its tag, so the two texts never overwrite each other.
			case R.id.name:
			case R.id.description:
				view.setPadding(mPaddingLeft, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());

				final TextView tv = (TextView) view;
				CharArrayBuffer nameBuffer = (CharArrayBuffer) view.getTag();
				if (nameBuffer == null) {
					nameBuffer = new CharArrayBuffer(15);
					view.setTag(nameBuffer);
				}
				cursor.copyStringToBuffer(columnIndex, nameBuffer);
				
				final int sizeCopied = nameBuffer.sizeCopied;
				// A copied size of 0 sets empty text, clearing any value a recycled view held.
				tv.setText(nameBuffer.data, 0, sizeCopied);
				
				if (view.getId() == R.id.name) {
					// The list_mode index is looked up on every bind of a name view; a value of 0
					// or less places the lock icon to the right of the name, and a positive value
					// removes it.
					final boolean list_mode = cursor.getInt(cursor.getColumnIndex("list_mode")) > 0;
					tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, list_mode ? 0 : R.drawable.ic_lock, 0);
				}
				break;
			
			case R.id.preview:
				// GONE removes the avatar view from layout when avatars are off, matching the
				// narrower 8 dp padding chosen in the constructor.
				if (mShowAvatars) {
					view.setVisibility(View.VISIBLE);
					final ImageDownloader downloader = ImageDownloader.getInstance();
					downloader.getPicture((ImageView)view, cursor.getString(columnIndex), 48, 48, mDensity, "/Android/data/com.veldalin/cache/avatars/", R.drawable.john_doe_small, 0);
				} else
					view.setVisibility(View.GONE);
				break;
		}

		return true;
	}
	
	@Override
	public int getItemViewType(Cursor cursor, int position) {
		return 0;
	}
}
