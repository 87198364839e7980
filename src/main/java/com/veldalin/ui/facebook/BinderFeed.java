/*
 * Fills one feed row's views from the current cursor row: setViewValue is called per bound view,
 * and the switch on the view id decides how that column is shown. Display options, pixel padding
 * and the comment-count words are fixed in the constructor. The indices of the extra columns
 * to_user, link_caption and link_description are looked up on first use and kept in fields.
 * Visibility, padding and text are set again on every bind, so nothing from an earlier row's
 * binding stays visible.
 */
package com.veldalin.ui.facebook;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldalin.R;
import com.veldalin.ui.util.ImageDownloader;
import com.veldalin.util.ui.AltCursorAdapter;

public class BinderFeed implements AltCursorAdapter.ViewBinder {
	
	private final Context mContext;
	private final int mFontSize;
	private final boolean mShowAvatars;
	private final boolean mShowAbsoluteTime;
	private final int mPaddingLeft;
	private final CharSequence justNow;

	private final StringBuilder nameBuilder = new StringBuilder(100);

	private final CharSequence commentsSingular;
	private final CharSequence commentsPlural;
	/**
	 * Column indices stay -1 until the first bind that needs them and are never looked up again,
	 * so one instance assumes every cursor it sees has the same column order.
	 */
	private int idxLinkCaption = -1;
	private int idxLinkDescription = -1;
	private int idxTo = -1;
	private final float mDensity;
	private static final int MAX_PREVIEWS = 2;
	
	private static final String TXT_TO = "to";

	public BinderFeed(Context context, int fontSize, boolean showAvatars, boolean showAbsoluteTime) {
		mContext = context;
		mFontSize = fontSize;
		mShowAvatars = showAvatars;
		mShowAbsoluteTime = showAbsoluteTime;

		justNow = context.getText(R.string.just_now);

		Resources res = context.getResources();
		// Both forms are read once with quantities 1 and 2, and update_comments picks between them
		// by count alone.
		commentsSingular = res.getQuantityString(R.plurals.comments_count, 1);
		commentsPlural = res.getQuantityString(R.plurals.comments_count, 2);

		mDensity = res.getDisplayMetrics().density;
		if (mShowAvatars) {
			// Dips are converted to pixels rounded to nearest, e.g. at density 1.5, 64 * 1.5 + 0.5
			// = 96.5, truncated to 96 px; the wider indent applies only when avatars are shown.
			mPaddingLeft = (int) (64 * mDensity + 0.5f);
		} else {
			// 8 dips padding left
			mPaddingLeft = (int) (8 * mDensity + 0.5f);
		}
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// Every id, including ones no case matches, ends at the final return true.
		switch (view.getId()) {
		case R.id.author_avatar:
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
		case R.id.update_date: {
			long time = cursor.getLong(columnIndex);
			CharSequence updated;
			if (mShowAbsoluteTime) {
				updated = DateUtils.formatDateTime(mContext, time,
						DateUtils.FORMAT_SHOW_TIME |
								DateUtils.FORMAT_SHOW_DATE);
			} else {
				// anything within the last minute is shown as "just now"
				long crtTime = System.currentTimeMillis();
				// Example: a post stamped 30 seconds ago is later than the limit and reads as just
				// now, while one 90 seconds old goes to getRelativeTimeSpanString with minute
				// resolution.
				long recentLimit = crtTime - 60 * 1000L;

				try {
					if (time > recentLimit) {
						updated = justNow;
					} else {
						updated = DateUtils.getRelativeTimeSpanString(time,
								crtTime, 60 * 1000L);
					}
				} catch (Exception e) {
					// If relative formatting throws, the row falls back to the same absolute date
					// and time used in absolute mode.
					updated = DateUtils.formatDateTime(mContext, time,
							DateUtils.FORMAT_SHOW_TIME |
									DateUtils.FORMAT_SHOW_DATE);
				}
			}

			TextView updatedTV = (TextView) view;
			// Text is only replaced when the formatted value differs from what the view already
			// shows.
			if (!updatedTV.getText().equals(updated)) {
				updatedTV.setText(updated);
			}
		}
			break;
		case R.id.like_icon:
			view.setVisibility(cursor.getInt(columnIndex) > 0 ? View.VISIBLE
					: View.GONE);
			break;
		case R.id.author_name:
			view.setPadding(mPaddingLeft, view.getPaddingTop(),
					view.getPaddingRight(), view.getPaddingBottom());
			// One builder is shared by all rows, so it must be cleared before each name is built.
			nameBuilder.setLength(0);

			String from = cursor.getString(columnIndex);

			// get "to_user"
			idxTo = idxTo < 0 ? cursor.getColumnIndex("to_user") : idxTo;
			String to = cursor.getString(idxTo);
			// A second line naming the recipient is added only when to_user is set and differs
			// from the author ignoring case, e.g. "Ann" to "Bob" gives "Ann\nto Bob", while "Ann"
			// to "ann" gives just "Ann".
			if (!TextUtils.isEmpty(to) && !from.equalsIgnoreCase(to)) {
				// use a new line and "to"
				nameBuilder.append(from).append('\n').append(TXT_TO).append(' ')
						.append(to);
			} else {
				// just append what we got
				nameBuilder.append(from);
			}

			TextView nameTV = (TextView) view;
			if (nameTV.getTextSize() != mFontSize) {
				nameTV.setTextSize(mFontSize);
			}

			nameTV.setText(nameBuilder);
			break;
		case R.id.update_content: {
			view.setPadding(mPaddingLeft, view.getPaddingTop(),
					view.getPaddingRight(), view.getPaddingBottom());
			TextView messageTV = (TextView) view;
			String message = cursor.getString(columnIndex);
			if (TextUtils.isEmpty(message)) {
				// An empty or null message clears the text, so the previous content of this view
				// is not left behind.
				messageTV.setText(null);
			} else {
				if (messageTV.getTextSize() != mFontSize) {
					messageTV.setTextSize(mFontSize);
				}
				messageTV.setText(message);
			}
		}
			break;
		case R.id.attach_articles: {
			view.setPadding(mPaddingLeft, view.getPaddingTop(),
					view.getPaddingRight(), view.getPaddingBottom());
			idxLinkCaption = idxLinkCaption < 0 ? cursor
					.getColumnIndex("link_caption") : idxLinkCaption;
			idxLinkDescription = idxLinkDescription < 0 ? cursor
					.getColumnIndex("link_description") : idxLinkDescription;

			// hide text views
			ViewGroup tGroup = (ViewGroup) view;
			// Both text children are hidden first; each is shown again only if its columns have
			// content, so a row without link data shows neither.
			tGroup.getChildAt(0).setVisibility(View.GONE);
			tGroup.getChildAt(1).setVisibility(View.GONE);
			String name = cursor.getString(columnIndex);
			if (!TextUtils.isEmpty(name)) {
				StringBuilder linkName = new StringBuilder(100);
				linkName.append(name);
				// The caption goes under the link name, e.g. name "Article" and caption "site"
				// give "Article\nsite" in child 0.
				String caption = cursor.getString(idxLinkCaption);
				if (!TextUtils.isEmpty(caption)) {
					linkName.append('\n').append(caption);
				}

				TextView tView = (TextView) tGroup.getChildAt(0);
				tView.setText(linkName);
				tView.setVisibility(View.VISIBLE);
			}
			String linkDescription = cursor.getString(idxLinkDescription);
			if (!TextUtils.isEmpty(linkDescription)) {
				TextView tView = (TextView) tGroup.getChildAt(1);
				tView.setText(linkDescription);
				tView.setVisibility(View.VISIBLE);
			}
		}
			break;
		case R.id.attach_previews_facebook: {
			view.setPadding(mPaddingLeft, view.getPaddingTop(),
					view.getPaddingRight(), view.getPaddingBottom());

			ViewGroup pGroup = (ViewGroup) view;
			// Children 0 and 1 are the preview images and child 2 is the indicator shown when
			// there are more images than previews.
			ImageView[] iView = new ImageView[MAX_PREVIEWS];
			int i;
			for (i = 0; i < MAX_PREVIEWS; i++) {
				iView[i] = (ImageView) pGroup.getChildAt(i);
			}
			
			String url = cursor.getString(columnIndex);
			if (TextUtils.isEmpty(url)) {
				// hide the "count" since there are no images and exit
				pGroup.getChildAt(2).setVisibility(View.GONE);

				// hide image views and cancel any tasks assigned
				for (i = 0; i < MAX_PREVIEWS; i++) {
					iView[i].setVisibility(View.GONE);
					ImageDownloader.cancelPotentialDownload(null, iView[i]);
				}
			} else {
				view.setVisibility(View.VISIBLE);

				// The column holds space-separated URLs, e.g. "a b c" gives three, of which the
				// first two are loaded and child 2 is shown since 3 > 2; "a" gives one, so child 1
				// and child 2 are hidden.
				String imgUrl[] = TextUtils.split(url, " ");
				final int imgCount = imgUrl.length;
				// download image previews and show them
				for (i = 0; i < imgCount && i != MAX_PREVIEWS; i++) {
					iView[i].setVisibility(View.VISIBLE);
					ImageDownloader.getInstance().getPicture(
							iView[i],
							imgUrl[i],
							60, 60,
							mDensity,
							"/Android/data/com.veldalin/cache/",
							R.drawable.ic_attachment_image,
							ImageDownloader.TYPE_FACEBOOK_PREVIEW);
				}

				View tvMore = pGroup.getChildAt(2);
				// adjust the "count" visibility
				if (imgCount > MAX_PREVIEWS) {
					tvMore.setVisibility(View.VISIBLE);
				} else {
					tvMore.setVisibility(View.GONE);
					
					// hide additional leftover views
					for (i = imgCount; i < MAX_PREVIEWS; i++) {
						iView[i].setVisibility(View.GONE);
						ImageDownloader.cancelPotentialDownload(null, iView[i]);
					}
				}
			}
		}
			break;
		case R.id.update_comments: {
			int commentsCount = cursor.getInt(columnIndex);
			// Example: 1 gives "1 " plus the singular word, 3 gives "3 " plus the plural word;
			// zero or a negative count hides the view.
			if (commentsCount > 0) {
				StringBuilder sb = new StringBuilder(20);
				sb.append(commentsCount).append(' ');
				if (commentsCount > 1) {
					sb.append(commentsPlural);
				} else {
					sb.append(commentsSingular);
				}

				TextView tv = (TextView) view;
				tv.setText(sb);
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
		}
			break;
		case R.id.update_likes: {
			View parent = (View) view.getParent();
			// The indent is applied to the parent of the likes view, not to the view itself.
			parent.setPadding(mPaddingLeft, parent.getPaddingTop(),
					parent.getPaddingRight(), parent.getPaddingBottom());
			
			int likesCount = cursor.getInt(columnIndex);
			if (likesCount > 0) {
				StringBuilder sb = new StringBuilder(20);
				// The count is passed both as the quantity that picks the plural form and as its
				// format argument.
				sb.append(
						view.getResources().getQuantityString(
								R.plurals.likes_count,
								likesCount,
								likesCount));

				TextView tv = (TextView) view;
				tv.setText(sb);
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}

		}
			break;

		}

		return true;
	}

	@Override
	public int getItemViewType(Cursor cursor, int position) {
		// Every row uses the single view type 0.
		return 0;
	}

}
