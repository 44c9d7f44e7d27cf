/*
 * Converts between objects and JSON through one shared Gson instance, which Gson allows across
 * threads; jsonToObject throws Gson's exceptions on malformed input.
 */
package com.lib.commonlib.utils;

import com.google.gson.Gson;

/**
 * Object <-> JSON by field name.
 */
public class DataJsonTranslation {

    private static final Gson gson = new Gson();

    public static String objectToJson(Object object) {
        return gson.toJson(object);
    }

    public static <T> T jsonToObject(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }
}
