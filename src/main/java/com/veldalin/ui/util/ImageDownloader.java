/*
 * Loads remote avatar and preview images into ImageViews, backed by a shared in-memory LRU cache
 * keyed by target width plus URL. getPicture first rewrites some Twitter URLs. It then either
 * shows a cached drawable at once or calls forceDownload. forceDownload cancels any other task
 * tied to the view, puts a DownloadingBitmapDrawable placeholder on it and starts a
 * BitmapDownloaderTask. The placeholder holds a weak link to its task, and later calls and the
 * task's own completion use that link to tell whether the view still waits for that download. The
 * task looks for a stored file first, otherwise downloads through ImageUtils, and finally caches
 * and shows the result in onPostExecute.
 */
package com.veldalin.ui.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.ImageView;

import com.veldalin.R;
import com.veldalin.common.LoadingTask;
import com.veldalin.data.DB;
import com.veldalin.util.ApiLevel12;
import com.veldalin.util.LruCache;
import com.veldalin.util.Utils;

import java.lang.ref.WeakReference;

public class ImageDownloader {

    private static final String TAG = "IMAGE.DOWNLOADER";
    /**
     * Negative pseudo service types, -100 and -101. They are passed as serviceType to pick the
     * preview file naming inside the task.
     */
    public static final int TYPE_PREVIEW = -100;
    public static final int TYPE_FACEBOOK_PREVIEW = TYPE_PREVIEW - 1;
    
    /**
     * Cache limit of 6 * 1024 * 1024, counted in whatever unit sizeOf below returns.
     */
    private static final int MEM_CACHE_SIZE = 1024 * 1024 * 6;        
    
    private static ImageDownloader mInstance;

    /**
     * Static, so it outlives singleton instances. Keys are the width followed by the URL, so width
     * 48 and URL u give the key "48" + u.
     */
    private static LruCache<String, BitmapDrawable> mMemoryCache;
    
    /**
     * Assigns mInstance itself, so getInstance only has to call it. A second construction reuses
     * the existing cache but empties it.
     */
    private ImageDownloader() {
        
        mInstance = this;
        
        if (mMemoryCache == null) {
            mMemoryCache = new LruCache<String, BitmapDrawable>(MEM_CACHE_SIZE) {

                @Override
                protected int sizeOf(String key, BitmapDrawable d) {
                    // Each entry is weighed by what ApiLevel12.getBitmapSize reports for its
                    // bitmap.
                    return ApiLevel12.getBitmapSize(d.getBitmap());
                }
            };
        } else {
            mMemoryCache.evictAll();
        }
    }
    
    public static ImageDownloader getInstance() {
        if (mInstance == null) {
            return new ImageDownloader();
        } else {
            return mInstance;
        }
    }

    /**
     * The preferences and the HD-avatar key string are looked up lazily from the first Twitter
     * view's context, then reused.
     */
    private SharedPreferences sharedPrefs = null;
    String keyHdAvatars = null;
    
    public void getPicture(ImageView imgView, String url, int imgWidth, int imgHeight, float imgDensity, String folder, int defResId, int serviceType) {
        getPicture(imgView, url, imgWidth, imgHeight, imgDensity, folder, defResId, serviceType, null);
    }

    /**
     * Shows the image for url in imgView. The listener, if any, is told when the image is in
     * place.
     */
    public void getPicture(ImageView imgView, String url, int imgWidth, int imgHeight, float imgDensity, String folder, int defResId, int serviceType, OnImageDownloadListener downloadListener) {
        
        // Only TYPE_TWITTER URLs are rewritten: the last dot becomes "_bigger.", so a/pic.png
        // turns into a/pic_bigger.png. That happens on screens with density 1 or less, and on
        // denser screens only when the HD avatars preference is false; that preference defaults to
        // true.
        if (serviceType == DB.Accounts.TYPE_TWITTER
                && !TextUtils.isEmpty(url)) {
            if (imgDensity > 1) {
                Context ctx = imgView.getContext();
                if (sharedPrefs == null) {
                    sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                }
                if (keyHdAvatars == null) {
                    keyHdAvatars = ctx.getString(R.string.hd_avatars_key);
                }
                
                boolean isHiQuality = sharedPrefs.getBoolean(keyHdAvatars, true);
                if (!isHiQuality) {
                    int idxDot = url.lastIndexOf('.');
                    StringBuilder sbUrl = new StringBuilder(url.length() + 16);
                    sbUrl.append(url);
                    sbUrl.replace(idxDot, idxDot + 1, "_bigger.");
                    url = sbUrl.toString();
                }
            } else {
                // Low density screens always get the "_bigger" variant
                int idxDot = url.lastIndexOf('.');
                StringBuilder sbUrl = new StringBuilder(url.length() + 16);
                sbUrl.append(url);
                sbUrl.replace(idxDot, idxDot + 1, "_bigger.");
                url = sbUrl.toString();
            }
        }
        
        Drawable d = null;
                
        // The lookup uses the rewritten URL and the requested width, so the same picture at
        // another width misses and is fetched separately.
        if (mMemoryCache != null && !TextUtils.isEmpty(url)) {
            d = mMemoryCache.get(imgWidth + url);
        }
        
        if (d == null) {
            forceDownload(imgView, url, imgWidth, imgHeight, imgDensity, defResId, folder, serviceType, downloadListener);
        } else {
            try{
                imgView.setImageDrawable(d);
            } catch (Throwable e) {
                Utils.printLogInfo(TAG,"What a Terrible Failure! Cannot execute the AsyncTask...");
                Utils.printStackTrace(e);
            }
            // On a cache hit the listener fires synchronously, before getPicture returns.
            onDownloadFinished(downloadListener);
        }
    }

    public static void onDownloadFinished(OnImageDownloadListener listener) {
        if (listener != null) {
            listener.onFinished();
        }
    }

   /**
    * With a null url no task starts. The view shows defResId, or nothing when defResId is
    * negative, and the listener is called only in the defResId case.
    */
   private void forceDownload(ImageView imgView, String url, final int imgWidth, final int imgHeight, final float imgDensity, int defResId, String folder, int serviceType, OnImageDownloadListener downloadListener) {
        if (url == null) {
            if (defResId < 0) {
                imgView.setImageDrawable(null);
            } else {
                imgView.setImageResource(defResId);
                onDownloadFinished(downloadListener);
            }
            return;
        }
        
        // If the view is already loading this URL, no second task starts and the view keeps its
        // current drawable.
        if (cancelPotentialDownload(url, imgView)) {
            // The task keeps weak references to the view and the listener, so a running download
            // does not keep either one reachable.
            BitmapDownloaderTask  task = new BitmapDownloaderTask(imgView, downloadListener);
            DownloadingBitmapDrawable downloadingDrawable = null;
            try {
                downloadingDrawable = new DownloadingBitmapDrawable(task, imgView.getContext().getResources(), defResId);
            } catch (Throwable t) {
                Utils.printLogInfo(TAG, t.getMessage());
            }
            
            // Building the placeholder can fail, for example when decoding the resource throws.
            // The view then shows the plain resource, and later calls cannot find this task
            // through the view to cancel it.
            if (downloadingDrawable == null) {
                if (defResId < 0) {
                    imgView.setImageDrawable(null);
                } else {
                    try{
                        imgView.setImageResource(defResId);
                    } catch (Throwable e) {
                        Utils.printLogInfo(TAG,"What a Terrible Failure! Cannot execute the AsyncTask...");
                        Utils.printStackTrace(e);
                    }
                }
            } else {
                try{
                    imgView.setImageDrawable(downloadingDrawable);
                } catch (Throwable e) {
                    Utils.printLogInfo(TAG,"What a Terrible Failure! Cannot execute the AsyncTask...");
                    Utils.printStackTrace(e);
                }
            }
            
            try {
                // Every argument travels as a string and is parsed back in doInBackground, so this
                // order must match params[0] to params[5] there.
                task.execute(url, String.valueOf(imgWidth), String.valueOf(imgHeight), String.valueOf(imgDensity), folder, String.valueOf(serviceType));
            } catch (Throwable e) {
                Utils.printLogInfo(TAG,"What a Terrible Failure! Cannot execute the AsyncTask...");
                Utils.printStackTrace(e);
            }
        }
    }

    /**
     * Returns true when a new download should start. A task found on the view is cancelled unless
     * its keyUrl equals url. keyUrl is only set once doInBackground has begun, so a queued task
     * that has not started yet is cancelled even for the same URL.
     */
    public static boolean cancelPotentialDownload(String url, ImageView imgView) {
        boolean shouldDownload = true;
        BitmapDownloaderTask  bitmapDownloaderTask = getBitmapDownloaderTask(imgView);

        if (bitmapDownloaderTask != null) {
            String bitmapUrl = bitmapDownloaderTask.keyUrl;
            if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
                bitmapDownloaderTask.cancel(true);
            } else {
                // The same URL is already being downloaded.
                shouldDownload = false;
            }
        }
        return shouldDownload;
    }
    
    /**
     * Finds the task through the view's current drawable. Any drawable other than the placeholder,
     * a null view, or a task already collected yields null.
     */
    private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imgView) {
        if (imgView != null) {
            Drawable drawable = imgView.getDrawable();
            if (drawable instanceof DownloadingBitmapDrawable) {
                DownloadingBitmapDrawable downloadedDrawable = (DownloadingBitmapDrawable)drawable;
                return downloadedDrawable.getBitmapDownloaderTask();
            }
        }
        return null;
    }
    
    /**
     * Empties the shared cache but keeps the singleton.
     */
    public static void clearCache() {
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
        }
    }
    
    /**
     * Placeholder shown while a download runs. It draws the default resource bitmap, or nothing
     * when defResId is negative.
     */
    private static class DownloadingBitmapDrawable extends FastBitmapDrawable {
        /**
         * Weak, so the placeholder on the view does not keep a finished or cancelled task
         * reachable; get returns null once the task is collected.
         */
        private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

        private DownloadingBitmapDrawable(BitmapDownloaderTask bitmapDownloaderTask, Resources res, int defResId) {
            super(defResId < 0 ? null : BitmapFactory.decodeResource(res, defResId), res.getDisplayMetrics().density);
            bitmapDownloaderTaskReference =
                new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
        }

        public BitmapDownloaderTask getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }    
    
    private static class BitmapDownloaderTask extends LoadingTask<String, Void, BitmapDrawable> {

        private final WeakReference<ImageView> imageViewReference;
        private String key;
        private String keyUrl;
        private WeakReference<OnImageDownloadListener> downloadListenerReference;
        
        /**
         * Static and taken from the first task's view, then shared by every later task to build
         * drawables on the background thread.
         */
        private static Resources mResources;

        private BitmapDownloaderTask(ImageView imgView, OnImageDownloadListener downloadListener) {
            imageViewReference = new WeakReference<ImageView>(imgView);
            downloadListenerReference = new WeakReference<OnImageDownloadListener>(downloadListener);

            mResources = mResources == null ? imageViewReference.get().getResources() : mResources;
        }
        
        /**
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected BitmapDrawable doInBackground(String... params) {

            String url = params[0];
            final int imgWidth = Integer.parseInt(params[1]);
            final int imgHeight = Integer.parseInt(params[2]);
            final float imgDensity = Float.parseFloat(params[3]);
            final String folder = params[4];
            final int serviceType = Integer.parseInt(params[5]);
            
            // key must equal the cache key built in getPicture so that onPostExecute stores the
            // result under the same entry.
            key = imgWidth + url;
            keyUrl = url;

            final StringBuilder sb = new StringBuilder(url);
            BitmapDrawable drawable = null;
            try {
                // Build the local cache file name from the url
                switch (serviceType) {
                    // Example: .../dir/img.jpg at width 60 becomes small_dir_img_jpg. The last
                    // slash and the last dot turn into underscores, everything up to the remaining
                    // last slash is dropped, and the size prefix goes in front.
                    case TYPE_FACEBOOK_PREVIEW: {
                        sb.setCharAt(sb.lastIndexOf("/"), '_');
                        sb.setCharAt(sb.lastIndexOf("."), '_');
                        sb.delete(0, sb.lastIndexOf("/") + 1);
                        sb.insert(0, imgWidth == 60 ? "small_" : "large_");
                        break;
                    }

                    case TYPE_PREVIEW: {

                        // Only the path segment after /p/ is kept, so .../p/ABC/media becomes
                        // ABC_instagr, then gets the size prefix.
                        if (url.startsWith("http://instagr")) {
                            sb.delete(0, sb.indexOf("/p/") + 3);
                            int idxSlash = sb.indexOf("/");
                            if (idxSlash > 0) {
                                sb.delete(idxSlash, sb.length());
                            }
                            sb.append("_instagr");
                        } else {
                            // Two slashes are folded, so the last two directory names stay in the
                            // name. For example, .../a/b/c.jpg becomes a_b_c_jpg, then takes
                            // small_ or large_ depending on whether the width is 60.
                            sb.setCharAt(sb.lastIndexOf("/"), '_');
                            sb.setCharAt(sb.lastIndexOf("/"), '_');
                            sb.setCharAt(sb.lastIndexOf("."), '_');
                            sb.delete(0, sb.lastIndexOf("/") + 1);
                        }
                        
                        sb.insert(0, imgWidth == 60 ? "small_" : "large_");
                        break;
                    }

                    case DB.Accounts.TYPE_TWITTER:
                    case DB.Accounts.TYPE_FACEBOOK: {
                        sb.setCharAt(sb.lastIndexOf("/"), '_');
                        sb.setCharAt(sb.lastIndexOf("."), '_');
                        sb.delete(0, sb.lastIndexOf("/") + 1);
                        // Avatars pick the small_ prefix for width 48 rather than 60.
                        sb.insert(0, imgWidth == 48 ? "small_" : "large_");
                        break;
                    }

                    // Any other service type keeps the whole URL as the file name and gets no
                    // download below.
                    default:
                        break;
                }
                
                final String fileName = sb.toString();
                // A stored file found under folder is decoded directly, with no network access.
                final Uri dUri = ImageUtils.getPictureUri(folder, fileName);
                if (dUri != null){
                    drawable = new BitmapDrawable(mResources, BitmapFactory.decodeFile(dUri.getEncodedPath()));
                } else {
                    switch (serviceType) {
                        case TYPE_FACEBOOK_PREVIEW:
                        case TYPE_PREVIEW: {
                            // Without resources the frame cannot be loaded, so preview downloads
                            // stop here with null.
                            if (mResources == null) {
                                return null;
                            }
                            final Drawable frame = mResources.getDrawable(R.drawable.frame);
                            drawable = ImageUtils.downloadPicture(mResources, url, new int[]{imgWidth}, new int[]{imgHeight}, imgDensity, folder, new String[] {fileName}, frame, false);
                        }
                        break;
                        case DB.Accounts.TYPE_TWITTER:
                        case DB.Accounts.TYPE_FACEBOOK: {
                            // Name of the other avatar size, downloaded along if not cached yet
                            sb.replace(0, imgWidth == 48 ? "small_".length() : "large_".length(), 
                                    imgWidth == 48 ? "large_" : "small_");
                            final String altName = sb.toString();                            

                            // Example: width 48 and file small_a_pic_png give altName
                            // large_a_pic_png. If no file by that name is stored, one call asks
                            // for both widths, 48 and 72, under both names.
                            if (ImageUtils.getPictureUri(folder, altName) == null) {
                                final int altWidth = imgWidth == 48 ? 72 : 48;
                                final int altHeight = imgHeight == 48 ? 72 : 48;
                                
                                drawable = ImageUtils.downloadPicture(mResources, url, new int[]{imgWidth, altWidth}, new int[]{imgHeight, altHeight}, imgDensity, folder, new String[] {fileName, altName}, null, true);
                                
                            } else {
                                drawable = ImageUtils.downloadPicture(mResources, url, new int[]{imgWidth}, new int[]{imgHeight}, imgDensity, folder, new String[] {fileName}, null, true);
                            }
                        }
                        break;
                        default: {
                            drawable = null;
                        }
                        break;
                    }
                }

            } catch (Throwable e) {}
            
            // Every throwable from naming, decoding or downloading is swallowed. The result is
            // then null, or whatever drawable was assigned before the throw.
            return drawable;
        }

        /**
         * Once the image is processed, associates it to the imageView
         */
        @Override
        protected void onPostExecute(BitmapDrawable d) {
            // A cancelled task discards its result, leaving the view with whatever a newer request
            // set.
            if (isCancelled()) {
                d = null;
            }
            
            // With a null result the listener is not notified and the placeholder stays on the
            // view.
            if ((d != null) && (imageViewReference != null)) {
                ImageView imageView = imageViewReference.get();                
                BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
                // Change bitmap only if this process is still associated with it
                if (this == bitmapDownloaderTask) {
                    try {

                        // The first result for a key stays cached; a later download of the same
                        // key is shown but not stored.
                        if (mMemoryCache != null && mMemoryCache.get(key) == null) {
                            mMemoryCache.put(key, d);
                        }
                        
                        imageView.setImageDrawable(d);
                        onDownloadFinished(downloadListenerReference.get());
                    } catch (Throwable t) {
                        Utils.printLogInfo(TAG, t.getMessage());
                    }
                }
            }
        }
    }
    
    /**
     * Draws a bitmap at its natural size, centered in the bounds it is given. Alpha, color filter,
     * dither and filtering requests are ignored. Its intrinsic and minimum sizes are the bitmap's,
     * or 0 when the bitmap is null.
     */
    private static class FastBitmapDrawable extends Drawable {
        private final Bitmap mBitmap;
        private final int mWidth;
        private final int mHeight;
        
        private int mDrawLeft;
        private int mDrawTop; 
        
        private FastBitmapDrawable(Bitmap bitmap, float density) {
            super();                        
            
            mBitmap = bitmap;
            if (bitmap != null) {
                mWidth = bitmap.getWidth();
                mHeight = bitmap.getHeight();
                // Bounds equal to the bitmap size put both draw offsets at 0. With a null bitmap
                // the offsets stay 0 and draw paints nothing.
                setBounds(0, 0, mWidth, mHeight);
            } else {
                Utils.printLogInfo("FAST.BMP.DRAWABLE", "Bitmap is null !!!");
                mWidth = mHeight = 0;
            }
        }

        @Override
        public void draw(Canvas canvas) {
            if (mBitmap != null) {
                canvas.drawBitmap(mBitmap, mDrawLeft, mDrawTop, null);
            } else {
                Utils.printLogInfo("FAST.BMP.DRAWABLE", "Bitmap is null !!!");
            }
        }
        
        @Override
        public int getOpacity() {            
            // Reported as translucent whatever the bitmap holds.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {
            // Intentionally left blank
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            // Intentionally left blank
        }

        @Override
        public void setDither(boolean dither) {
            // Intentionally left blank
        }

        @Override
        public void setFilterBitmap(boolean filter) {
            // Intentionally left blank
        }
                
        // Centers the bitmap inside the given bounds
        @Override
        public final void setBounds(int left, int top, int right, int bottom) {
            // Example: bounds 0,0,100,100 and a 60 by 40 bitmap give left (100-60)>>1 = 20 and top
            // (100-40)>>1 = 30. A bitmap larger than its bounds gets negative offsets. Only these
            // offsets are stored, because the superclass setBounds is not called.
            mDrawLeft = ((right - left - mWidth) >> 1) + left;
            mDrawTop = ((bottom - top - mHeight) >> 1) + top;
        }
        
        @Override
        public int getIntrinsicWidth() {
            return mWidth;
        }

        @Override
        public int getIntrinsicHeight() {
            return mHeight;
        }

        @Override
        public int getMinimumWidth() {
            return mWidth;
        }

        @Override
        public int getMinimumHeight() {
            return mHeight;
        }
    }
}
