/*
 * Reads BUILDAC settings from system properties at each call, so a property set later takes effect
 * at the next call.
 */
package com.selletor.BUILDAC.util;

/**
 * BUILDAC共通ユーティリティ
 */
public class BuildacUtil
{
	/**
	 * BUILDACホームディレクトリを返す
	 *
	 * @return システムプロパティBUILDAC_HOME、未指定ならカレントディレクトリ
	 */
	public static String getHomeDirectory()
	{
		return System.getProperty("BUILDAC_HOME", System.getProperty("user.dir"));
	}

	/**
	 * アプレットとして実行されているかどうか
	 *
	 * @return システムプロパティBUILDAC_APPLETがtrueならtrue
	 */
	public static boolean isApplet()
	{
		return Boolean.getBoolean("BUILDAC_APPLET");
	}
}
