/*
 * Puts two string pairs into a fresh JsonObject.
 */
package com.evdedex.meeting.agroameetinglibrary.androidlib.api;

import com.google.gson.JsonObject;

/**
 * Builds a small JsonObject holding two string key/value pairs.
 */
public final class JsonPairFactory {

    /**
     * If the two keys are equal, only value2 is kept; a null value is stored as JSON null.
     */
    public static JsonObject create(String key1, String value1,
                                    String key2, String value2) {
        JsonObject data = new JsonObject();
        data.addProperty(key1, value1);
        data.addProperty(key2, value2);
        return data;
    }
}
