/*
 * Treats only null and the zero-length string as empty; a string of spaces is not empty.
 */
package com.ry.unionshop.seller.common.utils;

/**
 * 字符处理；
 */
public class StringUtils {
	public static boolean isEmpty(String str) {
		return null == str || "".equals(str);
	}
}
