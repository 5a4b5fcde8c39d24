package evdetec.common.util.logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * TLoggerのインタフェース
 */
public abstract class TLogger
{
	//レベルのインターフェース
	public static final int ALL = Integer.MIN_VALUE;
	/**
	 * Values match the java.util.logging levels SEVERE, WARNING, INFO, FINE and FINER; ALL and OFF
	 * match Level.ALL and Level.OFF. TLoggerFormatter switches on the same numbers.
	 */
	public static final int ERROR = 1000;
	public static final int WARNING = 900;
	public static final int INFO = 800;
	public static final int DETAIL = 500;
	public static final int DEBUG = 400;
	public static final int OFF = Integer.MAX_VALUE;

	public static final String T_ALL = "ALL";
	public static final String T_ERROR = "ERROR";
	public static final String T_WARNING = "WARNING";
	public static final String T_INFO = "INFO";
	public static final String T_DETAIL = "DETAIL";
	public static final String T_DEBUG = "DEBUG";
	public static final String T_OFF = "OFF";

	/**
	 * Instance
	 */
	protected static Map<String, TLogger> instanceMap_ = new HashMap<String, TLogger>();

	/**
	 * 初期化
	 *
	 * @param logSettingFilePath propertyファイルのパス
	 */
	public static synchronized void initLogger(String logSettingFilePath)
	{
		TLoggerJava.init(logSettingFilePath);
	}

	/**
	 * Shutdownする
	 */
	public static synchronized void shoutdownLogger()
	{
		TLoggerJava.shoutdown();
	}

	/**
	 * ホームパスの設定
	 */
	public static  void setHomePath(String homePath)
	{
		TLoggerJava.setHomePath(homePath);
	}

	/**
	 * ローカルコピー有無の設定
	 */
	public static void setLocalCopy(boolean isLocalCopy)
	{
		TLoggerJava.setLocalCopy(isLocalCopy);
	}


	/**
	 * Instanceの取得
	 *
	 * @return Instance
	 */
	public static synchronized TLogger getLogger()
	{
		// The default instance is the one named "evdetec".
		return getLogger("evdetec");
	}

	/**
	 * Instanceの取得
	 * @param loggerName ロガーの名前
	 * @return Instance
	 */
	public static synchronized TLogger getLogger(String loggerName)
	{
		// Null and empty names map to "evdetec", so getLogger(null), getLogger("") and getLogger()
		// return the same instance.
		if (loggerName == null || loggerName.equals(""))
		{
			loggerName = "evdetec";
		}

		// One instance is cached per name for the life of the process. The synchronized method
		// guards the HashMap.
		TLogger instance = instanceMap_.get(loggerName);
		if (instance == null)
		{
			instance = new TLoggerJava(loggerName);
			instanceMap_.put(loggerName, instance);
		}
		return instance;
	}


	/**
	 * loggerName　Listの取得
	 *
	 * @return LoggerNameListの取得
	 */
	public static synchronized String[] getLoggerNames()
	{
		// Lists only names already created through getLogger, in unspecified HashMap order.
		String[] names = instanceMap_.keySet().toArray(new String[0]);
		return names;
	}

	/**
	 * エラーログの出力
	 *
	 * @param message メッセージ
	 */
	public abstract void error(String message);

	/**
	 * エラーログの出力
	 * @param message メッセージ
	 * @param e 例外
	 */
	public abstract void error(String message, Throwable e);

	/**
	 * 警告ログの出力
	 *
	 * @param message メッセージ
	 */
	public abstract void warning(String message);

	/**
	 * 警告ログの出力
	 * @param message メッセージ
	 * @param e 例外
	 */
	public abstract void warning(String message, Throwable e);

	/**
	 * 補助ログの出力
	 *
	 * @param message メッセージ
	 */
	public abstract void info(String message);

	/**
	 * 補助ログの出力
	 * @param message メッセージ
	 * @param e 例外
	 */
	public abstract void info(String message, Throwable e);

	/**
	 * 詳細ログの出力
	 *
	 * @param message メッセージ
	 */
	public abstract void detail(String message);

	/**
	 * 詳細ログの出力
	 *
	 * @param message メッセージ
	 * @param e 例外
	 */
	public abstract void detail(String message, Throwable e);

	/**
	 * デバッグログの出力
	 *
	 * @param message メッセージ
	 */
	public abstract void debug(String message);

	/**
	 * デバッグログの出力
	 *
	 * @param message メッセージ
	 * @param e 例外
	 */
	public abstract void debug(String message, Throwable e);

	/**
	 * 指定のレベルログの出力
	 *
	 * @param logLevel ログレベル
	 * @param message メッセージ
	 */
	public abstract void log(int logLevel, String message);

	/**
	 * 指定のレベルログの出力
	 *
	 * @param logLevel ログレベル
	 * @param message メッセージ
	 * @param e 例外
	 */
	public abstract void log(int logLevel, String message, Throwable e);

	/**
	 * ロダーの出力レベルの設定
	 *
	 * @param level 出力レベル
	 * @return SUCCESS：true
	 * @throws SecurityException セキュリティ例外
	 */
	public abstract boolean setLevel(int level) throws SecurityException;

	/**
	 * ファイルにログの出力レベルの設定
	 *
	 * @param loggerName ロガー名
	 * @param recorderLevel 出力レベル
	 * @param logFile ログファイル
	 * @throws IllegalArgumentException
	 * @throws FileNotFoundException ファイル無し
	 * @throws IOException IO例外
	 */
	public static void setLevelInFile(File logFile, String loggerName, int recorderLevel) throws IllegalArgumentException, FileNotFoundException, IOException
	{
		// Always goes through the default "evdetec" instance. The loggerName argument selects the
		// entry in the file, not the instance that reads it.
		TLogger logger = TLogger.getLogger();
		logger._setLevelInFile(logFile, loggerName, recorderLevel);
	}

	/**
	 * ファイルにあるログの出力レベル設定
	 *
	 * @param logFile ログファイル
	 * @param loggerName ロガー名
	 * @param recorderLevel 出力レベル
	 * @throws IllegalArgumentException
	 * @throws FileNotFoundException ファイル無し
	 * @throws IOException IO例外
	 */
	protected abstract void _setLevelInFile(File logFile, String loggerName, int recorderLevel) throws IllegalArgumentException, FileNotFoundException, IOException;

	/**
	 * ログの出力レベル取得
	 *
	 * @return 出力レベル
	 */
	public abstract int getLevel();

	/**
	 * ファイルにあるログの出力レベル取得
	 *
	 * @param loggerName ロガー名
	 * @param logFile ログファイル
	 * @return 出力レベル
	 * @throws IllegalArgumentException
	 * @throws FileNotFoundException ファイル無し
	 * @throws IOException IO例外
	 */
	public static int getLevelInFile(File logFile, String loggerName) throws IllegalArgumentException, FileNotFoundException, IOException
	{
		// Reads through the default instance, as setLevelInFile does.
		TLogger logger = TLogger.getLogger();
		return logger._getLevelInFile(logFile, loggerName);
	}

	/**
	 * ファイルにあるログの出力レベル取得
	 * @param logFile 　ログファイル
	 * @param loggerName 　ロガー名
	 * @return 　ログのレベル　
	 * @throws IllegalArgumentException
	 * @throws FileNotFoundException ファイル無し
	 * @throws IOException IO例外
	 */
	protected abstract int _getLevelInFile(File logFile, String loggerName) throws IllegalArgumentException, FileNotFoundException, IOException;

	/**
	 * ファイルにあるロガーレレベルの取得
	 *
	 * @param loggerNames ロガー名
	 * @param logFile ログファイル
	 * @throws IllegalArgumentException
	 * @throws FileNotFoundException ファイル無し
	 * @throws IOException IO例外
	 */
	public static int[] getLevelInFile(File logFile, String[] loggerNames) throws IllegalArgumentException, FileNotFoundException, IOException
	{
		// Same delegation for several names at once. Results come from the default instance's
		// _getLevelInFile.
		TLogger logger = TLogger.getLogger();
		return logger._getLevelInFile(logFile, loggerNames);
	}

	/**
	 * ファイルにあるログと等しいログレベルの取得
	 *
	 * @param loggerNames ロガー
	 * @param logFile ログファイル
	 * @return 出力レベル
	 * @throws IllegalArgumentException
	 * @throws FileNotFoundException ファイル無し
	 * @throws IOException IO例外
	 */
	protected abstract int[] _getLevelInFile(File logFile, String[] loggerNames) throws IllegalArgumentException, FileNotFoundException, IOException;

	/**
	 * 		ログファイルの取得
	 */
	public static File[] getLogFiles(File propertyFile, String key) throws IllegalArgumentException, FileNotFoundException, IOException
	{
		// Delegates to the default instance. propertyFile and key decide which files are returned.
		TLogger logger = TLogger.getLogger();
		return logger._getLogFiles(propertyFile, key);
	}

	/**
	 * 		ログファイルの取得
	 */
	protected abstract File[] _getLogFiles(File propertyFile, String key) throws IllegalArgumentException, FileNotFoundException, IOException;

	/**
	 * 指定のレベルが出力対象かどうかの判定
	 *
	 * @param logLevel ログレベル
	 * @return 出力対象ならtrue
	 */
	public abstract boolean isLoggable(int logLevel);

	/**
	 *  設定ファイルのリロード
	 */
	public abstract void reloadLogSettingFile();

	/**
	 * ロガーの親ハンドルを使うかどうかの設定
	 *
	 * @param useParentHandlers 使う場合true
	 */
	public abstract void setUseParentHandlers(boolean useParentHandlers);

	/**
	 *
	 * @return ロガー名
	 */
	public abstract String getName();

	/**
	 * ロガーのフラッシュ
	 */
	public abstract void flush();

	/**
	 * ログレベルを文字列に変換する
	 * @param logLevel ログレベル
	 * @return ログレベルの文字列
	 */
	public static String convertLevelToString(int logLevel)
	{
		// Values other than the seven constants, for example 700 or 300, return null.
		String s = null;
		switch (logLevel)
		{
			case TLogger.ALL:
				s = T_ALL;
				break;
			case TLogger.ERROR:
				s = T_ERROR;
				break;
			case TLogger.WARNING:
				s = T_WARNING;
				break;
			case TLogger.INFO:
				s = T_INFO;
				break;
			case TLogger.DETAIL:
				s = T_DETAIL;
				break;
			case TLogger.DEBUG:
				s = T_DEBUG;
				break;
			case TLogger.OFF:
				s = T_OFF;
				break;
		}
		return s;
	}

	/**
	 * ログレベルの文字列変換
	 *
	 * 得られない場合はINFOとする。
	 * @param logLevelString ログレベル
	 * @return　ログレベル
	 */
	public static int convertStringToLevel(String logLevelString)
	{
		// Null, empty and unknown strings all give INFO. Matching is case-sensitive, so "debug"
		// gives INFO, not DEBUG.
		if (logLevelString == null || logLevelString.length() == 0)
		{
			return INFO;
		}

		if(logLevelString.equals(T_ALL))
		{
			return ALL;
		}

		if(logLevelString.equals(T_ERROR))
		{
			return ERROR;
		}

		if(logLevelString.equals(T_WARNING))
		{
			return WARNING;
		}

		if(logLevelString.equals(T_INFO))
		{
			return INFO;
		}

		if(logLevelString.equals(T_DETAIL))
		{
			return DETAIL;
		}

		if(logLevelString.equals(T_DEBUG))
		{
			return DEBUG;
		}

		if(logLevelString.equals(T_OFF))
		{
			return OFF;
		}

		return INFO;
	}

	/**
	 * テスト用
	 *
	 * @param args Arg
	 */
	public static void main(String[] args)
	{
		try
		{
			String logFilePath = "C:\\vfproject\\tvf\\defs\\ui\\uicommon\\LogSetting.properties";

			setLocalCopy(false);
			initLogger(logFilePath);

			TLogger.getLogger().info("テスト");

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
