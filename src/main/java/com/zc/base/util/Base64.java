package com.zc.base.util;

/**
 * Base64 (RFC 4648) decoding of text such as image data.
 */
public class Base64 {

    public static byte[] decode(String str) {
        return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
    }
}
