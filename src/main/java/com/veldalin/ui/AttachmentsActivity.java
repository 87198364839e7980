/*
 * Lists the rows stored under DB.Attachments.URI and lets the user add photos or videos from the
 * camera or the gallery. onCreate queries the attachment cursor and hands it to an
 * AltCursorAdapter whose BinderAttachment fills each row. It also looks up the display names of
 * the photo and video upload services saved in preferences. pickMedia starts a camera or picker
 * activity, and onActivityResult stores the result, either from the returned content URI or, for a
 * camera shot with no URI, from the temp file named in cameraFullName, which Holder carries across
 * configuration changes.
 */
package com.veldalin.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import com.veldalin.R;
import com.veldalin.data.DB;
import com.veldalin.data.DbProvider;
import com.veldalin.ui.util.ExifUtils;
import com.veldalin.util.Utils;
import com.veldalin.util.metrics.Metrics;
import com.veldalin.util.ui.AltCursorAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AttachmentsActivity extends ListActivity {

    /**
     * Used both as the log tag and as the activity name reported to metrics.
     */
    private static final String TAG = "COMPOSER/MANAGE_ATTACHMENTS";

    /**
     * Dialog id handled by onCreateDialog; pickMedia shows it when there is no temp folder for the
     * camera output.
     */
    private static final int ERROR_UNSUPPORTED = 0;

    /**
     * Distinct request codes; onActivityResult branches on them to pick the media type and to
     * decide whether a missing URI means a camera-written file.
     */
    private static final int REQUEST_CODE_CAMERA = 2012;
    private static final int REQUEST_CODE_GALLERY = 2011;
    private static final int REQUEST_CODE_VIDEO_CAMERA = 2014;
    private static final int REQUEST_CODE_VIDEO_GALLERY = 2013;

    /**
     * Bare file name (no folder) that the photo camera was told to write into the temp folder.
     * pickMedia sets it before launching and onActivityResult reads it afterwards. It is null for
     * video capture, so that branch only logs.
     */
    private String cameraFullName = null;
    private final static String CAMERA_FILENAME = "camera";

    /**
     * Managed by the activity through startManagingCursor; onListItemClick reads rows from it by
     * list position.
     */
    private Cursor myCursor;

    private SharedPreferences sharedPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        Utils.enableDump(getApplicationContext());

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Set content first
        setContentView(R.layout.attachments);

        findViewById(R.id.titlebar_add_media).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickMedia();
            }
        });

        // On a fresh instance this is null; the check keeps a previous cursor from staying managed
        // if onCreate runs again on the same object.
        if(myCursor != null) {
            stopManagingCursor(myCursor);
        }
        // If the query throws, onCreate returns here: no adapter is set and the metrics call is
        // skipped, but the add-media button is already wired.
        try {
            myCursor = DbProvider.contentResolver.query(DB.Attachments.URI,  // URI
                    null, // projection, null: all
                    null, // selection
                    null, // selection args
                    null);
            // Let the activity manage the cursor's lifecycle
            startManagingCursor(myCursor);
        } catch (SQLiteException e) {
            Utils.printLogInfo(TAG, "SQL error");
            return;
        }

        // Counts a view only on first creation, not when the activity is rebuilt from saved state.
        if (savedInstanceState == null) {
            Metrics.getInstance(getApplicationContext()).trackActivityView(TAG);
        }

        // Columns map by position to view ids: path to preview, name to name, size to size, _id to
        // remove, type to service. BinderAttachment switches on these view ids, so both arrays
        // must stay in the same order.
        AltCursorAdapter attachAdapter = new AltCursorAdapter(
                this,
                new int[]{R.layout.attachment_item},
                myCursor,
                new String[]{"path", "name", "size", "_id", "type"},
                new int[]{ R.id.preview, R.id.name, R.id.size, R.id.remove, R.id.service});

        Resources res = getResources();

        String[] photoServices = res.getStringArray(R.array.photo_values);
        String[] videoServices = res.getStringArray(R.array.video_values);
        // Fallback stored values are the second photo entry and the first video entry, the same
        // indices used below when a lookup fails.
        String photoService = sharedPrefs.getString(getString(R.string.photo_service_key), photoServices[1]);
        String videoService = sharedPrefs.getString(getString(R.string.video_service_key), videoServices[0]);

        // The index found in the values array is used in the parallel entries array to get the
        // display name. For example, a stored value matching photo_values[2] (ignoring case)
        // yields photo_entries[2]; an unknown value falls back to index 1. Both arrays must have
        // the same order and length.
        int index = getArrayIndex(photoServices, photoService);
        if (index < 0) {
            index = 1;
        }        
        String photoServiceName = res.getStringArray(R.array.photo_entries)[index];

        index = getArrayIndex(videoServices, videoService);
        if (index < 0) {
            index = 0;
        }
        String videoServiceName = res.getStringArray(R.array.video_entries)[index];

        // Restores the pending camera file name so a result arriving after a rotation can still
        // find its file.
        final Holder saved = (Holder) getLastNonConfigurationInstance();
        if (saved != null) {
            cameraFullName = saved.cameraFullName;
        }

        // Each " *" is turned into " " in the names shown in rows, e.g. "Name *" becomes "Name ".
        BinderAttachment binder = new BinderAttachment(this,photoServiceName.replace(" *", " "),videoServiceName.replace(" *", " "));
        attachAdapter.setViewBinder(binder);
        setListAdapter(attachAdapter);
    }
    
    /**
     * Linear case-insensitive search returning the first matching index, or -1. A null value never
     * matches, because equalsIgnoreCase(null) is false.
     */
    private int getArrayIndex(String[] array, String value) {
        int i = 0;
        while (i < array.length) {
            if (array[i].equalsIgnoreCase(value)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Any result code other than RESULT_CANCELED is processed, not only RESULT_OK; a cancel does
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Utils.printLogInfo(TAG, "RC:" + resultCode);

        if (resultCode != RESULT_CANCELED) {
            Uri uri = null;
            if (data != null) {
                uri = data.getData();
            } else {
                Utils.printLogInfo(TAG, "data intent null");
            }
            long pictureId = -1;
            // No URI back is handled only for the two camera request codes, where the camera app
            // wrote to a known file; gallery results without a URI are dropped.
            if (data == null || uri == null) {
                if ((requestCode == REQUEST_CODE_CAMERA) || (requestCode == REQUEST_CODE_VIDEO_CAMERA)) {
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        if (cameraFullName == null) {
                            Utils.printLogInfo(TAG, "invalid camerafilename");
                        } else {
                            // Joins the temp folder with the name chosen in pickMedia. pictureId
                            // stays -1 here because the file has no media store row.
                            String picturePath = Utils.getTempFolder() + "//" + cameraFullName;
                            String pictureName = cameraFullName;
                            long pictureSize = 0;
                            File pictureTempFile = new File(picturePath);
                            // If the camera wrote no file, nothing is inserted and no message is
                            // shown.
                            if (pictureTempFile != null && pictureTempFile.exists()) {
                                pictureSize = pictureTempFile.length();
                                if (requestCode == REQUEST_CODE_CAMERA) {
                                    // Photos are stored with their EXIF rotation angle. The path
                                    // returned by insertToDB is then added to the system image
                                    // gallery; failures there are only logged, so the attachment
                                    // row remains.
                                    String processedPic = Utils.insertToDB(AttachmentsActivity.this, picturePath, pictureName, pictureSize, pictureId,
                                            DB.Attachments.TYPE_PHOTO,
                                            ExifUtils.newInstance(this).getRotationAngle(picturePath));
                                    //copy file to the gallery
                                    try {
                                        String galleryUrl = android.provider.MediaStore.Images.Media.insertImage(getContentResolver(), processedPic, null, null);
                                        Utils.printLogInfo(TAG, "galleryUrl:" + galleryUrl);
                                    } catch (Throwable t) {
                                        Utils.printLogInfo(TAG, t.getMessage());
                                    }
                                } else {
                                    // Videos are stored with orientation 0 since no rotation is
                                    // read for them.
                                    Utils.insertToDB(AttachmentsActivity.this, picturePath, pictureName, pictureSize, pictureId,
                                            DB.Attachments.TYPE_VIDEO, 0);
                                    //video is not copied to the gallery
                                }
                            }
                        }
                    } else {
                        // Reached only for camera results while external storage is not mounted.
                        Toast.makeText(getApplicationContext(), "Error accessing SDCARD!", Toast.LENGTH_SHORT).show();
                    }
                }

            } else {
                // Camera and gallery codes of the same media type take the same path. An unknown
                // code passes type -1, which insertToDBfromUri treats like video and does not
                // query orientation.
                switch(requestCode) {
                    case REQUEST_CODE_GALLERY:
                        insertToDBfromUri(uri,DB.Attachments.TYPE_PHOTO);
                        break;
                    case REQUEST_CODE_CAMERA:
                        insertToDBfromUri(uri,DB.Attachments.TYPE_PHOTO);
                        break;
                    case REQUEST_CODE_VIDEO_GALLERY:
                        insertToDBfromUri(uri,DB.Attachments.TYPE_VIDEO);
                        break;
                    case REQUEST_CODE_VIDEO_CAMERA:
                        insertToDBfromUri(uri,DB.Attachments.TYPE_VIDEO);
                        break;
                    default:
                        insertToDBfromUri(uri,-1);
                        break;
                }
            }
        }
    }
    
    /**
     * Reads the first row of the content URI with a projection whose order matters: indices 0 to 3
     * are path, title, size and id, and index 4 is orientation only for photos. Any change to the
     * projection must move the getString/getLong indices with it. The resulting values go to
     * Utils.insertToDB.
     */
    private void insertToDBfromUri(Uri uri, int type) {
        String picturePath = null;
        String pictureName = null;
        long pictureSize = 0;
        long pictureId = -1;
        int orientation = 0;
        
        String[] PROJ;
        if (type == DB.Attachments.TYPE_PHOTO) {
            PROJ =  new String[] { MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.ORIENTATION};
        } else {
            PROJ =  new String[] { MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.TITLE,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media._ID};
        }
        Cursor cursor = getContentResolver().query(uri,
                PROJ,
                null, null, null);
        
        // A null cursor or an empty result logs an error and inserts nothing.
        if (cursor != null && cursor.moveToFirst()) {
            picturePath = cursor.getString(0);
            pictureName = cursor.getString(1);
            pictureSize = cursor.getLong(2);
            pictureId = cursor.getLong(3);
            if (type == DB.Attachments.TYPE_PHOTO) {
                orientation = cursor.getInt(4);
            }
            Utils.printLogInfo(TAG, "uri:" + uri);
            Utils.printLogInfo(TAG, "orientation:" + orientation);
            Utils.printLogInfo(TAG, "inserting pic:" + picturePath);
            Utils.insertToDB(AttachmentsActivity.this, picturePath, pictureName, pictureSize,pictureId,type,orientation);
        } else {
            Utils.printLogInfo(TAG, "Error accessing gallery");
        }
        
        // Closes the cursor on both the success and the failure path.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }       
    }

    /**
     * Carries cameraFullName from onRetainNonConfigurationInstance to the next instance's
     * onCreate.
     */
    private static class Holder {
        String cameraFullName;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        final Holder saved = new Holder();
        saved.cameraFullName = cameraFullName;
        return saved;
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        AlertDialog.Builder alert;

        alert = new AlertDialog.Builder(this);

        switch (id) {
            case ERROR_UNSUPPORTED:
                alert.setTitle(R.string.error_title).setMessage(R.string.compose_error_text_unsupported);
                alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                return alert.create();
        }

        return null;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        myCursor.moveToPosition(position);
        String path = "file://" + myCursor.getString(myCursor.getColumnIndex("path"));
        switch(myCursor.getInt(myCursor.getColumnIndex("type"))) {
            case DB.Attachments.TYPE_PHOTO:
                Intent iPictureView = new Intent(getApplication(), PictureView.class);
                iPictureView.putExtra("ui.pictureview.img_url", path);
                startActivity(iPictureView);
                break;
            case DB.Attachments.TYPE_VIDEO:
                Intent i = new Intent();
                i.setAction(android.content.Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(path),"video/*");
                startActivity(i);
                break;
        }
    }

    /**
     * The switch cases 0 to 3 match the order of the items array, so the two must change together.
     */
    private void pickMedia() {
        CharSequence[] items = new CharSequence[]{
            getString(R.string.list_media_source_take),
            getString(R.string.list_media_source_gallery),
            getString(R.string.list_media_source_take_video),
            getString(R.string.list_media_source_gallery_video)
        };

        AlertDialog.Builder dialog = new AlertDialog.Builder(AttachmentsActivity.this)
                .setTitle(getString(R.string.list_media_source_title));

        dialog.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Take picture
                        Intent iCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The pattern quotes its literal parts, giving names of the form
                        // camera-yyMMdd_HHmmss.jpg. The name is set before launch so
                        // onActivityResult can find the file.
                        cameraFullName = CAMERA_FILENAME + (new SimpleDateFormat("'-'yyMMdd'_'HHmmss")).format(new Date()) + ".jpg";
                        File tempFolder = Utils.getTempFolder();
                        // Without a temp folder the camera is not started and the unsupported
                        // dialog is shown instead.
                        if (tempFolder != null) {
                            Uri filenameUri = Uri.fromFile(new File(tempFolder, cameraFullName));
                            Utils.printLogInfo(TAG, "file name:" + filenameUri);
                            iCamera.putExtra(MediaStore.EXTRA_OUTPUT, filenameUri);
                            iCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                            startActivityForResult(iCamera, REQUEST_CODE_CAMERA);
                        } else {
                            showDialog(ERROR_UNSUPPORTED);
                        }
                        break;
                    case 1:
                        Intent iGallery = new Intent(Intent.ACTION_PICK);
                        iGallery.setType("image/*");
                        startActivityForResult(iGallery, REQUEST_CODE_GALLERY);
                        break;
                    case 2:
                        Intent iVideoCamera = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        // Cleared so that a photo name from an earlier capture is never used for a
                        // video result that returns no URI.
                        cameraFullName = null;
                        startActivityForResult(iVideoCamera, REQUEST_CODE_VIDEO_CAMERA);
                        break;
                    case 3:
                        Intent iVideoGallery = new Intent(Intent.ACTION_PICK);
                        iVideoGallery.setType("video/*");
                        startActivityForResult(iVideoGallery, REQUEST_CODE_VIDEO_GALLERY);
                        break;
                }
            }
        });
        dialog.show();
    }
}
