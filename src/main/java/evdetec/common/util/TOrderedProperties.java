/*
 * Edits a properties file line by line, keeping comments and line order that Properties.store
 * would lose. load must run before setProperty for existing keys to be found; without it,
 * setProperty appends to an empty list and store writes only the new lines. Bytes pass through
 * ISO-8859-1 unchanged.
 */
package evdetec.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * 行の順序とコメントを保ったまま書き換えるプロパティファイル
 */
public class TOrderedProperties
{
	private List<String> lines_ = new ArrayList<String>();

	/**
	 * ファイルの読み込み(バイトをそのまま保つためISO-8859-1で扱う)
	 */
	public void load(File file) throws IOException
	{
		lines_ = new ArrayList<String>(Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1));
	}

	/**
	 * 値の設定。キーがあればその行を書き換え、無ければ末尾に追加する
	 */
	public void setProperty(String key, String value)
	{
		// Set when the previous line ends with a backslash; the line after it is part of that
		// value and is never matched as a key.
		boolean continued = false;
		for (int i = 0; i < lines_.size(); i++)
		{
			String line = lines_.get(i);
			boolean isContinuation = continued;
			continued = line.endsWith("\\");
			String s = line.trim();
			if (isContinuation || s.length() == 0 || s.startsWith("#") || s.startsWith("!"))
			{
				continue;
			}
			int end = 0;
			// The key ends at the first '=', ':', space or tab, so "LogLevel = 3" gives the key
			// "LogLevel".
			while (end < s.length() && "=: \t".indexOf(s.charAt(end)) < 0)
			{
				end++;
			}
			if (s.substring(0, end).equals(key))
			{
				// The value is written as given, with no escaping.
				lines_.set(i, key + "=" + value);
				// 継続行は書き換えた行の値なので削除する
				while (continued && i + 1 < lines_.size())
				{
					// Each removed line that itself ends with a backslash means one more
					// continuation line follows.
					continued = lines_.remove(i + 1).endsWith("\\");
				}
				return;
			}
		}
		lines_.add(key + "=" + value);
	}

	/**
	 * ファイルの書き出し
	 */
	public void store(File file) throws IOException
	{
		Files.write(file.toPath(), lines_, StandardCharsets.ISO_8859_1);
	}
}
