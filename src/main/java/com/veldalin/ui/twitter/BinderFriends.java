/*
 * Fills a friend row from a friends cursor, dispatching on view id to show the name, an @-prefixed
 * screen name, the avatar when enabled and a protected marker. Avatar visibility and left padding
 * are fixed when the binder is built.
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
 * Binds the columns of a friends cursor to the views of a user row.
 */
public class BinderFriends implements AltCursorAdapter.ViewBinder {
	private final boolean mShowAvatars;
	private float mDensity;
	private final int mPaddingLeft;

	public BinderFriends(final Context context, final boolean showAvatars) {
		mShowAvatars = showAvatars;

		final Resources resources = context.getResources();
		mDensity = resources.getDisplayMetrics().density;
		
		// 66 dp clears the avatar, 8 dp is used without it; with density 2.0 these round to 132 px
		// and 16 px.
		if (mShowAvatars)   
			mPaddingLeft = (int) (66*mDensity + 0.5f);
		else 
			mPaddingLeft = (int) (8*mDensity + 0.5f);
	}

		
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		switch (view.getId()) {
		case R.id.name:
			view.setPadding(mPaddingLeft, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
			TextView tv = (TextView) view;
			
			// The name buffer lives in the view's tag with a 30-char initial size and is reused on
			// each bind of that view.
			CharArrayBuffer nameBuffer = (CharArrayBuffer) view.getTag();
			if (nameBuffer == null) {
				nameBuffer = new CharArrayBuffer(30);
				view.setTag(nameBuffer);
			}
				
			cursor.copyStringToBuffer(columnIndex, nameBuffer);

			if (nameBuffer.sizeCopied != 0) {
				tv.setText(nameBuffer.data, 0, nameBuffer.sizeCopied); 
			} else {
				tv.setText("");
			}
			break;
		
		case R.id.screen_name:
			view.setPadding(mPaddingLeft, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
			// atPrefix is one static builder shared by all instances; deleting from index 1 keeps
			// only the leading "@", so a screen name "alice" becomes "@alice".
			final StringBuilder sb = atPrefix;
			sb.delete(1, sb.length());
			sb.append(cursor.getString(columnIndex));
			((TextView)view).setText(sb);
			break;
	
		case R.id.preview:
			if (mShowAvatars) {
				view.setVisibility(View.VISIBLE);
				final ImageDownloader downloader = ImageDownloader.getInstance();
				downloader.getPicture((ImageView)view, cursor.getString(columnIndex), 48, 48, mDensity, "/Android/data/com.veldalin/cache/avatars/", R.drawable.john_doe_small, 0);
			} else
				view.setVisibility(View.GONE);
			break;
			
		case R.id.friend_protected:
			// INVISIBLE, unlike GONE, keeps the marker's space, so row layout stays the same
			// whether or not the user is protected.
			view.setVisibility(cursor.getInt(columnIndex) > 0 ? View.VISIBLE : View.INVISIBLE);
			break;
		
		default:
			break;
		}
		return true;
	}
	
	@Override
	public int getItemViewType(Cursor cursor, int position) {
		return 0;
	}
	
	private static final StringBuilder atPrefix = new StringBuilder("@");
}
