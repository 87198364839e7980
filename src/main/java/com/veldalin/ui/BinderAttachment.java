/*
 * Fills one attachment row for the AltCursorAdapter built in AttachmentsActivity: preview image,
 * file name, formatted size, an upload-to label and a remove button that deletes the row. The
 * preview case also reads the "type" and "media_id" columns of the current row. Returning true for
 * every view tells the adapter to skip its own binding.
 */
package com.veldalin.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldalin.R;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.util.ThumbnailUtils;
import com.veldalin.util.ui.AltCursorAdapter;

public class BinderAttachment implements AltCursorAdapter.ViewBinder {
    final Context context;
    final ThumbnailUtils utils;
    final String mPhotoService;
    final String mVideoService;
    /**
     * Label prefix with a trailing space. The upload builder starts with it and is cut back to it
     * on each bind, so only the service name after it changes.
     */
    final String mUploadTo;
    final StringBuilder upload;

    public BinderAttachment(Context ctx, String photoService, String videoService) {
        context = ctx;
        utils = ThumbnailUtils.newInstance(ctx);
        mPhotoService = photoService;
        mVideoService = videoService;
        mUploadTo = ctx.getString(R.string.attachments_upload_to) + " ";
        upload = new StringBuilder(mUploadTo);
    }

    @Override
    public int getItemViewType(Cursor cursor, int position) {
        return 0;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

        switch (view.getId()) {
            case R.id.preview:
                String attachUrl = cursor.getString(columnIndex);
                ImageView imgView = (ImageView) view;
                if (!TextUtils.isEmpty(attachUrl)) {
                    // type 1 is video
                    if (cursor.getInt(cursor.getColumnIndex("type")) == DB.Attachments.TYPE_VIDEO) {
                        // Video previews come from the thumbnail for media_id. A null bitmap
                        // shows the placeholder image.
                        Bitmap bmp = utils.getThumbnail(cursor.getLong(cursor.getColumnIndex("media_id")));
                        if (bmp != null) {
                            imgView.setImageBitmap(bmp);
                        } else {
                            imgView.setImageResource(R.drawable.john_doe_small);
                        }
                    } else {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        // Decodes at a quarter of the width and height, which is a sixteenth of
                        // the pixels. Any Throwable from decoding, OutOfMemoryError included,
                        // falls back to the placeholder.
                        opts.inSampleSize = 4;
                        try {
                            imgView.setImageBitmap(BitmapFactory.decodeFile(attachUrl, opts));
                        } catch (Throwable t) {
                            imgView.setImageResource(R.drawable.john_doe_small);
                        }
                    }
                } else {
                    imgView.setImageResource(R.drawable.john_doe_small);
                }
                break;
            case R.id.remove:
                // The row id is stored in the tag at bind time and the listener reads the tag at
                // click time, so a recycled button deletes the row it currently shows.
                view.setTag(cursor.getString(cursor.getColumnIndex("_id")));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String itemId = (String) view.getTag();
                        if (itemId != null) {
                            DbProvider.contentResolver.delete(
                                    DB.Attachments.URI,
                                    "_ID = ?",
                                    new String[]{itemId});
                            // Notifies observers of the attachments URI so the listing cursor can
                            // refresh and the deleted row disappears.
                            DbProvider.contentResolver.notifyChange(DB.Attachments.URI, null, false);
                        }
                    }
                });
                break;
            case R.id.name:
                String name = cursor.getString(columnIndex);
                // A null or empty name is shown as "???".
                if (TextUtils.isEmpty(name)) {
                    ((TextView) view).setText("???");
                } else {
                    ((TextView) view).setText(name);
                }
                break;
            case R.id.size:
                // Turns the byte count into a readable size for the device locale, e.g. 2048 bytes
                // shows as roughly 2 KB.
                String size = Formatter.formatFileSize(context, cursor.getLong(columnIndex));
                ((TextView) view).setText(size);
                break;
            case R.id.service:
                // Truncates the builder back to the prefix, then appends the video service name
                // for video rows and the photo service name for every other type.
                upload.delete(mUploadTo.length(), upload.length());
                if (cursor.getInt(columnIndex) == DB.Attachments.TYPE_VIDEO) {
                    upload.append(mVideoService);
                } else {
                    upload.append(mPhotoService);
                }
                ((TextView) view).setText(upload);
                break;
        }
        return true;
    }
}
