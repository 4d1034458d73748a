/*
 * Shared Jackson helper in which one static ObjectMapper, configured once, serves every call. It
 * ignores unknown JSON properties and writes beans that have no properties as {} instead of
 * failing. Every failure is logged and reported as null.
 */
package com.jd.jr.udsapi.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jackson 序列化工具；读不出的内容返回 null 并记录日志
 */
public final class JsonUtil {
    private static final Logger log = LoggerFactory.getLogger(JsonUtil.class);
    /**
     * ObjectMapper is thread-safe once configured, so this single instance is shared by all
     * threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private JsonUtil() {
    }

    public static String serializeObjectToJson(Object object) {
        try {
            // A null object serializes to the text null, not to a Java null.
            return MAPPER.writeValueAsString(object);
        } catch (Exception e) {
            log.error("对象序列化为json失败", e);
            return null;
        }
    }

    public static <T> T deserializeJsonToObject(String json, Class<T> clazz) {
        // Blank input such as null, "" or "  " returns null without logging, so a null result can
        // mean blank input, malformed JSON or the JSON literal null.
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            return MAPPER.readValue(json, clazz);
        } catch (Exception e) {
            log.error("json反序列化失败,目标类型:[{}]", clazz.getName(), e);
            return null;
        }
    }

    /**
     * Same as the Class overload, but it keeps generic types; for example, new
     * TypeReference<Map<String, Object>>(){} yields a typed map.
     */
    public static <T> T deserializeJsonToObject(String json, TypeReference<T> typeReference) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            return MAPPER.readValue(json, typeReference);
        } catch (Exception e) {
            log.error("json反序列化失败,目标类型:[{}]", typeReference.getType(), e);
            return null;
        }
    }
}
