package com.dratanex.util;

/**
 * The string helpers live in com.belvarex.mobile.util.StringUtil; this name reaches the same
 * methods.
 */
public class StringUtil extends com.belvarex.mobile.util.StringUtil {
}
