/*
 * Converts between objects and JSON with one shared Gson; a null object gives null, and a null or
 * empty string gives null instead of reaching Gson.
 */
package com.dorravik.libs.utils;

import android.text.TextUtils;

import com.google.gson.Gson;

/**
 * Gson wrapper; null stays null both ways.
 */
public class JsonUtils {
    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return object == null ? null : gson.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> cls) {
        return TextUtils.isEmpty(json) ? null : gson.fromJson(json, cls);
    }
}
