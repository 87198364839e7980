/*
 * Records crashes as dump files before passing them on. The one shared instance remembers the
 * default uncaught-exception handler that was current when it was first built, and an
 * external-storage dump directory if storage was mounted then. When a thread dies it can write the
 * version, device, OS and stack trace to a timestamped file, then hands the exception to the
 * previous handler.
 */
package com.veldalin.util;

import android.os.Build;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CUSTOM.EXCEPTION";

    /**
     * Captured once in the constructor; later calls to getInstance keep it.
     */
    private Thread.UncaughtExceptionHandler previousHandler;

    private static CustomExceptionHandler INSTANCE;

    private final String osVersion;

    private final String deviceName;

    private String appVersion;
    
    private String filePath;
    
    private boolean cardDump = false;
    
    private final String DUMP_DIRECTORY = "Android/data/com.veldalin";

    /**
     * If external storage is not mounted, filePath stays null and every later dump is skipped.
     */
    private CustomExceptionHandler(boolean cardDump, String appVersion) {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        String state = Environment.getExternalStorageState();
        String path = null;
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
            File pathFile = new File(path, DUMP_DIRECTORY);
            pathFile.mkdirs();
            if (pathFile != null) {
                path = pathFile.getAbsolutePath();
            }
        }
        filePath = path;
        this.cardDump = cardDump;
        osVersion = Build.VERSION.RELEASE;
        deviceName = Build.MODEL;
        this.appVersion = appVersion;
    }

    /**
     * Only the first call builds the instance; later calls only update cardDump and appVersion.
     * Nothing here installs the handler, so callers have to register it themselves.
     */
    public static CustomExceptionHandler getInstance(boolean cardDump, String appVersion) {
        if (INSTANCE == null) {
            INSTANCE = new CustomExceptionHandler(cardDump, appVersion);
        } else {
            INSTANCE.cardDump = cardDump;
            INSTANCE.appVersion = appVersion;
        }
        return INSTANCE;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();
        // The timestamp becomes the file name, for example yyyyMMdd_HHmmss.dump.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HHmmss");
        String timestamp = sdf.format(new Date());
        if (cardDump && filePath != null) {
            // A dump failure is logged inside dump and does not stop the handoff to the previous
            // handler below.
            dump(timestamp, stacktrace);
        }
        // call original handler
        previousHandler.uncaughtException(t, e);
    }

    /**
     * Writes the version, device, OS and stack trace to a dump file in the dump directory.
     */
    private void dump(String timestamp, String stacktrace) {
        String filename = timestamp + ".dump";

        try {
            FileWriter filewriter = new FileWriter(filePath + "/" + filename);
            BufferedWriter bw = new BufferedWriter(filewriter);
            try {
                bw.write("Version: " + appVersion + "\n");
                bw.write("Device: " + deviceName + "\n");
                bw.write("OS: " + osVersion + "\n");
                bw.write(stacktrace);
                bw.flush();
            } finally {
                // The close in finally runs even when a write throws, and IOException from either
                // path is logged rather than rethrown.
                bw.close();
            }
        } catch (IOException e) {
            Utils.printLogInfo(TAG, "dump() ", e);
        }
    }
}
