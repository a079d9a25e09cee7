/*
 * Static helpers for blank-string checks, lenient number parsing, readable byte sizes, page counts
 * and truncation. Each method stands alone, and each shorter overload only passes a fixed default
 * to the fuller one.
 */
package com.selsatec.epc.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 常用的字符串、数值工具方法.
 */
public class CommonUtils
{
	/**
	 * 字符串是否为null或空串.
	 */
	public static boolean isStringEmpty(String str)
	{
		return isStringEmpty(str, false);
	}

	/**
	 * 字符串是否为null或空串.
	 *
	 * @param trim true表示先去掉首尾空白再判断
	 */
	public static boolean isStringEmpty(String str, boolean trim)
	{
		if(str == null)
			return true;
		// With trim, a string of only spaces counts as empty; without it, only a zero-length
		// string does.
		return (trim ? str.trim() : str).length() <= 0;
	}

	/**
	 * 把字符串转为int，无法转换时返回0.
	 */
	public static int getIntValue(String str)
	{
		return getIntValue(str, 0);
	}

	/**
	 * 把字符串转为int，无法转换时返回defaultValue.
	 */
	public static int getIntValue(String str, int defaultValue)
	{
		try
		{
			// A null str throws NullPointerException at trim, which the catch turns into
			// defaultValue. Text such as "12a" or a value beyond the int range does the same.
			return Integer.parseInt(str.trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/**
	 * 把字符串转为long，无法转换时返回0.
	 */
	public static long getLongValue(String str)
	{
		return getLongValue(str, 0);
	}

	/**
	 * 把字符串转为long，无法转换时返回defaultValue.
	 */
	public static long getLongValue(String str, long defaultValue)
	{
		try
		{
			return Long.parseLong(str.trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/**
	 * 把字节数转成便于阅读的大小文本，如"512B"、"1.5KB"、"25MB"、"1.02GB".
	 *
	 * @param size 字节数
	 * @param scale 保留的小数位数
	 */
	public static String getConvenientFileSize(double size, int scale)
	{
		String[] units = {"B", "KB", "MB", "GB", "TB"};
		int unit = 0;
		// Divides by 1024 until the size is below 1024 or the unit is TB. For example, 1536 with
		// scale 2 becomes 1.5 in KB and prints as "1.5KB" once the trailing zero is stripped.
		while(size >= 1024 && unit < units.length - 1)
		{
			size /= 1024;
			unit++;
		}
		BigDecimal value = new BigDecimal(size).setScale(scale, RoundingMode.HALF_UP);
		return value.stripTrailingZeros().toPlainString() + units[unit];
	}

	/**
	 * 总数按每页数量分页后的页数（不足一页的部分也算一页）.
	 */
	public static int getLikePageNum(int totalCount, int countPerPage)
	{
		// This is ceiling division: 25 items at 10 per page give 34 / 10 = 3, and 0 items give 0.
		return (totalCount + countPerPage - 1) / countPerPage;
	}

	/**
	 * 字符串超过maxLength时截取前maxLength个字符.
	 */
	public static String truncString(String str, int maxLength)
	{
		if(str == null || str.length() <= maxLength)
			return str;
		return str.substring(0, maxLength);
	}
}
