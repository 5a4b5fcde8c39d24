/*
 * Builds a TFileHandler for a logger from LogManager properties keyed by the logger name plus
 * "TFileHandler", and expands file name patterns into the File such a handler writes.
 * getFileHandler first requires that at least one of the pattern, limit, count or append keys has
 * a non-blank value, then that the handler is not disabled, then reads each setting with its
 * fallback and default before constructing the handler. Limit, count and append fall back to keys
 * under the fully qualified handler class name; pattern falls back to "%h/java%u.log".
 */
package evdetec.common.util.logging;

import java.io.File;
import java.io.IOException;
import java.util.logging.LogManager;
import java.util.logging.StreamHandler;

/**
 * 	TFileHandlerの生成と設定を行う。
 */
public class TLoggerFileHandler
{
	/**
	 * ログファイルハンドラのクラス情報(TFileHandler固定)
	 */
	private static final Class FILE_HANDLER_CLASS = TFileHandler.class;
	
	/**
	 * ログファイルハンドラ設定のキー値(ログファイルハンドラ設定の格納時や取得時に用いられる)
	 */
	private static final String handlerKey = FILE_HANDLER_CLASS.getSimpleName();
	
	/**
	 * コンストラクタ
	 */
	private TLoggerFileHandler()
	{
	}
	
	/**
	 * 戻り値としてハンドラが返るが、当該ロガー名とマッチするが設定が不十分等により生成できなかった場合にはnullとなる。
	 * 設定が無い場合及び設定が有効ではない場合にもnullとなる。
	 */
	static StreamHandler getFileHandler(String loggerName)
	{
		// A null name gives keys such as ".TFileHandler.pattern", the prefix used for the root
		// logger.
		if(loggerName == null)
		{
			// rootロガーと同値
			loggerName = "";
		}
		
		/*
		 * 当ロガーのファイルハンドラ設定が無い場合、nullを返して終了する。
		 */
		if(!isExistsSetting(loggerName))
		{
			return null;
		}
		
		TFileHandler aHandler = null;
		// For example, logger "evdetec" reads "evdetec.TFileHandler.pattern", ".limit", ".count",
		// ".append" and ".enabled".
		String aHandlerKey = loggerName + "." + handlerKey;

		/*
		 * 有効/無効：指定のロガー名でのハンドラ設定を無効とするかの値(設定値が無い場合は有効扱いとする)
		 * 生成時に例外が発生する場合はnullを返して終了する。
		 */
		
		boolean enabled = _getEnabled(aHandlerKey);
		if(!enabled)
		{
			return null;
		}
		
		String aPattern = _getPattern(aHandlerKey);
		
		int aLimit = _getLimit(aHandlerKey);
		
		int aCount = _getCount(aHandlerKey);
		
		boolean aAppend = _getAppend(aHandlerKey);
		
		try
		{
			// A constructor failure is printed and leaves aHandler null, so callers get null just
			// as for a missing setting.
			aHandler = new TFileHandler(aPattern, aLimit, aCount, aAppend);
		}
		catch(Exception e)
		{
			System.out.println("Handlerの生成エラー");
			e.printStackTrace();
		}
		
		return aHandler;
	}

	/**
	 * 指定のロガー名のロガーに対する、ファイルハンドラ設定の存在有無を判定する。
	 */
	public static boolean isExistsSetting(String loggerName)
	{
		LogManager manager = LogManager.getLogManager();
		// The enabled key alone does not count as a setting; only these four keys do, and only
		// when not blank.
		String keyPrefix = loggerName + "." + handlerKey;

		String patternKey = keyPrefix + ".pattern";
		String pattern = manager.getProperty(patternKey);
		if(pattern != null && pattern.trim().length() != 0)
		{
			return true;
		}

		String limitKey = keyPrefix + ".limit";
		String limit = manager.getProperty(limitKey);
		if(limit != null && limit.trim().length() != 0)
		{
			return true;
		}
		
		String countKey = keyPrefix + ".count";
		String count = manager.getProperty(countKey);
		if(count != null && count.trim().length() != 0)
		{
			return true;
		}

		String appendKey = keyPrefix + ".append";
		String append = manager.getProperty(appendKey);
		if(append != null && append.trim().length() != 0)
		{
			return true;
		}

		return false;
	}

	/**
	 * 有効/無効の設定を取得する(設定が無い場合は有効)
	 */
	private static boolean _getEnabled(String loggerHandlerSettingPrefix)
	{
		LogManager manager = LogManager.getLogManager();
		boolean isEnabled = true;
		
		String isEnabledKey = loggerHandlerSettingPrefix + ".enabled";
		String isEnabledStr = manager.getProperty(isEnabledKey);
		if(isEnabledStr != null)
		{
			isEnabledStr = isEnabledStr.toLowerCase();
			// Matching is case-insensitive; any other value, such as "yes", keeps the default
			// true.
			if(isEnabledStr.equals("true") || isEnabledStr.equals("1"))
			{
				isEnabled = true;
			}
			else if(isEnabledStr.equals("false") || isEnabledStr.equals("0"))
			{
				isEnabled = false;
			}
		}
		
		return isEnabled;
	}
	
	/**
	 * ログファイル名のパターンを取得する
	 */
	private static String _getPattern(String loggerHandlerSettingPrefix)
	{
		LogManager manager = LogManager.getLogManager();
		String patternKey = loggerHandlerSettingPrefix + ".pattern";
		String pattern = manager.getProperty(patternKey);
		
		if(pattern == null)
		{
			// デフォルトパターンを採用
			pattern = "%h/java%u.log";
		}
		
		// Surrounding blanks are removed, so a blank pattern comes back as an empty string.
		return pattern.trim();
	}
	
	/**
	 * 制限ファイルサイズを取得する
	 */
	private static int _getLimit(String loggerHandlerSettingPrefix)
	{
		LogManager manager = LogManager.getLogManager();
		
		// 制限ファイルサイズ
		int aLimit = 0;
		String toLimitKey = loggerHandlerSettingPrefix + ".limit";
		String toLimitString = manager.getProperty(toLimitKey);
		// The fallback key uses the fully qualified class name, for example
		// "evdetec.common.util.logging.TFileHandler.limit", while the per-logger key uses the simple
		// name.
		if(toLimitString == null)
		{
			// 指定のロガー名での設定が無ければハンドラクラス名での設定を採用
			String defaultKey = _getDefaultHandlerName(loggerHandlerSettingPrefix) + ".limit";
			toLimitString = manager.getProperty(defaultKey);
		}
		
		if(toLimitString != null)
		{
			try
			{
				// An unparsable value such as "10MB" leaves the limit at 0.
				aLimit = Integer.parseInt(toLimitString.trim());
			}
			catch (Exception ignore)
			{
				// ignore
			}
		}
		
		return aLimit;
	}
	
	/**
	 * 世代数を取得する
	 */
	private static int _getCount(String loggerHandlerSettingPrefix)
	{
		LogManager manager = LogManager.getLogManager();
		
		int aCount = 1;
		
		// 最高世代数
		String toCountKey = loggerHandlerSettingPrefix + ".count";
		String toCountString = manager.getProperty(toCountKey);
		if(toCountString == null)
		{
			// 指定のロガー名での設定が無ければハンドラクラス名での設定を採用
			String defaultKey = _getDefaultHandlerName(loggerHandlerSettingPrefix) + ".count";
			toCountString = manager.getProperty(defaultKey);
		}

		if(toCountString != null)
		{
			try
			{
				aCount = Integer.parseInt(toCountString.trim());
			}
			catch (Exception ignore)
			{
				// ignore
			}
		}
		
		// Missing, unparsable, zero or negative values all end as 1; e.g. "0", "-3" and "abc" each
		// give 1.
		if(aCount <= 0)
		{
			// 数が0のとき、不正値のときはデフォルトの数1を採用
			aCount = 1;
		}
		
		return aCount;
	}
	
	/**
	 * 追加書き込みの設定を取得する
	 */
	private static boolean _getAppend(String loggerHandlerSettingPrefix)
	{
		LogManager manager = LogManager.getLogManager();
		boolean isAppend = false;
		
		// 追加
		String toAppendKey = loggerHandlerSettingPrefix + ".append";
		String toAppendString = manager.getProperty(toAppendKey);
		if(toAppendString == null)
		{
			// 指定のロガー名での設定が無ければハンドラクラス名での設定を採用
			String defaultKey = _getDefaultHandlerName(loggerHandlerSettingPrefix) + ".append";
			toAppendString = manager.getProperty(defaultKey);
		}

		if(toAppendString != null)
		{
			toAppendString = toAppendString.toLowerCase();
			// Parsed like enabled, but the default here is false.
			if(toAppendString.equals("true") || toAppendString.equals("1"))
			{
				isAppend = true;
			}
			else if(toAppendString.equals("false") || toAppendString.equals("0"))
			{
				isAppend = false;
			}
		}
		
		return isAppend;
	}
	/**
	 * 既定設定のキーに使うハンドラクラス名を返す
	 */
	private static String _getDefaultHandlerName(String keyPrefix)
	{
		// Gives "evdetec.common.util.logging.TFileHandler" for every prefix.
		return FILE_HANDLER_CLASS.getName();
	}
	
	/**
	 * 実際に出力されるログファイル(が存在しない場合には出力される可能性のあるログファイル)を返す。
	 */
	public static File getOutputLogFile(String pattern, int aGeneration, int aUnique, int aCount)
			throws IOException
	{
		// Builds the result one path segment at a time: characters collect in aOutFileNameWk, and
		// each '/' turns the collected text into a child of aOutFile.
		File aOutFile = null;
		String aOutFileNameWk = "";


		// 引数の設定に従い、ログファイルを取得
		
		int aCounter = 0;
		boolean isGen = false;
		boolean isUnique = false;
		while (aCounter < pattern.length())
		{
			char ch = pattern.charAt(aCounter);
			aCounter++;
			char ch2 = 0;
			if (aCounter < pattern.length())
			{
				// Lowercased, so "%T", "%H", "%G" and "%U" act like their lowercase forms; at the
				// end of the pattern it stays 0.
				ch2 = Character.toLowerCase(pattern.charAt(aCounter));
			}
			if (ch == '/')
			{
				if (aOutFile == null)
				{
					aOutFile = new File(aOutFileNameWk);
				}
				else
				{
					aOutFile = new File(aOutFile, aOutFileNameWk);
				}
				
				aOutFileNameWk = "";
			}
			else if (ch == '%')
			{
				if (ch2 == 't')
				{
					// 一時ディレクトリ(取得できない場合はユーザーホーム)
					String tmpDir = System.getProperty("java.io.tmpdir");
					if (tmpDir == null)
					{
						tmpDir = System.getProperty("user.home");
					}
					// Replaces whatever directory was built so far, so "logs/%t/a.log" resolves
					// under the temporary directory.
					aOutFile = new File(tmpDir);
					aCounter++;
					aOutFileNameWk = "";
				}
				else if (ch2 == 'h')
				{
					aOutFile = new File(System.getProperty("user.home"));
					aCounter++;
					aOutFileNameWk = "";
				}
				else if (ch2 == 'g')
				{
					aOutFileNameWk = aOutFileNameWk + aGeneration;
					// Recorded so the generation is not appended a second time after the loop.
					isGen = true;
					aCounter++;
				}
				else if (ch2 == 'u')
				{
					aOutFileNameWk = aOutFileNameWk + aUnique;
					isUnique = true;
					aCounter++;
				}
				else if (ch2 == '%')
				{
					aOutFileNameWk = aOutFileNameWk + "%";
					aCounter++;
				}
				else
				{
					// An unknown escape keeps the '%', and the next character is read as ordinary
					// text in the next pass, so "%x" stays "%x".
					aOutFileNameWk = aOutFileNameWk + ch;
				}
			}
			else
			{
				aOutFileNameWk = aOutFileNameWk + ch;
			}
		}

		// 世代、重複同値を示す文字列がログ名に含まれていない場合の補完
		if ((aCount > 1) && !isGen)
		{
			// E.g. pattern "logs/app.log" with count 3, generation 2 and unique 1 gives
			// logs/app.log.2.1; "%h/java%u.log" with count 1 and unique 0 gives java0.log in the
			// user home.
			aOutFileNameWk = aOutFileNameWk + "." + aGeneration;
		}

		if ((aUnique > 0) && !isUnique)
		{
			aOutFileNameWk = aOutFileNameWk + "." + aUnique;
		}

		if (aOutFileNameWk.length() > 0)
		{
			// An empty pattern returns null, and one ending in '/' returns just the directory.
			if (aOutFile == null)
			{
				aOutFile = new File(aOutFileNameWk);
			}
			else
			{
				aOutFile = new File(aOutFile, aOutFileNameWk);
			}
		}

		return aOutFile;
	}
}
