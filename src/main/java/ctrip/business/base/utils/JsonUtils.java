package ctrip.business.base.utils;

import com.alibaba.fastjson.JSON;

/**
 * JSON conversion of the business client (fastjson).
 */
public class JsonUtils {

    public static <T> T parse(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }
}
