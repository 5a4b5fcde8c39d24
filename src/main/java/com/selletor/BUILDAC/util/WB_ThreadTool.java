package com.selletor.BUILDAC.util;

/**
 * スレッドのツール
 */
public class WB_ThreadTool
{
	/**
	 * 現在のスレッドに名前を付ける
	 *
	 * @param name スレッド名
	 */
	public static void setThreadName(String name)
	{
		Thread.currentThread().setName(name);
	}
}
