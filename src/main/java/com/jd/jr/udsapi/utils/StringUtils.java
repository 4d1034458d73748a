package com.jd.jr.udsapi.utils;

/**
 * 字符串工具，在 commons-lang3 StringUtils 之上补充方法
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /**
     * 两者相等，或任一为 null 时返回 true
     */
    public static boolean equalsOrNull(CharSequence cs1, CharSequence cs2) {
        // Lenient: null on either side counts as equal, e.g. (null, "a") is true.
        return cs1 == null || cs2 == null || equals(cs1, cs2);
    }
}
