/*
 * Runs logcat as a separate process that writes the device log, with time stamps, into a file
 * named by setFileName; start launches the process and stop ends it. setFileName must be called
 * before start, because the name is read when the process is launched.
 */
package com.dorravik.libs.utils;

import android.content.Context;
import android.util.Log;

import com.calmetia.bleapp.bekooc.config.StoragePaths;

import java.io.IOException;

/**
 * Copies the logcat output into StoragePaths.logPath/&lt;file name&gt;.log between start and stop.
 */
public class WriteLog {
    private static final String TAG = "WriteLog";
    private String fileName;
    private Process process;

    public WriteLog(Context context) {
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void start() {
        try {
            process = Runtime.getRuntime().exec(new String[] {"logcat", "-v", "time", "-f",
                    StoragePaths.logPath + fileName + ".log"});
        } catch (IOException e) {
            Log.e(TAG, "start", e);
        }
    }

    public void stop() {
        // Before any successful start there is no process to end.
        if (process != null) {
            process.destroy();
        }
    }

    public void release() {
        process = null;
    }
}
