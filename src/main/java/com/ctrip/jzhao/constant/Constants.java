/*
 * Holds one site address as a shared static string constant.
 */
package com.ctrip.jzhao.constant;

public class Constants {
    public static final String URL = "http://www.yidianzixun.com/";
}
