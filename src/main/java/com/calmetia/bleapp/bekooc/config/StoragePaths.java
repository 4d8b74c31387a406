package com.calmetia.bleapp.bekooc.config;

import android.os.Environment;

import com.dorravik.libs.utils.SdCardUtils;

public class StoragePaths {
    
    /**
     * All four paths are fixed once, when the class loads, so mounting or unmounting storage later
     * does not change them.
     */
    public static final String rootPath = buildRootPath();
    public static final String imagePath = buildRootPath() + "saveImage/";
    public static final String filePath = buildRootPath() + "saveFile/";
    public static final String logPath = buildRootPath() + "saveLog/";
    
    // Uses external storage when it is available, otherwise falls back to a fixed data directory
    private static String buildRootPath() {
        if (SdCardUtils.isSdCardMounted()) {
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/BEKOOC/";
        } else {
            return "/data/data/com.calmetia.ble.cloudbbq/BEKOOC/";
        }
    }

}
