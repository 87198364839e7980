package com.veldalin.ui.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;

import com.veldalin.core.BaseServiceManager;
import com.veldalin.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The picture cache on external storage: folders such as "/Android/data/com.veldalin/cache/"
 * hold one file per picture and size.
 */
public final class ImageUtils {

    private static final String TAG = "IMAGE.UTILS";

    private ImageUtils() {
    }

    /**
     * The uri of the cached file folder + fileName, or null when it is not cached.
     */
    public static Uri getPictureUri(String folder, String fileName) {
        File file = new File(Environment.getExternalStorageDirectory() + folder + fileName);
        return file.exists() ? Uri.fromFile(file) : null;
    }

    /**
     * Downloads the picture once, scales it to each widths[i] x heights[i] (in dp, times density)
     * and saves it as folder + fileNames[i]. exactSize stretches to exactly that size (avatars);
     * otherwise the aspect ratio is kept inside it, and a given frame is drawn behind the picture
     * over the whole size (previews). Returns the first size, or null when the download or decode
     * fails.
     */
    public static BitmapDrawable downloadPicture(Resources res, String url, int[] widths, int[] heights,
            float density, String folder, String[] fileNames, Drawable frame, boolean exactSize) {
        Bitmap source;
        try {
            InputStream in = new URL(BaseServiceManager.serviceUrl(url)).openStream();
            try {
                source = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Utils.printLogInfo(TAG, "download failed: ", url, " ", e.getMessage());
            return null;
        }
        if (source == null) {
            return null;
        }

        File dir = new File(Environment.getExternalStorageDirectory() + folder);
        dir.mkdirs();
        BitmapDrawable first = null;
        for (int i = 0; i < fileNames.length; i++) {
            Bitmap picture = scale(source, (int) (widths[i] * density + 0.5f),
                    (int) (heights[i] * density + 0.5f), frame, exactSize);
            try {
                FileOutputStream out = new FileOutputStream(new File(dir, fileNames[i]));
                try {
                    picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                Utils.printLogInfo(TAG, "could not save ", fileNames[i], ": ", e.getMessage());
            }
            if (first == null) {
                first = new BitmapDrawable(res, picture);
            }
        }
        return first;
    }

    private static Bitmap scale(Bitmap source, int width, int height, Drawable frame, boolean exactSize) {
        if (exactSize) {
            return Bitmap.createScaledBitmap(source, width, height, true);
        }
        Rect inner = new Rect(0, 0, width, height);
        if (frame != null) {
            Rect padding = new Rect();
            frame.getPadding(padding);
            inner.set(padding.left, padding.top, width - padding.right, height - padding.bottom);
        }
        float ratio = Math.min((float) inner.width() / source.getWidth(),
                (float) inner.height() / source.getHeight());
        int w = Math.max(1, (int) (source.getWidth() * ratio));
        int h = Math.max(1, (int) (source.getHeight() * ratio));
        Bitmap scaled = Bitmap.createScaledBitmap(source, w, h, true);
        if (frame == null) {
            return scaled;
        }
        Bitmap framed = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(framed);
        frame.setBounds(0, 0, width, height);
        frame.draw(canvas);
        canvas.drawBitmap(scaled, inner.left + (inner.width() - w) / 2, inner.top + (inner.height() - h) / 2, null);
        return framed;
    }
}
