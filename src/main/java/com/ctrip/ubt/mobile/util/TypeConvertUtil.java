package com.ctrip.ubt.mobile.util;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

public class TypeConvertUtil {

    /**
     * "" for null, a String as it is, a number, boolean or character as its text, anything else
     * (maps, lists, objects) as JSON.
     */
    public static String objectToString(Object o) {
        if (o == null) {
            return "";
        }
        if (o instanceof String) {
            return (String) o;
        }
        if (o instanceof Number || o instanceof Boolean || o instanceof Character) {
            return o.toString();
        }
        return JSON.toJSONString(o);
    }

    /**
     * User data as key/value texts: a Map entry by entry, an object by its JSON properties, any
     * other value (or null) under the key "".
     */
    public static Map<String, String> objectConvertToJson(Object o) {
        Map<String, String> result = new HashMap<String, String>();
        Object json = o == null || o instanceof String || o instanceof Map ? o : JSON.toJSON(o);
        if (json instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) json).entrySet()) {
                result.put(String.valueOf(entry.getKey()), objectToString(entry.getValue()));
            }
        } else {
            result.put("", o == null ? null : objectToString(o));
        }
        return result;
    }

    public static Map<String, String> hashMapConvert(Map<String, Object> map) {
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            result.put(entry.getKey(), objectToString(entry.getValue()));
        }
        return result;
    }
}
