/*
 * Each check matches the whole string against a regex through matches, which turns null into
 * false. The ID card check also verifies a checksum for 18-character numbers.
 */
package com.up366.common.utils;

import java.util.regex.Pattern;

/**
 * 格式校验; null 均不通过
 */
public class ValidatorUtils {

	/**
	 * A local part of word characters and . % + -, then a domain of dot-separated labels whose
	 * last label has at least two letters.
	 */
	private static final Pattern MAIL = Pattern.compile("^[\\w.%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
	/** 手机号: 11 位, 1 开头 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
	/** 固定电话: 可带区号和分机号, 如 010-12345678-123 */
	private static final Pattern TEL = Pattern.compile("^(0\\d{2,3}-?)?[1-9]\\d{6,7}(-\\d{1,6})?$");
	/** 身份证: 15 位数字, 或 17 位数字加校验位 */
	private static final Pattern ID_CARD = Pattern.compile("^(\\d{15}|\\d{17}[\\dXx])$");
	/**
	 * 5 to 11 digits with no leading zero.
	 */
	private static final Pattern QQ = Pattern.compile("^[1-9]\\d{4,10}$");

	/**
	 * Weights for the first 17 digits; the weighted sum modulo 11 picks the expected character
	 * from ID_CARD_CHECK_CODES.
	 */
	private static final int[] ID_CARD_WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final String ID_CARD_CHECK_CODES = "10X98765432";

	public static boolean isMail(String str) {
		return matches(MAIL, str);
	}

	public static boolean isMobile(String str) {
		return matches(MOBILE, str);
	}

	public static boolean isTel(String str) {
		return matches(TEL, str);
	}

	/**
	 * An 18-digit number must also carry the right check character.
	 */
	public static boolean isIdCardNo(String str) {
		if (!matches(ID_CARD, str)) {
			return false;
		}
		// A 15-digit number has no check character, so the pattern match alone decides.
		if (str.length() == 15) {
			return true;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (str.charAt(i) - '0') * ID_CARD_WEIGHTS[i];
		}
		// For example, a weighted sum of 189 gives 189 % 11 = 2, which selects 'X', so the 18th
		// character must be X or x.
		return Character.toUpperCase(str.charAt(17)) == ID_CARD_CHECK_CODES.charAt(sum % 11);
	}

	public static boolean isQQ(String str) {
		return matches(QQ, str);
	}

	private static boolean matches(Pattern pattern, String str) {
		return str != null && pattern.matcher(str).matches();
	}
}
