/*
 * Produces a video thumbnail bitmap for a media id through a factory that picks an implementation
 * once, based on whether the platform has the MediaStore video thumbnails class. Both
 * implementations hold the given context and answer through the same getThumbnail method: one
 * queries the content resolver for a micro thumbnail, the other always decodes the bundled preview
 * drawable.
 */
package com.veldalin.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.veldalin.R;

public abstract class ThumbnailUtils {

    public static ThumbnailUtils newInstance(Context ctx) {
        ThumbnailUtils rez = null;
        try {
            // The binary name with $ marks the nested class; if it cannot be loaded, the fallback
            // that never queries MediaStore is chosen.
            Class.forName("android.provider.MediaStore$Video$Thumbnails");
            rez = new FullThumbnail(ctx);
        } catch (ClassNotFoundException e) {
            rez = new NoThumbnail(ctx);
        }
        return rez;
    }

    public abstract Bitmap getThumbnail(long id);

    private static class NoThumbnail extends ThumbnailUtils {
        Context context;

        private NoThumbnail(Context ctx) {
            this.context = ctx;
        }

        public Bitmap getThumbnail(long id) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_video_preview);
        }
    };

    private static class FullThumbnail extends ThumbnailUtils {
        Context context;

        private FullThumbnail(Context ctx) {
            this.context = ctx;
        }

        public Bitmap getThumbnail(long id) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // An id of -1 means there is no media row, so the bundled preview is decoded instead
            // of running a query.
            if (id == -1) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_video_preview);
            } else {
                return MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
                        id,
                        MediaStore.Video.Thumbnails.MICRO_KIND,
                        opts);
            }
        }
    };
}
