/*
 * Works out how many degrees a picture file must be turned, based on its EXIF orientation tag.
 * newInstance checks at runtime whether the platform EXIF class can be loaded. If it can,
 * newInstance returns a reader backed by that class; if not, it returns a fallback that always
 * answers 0. Callers use either one only through getRotationAngle.
 */
package com.veldalin.ui.util;

import android.content.Context;
import android.media.ExifInterface;

import com.veldalin.util.Utils;

import java.io.IOException;

public abstract class ExifUtils {

    private static final String TAG = "ExifUtils";
    
    public static ExifUtils newInstance(Context ctx) {
        ExifUtils instance;
        try {
            // Class.forName throws ClassNotFoundException when the class is absent, and that is
            // what switches the choice to NoExif.
            Class.forName("android.media.ExifInterface");
            instance = new FullExif(ctx);
        } catch(ClassNotFoundException e) {
            instance = new NoExif(ctx);
        }
        
        return instance;
    }
    
    private static class FullExif extends ExifUtils {

        Context context; 
        
        private FullExif(Context ctx) {
            context = ctx;
        }

        @Override
        public int getRotationAngle(String pictureFilePath) {            
            int rotateAngle = 0;
            try {
                ExifInterface info = new ExifInterface(pictureFilePath);
                Utils.printLogInfo(TAG, "exif orientation:" + info.getAttribute(ExifInterface.TAG_ORIENTATION));
                int orientation = info.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                // Only the three pure rotation values map to an angle. Undefined, normal and every
                // other tag value leave 0, and so does a read failure caught below.
                switch(orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: rotateAngle = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: rotateAngle = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: rotateAngle = 270; break;
                }
            } catch (IOException ioe) {
                Utils.printLogInfo(TAG, ioe.getMessage());
            }

            return rotateAngle;
        }
    }

    private static class NoExif extends ExifUtils {

        Context context;
        private NoExif(Context ctx) {
            context = ctx;
        }
        
        @Override
        public int getRotationAngle(String pictureFilePath) {
            return 0;
        }
    }

    public abstract int getRotationAngle(String pictureFilePath);
}
