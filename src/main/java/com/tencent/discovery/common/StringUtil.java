package com.tencent.discovery.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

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
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), "UTF-8");
    }
}
