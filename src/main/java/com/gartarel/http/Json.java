package com.gartarel.http;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses JSON with Gson into plain Java values and reads fields from the result. Absent or
 * mistyped values give the empty map, the empty list, null or the caller's fallback, never an
 * exception.
 */
public final class Json {
    private Json() {}

    /**
     * Returns a LinkedHashMap (keys in document order), an ArrayList, a String, a Boolean, null,
     * or a Long (a Double when the number has a fraction or does not fit a long). Malformed input
     * throws Gson's unchecked JsonParseException.
     */
    public static Object parse(String text) {
        return convert(JsonParser.parseString(text));
    }

    private static Object convert(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
                map.put(entry.getKey(), convert(entry.getValue()));
            }
            return map;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : (JsonArray) element) {
                list.add(convert(item));
            }
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            try {
                return number.longValueExact();
            } catch (ArithmeticException notWhole) {
                return number.doubleValue();
            }
        }
        return primitive.getAsString();
    }

    /** The value itself when it is a JSON object, otherwise an empty map. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> object(Object value) {
        return value instanceof Map<?, ?> ? (Map<String, Object>) value : Collections.emptyMap();
    }

    public static Map<String, Object> objectField(Map<String, Object> map, String key) {
        return object(map.get(key));
    }

    /** The array under key, or an empty list when it is absent or not an array. */
    @SuppressWarnings("unchecked")
    public static List<Object> arrayField(Map<String, Object> map, String key) {
        return map.get(key) instanceof List<?> list ? (List<Object>) list : Collections.emptyList();
    }

    /** Only a real JSON string; a number, boolean or anything else under key gives null. */
    public static String string(Map<String, Object> map, String key) {
        return map.get(key) instanceof String text ? text : null;
    }

    public static String string(Map<String, Object> map, String key, String fallback) {
        String value = string(map, key);
        return value == null ? fallback : value;
    }

    /** A JSON number, truncated to a long; a numeric string counts as mistyped and gives fallback. */
    public static long longValue(Map<String, Object> map, String key, long fallback) {
        return map.get(key) instanceof Number number ? number.longValue() : fallback;
    }

    /** The string elements of the array under key; other elements are skipped. */
    public static List<String> stringList(Map<String, Object> map, String key) {
        List<String> strings = new ArrayList<>();
        for (Object element : arrayField(map, key)) {
            if (element instanceof String text) {
                strings.add(text);
            }
        }
        return strings;
    }

    public static boolean bool(Map<String, Object> map, String key, boolean fallback) {
        return map.get(key) instanceof Boolean value ? value : fallback;
    }
}
