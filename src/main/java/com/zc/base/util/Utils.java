/*
 * Empty utility class with no members, adding no behavior.
 */
package com.zc.base.util;

public class Utils {
}
