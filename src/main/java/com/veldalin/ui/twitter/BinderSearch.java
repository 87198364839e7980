/*
 * Fills the views of one search-result row from a cursor, choosing the work by the view's id:
 * avatar image, name, timestamp with a geo marker, message text, and attachment thumbnails with a
 * 'more' indicator. The message case runs the text through Utils.applyTwitterSpan and stores the
 * returned preview list as the tag of the row's attach_previews view. The attach_previews case
 * then reads that tag, so which previews it shows depends on the message having been bound first.
 * Column indexes for latitude, longitude and media are looked up lazily and cached in fields, and
 * one Matcher is reused for every message.
 */
package com.veldalin.ui.twitter;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldalin.R;
import com.veldalin.ui.util.ImageDownloader;
import com.veldalin.util.Utils;
import com.veldalin.util.ui.AltCursorAdapter;

import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * Binds search cursor rows (avatar, name, time, message and attachment previews) to their views.
 */

public class BinderSearch implements AltCursorAdapter.ViewBinder {

    private final int mFontSize;
    private final Context mContext;
    /**
     * Created over an empty string and handed to applyTwitterSpan on each message bind, so a
     * single matcher is shared across all rows.
     */
    private final Matcher mMatcher;
    private final boolean mPreviewPics;
    private final boolean mShowAvatars;

    private final float mDensity;
    /**
     * Left padding for name, message and previews; the wider value leaves room for the avatar when
     * avatars are shown.
     */
    private final int mPaddingLeft;

    private final CharSequence justNow;

    private final boolean mShowAbsoluteTime;

	/**
	 * Cursor column indexes, -1 until first looked up; a lookup that finds no column leaves -1, so
	 * it is retried on the next bind.
	 */
	private int idxLat = -1;
	private int idxLon = -1;
	private int idxMedia = -1;
	
	private String mAccountId;
    /**
     * Count of thumbnail ImageViews at the start of the attach_previews group; the child at this
     * index is the 'more' indicator.
     */
    private static final int MAX_PREVIEWS = 2;

    public BinderSearch(Context c, int fontSize, boolean previewPics, boolean showAvatars, boolean showAbsoluteTime) {
        super();
        mContext = c;
        mFontSize = fontSize;
        mPreviewPics = previewPics;
        mShowAvatars = showAvatars;
        mShowAbsoluteTime = showAbsoluteTime;

        justNow = c.getText(R.string.just_now);
        mDensity = c.getResources().getDisplayMetrics().density;
        if (mShowAvatars) {
            // Converts dp to pixels with rounding: at density 1.5, 64dp gives 96.5, truncated to
            // 96 px, and 8dp gives 12 px.
            mPaddingLeft = (int) (64 * mDensity + 0.5f);
        } else {
            mPaddingLeft = (int) (8 * mDensity + 0.5f);
        }

        mMatcher = Utils.BINDER_PATTERN.matcher("");

    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

        int viewId = view.getId();

        switch (viewId) {
            default: {
                break;
            }

            case R.id.preview: {
                if (mShowAvatars) {
                    view.setVisibility(View.VISIBLE);
                    // Loads the avatar URL from this column as a 48x48 image, with the small
                    // placeholder drawable until it arrives.
                    ImageDownloader.getInstance().getPicture((ImageView) view,
                            cursor.getString(columnIndex), 48, 48, mDensity, "/Android/data/com.veldalin/cache/avatars/", R.drawable.john_doe_small, 0);
                } else {
                    view.setVisibility(View.GONE);
                }
            }
            break;

            case R.id.name: {
                view.setPadding(mPaddingLeft, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
                // The buffer is kept as the view's tag so rebinding a recycled row reuses it
                // instead of allocating a String; copyStringToBuffer grows it past the initial 15
                // chars when needed.
                CharArrayBuffer strBuffer = (CharArrayBuffer)view.getTag();
                if (strBuffer == null) {
                    strBuffer = new CharArrayBuffer(15);
                    view.setTag(strBuffer);
                }

                cursor.copyStringToBuffer(columnIndex, strBuffer);
                TextView nameTV = (TextView)view;
                // Calls setTextSize only when the size differs, so a matching view is not
                // re-measured on every bind.
                if (nameTV.getTextSize() != mFontSize) {
                    nameTV.setTextSize(mFontSize);
                }
                
                final int len = strBuffer.sizeCopied;
                // A null or empty name copies 0 chars, and the text is cleared.
                if (len != 0) {
                    nameTV.setText(strBuffer.data, 0, len);
                } else {
                    nameTV.setText("");
                }

            } break;
            case R.id.updated: {
            	long time = cursor.getLong(columnIndex);
                CharSequence updated;
                
                if (mShowAbsoluteTime) {
                	updated = DateUtils.formatDateTime(mContext, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
                } else {
            		final long crtTime = System.currentTimeMillis();
            		final long crtTimeMinus1 = crtTime - 60000L;
                    try { // avoids some force close, because of bad time
                        // Anything newer than one minute ago, future times included, shows as
                        // 'just now': with now at 1,000,000 ms, a time of 950,000 exceeds 940,000.
                        // Older times get a relative span rounded to minutes.
                        if (time > crtTimeMinus1) {
                            updated = justNow;
                        } else {
                            updated = DateUtils.getRelativeTimeSpanString(time, crtTime, DateUtils.MINUTE_IN_MILLIS);
                        }
                    } catch (Exception e) {
                        // If relative formatting throws, the absolute date and time are shown
                        // instead.
                        updated = DateUtils.formatDateTime(mContext, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
                    }
                }

                TextView updatedTV = (TextView)view;
                // Skips setText when the text is unchanged.
                if (!updatedTV.getText().equals(updated)) {
					updatedTV.setText(updated);
				}

                // determine drawable
            	idxLat = idxLat < 0 ? cursor.getColumnIndex("geo_latitude") : idxLat;
            	idxLon = idxLon < 0 ? cursor.getColumnIndex("geo_longitude") : idxLon;
            	// The geo icon appears unless both coordinates are exactly 0, so a location at 0,0
            	// counts as none.
            	int dr = (cursor.getDouble(idxLat) == 0 && cursor.getDouble(idxLon) == 0)
            					? 0 : R.drawable.ic_geo;
				updatedTV.setCompoundDrawablesWithIntrinsicBounds(dr, 0, 0, 0);

            } break;

            case R.id.message: {
                view.setPadding(mPaddingLeft, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());

                View parentView = (View)view.getParent();
                // The background is set on each bind because the parent row may be recycled.
                parentView.setBackgroundResource(R.drawable.light_bkg_list_item);
                
                TextView messageTV = (TextView)view;
                if (messageTV.getTextSize() != mFontSize) {
                    messageTV.setTextSize(mFontSize);
				}
                
                // Look for preview children
                View attachedChildren = parentView.findViewById(R.id.attach_previews);
                // Only layouts that contain an attach_previews view get spans applied here; the
                // returned preview list reaches that view as its tag.
                if (attachedChildren != null) {
                    idxMedia = idxMedia < 0 ? cursor.getColumnIndex("media") : idxMedia;
                    ArrayList<CharSequence> mPreviews = Utils.applyTwitterSpan(mContext, messageTV,
                            cursor.getString(columnIndex), mMatcher, idxMedia < 0 ? null : cursor.getString(idxMedia), this.mAccountId);
                    attachedChildren.setTag(mPreviews);
                }
                
            } break;

            case R.id.attach_previews: {
                view.setPadding(mPaddingLeft, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());

                ArrayList<CharSequence> mPreviews;
                ViewGroup pGroup = (ViewGroup)view;

                // Get ImageView childs
                ImageView iView[] = new ImageView[2];
                for (int i = 0; i < MAX_PREVIEWS; i++) {
                    iView[i] = (ImageView) pGroup.getChildAt(i);
                }

                // With preview pictures off, the group is hidden and pending downloads on both
                // thumbnails are cancelled.
                if (!mPreviewPics) {
                    view.setVisibility(View.GONE);
                    // Cancel all previous attached requests
                    for (int i = 0; i < MAX_PREVIEWS; i++) {
                        ImageDownloader.cancelPotentialDownload(null, iView[i]);
                    }
                    break;
                }
                
                if (view.getTag() == null) {
                    mPreviews = null;
                } else {
                    mPreviews = (ArrayList<CharSequence>) view.getTag();
                }
                
                // Get content of the MAX_PREVIEWS groupViews
                if (mPreviews == null || mPreviews.isEmpty()) {
                    view.setVisibility(View.GONE);
                    // Cancel all previous attached requests
                    for (int i = 0; i < MAX_PREVIEWS; i++) {
                        ImageDownloader.cancelPotentialDownload(null, iView[i]);
                    }
                } else {
                    view.setVisibility(View.VISIBLE);
                    int displayedImgs = 0;
                    int crtImg = 0;
                    int previewsCount = mPreviews.size();

                    // Fills thumbnails in order. With 3 previews, iView[0] and iView[1] are shown.
                    // The third pass sees displayedImgs == 2, bumps it to 3 and stops, which turns
                    // on the 'more' indicator. With 1 preview the loop ends at displayedImgs 1.
                    while (crtImg < previewsCount && displayedImgs <= MAX_PREVIEWS) {
                        if (displayedImgs == MAX_PREVIEWS) {
                            displayedImgs++;
                            break;
                        } else {
                            iView[crtImg].setVisibility(View.VISIBLE);
                            ImageDownloader.getInstance().getPicture(iView[crtImg], mPreviews.get(crtImg).toString(), 60, 60, mDensity,
                                    "/Android/data/com.veldalin/cache/", R.drawable.ic_attachment_image,
                                    ImageDownloader.TYPE_PREVIEW);
                        }
                        crtImg++;
                        displayedImgs++;
                    }

                    // Show the 'more' indicator
                    View tvMore = pGroup.getChildAt(MAX_PREVIEWS);
                    if (displayedImgs > MAX_PREVIEWS) {
                        tvMore.setVisibility(View.VISIBLE);
                    } else {
                        tvMore.setVisibility(View.GONE);
                        // Cancel previous attaches on non-used ImageViews
                        for (int i = previewsCount; i < MAX_PREVIEWS; i++) {
                            iView[i].setVisibility(View.GONE);
                            ImageDownloader.cancelPotentialDownload(null, iView[i]);
                        }
                    }
                } 
                break;
            }
        }

        return true;
    }

    @Override
    public int getItemViewType(Cursor cursor, int position) {
        // Every row uses the same single view type.
        return 0;
    }

}
