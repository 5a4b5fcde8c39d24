package evdetec.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * 設定ファイルのプロパティ
 */
public class TProperties extends Properties
{
	/**
	 * ファイルの読み込み
	 *
	 * @param file ファイル
	 * @throws IOException IO例外(ファイル無しはFileNotFoundException)
	 */
	public void loadFile(File file) throws IOException
	{
		InputStream in = new FileInputStream(file);
		try
		{
			load(in);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * 文字列の取得
	 *
	 * @param key キー
	 * @param defaultValue 値が無いか空の場合の値
	 * @return 値
	 */
	public String getStringEx(String key, String defaultValue)
	{
		String value = getProperty(key);
		if (value == null || value.trim().length() == 0)
		{
			return defaultValue;
		}
		return value.trim();
	}

	/**
	 * Properties.storeによる書き出し
	 */
	public void storeBySuper(OutputStream out, String comments) throws IOException
	{
		super.store(out, comments);
	}
}
