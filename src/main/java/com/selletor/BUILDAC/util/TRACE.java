package com.selletor.BUILDAC.util;

/**
 * トレース出力
 */
public class TRACE
{
	/**
	 * トレース行を標準出力に出力する
	 *
	 * @param str メッセージ
	 */
	public static void println(String str)
	{
		System.out.println(str);
	}
}
