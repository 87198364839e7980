/*
 * Fills each view of a direct message row from the current cursor row. setViewValue dispatches on
 * the view id to tint the row by message type, style the message text, load or hide the avatar,
 * show the name with an optional lock icon and format the time. The constructor's settings fix the
 * font size, left padding and display choices for the binder's life. Column indexes for type and
 * protected are looked up once and cached, and one Matcher is reused for every message, so all
 * calls share that state.
 */
package com.veldalin.ui.twitter;

import android.content.Context;
import android.content.res.Resources;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldalin.R;
import com.veldalin.data.DB;
import com.veldalin.ui.util.ImageDownloader;
import com.veldalin.util.Utils;
import com.veldalin.util.ui.AltCursorAdapter;

import java.util.regex.Matcher;

/**
 * Binds the columns of a direct message cursor to the views of a message row.
 */
public class BinderDM implements AltCursorAdapter.ViewBinder {

    private final Context mContext;
    private final int mFontSize;
    private final boolean mShowAvatars;
    private final boolean mShowAbsoluteTime;
    private float mDensity;

    private final Matcher mMatcher;
    private final int mPaddingLeft;

    /**
     * -1 means not yet looked up; after the first lookup the same index is reused for every later
     * cursor, so each cursor bound here must keep that column at the same position.
     */
    private int idxType = -1;
    private int idxProtected = -1;
    private final CharSequence justNow;

    public BinderDM(Context context, int fontSize, boolean showAvatars, boolean showAbsoluteTime) {
        mContext = context;
        mFontSize = fontSize;
        mShowAvatars = showAvatars;
        mShowAbsoluteTime = showAbsoluteTime;

        justNow = context.getText(R.string.just_now);

        Resources resources = context.getResources();
        mDensity = resources.getDisplayMetrics().density;

        // Padding is converted from dp to pixels, adding 0.5 before truncation to round: with
        // density 1.5, 64 dp gives 96.5 and so 96 px to clear the avatar, and 8 dp gives 12 px
        // when avatars are hidden.
        if (mShowAvatars) {
            mPaddingLeft = (int) (64 * mDensity + 0.5f);
        } else {
            mPaddingLeft = (int) (8 * mDensity + 0.5f);
        }
        // A single Matcher over the shared pattern is passed to every applyTwitterSpan call
        // instead of one being built per row.
        mMatcher = Utils.BINDER_PATTERN.matcher("");
    }


    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        switch (view.getId()) {
            case R.id.message:
                view.setPadding(mPaddingLeft, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
                View frame = (View) view.getParent();

                idxType = idxType < 0 ? cursor.getColumnIndex("dm_type") : idxType;
                int type = cursor.getInt(idxType);
                // Only a sent message gets the own-message background on the parent frame; any
                // other type, including unknown values, gets the mention background. The
                // background is set on every bind, so a recycled row never keeps the previous
                // row's look.
                switch (type) {
                    case DB.Twitter.DirectMessages.TYPE_SENT: // sent DM
                        frame.setBackgroundResource(R.drawable.light_bkg_twitter_own);
                        break;
                    default:
                        frame.setBackgroundResource(R.drawable.light_bkg_twitter_mention);
                        break;
                }

                TextView tv = (TextView) view;

                if (tv.getTextSize() != mFontSize) {
                    tv.setTextSize(mFontSize);
                }

                Utils.applyTwitterSpan(mContext, tv, cursor.getString(columnIndex), mMatcher, null, null);
                break;

            case R.id.preview:
                if (mShowAvatars) {
                    view.setVisibility(View.VISIBLE);
                    final ImageDownloader downloader = ImageDownloader.getInstance();
                    downloader.getPicture((ImageView)view, cursor.getString(columnIndex), 48, 48, mDensity, "/Android/data/com.veldalin/cache/avatars/", R.drawable.john_doe_small, 0);
                } else {
                    view.setVisibility(View.GONE);
                }
                break;

            case R.id.name:
                view.setPadding(mPaddingLeft, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
                // Each name view keeps its own CharArrayBuffer in its tag, created once with a
                // 15-char initial size, so later binds copy into that buffer instead of creating a
                // new String.
                CharArrayBuffer nameBuffer = (CharArrayBuffer) view.getTag();
                if (nameBuffer == null) {
                    nameBuffer = new CharArrayBuffer(15);
                    view.setTag(nameBuffer);
                }
                cursor.copyStringToBuffer(columnIndex, nameBuffer);
                TextView nameView = (TextView) view;

                if (nameView.getTextSize() != mFontSize) {
                    nameView.setTextSize(mFontSize);
                }

                // When nothing was copied, as for an empty name, the text is cleared so a recycled
                // view drops the old name.
                if (nameBuffer.sizeCopied != 0) {
                    nameView.setText(nameBuffer.data, 0, nameBuffer.sizeCopied); 
                } else {
                    nameView.setText("");
                }

                // A protected value above zero puts the lock at the left of the name; otherwise 0
                // clears that drawable slot.
                idxProtected = idxProtected < 0 ? cursor.getColumnIndex("protected") : idxProtected;
                boolean bProtected = cursor.getInt(idxProtected) > 0;
                nameView.setCompoundDrawablesWithIntrinsicBounds(bProtected ? R.drawable.ic_lock : 0, 0, 0, 0);
                break;

            case R.id.updated:
                final long updated = cursor.getLong(columnIndex);
                CharSequence relativeTime;
                if (mShowAbsoluteTime) {
                    relativeTime = DateUtils.formatDateTime(mContext, updated, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
                } else {
                    final long now = System.currentTimeMillis();
                    final long minute = DateUtils.MINUTE_IN_MILLIS;
                    // With now = 600000 ms the threshold is 540000: an update at 550000, or any
                    // time after now, shows the just-now text, while one at 500000 gets a relative
                    // span with minute resolution.
                    final long threshold = now - minute;

                    try {
                        if (updated > threshold) {
                            relativeTime = justNow;
                        } else {
                            relativeTime = DateUtils.getRelativeTimeSpanString(updated, now, minute);
                        }
                    } catch (Exception e) {
                        // fall back to the absolute date and time
                        relativeTime = DateUtils.formatDateTime(mContext, updated, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
                    }
                }

                final TextView updatedView = (TextView) view;
                // setText is skipped when the formatted time is unchanged.
                if (!updatedView.getText().equals(relativeTime)) {
                    updatedView.setText(relativeTime);
                }
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Every position reports view type 0, so all rows share one layout.
     */
    @Override
    public int getItemViewType(Cursor cursor, int position) {
        return 0;
    }
}
