/*
 * Turns a stream into text through Spring's StreamUtils, which reads to the end and leaves the
 * stream open, so closing it stays with the caller. An empty request body gives an empty string.
 */
package com.tencent.discovery.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.util.StreamUtils;

/**
 * 字符串工具类
 */
public class StringUtil {
    /**
     * Reads the whole stream as UTF-8 text. A null stream, such as a missing error stream, gives
     * null.
     */
    public static String InputStreamToString(InputStream in) throws IOException {
        if (null == in) {
            return null;
        }
        return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
    }
}
