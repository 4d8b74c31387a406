/*
 * True only when external storage is mounted for reading and writing; a read-only mount gives
 * false.
 */
package com.dorravik.libs.utils;

import android.os.Environment;

/**
 * External storage state.
 */
public class SdCardUtils {
    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
