// Stand-in for the support library com.jdjr.haiyi.pms.api.support.utils (not obtainable): legacy date formats.
package com.jdjr.haiyi.pms.api.support.utils;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import java.util.Date;

public class DateTimeUtils {

    private static final String LEGACY_DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private static final String LEGACY_DATE = "yyyy-MM-dd";

    private DateTimeUtils() {
    }

    public static String formatLegacy(Date date) {
        return date == null ? null : DateUtil.format(date, LEGACY_DATE_TIME);
    }

    public static String formatLegacyDate(Date date) {
        return date == null ? null : DateUtil.format(date, LEGACY_DATE);
    }

    public static Date parseLegacyDate(String text) {
        return StrUtil.isBlank(text) ? null : DateUtil.parse(text, LEGACY_DATE).toJdkDate();
    }
}
