// Stand-in for the SQL optimizer library com.bocloud.sqo (not obtainable): MD5 helper.
package com.bocloud.sqo.utils;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

public class MD5Utils {

    public static String encrypt(String text) {
        return DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
    }
}
