/*
 * Turns string maps and byte-array lists into UTF-8 JSON bytes and back. deserialize picks the
 * shape by the first character. castMap and castList turn its untyped result into typed
 * collections, checking each entry. serialize(map) comes back as a HashMap, and serialize(list) as
 * an ArrayList of byte arrays.
 */
package com.netease.mpay.oversea.storage;

import com.netease.mpay.oversea.storage.codec.Base64Codec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A map of strings is written as a JSON object, a list of byte arrays as a JSON array of Base64
 * strings.
 */
public class JsonSerializer {

    public static byte[] serialize(HashMap<String, String> map) {
        return new JSONObject(map).toString().getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] serialize(ArrayList<byte[]> list) {
        JSONArray array = new JSONArray();
        for (byte[] item : list) {
            // Each array is stored as one unwrapped Base64 string, so a 3-byte item becomes 4
            // characters.
            array.put(Base64Codec.encode(item));
        }
        return array.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A HashMap for an object, an ArrayList of byte arrays for an array, null for text that is no
     * JSON. Null bytes throw NullPointerException.
     */
    public static Object deserialize(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.UTF_8);
        try {
            // Only a leading "[" picks the array branch. Text with whitespace before the bracket
            // is parsed as an object, fails, and gives null.
            if (text.startsWith("[")) {
                JSONArray array = new JSONArray(text);
                ArrayList<byte[]> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    // A string that is not valid Base64 does not fail the parse: decode returns
                    // null, and that null is kept in the list.
                    list.add(Base64Codec.decode(array.getString(i)));
                }
                return list;
            }
            JSONObject object = new JSONObject(text);
            HashMap<String, String> map = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, object.getString(key));
            }
            return map;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Throws ClassCastException when a key or value is not of the given class.
     */
    public static <K, V> HashMap<K, V> castMap(HashMap<?, ?> map, Class<K> keyClass, Class<V> valueClass) {
        if (map == null) {
            return null;
        }
        HashMap<K, V> result = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Each entry is checked on its own, so one wrong key or value stops the copy with the
            // exception and no partial map is returned.
            result.put(keyClass.cast(entry.getKey()), valueClass.cast(entry.getValue()));
        }
        return result;
    }

    /**
     * Throws ClassCastException when an element is not of the given class.
     */
    public static <T> ArrayList<T> castList(ArrayList<?> list, Class<T> itemClass) {
        if (list == null) {
            return null;
        }
        ArrayList<T> result = new ArrayList<>();
        // The result is a new list, and the given one is left unchanged.
        for (Object item : list) {
            result.add(itemClass.cast(item));
        }
        return result;
    }
}
