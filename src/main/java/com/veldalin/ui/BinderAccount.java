/*
 * Fills one account row for AltCursorAdapter, choosing what to do by the target view's id: avatar,
 * service overlay icon, default marker, full name and handle. Besides the bound column it reads
 * the "type" and "_id" columns of the current row directly. It returns true for every view so the
 * adapter never applies its own binding, and one StringBuilder is reused across binds.
 */
package com.veldalin.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldalin.R;
import com.veldalin.data.DB;
import com.veldalin.ui.util.ImageDownloader;
import com.veldalin.util.ui.AltCursorAdapter;

public class BinderAccount implements AltCursorAdapter.ViewBinder {

    /**
     * Screen density passed to ImageDownloader together with the 48x48 avatar size.
     */
    private final float mDensity;

    public BinderAccount(Context context) {
        Resources res = context.getResources();
        mDensity = res.getDisplayMetrics().density;
    }

    private static final char atPrefix = '@';
    /**
     * Reused for every handle; cleared at the start of each bind instead of allocating a new
     * string.
     */
    private final StringBuilder screenName = new StringBuilder(64);

    @Override
    public int getItemViewType(Cursor cursor, int position) {
        return 0;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        switch (view.getId()) {
            case R.id.preview:
                String avatarUrl = cursor.getString(columnIndex);
                ImageView imgView = (ImageView) view;
                // service type: 0 twitter, 4 facebook, 6 mixed
                final int serviceType = cursor.getInt(cursor.getColumnIndex("type"));
                // The aggregate type always gets a fixed icon. The graph service type builds its
                // picture URL from _id after dropping its first two characters (e.g. "xx12345"
                // gives user id "12345"). Other types download the stored URL, and an empty URL
                // shows the placeholder.
                if (!TextUtils.isEmpty(avatarUrl) || serviceType == DB.Accounts.TYPE_FACEBOOK
                        || serviceType == DB.Accounts.TYPE_AGGREGATE) {
                    if (serviceType == DB.Accounts.TYPE_AGGREGATE) {
                        imgView.setImageResource(R.drawable.ic_mixed_full);
                    } else {
                        if (serviceType == DB.Accounts.TYPE_FACEBOOK) {
                            String userId = cursor.getString(cursor.getColumnIndex("_id")).substring(2);
                            avatarUrl = "https://graph.facebook.com/" + userId + "/picture";
                        }
                        ImageDownloader.getInstance().getPicture(imgView,
                                avatarUrl, 48 , 48,
                                mDensity,
                                "/Android/data/com.veldalin/cache/avatars/",
                                R.drawable.john_doe_small, serviceType);
                    }
                } else {
                    imgView.setImageResource(R.drawable.john_doe_small);
                }
                return true;

            case R.id.account_overlay:
                ImageView iView = (ImageView) view;
                iView.setVisibility(View.VISIBLE);
                // The overlay is shown only for the two service types; any other type hides it as
                // INVISIBLE, which keeps its layout space.
                switch(cursor.getInt(columnIndex)) {
                    case DB.Accounts.TYPE_TWITTER:
                        iView.setImageResource(R.drawable.ic_service_twitter_small);
                        break;
                    case DB.Accounts.TYPE_FACEBOOK:
                        iView.setImageResource(R.drawable.ic_service_facebook_small);
                        break;
                    default:
                        iView.setVisibility(View.INVISIBLE);
                }
                return true;
            case R.id.default_icon:
                // The default marker is visible when the column value is positive.
                if (cursor.getInt(columnIndex) > 0) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.account_fullname:
                final TextView nameTV = (TextView) view;
                // The buffer is cached in the view tag to avoid a String for each bind. The 20 is
                // only the starting size, since copyStringToBuffer grows it. When the copied name
                // is empty the text is cleared, so a recycled view drops its previous text.
                CharArrayBuffer nameCache = ((CharArrayBuffer) view.getTag());
                if (nameCache == null) {
                    nameCache = new CharArrayBuffer(20);
                    view.setTag(nameCache);
                }
                cursor.copyStringToBuffer(columnIndex, nameCache);
                int nameSize = nameCache.sizeCopied;
                if (nameSize != 0) {
                    nameTV.setText(nameCache.data, 0, nameSize);
                } else {
                    nameTV.setText("");
                }
                break;
            case  R.id.account_name:
                screenName.setLength(0);
                // The graph service type shows a fixed label and the aggregate type shows a string
                // resource and returns early. Every other type shows "@" plus the column, e.g.
                // "@name", so the builder is never empty when the length check runs.
                switch (cursor.getInt(cursor.getColumnIndex("type"))) {
                    case  DB.Accounts.TYPE_FACEBOOK:
                        screenName.append("Facebook");
                        break;
                    case DB.Accounts.TYPE_AGGREGATE:
                        ((TextView) view).setText(R.string.common_columns);
                        return true;
                    default:
                        screenName.append(atPrefix).append(cursor.getString(columnIndex));
                        break;
                }
                if (screenName.length() > 0) {
                    ((TextView) view).setText(screenName);
                }
                return true;
        }
        // Returns true for unmatched view ids as well, so no view ever gets default binding.
        return true;
    }
}
