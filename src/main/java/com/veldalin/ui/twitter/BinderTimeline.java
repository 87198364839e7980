/*
 * Binds one timeline row at a time, mapping each cursor column onto its child view by the view's
 * id so that text, icons, backgrounds, padding and image previews match that row. The constructor
 * reads display density, account type and localized strings once and derives the shared left
 * padding that most branches apply. Column indexes for companion columns are looked up on first
 * use and cached in fields, so one binder expects the same column layout from every cursor it
 * sees. The message branch stores the parsed preview list as a tag on the sibling attach_previews
 * view, and the attach_previews branch reads that tag back. getItemViewType picks one of three
 * layouts per row from the account type, the screen name and the timeline value.
 */
package com.veldalin.ui.twitter;

import android.content.Context;
import android.content.res.Resources;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldalin.R;
import com.veldalin.core.AccountManager;
import com.veldalin.data.DB;
import com.veldalin.ui.util.ImageDownloader;
import com.veldalin.util.Utils;
import com.veldalin.util.ui.AltCursorAdapter;

import java.util.ArrayList;
import java.util.regex.Matcher;

public class BinderTimeline implements AltCursorAdapter.ViewBinder {
    
    /**
     * Number of preview ImageViews filled per row; the child at this index in a preview group is
     * the "more" indicator, so each such group needs at least MAX_PREVIEWS + 1 children.
     */
    private static final int MAX_PREVIEWS = 2;

    /**
     * Word placed between sender and recipient in the author line, e.g. "alice\nto bob".
     */
    private static final String TXT_TO = "to";
    
    /**
     * Target text size; the name, author, content and message branches only call setTextSize when
     * the view's current size differs from this value.
     */
    private final int mFontSize;
    private final boolean mPreviewPics;
    private final boolean mShowAvatars;
    private final boolean mShowAbsoluteTime;

    /**
     * Localized strings are read once here so that binding a row does no resource lookups.
     */
    private final Context mContext;
    private final CharSequence justNow;
    private final CharSequence rtBy;
    private final CharSequence me;
    private final CharSequence peopleSingular;
    private final CharSequence peoplePlural;
    private final CharSequence othersSingular;
    private final CharSequence othersPlural;
    private final CharSequence commentsSingular;
    private final CharSequence commentsPlural;

    private final float mDensity;

    /**
     * Left padding in pixels that the text and preview branches apply, so their content lines up
     * beside the avatar column or the screen edge.
     */
    private final int mPaddingLeft;

    /**
     * Created once over an empty string and handed to Utils.applyTwitterSpan for each message, so
     * every message branch call shares this one matcher instance.
     */
    private final Matcher mMatcher;

    /**
     * Reused buffer for the author line; it is cleared at the start of each author_name bind.
     */
    private final StringBuilder nameBuilder = new StringBuilder(100);
    
    /**
     * Cached column indexes; -1 means not yet looked up, and after the first lookup the value is
     * reused for all later rows and cursors.
     */
    private int idxLinkCaption = -1;
    private int idxLinkDescription = -1;
    private int idxTo = -1;
    private int idxLat = -1;
    private int idxLon = -1;
    private int idxType = -1;
    private int idxProtected = -1;
    private int idxRtByUserName = -1;
    private int idxRtCount = -1;
    private int idxTimelineType = -1;
    private int idxScreenName = -1;
    private int idxAccountId = -1;
    private int idxMedia = -1;
    
    public BinderTimeline(Context context, int fontSize, boolean previewPics, boolean showAvatars,
            boolean showAbsoluteTime) {
        mContext = context;
        mFontSize = fontSize;
        mPreviewPics = previewPics;
        mShowAvatars = showAvatars;
        mShowAbsoluteTime = showAbsoluteTime; 

        justNow = context.getText(R.string.just_now);
        rtBy = context.getText(R.string.tweet_retweeted_by);
        me = context.getText(R.string.me);
        Resources res = context.getResources();
        peopleSingular = res.getQuantityText(R.plurals.people, 1);
        peoplePlural = res.getQuantityText(R.plurals.people, 2);
        othersSingular = res.getQuantityText(R.plurals.others, 1);
        othersPlural = res.getQuantityText(R.plurals.others, 2);
        commentsSingular = res.getQuantityString(R.plurals.comments_count, 1);
        commentsPlural = res.getQuantityString(R.plurals.comments_count, 2);

        mDensity = res.getDisplayMetrics().density;

        // dp to px with rounding: at density 1.5 the avatar case gives 64 * 1.5 + 0.5 = 96.5,
        // truncated to 96 px.
        if (mShowAvatars) {
            // leave room for the avatar
            mPaddingLeft = (int) (64f * mDensity + 0.5f);
        } else {
            int paddingLeft = 8;
            // Without avatars the aggregate account type gets a wider margin: 20 dp instead of 8
            // dp, so at density 2.0 that is 20 * 2.0 + 0.5 = 40.5, stored as 40 px.
            if (AccountManager.getType(AccountManager.getCurrentAccountId())
                    == DB.Accounts.TYPE_AGGREGATE) {
                paddingLeft = 20;
            }

            mPaddingLeft = (int) (paddingLeft * mDensity + 0.5f);
        }
        // The matcher starts on an empty input and is reset onto each message text by the code it
        // is passed to.
        mMatcher = Utils.BINDER_PATTERN.matcher("");
    }

    /**
     * Dispatches on the view id and binds the current cursor row into that view; it returns true
     * for every id, including ids that no case handles.
     */
    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

        switch (view.getId()) {
            case R.id.updated: {
                // Timestamp in milliseconds, the unit System.currentTimeMillis and DateUtils work
                // in.
                long time = cursor.getLong(columnIndex);

                CharSequence updated = null;
                if (mShowAbsoluteTime) {
                    updated = DateUtils.formatDateTime(mContext, time, DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_TIME);
                } else {
                    // Relative mode: anything newer than one minute ago shows the fixed "just now"
                    // text, e.g. a time 30 s ago; a time 5 min ago goes through
                    // getRelativeTimeSpanString with minute resolution.
                    long crtTime = System.currentTimeMillis();
                    long threshold = crtTime - DateUtils.MINUTE_IN_MILLIS;
                    try {
                        if (time > threshold) {
                            updated = justNow;
                        } else {
                            updated = DateUtils.getRelativeTimeSpanString(time, crtTime,
                                    DateUtils.MINUTE_IN_MILLIS);
                        }
                    } catch (Exception e) {
                        // If relative formatting throws, the row falls back to the same absolute
                        // date and time used in absolute mode, so the field is never left blank.
                        updated = DateUtils.formatDateTime(mContext, time, DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_SHOW_TIME);
                    }
                }

                TextView updatedTV = (TextView) view;
                // setText is skipped when the text already matches, so rebinding an unchanged row
                // does not reset the view.
                if (!updatedTV.getText().equals(updated)) {
                    updatedTV.setText(updated);
                }

                // draw a marker to indicate that the tweet was geotagged
                idxLat = idxLat < 0 ? cursor.getColumnIndex("latitude") : idxLat;
                idxLon = idxLon < 0 ? cursor.getColumnIndex("longitude") : idxLon;
                // The marker is hidden only when latitude and longitude are both exactly 0; any
                // other pair, even with one coordinate at 0, shows the geo icon.
                updatedTV.setCompoundDrawablesWithIntrinsicBounds(cursor.getDouble(idxLat) == 0
                        && cursor.getDouble(idxLon) == 0 ? 0 : R.drawable.ic_geo, 0, 0, 0);
                break;
            }

            case R.id.preview: {
                // The image view is shown again when avatars are on because a recycled row may
                // have been hidden before.
                if (mShowAvatars) {
                    view.setVisibility(View.VISIBLE);
                    ImageDownloader.getInstance().getPicture((ImageView) view,
                            cursor.getString(columnIndex), 48, 48, mDensity,
                            "/Android/data/com.veldalin/cache/avatars/",
                            R.drawable.john_doe_small, 0);
                } else {
                    view.setVisibility(View.GONE);
                }
                break;
            }

            case R.id.name: {
                // set padding according to avatar size
                view.setPadding(mPaddingLeft, view.getPaddingTop(), view.getPaddingRight(),
                        view.getPaddingBottom());

                // A CharArrayBuffer kept on the view's tag is reused across binds, so copying the
                // name does not allocate a new String for each row; copyStringToBuffer enlarges
                // its array when a name is longer than 15 chars.
                CharArrayBuffer nameCache = (CharArrayBuffer) view.getTag();
                if (nameCache == null) {
                    nameCache = new CharArrayBuffer(15);
                    view.setTag(nameCache);
                }
                cursor.copyStringToBuffer(columnIndex, nameCache);
                TextView nameTV = (TextView) view;
                if (nameTV.getTextSize() != mFontSize) {
                    nameTV.setTextSize(mFontSize);
                }
                int nameSize = nameCache.sizeCopied;
                // sizeCopied of 0 means an empty or null name, which clears the text instead of
                // showing stale characters from the reused buffer.
                if (nameSize != 0) {
                    nameTV.setText(nameCache.data, 0, nameSize);
                } else {
                    nameTV.setText("");
                }
                // see if the user is protected
                idxProtected = idxProtected < 0 ? cursor.getColumnIndex("protected")
                        : idxProtected;
                // The lock icon appears for any positive protected value; 0 removes the icon so a
                // recycled row does not keep it.
                nameTV.setCompoundDrawablesWithIntrinsicBounds(
                        cursor.getInt(idxProtected) > 0 ? R.drawable.ic_lock : 0, 0, 0, 0);
                break;
            }

            case R.id.author_name: {
                // set padding according to avatar size
                view.setPadding(mPaddingLeft, view.getPaddingTop(), view.getPaddingRight(),
                        view.getPaddingBottom());

                nameBuilder.setLength(0);
                String from = cursor.getString(columnIndex);
                idxTo = idxTo < 0 ? cursor.getColumnIndex("to_user") : idxTo;
                String to = cursor.getString(idxTo);
                // Only the sender is shown when the recipient is empty or is the same user
                // ignoring case; otherwise "to" and the recipient go on a second line, e.g.
                // "alice" and "bob" become "alice\nto bob".
                if (TextUtils.isEmpty(to) || from.equalsIgnoreCase(to)) {
                    nameBuilder.append(from);
                } else {
                    nameBuilder.append(from).append('\n').append(TXT_TO).append(' ').append(to);
                }
                
                TextView authorNameTV = (TextView) view;
                if (authorNameTV.getTextSize() != mFontSize) {
                    authorNameTV.setTextSize(mFontSize);
                }
                authorNameTV.setText(nameBuilder);
                break;
            }
                
            case R.id.update_content: {
                // set padding according to avatar size
                view.setPadding(mPaddingLeft, view.getPaddingTop(), view.getPaddingRight(),
                        view.getPaddingBottom());
                
                // Resets the parent row to the plain list background, since a recycled row may
                // carry a mention or own-tweet background from the message branch.
                View vParent = (View) view.getParent();
                vParent.setBackgroundResource(R.drawable.light_bkg_list_item);
                
                TextView contentTV = (TextView) view;
                String message = cursor.getString(columnIndex);
                // An empty message clears the text; the text size is only adjusted when there is
                // text to show.
                if (TextUtils.isEmpty(message)) {
                    contentTV.setText(null);
                } else {
                    if (contentTV.getTextSize() != mFontSize) {
                        contentTV.setTextSize(mFontSize);
                    }
                    contentTV.setText(message);
                }
                break;
            }
                
            case R.id.message: {
                // set padding according to avatar size
                view.setPadding(mPaddingLeft, view.getPaddingTop(), view.getPaddingRight(),
                        view.getPaddingBottom());

                View parentView = (View) view.getParent();
                
                // background depends on the tweet type
                idxType = idxType < 0 ? cursor.getColumnIndex("tweet_type") : idxType;
                // Mentions and the user's own tweets get their own row backgrounds; every other
                // type, including unknown values, uses the plain list background.
                switch (cursor.getInt(idxType)) {
                    case DB.Twitter.Tweets.TYPE_MENTION:
                        parentView.setBackgroundResource(R.drawable.light_bkg_twitter_mention);
                        break;
                    case DB.Twitter.Tweets.TYPE_OWN:
                        parentView.setBackgroundResource(R.drawable.light_bkg_twitter_own);
                        break;
                    default:
                        parentView.setBackgroundResource(R.drawable.light_bkg_list_item);
                }
                                
                TextView messageTV = (TextView) view;
                if (messageTV.getTextSize() != mFontSize) {
                    messageTV.setTextSize(mFontSize);
                }

                // The preview container is optional in the layout, so parsing for previews only
                // happens when the row has one.
                View previews = parentView.findViewById(R.id.attach_previews);
                if (previews != null) {
                    idxMedia = idxMedia < 0 ? cursor
                            .getColumnIndex("media") : idxMedia;
                    // applyTwitterSpan sets the styled message on messageTV, and its result is
                    // stored on the preview container's tag, which the attach_previews case later
                    // reads as an ArrayList of preview URLs; without a media column null is passed
                    // in its place.
                    previews.setTag(Utils.applyTwitterSpan(mContext, messageTV, cursor.getString(columnIndex), mMatcher, idxMedia < 0 ? null : cursor.getString(idxMedia), null));
                }
                break;
            }
                
            case R.id.author_avatar: {
                if (mShowAvatars) {
                    view.setVisibility(View.VISIBLE);
                    ImageDownloader.getInstance().getPicture((ImageView) view,
                            cursor.getString(columnIndex), 48, 48, mDensity,
                            "/Android/data/com.veldalin/cache/avatars/",
                            R.drawable.john_doe_small, 4);
                } else {
                    view.setVisibility(View.GONE);
                }
                break;
            }
                
            case R.id.service_icon: {
                view.setVisibility(View.VISIBLE);
                break;
            }

            case R.id.like_icon: {
                // Any positive value shows the like icon; 0 or a negative value hides it.
                view.setVisibility(cursor.getInt(columnIndex) > 0 ? View.VISIBLE : View.GONE);
                break;
            }

            case R.id.attach_previews_facebook: {
                // set padding according to avatar size
                view.setPadding(mPaddingLeft, view.getPaddingTop(), view.getPaddingRight(),
                        view.getPaddingBottom());
                ViewGroup pGroup = (ViewGroup) view;
                
                // The first MAX_PREVIEWS children of the group are taken as the image slots, in
                // layout order.
                ImageView[] iView = new ImageView[MAX_PREVIEWS];
                int i;
                for (i = 0; i < MAX_PREVIEWS; i++) {
                    iView[i] = (ImageView) pGroup.getChildAt(i);
                }

                String url = cursor.getString(columnIndex);
                // No URL string means no attachments: the "more" child and both image slots are
                // hidden.
                if (TextUtils.isEmpty(url)) {
                    // hide "..." (more)
                    pGroup.getChildAt(MAX_PREVIEWS).setVisibility(View.GONE);
                    
                    // hide the preview images and cancel any pending download for them
                    for (i = 0; i < MAX_PREVIEWS; i++) {
                        iView[i].setVisibility(View.GONE);
                        ImageDownloader.cancelPotentialDownload(null, iView[i]);
                    }
                } else {
                    view.setVisibility(View.VISIBLE);
                    // The column holds space-separated URLs; e.g. "a b c" yields 3 entries, the
                    // first two fill the slots and the third only makes the "more" indicator
                    // visible.
                    String[] imgUrl = TextUtils.split(url, " ");
                    int imgCount = imgUrl.length;
                    
                    for (i = 0; i < imgCount; i++) {
                        // Slots beyond MAX_PREVIEWS do not exist, so the loop stops there even
                        // when more URLs remain.
                        if (i == MAX_PREVIEWS) {
                            break;
                        }
                        
                        iView[i].setVisibility(View.VISIBLE);
                        ImageDownloader.getInstance().getPicture(iView[i],
                                imgUrl[i], 60, 60, mDensity,
                                "/Android/data/com.veldalin/cache/",
                                R.drawable.ic_attachment_image,
                                ImageDownloader.TYPE_FACEBOOK_PREVIEW);
                    }

                    // show/hide "..." (more) image
                    View vMore = pGroup.getChildAt(MAX_PREVIEWS);
                    if (imgCount > MAX_PREVIEWS) {
                        vMore.setVisibility(View.VISIBLE);
                    } else {
                        vMore.setVisibility(View.GONE);
                        
                        // hide the "unused" views and cancel any pending download for them
                        for (i = imgCount; i < MAX_PREVIEWS; i++) {
                            iView[i].setVisibility(View.GONE);
                            ImageDownloader.cancelPotentialDownload(null, iView[i]);
                        }
                    }
                }
                break;
            }
            
            case R.id.attach_previews: {
                // set padding according to avatar size
                view.setPadding(mPaddingLeft, view.getPaddingTop(), view.getPaddingRight(),
                        view.getPaddingBottom());
                ViewGroup pGroup = (ViewGroup) view;
                
                ImageView[] iView = new ImageView[MAX_PREVIEWS];
                int i;
                for (i = 0; i < MAX_PREVIEWS; i++) {
                    iView[i] = (ImageView) pGroup.getChildAt(i);
                }

                // With picture previews turned off the whole container is hidden whatever the
                // message contained.
                if (!mPreviewPics) {
                    view.setVisibility(View.GONE);
                    
                    // hide the preview images and cancel any pending download for them
                    for (i = 0; i < MAX_PREVIEWS; i++) {
                        ImageDownloader.cancelPotentialDownload(null, iView[i]);
                    }
                } else {
                    ArrayList<CharSequence> mPreviews;
                    // The tag is the list stored by the message branch; a row whose message had no
                    // previews leaves it null or empty.
                    if(view.getTag() == null) {
                        mPreviews = null;
                    }
                    else {
                        mPreviews = (ArrayList<CharSequence>) view.getTag();
                    }
                    if (mPreviews == null || mPreviews.isEmpty()) {
                        view.setVisibility(View.GONE);
                        
                        // hide the preview images and cancel any pending download for them
                        for (i = 0; i < MAX_PREVIEWS; i++) {
                            ImageDownloader.cancelPotentialDownload(null, iView[i]);
                        }
                    } else {
                        view.setVisibility(View.VISIBLE);
                        
                        int picsCount = mPreviews.size();
                        int crtImg = 0;
                        // crtImg counts slots used; reaching MAX_PREVIEWS with items left bumps it
                        // past the limit as the signal for "more". With 3 previews: slots 0 and 1
                        // are filled, then crtImg goes from 2 to 3 and the loop stops, so the
                        // indicator below is shown.
                        for (i = 0; i < picsCount;) {
                            if (crtImg > MAX_PREVIEWS) {
                                break;
                            } else {
                                if (crtImg == MAX_PREVIEWS) {
                                    crtImg++;
                                    break;
                                }
                            }
                            
                            iView[i].setVisibility(View.VISIBLE);
                            
                            ImageDownloader.getInstance().getPicture(iView[i],
                                    mPreviews.get(i).toString(), 60, 60, mDensity,
                                    "/Android/data/com.veldalin/cache/",
                                    R.drawable.ic_attachment_image, ImageDownloader.TYPE_PREVIEW);
                            crtImg++;
                            i++;
                        }

                        // show/hide "..." (more) image
                        View vMore = pGroup.getChildAt(MAX_PREVIEWS);
                        // crtImg only exceeds MAX_PREVIEWS when there were more previews than
                        // slots; otherwise the indicator is hidden and unused slots are cleared.
                        if (crtImg > MAX_PREVIEWS) {
                            vMore.setVisibility(View.VISIBLE);
                        } else {
                            vMore.setVisibility(View.GONE);
                            // hide the "unused" views and cancel any pending download for them
                            for (i = picsCount; i < MAX_PREVIEWS; i++) {
                                iView[i].setVisibility(View.GONE);
                                ImageDownloader.cancelPotentialDownload(null, iView[i]);
                            }
                        }
                    }
                }
                break;
            }
            
            case R.id.attach_articles: {
                // set padding according to avatar size
                view.setPadding(mPaddingLeft, view.getPaddingTop(), view.getPaddingRight(),
                        view.getPaddingBottom());

                // Caption and description indexes are looked up together because both are read for
                // every article row.
                idxLinkCaption = idxLinkCaption < 0 ? cursor
                        .getColumnIndex("link_caption") : idxLinkCaption;
                idxLinkDescription = idxLinkDescription < 0 ? cursor
                        .getColumnIndex("link_description") : idxLinkDescription;

                ViewGroup tGroup = (ViewGroup) view;
                // title and caption
                tGroup.getChildAt(0).setVisibility(View.GONE);
                // description
                tGroup.getChildAt(1).setVisibility(View.GONE);

                // The title is shown only when the link name is non-empty; a caption without a
                // name is not displayed.
                String name = cursor.getString(columnIndex);
                if (!TextUtils.isEmpty(name)) {
                    StringBuilder linkName = new StringBuilder(100);
                    linkName.append(name);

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
                break;
            }
            
            case R.id.retweeted_by: {
                // set padding according to avatar size
                view.setPadding(mPaddingLeft, view.getPaddingTop(), view.getPaddingRight(),
                        view.getPaddingBottom());

                // A positive value is the id of the user who retweeted this row; 0 or less means
                // no known retweeter.
                long rtById = cursor.getLong(columnIndex);
                idxRtCount = idxRtCount < 0 ? cursor.getColumnIndex("retweet_count")
                        : idxRtCount;
                String accountId = AccountManager.getCurrentAccountId();
                // for account type 6 use the account id stored with the row
                if (AccountManager.getType(accountId) == DB.Accounts.TYPE_AGGREGATE) {
                    idxAccountId = idxAccountId < 0 ? cursor.getColumnIndex("account_id")
                            : idxAccountId;
                    // For aggregate accounts the comparison with the user's own id below uses the
                    // account stored in the row rather than the current one.
                    accountId = cursor.getString(idxAccountId);
                }
                int rtCount = cursor.getInt(idxRtCount);

                if (rtById > 0) {
                    StringBuilder sb = new StringBuilder(50);
                    sb.append(rtBy).append(' ');

                    // Shows "me" when the current or row account retweeted it, otherwise "@" plus
                    // the retweeter's screen name.
                    if (rtById == AccountManager.getTwitterID(accountId)) {
                        sb.append(me);
                    } else {
                        idxRtByUserName = idxRtByUserName < 0 ? cursor
                                .getColumnIndex("retweeted_by_screen_name")
                                : idxRtByUserName;
                        sb.append('@').append(cursor.getString(idxRtByUserName));
                    }

                    // The named retweeter is counted in rtCount, so the rest is rtCount - 1: a
                    // count of 3 gives "& 2 " plus the plural "others" text, and a count of 2
                    // gives "& 1 " plus the singular.
                    if (rtCount > 1) {
                        sb.append(' ').append('&').append(' ').append(rtCount - 1).append(' ')
                                .append(rtCount > 2 ? othersPlural : othersSingular);
                    }

                    TextView rtByTV = (TextView) view;
                    // Made visible explicitly because this view may have been set GONE while bound
                    // to an earlier row.
                    rtByTV.setVisibility(View.VISIBLE);
                    rtByTV.setText(sb);
                } else {
                    // Without a known retweeter only the total is shown, e.g. 3 becomes rtBy, 3
                    // and the plural "people" text; a count of 0 hides the line.
                    if (rtCount > 0) {
                        StringBuilder sb = new StringBuilder(50);
                        sb.append(rtBy).append(' ').append(rtCount).append(' ')
                                .append(rtCount > 1 ? peoplePlural : peopleSingular);

                        TextView rtByTV = (TextView) view;
                        rtByTV.setVisibility(View.VISIBLE);
                        rtByTV.setText(sb);
                    } else {
                        view.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case R.id.favorite_icon: {
                view.setVisibility(cursor.getInt(columnIndex) > 0 ? View.VISIBLE : View.GONE);
                break;
            }

            case R.id.update_date: {
                // Same time formatting as the updated case: absolute date and time, or "just now"
                // within one minute, otherwise a relative span, with the absolute form as fallback
                // on failure.
                long updateDateTime = cursor.getLong(columnIndex);

                CharSequence updateDateText = null;
                if (mShowAbsoluteTime) {
                    updateDateText = DateUtils.formatDateTime(mContext, updateDateTime,
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
                } else {
                    long crtTime = System.currentTimeMillis();
                    long threshold = crtTime - DateUtils.MINUTE_IN_MILLIS;
                    try {
                        if (updateDateTime > threshold) {
                            updateDateText = justNow;
                        } else {
                            updateDateText = DateUtils.getRelativeTimeSpanString(updateDateTime,
                                    crtTime, DateUtils.MINUTE_IN_MILLIS);
                        }
                    } catch (Exception e) {
                        updateDateText = DateUtils.formatDateTime(mContext, updateDateTime,
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
                    }
                }

                TextView updateDateTV = (TextView) view;
                if (!updateDateTV.getText().equals(updateDateText)) {
                    updateDateTV.setText(updateDateText);
                }
                break;
            }

            case R.id.update_comments: {
                int commentsCount = cursor.getInt(columnIndex);
                // The plural text is chosen by hand: 1 uses the singular, 2 or more the plural; 0
                // or less hides the view.
                if (commentsCount > 0) {
                    StringBuilder sb = new StringBuilder(20);
                    sb.append(commentsCount).append(' ')
                            .append(commentsCount > 1 ? commentsPlural : commentsSingular);
                    TextView tv = (TextView) view;
                    tv.setText(sb);
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
                break;
            }

            case R.id.update_likes: {
                // set padding according to avatar size
                View vParent = (View) view.getParent();
                // Padding goes on the parent here, so the whole line holding the likes count is
                // shifted, not just this text view.
                vParent.setPadding(mPaddingLeft, vParent.getPaddingTop(), vParent.getPaddingRight(),
                        vParent.getPaddingBottom());

                int likesCount = cursor.getInt(columnIndex);
                if (likesCount > 0) {
                    StringBuilder sb = new StringBuilder(20);
                    // getQuantityString picks the plural form for likesCount and formats the
                    // number into it.
                    sb.append(view.getResources().getQuantityString(R.plurals.likes_count, likesCount, likesCount));
                    TextView tv = (TextView) view;
                    tv.setText(sb);
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
                break;
            }
        }
        return true;
    }

    /**
     * Returns 0 for normal rows, 1 for the first gap range or for aggregate-account rows without a
     * screen name, and 2 from TYPE_GAP_LOADING up; it also moves the cursor to the given position
     * and leaves it there.
     */
    @Override
    public int getItemViewType(Cursor cursor, int position) {
        int type = 0;
        // A null or closed cursor, or a position the cursor cannot reach, yields type 0.
        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToPosition(position)) {
                // for account type 6, rows without a screen name use a separate layout
                String accountId = AccountManager.getCurrentAccountId();
                if (AccountManager.getType(accountId) == DB.Accounts.TYPE_AGGREGATE) {
                    idxScreenName = idxScreenName < 0 ? cursor.getColumnIndex("screen_name") : idxScreenName;
                    // The screen-name test runs only if the column exists; otherwise the row falls
                    // through to the timeline checks.
                    if (idxScreenName >= 0) {
                        String screenName = cursor.getString(idxScreenName);
                        if (TextUtils.isEmpty(screenName)) {
                            return 1;
                        }
                    }
                }

                idxTimelineType = idxTimelineType < 0 ? cursor.getColumnIndex("timeline")
                        : idxTimelineType;
                // Without a timeline column every row is type 0.
                if (idxTimelineType < 0) {
                    type = 0;
                } else {
                    int timelineType = cursor.getInt(idxTimelineType);
                    // The value is bucketed by range: below TYPE_GAP gives 0, from TYPE_GAP up to
                    // but not including TYPE_GAP_LOADING gives 1, and TYPE_GAP_LOADING or higher
                    // gives 2.
                    if (timelineType < DB.Twitter.Timelines.TYPE_GAP) {
                        type = 0;
                    } else {
                        if (timelineType < DB.Twitter.Timelines.TYPE_GAP_LOADING) {
                            type = 1;
                        } else {
                            type = 2;
                        }
                    }
                }
            }
        }
        return type;
    }

}
