/*
 * Properties that load a file as UTF-8 text, where Properties.load(InputStream) would read
 * ISO-8859-1, and that read int and boolean values with a default.
 */
package com.selletor.BUILDAC.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * UTF-8で読み込むプロパティ
 */
public class L10nProperties extends Properties
{
	/**
	 * ファイルをUTF-8で読み込む
	 *
	 * @param path ファイルのパス
	 * @throws IOException IO例外(ファイル無しはFileNotFoundException)
	 */
	public void load(String path) throws IOException
	{
		// The stream is closed in finally even if parsing throws; closing it also releases the
		// reader built on it.
		InputStream in = new FileInputStream(path);
		try
		{
			load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * 整数値を返す
	 *
	 * @param key キー
	 * @param defaultValue 値が無いか整数でない場合の値
	 * @return 値
	 */
	public int getPropertyInt(String key, int defaultValue)
	{
		String value = getProperty(key);
		if (value == null)
			return defaultValue;
		try
		{
			// trim lets " 5 " parse as 5; "5.0" or an empty value gives defaultValue.
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	/**
	 * 真偽値を返す(true/1はtrue、false/0はfalse、それ以外はdefaultValue)
	 *
	 * @param key キー
	 * @param defaultValue 既定値
	 * @return 値
	 */
	public boolean getPropertyBoolean(String key, boolean defaultValue)
	{
		String value = getProperty(key);
		if (value == null)
			return defaultValue;
		// Lowercasing lets "TRUE" count as true; "yes" gives defaultValue.
		value = value.trim().toLowerCase();
		if (value.equals("true") || value.equals("1"))
			return true;
		if (value.equals("false") || value.equals("0"))
			return false;
		return defaultValue;
	}
}
