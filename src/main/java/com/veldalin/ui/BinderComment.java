/*
 * Binds one comment row's cursor columns into its list-item views: the like count, author avatar,
 * timestamp, author name and message text. The constructor fixes every display choice once (font
 * size, whether avatars show, absolute or relative time) and precomputes a left inset.
 * setViewValue then only reads the cursor and applies these values, switching on the target view's
 * id. The likes, name and content views all get the same inset, so they line up beside the avatar
 * column when it is shown.
 */
package com.veldalin.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldalin.R;
import com.veldalin.data.DB;
import com.veldalin.ui.util.ImageDownloader;
import com.veldalin.util.ui.AltCursorAdapter;

public class BinderComment implements AltCursorAdapter.ViewBinder
{
	private final Context mContext;
	private final int mFontSize;
	private final boolean mShowAvatars;
	private final boolean mShowAbsoluteTime;
	private final CharSequence justNow;
	private final float mDensity;
	private final int mPaddingLeft;

	public BinderComment(Context context, int fontSize, boolean showAvatars, boolean showAbsoluteTime)
	{
		this.mContext = context;
		this.mFontSize = fontSize;

		this.mShowAvatars = showAvatars;
		this.mShowAbsoluteTime = showAbsoluteTime;
		justNow = context.getText(com.veldalin.R.string.just_now);

		Resources res = context.getResources();
		mDensity = res.getDisplayMetrics().density;

        // The inset is converted from dp to pixels with rounding. At density 2.0 with avatars it
        // is (int)(132 + 0.5) = 132 px; without avatars it is (int)(16 + 0.5) = 16 px.
        if (mShowAvatars) {
            mPaddingLeft = (int) (mDensity * 66 + 0.5f);
        } else {
            mPaddingLeft = (int) (mDensity * 8 + 0.5f);
        }
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex)
	{
		switch (view.getId()) {
			case R.id.comment_likes:
                view.setPadding(mPaddingLeft, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
				int likes = cursor.getInt(columnIndex);
				// A zero or negative count hides the view instead of showing "0".
				if (likes > 0) {
					TextView tv = (TextView)view;
                    tv.setText(Integer.toString(likes));
					view.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.GONE);
				}
				break;
			case R.id.comment_author_avatar:
				if (mShowAvatars) {
					view.setVisibility(View.VISIBLE);
					// Avatars are requested at 48x48 with the Facebook account type, a fixed cache
					// folder and a placeholder drawable.
					ImageDownloader.getInstance().getPicture((ImageView) view,
							cursor.getString(columnIndex), 48, 48, mDensity,
							"/Android/data/com.veldalin/cache/avatars/", R.drawable.john_doe_small,
							DB.Accounts.TYPE_FACEBOOK);
				} else {
					view.setVisibility(View.GONE);
				}
				break;
			case R.id.comment_date:
				long time = cursor.getLong(columnIndex);
				CharSequence updated;
				if (mShowAbsoluteTime) {
					updated = DateUtils.formatDateTime(mContext, time, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
				} else {
					long crtTime = System.currentTimeMillis();
					// Anything newer than one minute before now shows the just-now text. For
					// example, a time 30 000 ms old is above the threshold, while one 120 000 ms
					// old goes to the relative span with minute resolution.
					long threshold = crtTime - 60L * 1000L;
					try {
						if (time > threshold) {
							updated = justNow;
						} else {
							updated = DateUtils.getRelativeTimeSpanString(time, crtTime, 60L * 1000L);
						}
					} catch (Exception e){
						updated =  DateUtils.formatDateTime(mContext, time, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
					}
				}
				TextView updatedTV = (TextView)view;
				// The text is only reset when a rebind produces a different string.
				if (!updatedTV.getText().equals(updated)) {
					updatedTV.setText(updated);
				}
				break;
			case R.id.comment_author_name:
				view.setPadding(mPaddingLeft, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());

				TextView nameTV = (TextView)view;
				// The size is only changed when the current value differs from the configured one.
				if (nameTV.getTextSize() != mFontSize) {
					nameTV.setTextSize(mFontSize);
				}
				nameTV.setText(cursor.getString(columnIndex));
				
				break;
			case R.id.comment_content:
				view.setPadding(mPaddingLeft, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());

				TextView messageTV = (TextView)view;
				String message = cursor.getString(columnIndex);
				// Null or empty messages clear the text and leave the size untouched.
				if (TextUtils.isEmpty(message)) {
					messageTV.setText(null);
				} else {
					if (messageTV.getTextSize() != mFontSize) {
						messageTV.setTextSize(mFontSize);
					}
					messageTV.setText(message);
				}
				
				break;
		}
		
		// Every view id, including ids with no matching case, reports true to the adapter.
		return true;
	}

    @Override
    public int getItemViewType(Cursor cursor, int position) {
        return 0;
    }
}
