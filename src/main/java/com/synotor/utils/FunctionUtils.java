/*
 * Holds one global switch for whether the app runs in its online mode.
 */
package com.synotor.utils;

public class FunctionUtils {
	/** 在线版本：需要登录 */
	public static boolean online = true;
}
