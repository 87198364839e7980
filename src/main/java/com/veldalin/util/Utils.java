package com.veldalin.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.veldalin.R;
import com.veldalin.core.AccountManager;
import com.veldalin.core.OnAlarmReceiver;
import com.veldalin.data.Account;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.Composer;
import com.veldalin.ui.util.LinkSpan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers shared by the whole app: logging, message text and its links, intents to the
 * composer, mail and launcher, preferences and drafts, attachments, files and alarms.
 */
public final class Utils {

    private static final String TAG = "UTILS";

    private static final String URL_REGEX = "\\b(?:https?://|www\\.)[^\\s<>\"]*[^\\s<>\".,;:!?'()\\[\\]]";
    /** "@name" not inside a word, so mail addresses do not count. */
    private static final String MENTION_REGEX = "(?<![\\w@])@\\w+";
    /** "#tag" not inside a word; a tag of digits only ("#1") is none. */
    private static final String TAG_REGEX = "(?<![\\w&#])#[\\p{L}\\p{N}_]*[\\p{L}_][\\p{L}\\p{N}_]*";

    public static final Pattern URL_PATTERN = Pattern.compile(URL_REGEX, Pattern.CASE_INSENSITIVE);
    public static final Pattern MENTION_PATTERN = Pattern.compile(MENTION_REGEX);
    /** Web addresses, @names and #tags in one pass: group() of a match is the link. */
    public static final Pattern BINDER_PATTERN = Pattern.compile(
            "(?:" + URL_REGEX + ")|" + MENTION_REGEX + "|" + TAG_REGEX, Pattern.CASE_INSENSITIVE);

    public static final String[] FB_READ_PERMISSIONS = {
            "read_stream", "read_friendlists", "user_likes", "user_photos"
    };
    public static final String[] FB_PUBLISH_PERMISSIONS = {
            "publish_stream", "manage_pages"
    };

    /** Service name by account type (DB.Accounts); the deprecated types 1-3 keep their slots. */
    public static final int[] SERVICE_TYPES = {
            R.string.twitter_service,
            R.string.twitter_service,
            R.string.twitter_service,
            R.string.twitter_service,
            R.string.facebook_service,
            R.string.facebook_service,
            R.string.common_columns
    };

    private static final String ACTION_CLEANUP = "com.veldalin.core.intent.action.START_CLEANUP_SERVICE";
    private static final String ACTION_NOTIFICATIONS = "com.veldalin.core.intent.action.START_NOTIFICATION_SERVICE";

    private static final String APP_FOLDER = "Android/data/com.veldalin/";
    private static final String[] CACHE_FOLDERS = {APP_FOLDER + "cache/", APP_FOLDER + "cache/avatars/"};

    private static String draft;
    /** A draft set "once" (a quote) is handed out by getDraft a single time. */
    private static boolean draftOnce;

    private Utils() {}

    // #-# Logging #################################################################//

    public static void printLogInfo(String tag, Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        Log.i(tag, sb.toString());
    }

    public static void printStackTrace(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    /**
     * Crashes go through CustomExceptionHandler, which also writes a dump to the card when the
     * send_crash preference is on.
     */
    public static void enableDump(Context ctx) {
        boolean cardDump = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getBoolean(ctx.getString(R.string.send_crash_key), false);
        String version;
        try {
            version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = null;
        }
        Thread.setDefaultUncaughtExceptionHandler(CustomExceptionHandler.getInstance(cardDump, version));
    }

    /** The endless turn of the refresh icons while loading. */
    public static Animation createAniRotate() {
        Animation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        return rotate;
    }

    // #-# Message text ############################################################//

    /** Undoes the HTML escapes Twitter puts in texts ("&amp;lt;" stays "&lt;"). */
    public static String cleanText(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    /** The "urls" column, "expanded^short|expanded^short", as expanded -> short. */
    public static HashMap<String, String> splitUrls(String urls) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (!TextUtils.isEmpty(urls)) {
            for (String pair : urls.split("\\|")) {
                int idx = pair.lastIndexOf('^');
                if (idx > 0) {
                    map.put(pair.substring(0, idx), pair.substring(idx + 1));
                }
            }
        }
        return map;
    }

    /**
     * List rows: links, @names and #tags of the text become LinkSpans (found with the given
     * reused BINDER_PATTERN matcher). The row's own click is left alone. Returns the thumbnail
     * URLs of the pictures: the media URLs, then pictures linked in the text.
     */
    public static ArrayList<CharSequence> applyTwitterSpan(Context ctx, TextView tv, String text,
            Matcher matcher, String media, String accountId) {
        Spanned spanned = span(text, matcher, null, accountId);
        tv.setText(spanned);
        return previews(spanned, media, false);
    }

    /**
     * A whole message: as applyTwitterSpan, with the known expanded URLs of the message spanned
     * exactly as written. clickable: links react to touch; focusable: links can be reached and
     * selected with the keys (the selected one is what "copy link" takes). Returns two entries
     * per picture: the link and the large image URL.
     */
    public static ArrayList<CharSequence> applyFullSpan(Context ctx, TextView tv, String text,
            boolean clickable, boolean focusable, HashMap<String, String> urls, String media, String accountId) {
        Spanned spanned = span(text, BINDER_PATTERN.matcher(""), urls, accountId);
        show(tv, spanned, clickable, focusable);
        return previews(spanned, media, true);
    }

    /** A Facebook message: only the web addresses become links. */
    public static void applyLinksSpan(Context ctx, TextView tv, String text, boolean clickable,
            boolean focusable, String accountId) {
        show(tv, span(text, URL_PATTERN.matcher(""), null, accountId), clickable, focusable);
    }

    private static Spanned span(String text, Matcher matcher, HashMap<String, String> urls, String accountId) {
        if (text == null) {
            text = "";
        }
        SpannableString spannable = new SpannableString(text);
        if (urls != null) {
            for (String url : urls.keySet()) {
                for (int idx = text.indexOf(url); idx >= 0 && url.length() > 0; idx = text.indexOf(url, idx + url.length())) {
                    spannable.setSpan(new LinkSpan(url, accountId), idx, idx + url.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        matcher.reset(text);
        while (matcher.find()) {
            if (spannable.getSpans(matcher.start(), matcher.end(), LinkSpan.class).length == 0) {
                spannable.setSpan(new LinkSpan(matcher.group(), accountId), matcher.start(), matcher.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    private static void show(TextView tv, Spanned spanned, boolean clickable, boolean focusable) {
        if (clickable) {
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
        tv.setFocusable(focusable);
        tv.setText(spanned, TextView.BufferType.SPANNABLE);
    }

    /**
     * media holds the media URLs back to back, each starting with "http". Of the links in the
     * text, twitpic and instagram pages have a picture.
     */
    private static ArrayList<CharSequence> previews(Spanned text, String media, boolean full) {
        ArrayList<CharSequence> previews = new ArrayList<CharSequence>();
        if (!TextUtils.isEmpty(media)) {
            for (String url : media.split("(?=https?://)")) {
                if (full) {
                    previews.add(url);
                }
                previews.add(url);
            }
        }
        for (LinkSpan span : LinkSpan.getUrlSpans(text)) {
            String picture = picture(span.getLink(), full);
            if (picture != null) {
                if (full) {
                    previews.add(span.getLink());
                }
                previews.add(picture);
            }
        }
        return previews;
    }

    private static String picture(String link, boolean large) {
        if (link.contains("://twitpic.com/")) {
            return "http://twitpic.com/show/" + (large ? "large/" : "thumb/") + link.substring(link.lastIndexOf('/') + 1);
        }
        int idx = link.indexOf("/p/");
        if (idx > 0 && (link.startsWith("http://instagr.am/") || link.startsWith("http://instagram.com/"))) {
            int end = link.indexOf('/', idx + 3);
            return (end < 0 ? link + "/" : link.substring(0, end + 1)) + "media/?size=" + (large ? "l" : "t");
        }
        return null;
    }

    // #-# Composer, mail, clipboard ###############################################//

    /**
     * Replies to a tweet: to its author and the other @names in it (not the replying account),
     * with its #tags.
     */
    public static void reply(Context ctx, String screenName, String msg, String inReplyToId, String accId) {
        ArrayList<String> seen = new ArrayList<String>();
        seen.add("@" + screenName.toLowerCase());
        Account me = AccountManager.getAccount(accId != null ? accId : AccountManager.getCurrentAccountId());
        if (me != null && me.getName() != null) {
            seen.add("@" + me.getName().toLowerCase());
        }
        StringBuilder to = new StringBuilder("@").append(screenName);
        StringBuilder tags = new StringBuilder();
        Matcher matcher = BINDER_PATTERN.matcher(msg == null ? "" : msg);
        while (matcher.find()) {
            String found = matcher.group();
            char first = found.charAt(0);
            if ((first == '@' || first == '#') && !seen.contains(found.toLowerCase())) {
                seen.add(found.toLowerCase());
                (first == '@' ? to : tags).append(' ').append(found);
            }
        }
        Composer.clearAccountSelectorArrays();
        Intent intent = new Intent(ctx, Composer.class);
        intent.putExtra(Composer.EXTRAS_TYPE, Composer.TYPE_REPLY);
        intent.putExtra(Composer.EXTRAS_TO, to.toString());
        if (tags.length() > 0) {
            intent.putExtra(Composer.EXTRAS_HASHTAGS, tags.toString().trim());
        }
        if (inReplyToId != null) {
            intent.putExtra(Composer.EXTRAS_IN_REPLY_ID, inReplyToId);
        }
        if (accId != null) {
            intent.putExtra(Composer.EXTRAS_ACCOUNT_ID, accId);
        }
        ctx.startActivity(intent);
    }

    /**
     * Opens the composer with the tweet quoted. The quote_style preference is a format with the
     * screen name as %1$s and the text as %2$s.
     */
    public static void quote(Context ctx, String screenName, String msg, String accId) {
        String style = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString(ctx.getString(R.string.quote_style_key), "RT @%1$s: %2$s");
        setDraft(String.format(style, screenName, msg), true);
        Composer.clearAccountSelectorArrays();
        Intent intent = new Intent(ctx, Composer.class);
        intent.putExtra(Composer.EXTRAS_TYPE, Composer.TYPE_RT);
        if (accId != null) {
            intent.putExtra(Composer.EXTRAS_ACCOUNT_ID, accId);
        }
        ctx.startActivity(intent);
    }

    /** A post on the wall of someone else: to that person, from the one current account. */
    public static Intent getComposerReplyIntent(Context ctx, String author, String myId) {
        Intent intent = new Intent(ctx, Composer.class);
        intent.putExtra(Composer.EXTRAS_TYPE, Composer.TYPE_REPLY);
        intent.putExtra(Composer.EXTRAS_TO, author);
        intent.putExtra(Composer.EXTRAS_IN_REPLY_ID, myId);
        intent.putExtra(Composer.EXTRAS_DISABLE_ACCOUNT_SELECTOR, true);
        return intent;
    }

    /**
     * Shares a message through a mail (or other send) app. An empty screenName means a Facebook
     * post; retweetOf, when set, names the author of the retweeted tweet.
     */
    public static void shareByEmail(Context ctx, String fullName, String screenName, String msg,
            String url, String retweetOf) {
        StringBuilder body = new StringBuilder(msg);
        if (!TextUtils.isEmpty(retweetOf)) {
            body.append("\n\n").append(ctx.getString(R.string.email_retweet_of, retweetOf));
        }
        if (!TextUtils.isEmpty(url)) {
            body.append("\n\n").append(url);
        }
        body.append("\n\n").append(ctx.getString(R.string.email_footer));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, TextUtils.isEmpty(screenName)
                ? ctx.getString(R.string.generic_email_subject, fullName)
                : ctx.getString(R.string.twitter_email_subject, fullName, screenName));
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        ctx.startActivity(Intent.createChooser(intent, ctx.getString(R.string.share_title)));
    }

    public static void copyToClipboard(Context ctx, String text) {
        ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
        Toast.makeText(ctx, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    // #-# Accounts, packages, strings, preferences ################################//

    /** The default account of that type, else the first one added; null when there is none. */
    public static String getAccountIdByType(int type) {
        String id = null;
        Cursor c = DbProvider.contentResolver.query(DB.Accounts.URI, new String[] {DB.Accounts._ID},
                DB.Accounts.SERVICE_TYPE + "=?", new String[] {String.valueOf(type)},
                DB.Accounts.DEFAULT + " DESC, " + DB.Accounts.ADDED_INDEX + " ASC");
        if (c != null) {
            if (c.moveToFirst()) {
                id = c.getString(0);
            }
            c.close();
        }
        return id;
    }

    /** Whether the package is installed, asked of the PackageManager. */
    public static boolean ifPackageExists(String packageName, Context ctx) {
        try {
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String join(Iterator<String> parts, String separator) {
        StringBuilder sb = new StringBuilder();
        while (parts.hasNext()) {
            sb.append(parts.next());
            if (parts.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    /** The bundle as a query string, "k=v&k2=v2", keys and values URL-encoded. */
    public static String encodeUrl(Bundle params) {
        StringBuilder sb = new StringBuilder();
        for (String key : params.keySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(Uri.encode(key)).append('=').append(Uri.encode(params.getString(key)));
        }
        return sb.toString();
    }

    /** The string preference, or null when it is not set. */
    public static String loadStringPrefs(Context ctx, String key) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, null);
    }

    public static String getDraft() {
        String text = draft;
        if (draftOnce) {
            clearDraft();
        }
        return text;
    }

    public static void setDraft(String text, boolean once) {
        draft = text;
        draftOnce = once;
    }

    public static void clearDraft() {
        draft = null;
        draftOnce = false;
    }

    public static long daysBetween(Time then, Time now) {
        return Time.getJulianDay(now.toMillis(true), now.gmtoff) - Time.getJulianDay(then.toMillis(true), then.gmtoff);
    }

    // #-# Attachments and files ###################################################//

    /** The app's temp folder on external storage (camera pictures, processed photos), or null. */
    public static File getTempFolder() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File folder = new File(Environment.getExternalStorageDirectory(), APP_FOLDER + "temp");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return null;
        }
        return folder;
    }

    /**
     * Adds an attachment row (type 0 photo, 1 video). A photo is first turned upright by its
     * rotation and scaled down to the photo_size preference (longest side in pixels, 0 = as
     * is); the row then holds that copy. Returns the path the row holds.
     */
    public static String insertToDB(Context ctx, String path, String name, long size, long mediaId,
            int type, int rotation) {
        if (type == DB.Attachments.TYPE_PHOTO) {
            String processed = processPicture(ctx, path, rotation);
            if (processed != null) {
                path = processed;
                size = new File(processed).length();
            }
        }
        ContentValues values = new ContentValues();
        values.put(DB.Attachments.PATH, path);
        values.put(DB.Attachments.NAME, name);
        values.put(DB.Attachments.SIZE, size);
        values.put(DB.Attachments.MEDIA_ID, mediaId);
        values.put(DB.Attachments.TYPE, type);
        DbProvider.contentResolver.insert(DB.Attachments.URI, values);
        DbProvider.contentResolver.notifyChange(DB.Attachments.URI, null, false);
        return path;
    }

    /** The rotated and scaled copy in the temp folder, or null when the picture stays as it is. */
    private static String processPicture(Context ctx, String path, int rotation) {
        int maxSide = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString(ctx.getString(R.string.photo_size_key), "0"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int side = Math.max(options.outWidth, options.outHeight);
        boolean scale = maxSide > 0 && side > maxSide;
        File folder = getTempFolder();
        if ((!scale && rotation % 360 == 0) || side <= 0 || folder == null) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (scale && side / (options.inSampleSize * 2) >= maxSide) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        float factor = scale ? Math.min(1f, (float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight())) : 1f;
        matrix.postScale(factor, factor);
        matrix.postRotate(rotation);
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        File out = new File(folder, "photo-" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream stream = new FileOutputStream(out);
            result.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            stream.close();
        } catch (IOException e) {
            printStackTrace(e);
            return null;
        }
        return out.getAbsolutePath();
    }

    /** Empties the image caches (pictures and avatars). */
    public static void cleanupFiles() {
        File root = Environment.getExternalStorageDirectory();
        for (String name : CACHE_FOLDERS) {
            File[] files = new File(root, name).listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && !file.delete()) {
                        printLogInfo(TAG, "Cannot delete ", file);
                    }
                }
            }
        }
    }

    /** cleanupFiles, and the stored tweets, messages and posts of every account. */
    public static void cleanupFilesDb() {
        cleanupFiles();
        Cursor c = DbProvider.contentResolver.query(DB.Accounts.URI,
                new String[] {DB.Accounts._ID, DB.Accounts.SERVICE_TYPE}, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                DbProvider.cleanupAccountData(c.getString(0), c.getInt(1));
            }
            c.close();
        }
    }

    // #-# Alarms ##################################################################//

    /** One cleanup a day from now; each cleanup schedules the next. */
    public static void scheduleCleanup(Context ctx) {
        AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarms.set(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                alarmIntent(ctx, ACTION_CLEANUP));
    }

    /** Runs the notification service every refresh_time minutes (a string preference, default 60). */
    public static void scheduleNotifications(Context ctx) {
        long interval = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString(ctx.getString(R.string.refresh_time_key), "60")) * 60 * 1000;
        AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarms.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval,
                interval, alarmIntent(ctx, ACTION_NOTIFICATIONS));
    }

    public static void stopNotifications(Context ctx) {
        AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(alarmIntent(ctx, ACTION_NOTIFICATIONS));
    }

    private static PendingIntent alarmIntent(Context ctx, String action) {
        Intent intent = new Intent(action);
        intent.setClass(ctx, OnAlarmReceiver.class);
        return PendingIntent.getBroadcast(ctx, 0, intent, 0);
    }

    // #-# Launcher shortcuts ######################################################//

    public static Intent shortcutIntent(Context ctx, Intent target, String name, int iconRes) {
        Intent shortcut = new Intent();
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(ctx, iconRes));
        return shortcut;
    }

    public static Intent shortcutIntent(Intent target, String name, Bitmap icon) {
        Intent shortcut = new Intent();
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        return shortcut;
    }

    /** The icon with the small logo of the account's service in its bottom right corner. */
    public static Bitmap shortcutServiceIcon(Context ctx, int iconRes, int serviceType) {
        Bitmap icon = BitmapFactory.decodeResource(ctx.getResources(), iconRes).copy(Bitmap.Config.ARGB_8888, true);
        int badgeRes;
        switch (serviceType) {
            case DB.Accounts.TYPE_TWITTER:
                badgeRes = R.drawable.ic_service_twitter_small;
                break;
            case DB.Accounts.TYPE_FACEBOOK:
            case DB.Accounts.TYPE_FACEBOOK_PAGE:
                badgeRes = R.drawable.ic_service_facebook_small;
                break;
            default:
                badgeRes = R.drawable.ic_mixed;
                break;
        }
        Bitmap badge = BitmapFactory.decodeResource(ctx.getResources(), badgeRes);
        new Canvas(icon).drawBitmap(badge, icon.getWidth() - badge.getWidth(), icon.getHeight() - badge.getHeight(), null);
        return icon;
    }
}
