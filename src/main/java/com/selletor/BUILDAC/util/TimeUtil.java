/*
 * Formats dates with a new SimpleDateFormat on each call, in the default time zone, so concurrent
 * callers share no formatter.
 */
package com.selletor.BUILDAC.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 時刻の文字列表現
 */
public class TimeUtil
{
	/**
	 * @param date 時刻
	 * @return "yyyyMMddHHmmss"形式の文字列
	 */
	public static String format_yyyyMMddHHmmss(Date date)
	{
		return new SimpleDateFormat("yyyyMMddHHmmss").format(date);
	}

	/**
	 * @return 現在時刻の"MMddHHmmssSSS"形式の文字列
	 */
	public static String format_MMddHHmmssS()
	{
		// Gives 13 digits, the last three being milliseconds.
		return new SimpleDateFormat("MMddHHmmssSSS").format(new Date());
	}
}
