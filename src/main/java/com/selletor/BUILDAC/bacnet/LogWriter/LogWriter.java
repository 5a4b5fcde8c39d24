/*
 * Implements a process-wide logger. The first getLogWriter call builds the single instance: it
 * reads LogWriter.properties, configures six LogWriterBuffer instances (node, healthy, message,
 * init, memory, BACnet) and starts a background thread. Callers add entries through the addLog
 * overloads, the node, healthy and BACnet methods, and the static wrappers; each entry is
 * level-filtered, time-stamped and appended to one buffer. Every writeCycle seconds, or sooner
 * after wakeup(), the thread reloads the properties if the file changed, appends a memory-usage
 * line and flushes all buffers via writeLogs. Per-package levels from "<pkg>.LogLevel" keys are
 * stored in tables and pushed to registered PackageLogWriter objects, and a shutdown hook flushes
 * once more at JVM exit.
 */
package com.selletor.BUILDAC.bacnet.LogWriter;

import com.selletor.BUILDAC.util.BuildacClock;
import com.selletor.BUILDAC.util.BuildacUtil;
import com.selletor.BUILDAC.util.L10nProperties;
import com.selletor.BUILDAC.util.TRACE;
import com.selletor.BUILDAC.util.TimeUtil;
import com.selletor.BUILDAC.util.WB_ThreadTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Runnable because the instance itself is the body of the background flush thread created in the
 * constructor.
 */
public class LogWriter implements Runnable
{
	/**
	 * このクラスが出力するログレベル
	 */
	private int logLevel = 3;

	/**
	 * このクラスが画面に出力するログレベル
	 */
	private int dispLevel = 3;

	/**
	 * 初期化中ログ名
	 */
	private String initFileName;

	/**
	 * 一定時間毎のノードログ名
	 */
	private String nodeFileName;

	/**
	 * ヘルシーログ名
	 */
	private String healthyFileName;

	/**
	 * 通常メッセージログ名
	 */
	private String messageFileName;

	/**
	 * メモリーログファイル名
	 */
	private String memoryFileName;

	/**
	 * BACnetパケットログファイル名
	 */
	private String bacnetFileName;

	/**
	 * LogWriterのファイルを出力するディレクトリ
	 */
	private String logPathName = null;

	/**
	 * アプレット実行時の場合のログを出力するディレクトリ
	 */
	private String appletLogPathName = null;

	/**
	 * 初期化中ログの最大バイトサイズ
	 */
	private int initLogSize;

	/**
	 * 通常のノードログの最大バイトサイズ
	 */
	private int nodeLogSize;

	/**
	 * ヘルシーログの最大ログバイトサイズ
	*/
	private int healthyLogSize;

	/**
	 * 通常メッセージログの最大バイトサイズ
	 */
	private int messageLogSize;

	/**
	 * メモリーログの最大バイトサイズ
	 */
	private int memoryLogSize;

	/**
	 * BACnetパケットログの最大バイトサイズ
	 */
	private int bacnetLogSize;

	/**
	 * ログを書き出す周期秒数
	 */
	private int writeCycle;

	/**
	 * 初期化中のログを書き出す周期秒数
	 */
	private int writeCycleForInit;

	/**
	 * LogWriterが初期化中かどうか
	 */
	private boolean initializing = false;

	/**
	 * 各ログのバッファ
	 */
	private LogWriterBuffer nodeLog = new LogWriterBuffer();
	/**
	 * These buffers take entries as follows: healthy from addHealthyLog, message and initialize
	 * from addLog depending on the initializing flag, memory from the run loop, and BACnet from
	 * addBACnetLog.
	 */
	private LogWriterBuffer healthyLog = new LogWriterBuffer();
	private LogWriterBuffer messageLog = new LogWriterBuffer();
	private LogWriterBuffer initializeLog = new LogWriterBuffer();
	private LogWriterBuffer memoryLog = new LogWriterBuffer();
	private LogWriterBuffer bacnetLog = new LogWriterBuffer();

	/**
	 * シングルトンのロガー本体
	 */
	private static LogWriter logWriter = null;

	/**
	 * システムの標準出力と標準エラー出力
	 */

	protected static PrintStream system_out; // 標準出力
	/**
	 * Both streams are captured in the constructor before setConsole may redirect System.out and
	 * System.err, so the logger's own diagnostics still reach the real console.
	 */
	protected static PrintStream system_err; // 標準エラー出力

	/**
	 * ログバッファの最大バイトサイズ
	 */
	protected static int maxSize = 100 * 1024;

	/**
	 *  アプレット時に標準出力・標準エラー出力する or しないのフラグ
	 */
	private boolean outputAppletConsole = false;

	/**
	 * ファイル名に付加するプレフィックス
	 */
	protected static String prefixFileName = null;

	/**
	 * BACnetを使用しているかどうかのフラグ
	 */
	private static boolean bBACnetUsed = false;

	/**
	 * 登録されているパッケージ毎のPackageLogWriter
	 */
	private Hashtable<String, PackageLogWriter> packageLogWriters = new Hashtable<String, PackageLogWriter>();

	/**
	 * プロパティで設定されているパッケージ毎のログレベル
	 */
	private Hashtable<String, Integer> pkgLevelTable = new Hashtable<String, Integer>();

	/**
	 * プロパティで設定されているパッケージ毎のファイルレベル
	 */
	private Hashtable<String, Integer> pkgFileLevelTable = new Hashtable<String, Integer>();

	/**
	 * 最終プロパティ修正日
	 */
	private long lastModified = -1;

	/**
	 * 行セパレータ
	 */
	protected static String lineseparator = "\r\n";

	/**
	 *  ファイルセパレータ
	*/
	private String fileseparator = "/";

	/**
	 * ヘルシーログを使用するかどうかの制御変数
	 */
	private boolean healthyLogFlag = true; // ヘルシーログ出力フラグ

	/**
	 * ヘルシーログを画面表示するかどうかの制御変数
	 */
	private boolean healthyDispFlag = false;

	/**
	 * 例外ログ
	 **/
	public static final int LOG_EXCEPTION = 1;

	/**
	 * Messageログ
	 **/
	public static final int LOG_MESSAGE = 2;
	/**
	 * An entry is kept only when logLevel is at least its level, so larger numbers mean more
	 * detail; with the default logLevel of 3, LOG_EXCEPTION, LOG_MESSAGE and LOG_MESSAGE2 pass and
	 * LOG_MESSAGE3 (4) is dropped.
	 */
	public static final int LOG_MESSAGE2 = 3;
	public static final int LOG_MESSAGE3 = 4;
	public static final int LOG_MESSAGE4 = 5;

	/**
	 * メソッドログ
	 **/
	public static final int LOG_METHOD = 6;
	public static final int LOG_METHOD2 = 7;

	/**
	 * 状態ログ
	 **/
	public static final int LOG_CONDITION = 8;
	public static final int LOG_CONDITION2 = 9;

	/**
	 * BACnetログ
	 */
	public static final int LOG_BACNET = -1;

	/**
	 * Ten-digit month-day-hour-minute-second pattern used only by getNodeTime, which is reached
	 * through the synchronized addNodeLog.
	 */
	private SimpleDateFormat format_node = new SimpleDateFormat("MMddHHmmss");

	/**
	 * 標準出力、標準エラー出力する or しない
	 */
	private static boolean bConsole = true;

	/**
	 * このスレッド
	 */
	private Thread thread = null; // このスレッド

	/**
	 * Monitor the run loop waits on; being static, wakeup() can notify it without holding the
	 * instance, which cuts the current cycle short.
	 */
	private static Object objWakeup = new Object();

	
	/**
	 * When true, and not in an applet, writeLogs traces the start and end of each flush.
	 */
	private static boolean bWriteLogsVerbose = false;
	
	/**
	 * LogWriterを初期化する
	 */

	private LogWriter()
	{
		// Saved first because setConsole can later point System.out and System.err into the
		// message log stream.
		system_out = System.out;
		system_err = System.err;

		//== 起動パラメータからプレフィックスファイル名を読み出し
		try
		{
			// When this system property is present, the caller is treated as a program that does
			// not use BACnet.
			prefixFileName = System.getProperty("LOGWRITER_PREFIX");
		}
		catch (SecurityException e)
		{
			system_out.println("セキュリティ例外が発生しました");
			e.printStackTrace(system_out);
		}

		// readProperties runs inside this try because, with bBACnetUsed set, it touches
		// LogWriterForBACnet; a program lacking that class gets NoClassDefFoundError, which
		// switches BACnet handling off.
		if (prefixFileName == null)
		{
			// プレフィックスファイル名が指定されていない場合、
			//    BACnet が使用されているとみなす
			bBACnetUsed = true;

			// BACnetを使用しないプログラムからLogWriterがコールされた場合、
			//		NoClassDefFoundError が throw される
			try
			{
				readProperties();
				LogWriterForBACnet.setLogManager(); //BACnet用ロガーの設定
			}
			catch (NoClassDefFoundError e)
			{
				system_out.println(
					"BACnetを使用しないプログラムからLogWriterが使用されました。");
				system_out.println(
					"  -DLOGWRITER_PREFIXが指定されていない恐れがあります。");
				bBACnetUsed = false;
			}
			catch (Throwable e)
			{
				e.printStackTrace(system_out);
				bBACnetUsed = false;
			}
		}
		else
		{
			bBACnetUsed = false;
		}

		// プロパティを設定する。
		readProperties();

		//== 現在のOSのファイルセパレータを取得する
		fileseparator = System.getProperty("file.separator");

		//== アプレット時に標準出力・標準エラー出力する or しないのフラグ
		if (BuildacUtil.isApplet())
			bConsole = outputAppletConsole;
		else
			bConsole = true;
		// Applied only after bConsole is chosen; outside an applet setConsole changes nothing.
		setConsole();

		//==	このスレッド起動

		if (BuildacUtil.isApplet())
		{
			// アプレットでは親スレッドグループの下にLogWriter用のスレッドグループを作る
			ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
			// If looking up the parent group or creating the subgroup throws, the thread is
			// created in threadGroup instead, which by then may already be the parent.
			ThreadGroup subgroup = null;
			try
			{
				threadGroup = threadGroup.getParent();
				subgroup=new ThreadGroup(threadGroup, "LogWriter"); 
			}
			catch (Exception e)
			{
				subgroup=threadGroup;
			}
				thread = new Thread(subgroup, this);

		}
		else
		{
			thread = new Thread(this);
		}
		// thread is assigned before start because run loops only while thread equals the current
		// thread.
		thread.start();

		try
		{
			// The hook flushes lines still buffered since the last cycle when the JVM stops;
			// registration failures are only printed.
			Runtime.getRuntime().addShutdownHook(new CleanupThread());
		}
		catch (SecurityException e)
		{
			e.printStackTrace(system_out);
		}
		catch (Throwable e)
		{
			e.printStackTrace(system_out);
		}
	}

	/**
	 * クリーンアップスレッド<br>
	 * JVM停止時のLog書出処理を行う。
	 */
	class CleanupThread extends Thread
	{
		/**
		 * Runs as the shutdown hook, so it may run while the background thread is also inside
		 * writeLogs.
		 */
		public void run()
		{
			writeLogs();
		}
	}

	/**
	 * シングルトンを返す
	 *
	 * @return LogWriterインスタンス
	 */
	public static synchronized LogWriter getLogWriter()
	{
		// Lazy creation under the class lock gives concurrent first callers one instance; that
		// first call also starts the flush thread and reads the properties.
		if (logWriter == null)
		{
			logWriter = new LogWriter();
		}
		return logWriter;
	}

	/**
	 * 標準出力、標準エラー出力のフラグ処理
	 */
	private void setConsole()
	{
		// In an applet with outputAppletConsole false, both standard streams are merged into the
		// message log buffer; with it true, the saved original streams are restored.
		if (BuildacUtil.isApplet())
		{
			try
			{
				if (!outputAppletConsole)
				{
					System.setOut(messageLog.getPrintStream()); // 「標準出力」を「通常のメッセージログ」にマージする
					System.setErr(messageLog.getPrintStream()); // 「標準エラー出力」を「通常のメッセージログ」にマージする
				}
				else
				{
					System.setOut(system_out);
					System.setErr(system_err);
				}
			}
			catch (SecurityException e)
			{
				System.out.println(
					"LogWriter: System.setOut()/System.setErr()" + "でセキュリティ例外が発生");
			}
		}
	}

	/**
	 * LogWriterが初期化中かどうかを返す
	 *
	 * @return 初期化中ならtrue
	 */

	public synchronized boolean isInitializing()
	{
		return initializing;
	}

	/**
	 * LogWriterが初期化中かどうかをセットする
	 *
	 * @param f 初期化中ならtrue
	 */

	public synchronized void setInitializing(boolean f)
	{
		// While true, every addLog variant routes to initializeLog instead of messageLog.
		initializing = f;
		// 標準出力する or しないのフラグ処理
		setConsole();
	}

	/**
	 * プロパティを読み出す
	*/
	private synchronized void readProperties()
	{
		// Falls back to the same path with ".default" appended when the main file does not exist.
		String inifile = BuildacUtil.getHomeDirectory() + "/defs/common/LogWriter.properties";
		
		File statFile = new File(inifile);
		if (!statFile.exists())
		{
			inifile = inifile + ".default";
			statFile = new File(inifile);
		}

		if (statFile.exists())
		{
			// A timestamp within 1000 ms of the last loaded one counts as unchanged; e.g. a stored
			// value of 5000 and a file time of 5800 differ by 800, so the reload is skipped. The
			// initial -1 never matches a real timestamp.
			if (Math.abs(lastModified - statFile.lastModified()) <= 1000)
			{
				// プロパティファイルが更新されていない
				return;
			}
			// Printed only on a true reload, since lastModified is still -1 on the first load.
			if (lastModified > 0)
			{
				system_out.println("LogWriter: Property file modified. Reload " + inifile);
			}
			lastModified = statFile.lastModified();
		}
		else
		{
			// -1 means never checked and 0 means checked and absent; the first miss stores 0 and
			// continues to the load, whose failure is only printed, so the settings below take
			// their defaults. Later misses return early until a file appears.
			if (lastModified == 0)
			{
				// プロパティファイルが存在しないまま
				return;
			}
			else if (lastModified == -1)
			{
				lastModified = 0;
			}
		}

		L10nProperties props = new L10nProperties();

		try
		{
			props.load(inifile);
		}
		catch (FileNotFoundException fnfe)
		{
			system_out.println("LogWriter: " + inifile + " is not found?");
		}
		catch (IOException e)
		{
			e.printStackTrace(system_err);
		}

		try
		{
			// The last argument is the byte size used when neither size key is set for that
			// buffer.
			setupLogWriterBuffer(props, nodeLog, "Node", "node.log", 100*1024);
			setupLogWriterBuffer(props, initializeLog, "Init", "init.log",1024*1024);
			setupLogWriterBuffer(props, healthyLog, "Healthy", "healthy.log",16*1024*1024);
			setupLogWriterBuffer(props, messageLog, "Message", "message.log", 500*1024);
			setupLogWriterBuffer(props, memoryLog, "Memory", "memory.log", 30*1024);
			setupLogWriterBuffer(props, bacnetLog, "BACnet", "bacnet.log", 100*1024);

			// Precedence is LogRelativePathName under the home directory, then LogPathName as
			// given, then home/data/log.
			String relativepathname = props.getProperty("LogRelativePathName");
			if (relativepathname != null)
			{
				relativepathname = relativepathname.trim();
				logPathName = BuildacUtil.getHomeDirectory() + "/" + relativepathname;
			}
			else
			{
				String pathname = props.getProperty("LogPathName");
				if (pathname != null)
					logPathName = pathname.trim();
				else
					logPathName = BuildacUtil.getHomeDirectory() + "/data/log";
			}
			system_out.println("LogDirectory " + logPathName);

			// アプレットではない（アプリケーションである）場合
			if (!BuildacUtil.isApplet())
			{
				// ログのディレクトリを作る
				File logfile = new File(logPathName);
				try
				{
					if (!logfile.exists())
						logfile.mkdirs();
				}
				catch (SecurityException e)
				{
					System.out.println(
						"LogWriter: " + logPathName + " ディレクトリの読み込み、または、作成に失敗しました");
				}
				// The log directory is static on LogWriterBuffer and shared by all buffers; only
				// one of this call and the applet branch below runs.
				LogWriterBuffer.setLogDirectory(logPathName);
			}

			String appletrelativepathname =
				props.getProperty("AppletLogRelativePathName");
			if (appletrelativepathname != null)
			{
				appletrelativepathname = appletrelativepathname.trim();
				appletLogPathName =
					BuildacUtil.getHomeDirectory() + "/" + appletrelativepathname;
			}
			else
			{
				String appletpath = props.getProperty("AppletLogPathName");
				if (appletpath != null)
					appletLogPathName = appletpath.trim();
				else
					appletLogPathName =
						BuildacUtil.getHomeDirectory() + "/data/log/applet";
			}
			system_out.println("AppletLogDirectory " + appletLogPathName);

			// アプレットの場合
			if (BuildacUtil.isApplet())
			{
				// ログのディレクトリを作る
				File logfile = new File(appletLogPathName);
				try
				{
					if (!logfile.exists())
						logfile.mkdirs();
				}
				catch (SecurityException e)
				{
					System.out.println(
						"LogWriter: "
							+ appletLogPathName
							+ " ディレクトリの読み込み、または、作成に失敗しました");
				}
				LogWriterBuffer.setLogDirectory(appletLogPathName);
			}

			// HealthyLogFlag gates both addHealthyLog and addNodeLog.
			healthyLogFlag = props.getPropertyBoolean("HealthyLogFlag", true);
				// ヘルシーログフラグ
			healthyDispFlag = props.getPropertyBoolean("HealthyDispFlag", false);

			logLevel = props.getPropertyInt("LogLevel", 3); // ログレベル
			setDispLevel(props.getPropertyInt("LogDispLevel", 3)); // ディスプレイレベル
			// Read on every reload, so a changed cycle applies from the next wait of the run loop.
			writeCycle = props.getPropertyInt("LogWriteCycle", 30); // 書き出しサイクル秒
			writeCycleForInit = props.getPropertyInt("LogWriterCycleForInit", 240); // 初期化中のサイクル秒
			maxSize = props.getPropertyInt("LogBufferByteSize", 100 * 1024); // 最大サイズ
			outputAppletConsole = props.getPropertyBoolean("OutputToAppletConsole", false);
			system_out.println("OutputToAppletConsole " + outputAppletConsole);

			// LogWriterForBACnet is referenced only on this path, so programs without it never
			// load the class here.
			if (bBACnetUsed)
			{
				LogWriterForBACnet.debug_level =
					props.getPropertyInt(
						"BACnet.logDebugLevel",
						3);
				system_out.println("BACnet.logDebugLevel " + LogWriterForBACnet.debug_level);
				LogWriterForBACnet.stderr_debug_level =
					props.getPropertyInt(
						"BACnet.stderrDebugLevel",
						0);
				system_out.println("BACnet.stderrDebugLevel " + LogWriterForBACnet.stderr_debug_level);
				LogWriterForBACnet.decodelog =
					props.getPropertyBoolean(
						"BACnet.logDecodeDump",
						false);
				system_out.println("BACnet.logDecodeDump " + LogWriterForBACnet.decodelog);
				LogWriterForBACnet.dumplog =
					props.getPropertyBoolean(
						"BACnet.logPacketDump",
						false);
				system_out.println("BACnet.logPacketDump " + LogWriterForBACnet.dumplog);
				
				// The current value is the default, so an absent key keeps whatever was set
				// before.
				LogWriterForBACnet.maxFileSize =
					props.getPropertyInt(
						"BACnet.packet.maxFileSize", LogWriterForBACnet.maxFileSize);
						
				LogWriterForBACnet.maxBufferSize =
					props.getPropertyInt(
						"BACnet.packet.maxBufferSize", LogWriterForBACnet.maxBufferSize);
						
				if (BuildacUtil.isApplet())
				{
						LogWriterForBACnet.pcapDir =
							props.getProperty(
								"BACnet.packet.appletPath",
								BuildacUtil.getHomeDirectory() + "/data/log/applet");
				}
				else
				{
					LogWriterForBACnet.pcapDir =
						props.getProperty(
							"BACnet.packet.path",
							BuildacUtil.getHomeDirectory() + "/data/log");
				}
				
			}

			// 標準出力する or しないのフラグ処理
			setConsole();

			//== パッケージ別のログレベルの読み出し
			readPackageLogLevel(props);
		}
		catch (Exception e)
		{
			// An exception skips every setting after the failing step, while lastModified is
			// already updated, so the same file is not reread until it changes.
			e.printStackTrace(system_err);
		}
	}

	/**
	 * LogWriterBufferの設定
	 * @param props L10nPropertiesインスタンス
	 * @param logWriterBuffer 設定するLogWriterBufferインスタンス
	 * @param propsNmPrefix ファイル名のプロパティプレフィックス
	 * @param filename ファイル名
	 * @param initSize ログバイトサイズ初期値
	 */
	private void setupLogWriterBuffer(
		L10nProperties props,
		LogWriterBuffer logWriterBuffer,
		String propsNmPrefix,
		String filename,
		int initSize)
	{
		String fname;

		// Property keys are formed by prefixing: for "Node" they are NodeLogFileName,
		// NodeLogByteSize and NodeLogSize.
		fname = props.getProperty(propsNmPrefix + "LogFileName", filename);
		fname = fname.trim();
		logWriterBuffer.setFileName(fname);
		system_out.println(propsNmPrefix + "LogFileName " + fname);

		// The prefix is static on LogWriterBuffer and is set to the same value for each buffer.
		LogWriterBuffer.setPrefixFileName(prefixFileName);

		// A positive LogByteSize is used as is; otherwise a positive LogSize is multiplied by 100
		// (MessageLogSize=2000 gives 200000 bytes); otherwise initSize applies.
		int logBytes = props.getPropertyInt(propsNmPrefix + "LogByteSize", 0);
		if (logBytes > 0)
		{
			logWriterBuffer.setFileSize(logBytes);
		}
		else
		{
			int logSize = props.getPropertyInt(propsNmPrefix + "LogSize", 0);
			if (logSize > 0)
			{
				logWriterBuffer.setFileSize(logSize * 100);
			}
			else
			{
				logWriterBuffer.setFileSize(initSize);
			}
		}
		// Prints the raw LogByteSize, which is 0 when the size came from LogSize or initSize.
		system_out.println(propsNmPrefix + "LogByteSize " + logBytes);
	}

	/**
	 * パッケージ毎のログレベルの読み出し
	 * @param props L10nPropertiesインスタンス
	 */
	private void readPackageLogLevel(L10nProperties props)
	{
		// Any key containing ".LogLevel" names a package by the text before its last occurrence:
		// "BACUTIL.LogLevel=5" gives package BACUTIL at level 5. The bare LogLevel key has no dot
		// and is not matched.
		Enumeration propNames = props.propertyNames();
		while (propNames.hasMoreElements())
		{
			String propName = (String) propNames.nextElement();
			int n = propName.lastIndexOf(".LogLevel");
			if (n != -1)
			{
				String pkgname = propName.substring(0, n);
				int loglevel = props.getPropertyInt(propName, 3);
				// The file level defaults to that package's display level when no LogFileLevel key
				// exists.
				int logfilelevel = props.getPropertyInt(pkgname + ".LogFileLevel", loglevel);
				system_out.println(propName + "  " + loglevel);
				system_out.println(pkgname + ".LogFileLevel" + "  " + logfilelevel);
				pkgLevelTable.put(pkgname, new Integer(loglevel));
				pkgFileLevelTable.put(pkgname, new Integer(logfilelevel));
				// Writers registered before this reload are updated at once; later registrations
				// read the tables in registerPackageLogWriter.
				PackageLogWriter plw = packageLogWriters.get(pkgname);
				if (plw != null)
				{
					plw.setPackageLogLevel(loglevel);
					plw.setPackageLogFileLevel(logfilelevel);
				}
			}
		}
	}

	/**
	 * Package-private entry for PackageLogWriter; it forces creation of the singleton.
	 */
	static void addPackageLogWriter(String pkgname, PackageLogWriter plw)
	{
		LogWriter.getLogWriter().registerPackageLogWriter(pkgname, plw);
	}

	/**
	 * パッケージ毎のLogWriterの登録
	 * @param pkgname パッケージ名
	 * @param plw 設定するPackageLogWriterインスタンス
	 */
	private synchronized void registerPackageLogWriter(
		String pkgname,
		PackageLogWriter plw)
	{
		// Null arguments are ignored silently, and a repeated name replaces the earlier writer.
		if (pkgname == null || plw == null)
			return;

		packageLogWriters.put(pkgname, plw);

		if (pkgLevelTable.containsKey(pkgname))
		{
			Integer loglevel = pkgLevelTable.get(pkgname);
			Integer logfilelevel = pkgFileLevelTable.get(pkgname);
			plw.setPackageLogLevel(loglevel.intValue());
			plw.setPackageLogFileLevel(logfilelevel.intValue());
		}
		else
		{
			// Packages without a configured level get 3 for both levels.
			plw.setPackageLogLevel(3);
			plw.setPackageLogFileLevel(3);
		}
	}

	public static PackageLogWriter getPackageLogWriter(String pkgname)
	{
		return LogWriter.getLogWriter().getPackageWriter(pkgname);
	}

	private PackageLogWriter getPackageWriter(String pkgname)
	{
		// The name is trimmed before lookup; the result is null when nothing is registered under
		// it.
		return packageLogWriters.get(pkgname.trim());
	}

	/**
	* このスレッドのRunnable
	*/
	public void run()
	{
		WB_ThreadTool.setThreadName("LogWriter");

		//== 初回は初期化中の周期で待つかどうかのフラグ
		boolean bSkipOnce = true;
		
		// アプレットの場合は初回から通常の周期で待つ
		if (BuildacUtil.isApplet())
			bSkipOnce = false;
		
		// Rotates the BACnet file once at thread start, before any cycle.
		if (bBACnetUsed)
		{
			LogWriterForBACnet.rotateFile(); // BACnet用ロガーのrotate
		}

		// stopLog sets thread to null, which ends the loop after the pass in progress.
		while (thread == Thread.currentThread())
		{
			try
			{
				synchronized (objWakeup)
				{
					// The first wait uses the longer init cycle (default 240 s) unless in an
					// applet; later waits use writeCycle (default 30 s). Seconds are converted to
					// ms, and a cycle of 0 becomes wait(0), which blocks until notified or
					// interrupted.
					if (bSkipOnce)
					{
						objWakeup.wait(writeCycleForInit * 1000);
						bSkipOnce = false;
					}
					else
					{
						objWakeup.wait(writeCycle * 1000);
					}
				}
			}
			catch (InterruptedException e)
			{
				// stopLog()による割り込み
			}

			// プロパティを設定・再読み込みする
			readProperties();

			// used is total minus free; e.g. total 64000000 and free 24000000 give used 40000000.
			Runtime runtime = Runtime.getRuntime();
			long total = runtime.totalMemory();
			long free = runtime.freeMemory();
			String str =
				"total:"
					+ total
					+ " free:"
					+ free
					+ " used:"
					+ (total - free);

			// Buildac時刻が使われている場合はJVM時刻も併記する
			String str2;
			// With the Buildac clock in use, both its time and the JVM time are written so they
			// can be compared.
			if (BuildacClock.isBuildacClock())
			{
				str2 =
					TimeUtil.format_yyyyMMddHHmmss(BuildacClock.getDate())
						+ " "
						+ TimeUtil.format_yyyyMMddHHmmss(new Date())
						+ " "
						+ str
						+ lineseparator;
			}
			else
			{
				str2 = getShortTime() + " " + str + lineseparator;
			}
			// The memory line is shown when dispLevel is at least 1 and written to file when
			// logLevel is at least 1.
			memoryLog.addLogBuffer(bConsole && (dispLevel >= LOG_EXCEPTION), logLevel >= LOG_EXCEPTION, str2);

			// ログのファイル書き出し
			writeLogs();
			
			if (bBACnetUsed)
			{
				LogWriterForBACnet.flushPcap();
			}

			// Buildac時刻を保存
			BuildacClock.writeFile();
		}
	}

	/**
	 * Notifying ends the run loop's current wait, so a properties check and flush happen at once.
	 */
	static void wakeup()
	{
		synchronized (objWakeup)
		{
			objWakeup.notifyAll();
		}
	}

	/**
	 * 通常メッセージログを追加する
	 *
	 * @param defaultLevel 出力レベル
	 * @param str メッセージ
	 */
	public synchronized void addLog(int defaultLevel, String str)
	{
		// Entries above logLevel are dropped. Console display also needs bConsole and dispLevel at
		// least the entry level; e.g. logLevel 3, dispLevel 1 and level 2 is written but not
		// shown.
		if (logLevel >= defaultLevel)
		{
			String str2 = getLongTime() + " " + str + lineseparator;
			boolean bDisp = bConsole && (dispLevel >= defaultLevel);
			if (isInitializing())
			{
				initializeLog.addLogBuffer(bDisp, true, str2);
			}
			else
			{
				messageLog.addLogBuffer(bDisp, true, str2);
			}
		}
	}

	/**
	 * 通常メッセージ向けのログを追加する
	 *
	 * @param defaultLevel 出力レベル
	 * @param ex Throwなど
	 */
	public synchronized void addLog(int defaultLevel, Throwable ex)
	{
		if (logLevel >= defaultLevel)
		{
			// Time and Throwable are passed separately; the buffer formats the exception.
			String str3 = getLongTime();
			boolean bDisp = bConsole && (dispLevel >= defaultLevel);
			if (isInitializing())
			{
				initializeLog.addLogBuffer(bDisp, true, str3, ex);
			}
			else
			{
				messageLog.addLogBuffer(bDisp, true, str3, ex);
			}
		}
	}

	/**
	 * PackageLogWriter向けのログ出力
	 */
	private synchronized void addLog(
					String str, boolean displayFlag, boolean logFileOutputFlag)
	{
		// No level check here, because PackageLogWriter decides both flags; when logFileOutputFlag
		// is false nothing is recorded, even if displayFlag is true.
		if (logFileOutputFlag)
		{
			String str2 = getLongTime() + " " + str + lineseparator;
			if (isInitializing())
			{
				initializeLog.addLogBuffer(displayFlag, true, str2);
			}
			else
			{
				messageLog.addLogBuffer(displayFlag, true, str2);
			}
		}
	}

	/**
	 * PackageLogWriter向けのログ出力
	 */
	private synchronized void addLog(
					Throwable ex, boolean displayFlag, boolean logFileOutputFlag)
	{
		if (logFileOutputFlag)
		{
			String str3 = getLongTime();
			if (isInitializing())
				initializeLog.addLogBuffer(displayFlag, true, str3, ex);
			else
				messageLog.addLogBuffer(displayFlag, true, str3, ex);
		}
	}
	/**
	 * Static forwarders used by PackageLogWriter; they create the singleton on first use.
	 */
	static public void addPackageLog(
					String str, boolean displayFlag, boolean logFileOutputFlag)
	{
		LogWriter.getLogWriter().addLog(str, displayFlag, logFileOutputFlag);
	}

	static public void addPackageLog(
					Throwable ex, boolean displayFlag, boolean logFileOutputFlag)
	{
		LogWriter.getLogWriter().addLog(ex, displayFlag, logFileOutputFlag);
	}

	/**
	 * ノードログを追加する
	 *
	 * @param str メッセージ
	 */
	public synchronized void addNodeLog(String str)
	{
		// Node lines use the Buildac clock with a comma after the ten-digit time, and they are
		// never shown on the console.
		String str2 = getNodeTime() + "," + str + lineseparator;
		if (healthyLogFlag)
		{
			nodeLog.addLogBuffer(false, healthyLogFlag, str2);
		}
	}

	static public void addNodeLogStatic(String msg)
	{
		LogWriter lw = LogWriter.getLogWriter();
		lw.addNodeLog(msg);
	}

	/**
	 * ヘルシーログを追加する
	 *
	 * @param str メッセージ
	 */
	public synchronized void addHealthyLog(String str)
	{
		// Shown on the console only when bConsole and HealthyDispFlag are both true.
		String str2 = getShortTime() + " " + str + lineseparator;
		if (healthyLogFlag)
		{
			healthyLog.addLogBuffer(
				bConsole && healthyDispFlag,
				healthyLogFlag,
				str2);
		}
	}

	/**
	 * BACnetログを追加する
	 *
	 * @param str メッセージ
	 */
	protected synchronized void addBACnetLog(String str)
	{
		// BACnet lines bypass level filtering and are displayed whenever bConsole is true.
		bacnetLog.addLogBuffer(
			bConsole,
			true,
			getLongTime() + " " + str + lineseparator);
	}

	protected synchronized void addBACnetLog(Throwable ex)
	{
		bacnetLog.addLogBuffer(bConsole, true, getLongTime(), ex);
	}

	static public void addHealthyLogStatic(String msg)
	{
		LogWriter lw = LogWriter.getLogWriter();
		lw.addHealthyLog(msg);
	}

	/**
	 * The argument order is reversed relative to addLog(int, String).
	 */
	@Deprecated
	static public void addLogStatic(String msg, int loglevel)
	{
		LogWriter lw = LogWriter.getLogWriter();
		lw.addLog(loglevel, msg);
	}

	@Deprecated
	static public void addLogStatic(String msg)
	{
		addLogStatic(msg, LOG_MESSAGE);
	}

	@Deprecated
	static public void addLogStatic(Throwable ex)
	{
		LogWriter lw = LogWriter.getLogWriter();
		lw.addLog(LOG_EXCEPTION, ex);
	}

	@Deprecated
	static public void addLogStatic(Throwable ex, int loglevel)
	{
		LogWriter lw = LogWriter.getLogWriter();
		lw.addLog(loglevel, ex);
	}

	/**
	 * 時刻表現を返す
	 *
	 * @return 時刻表現の文字列
	 */
	private String getShortTime()
	{
		return TimeUtil.format_MMddHHmmssS();
	}

	/**
	 * 時刻表現を返す
	 *
	 * @return 時刻表現の文字列
	 */
	private String getLongTime()
	{
		return TimeUtil.format_MMddHHmmssS();
	}

	/**
	 * Buildac時刻で時刻表現を返す
	 *
	 * @return 時刻表現の文字列
	 */
	private String getNodeTime()
	{
		// Uses the Buildac clock rather than the JVM time used by getShortTime and getLongTime.
		return format_node.format(BuildacClock.getDate());
	}

	/**
	 * 通常ログを記録する
	 *
	 * @param str ログ
	 * @param logLevel ログレベル
	 */
	public void addLog(String str, int logLevel)
	{
		// The parameter shadows the logLevel field and is passed as the entry's level.
		addLog(logLevel, str);
	}

	/**
	 * 例外を記録する
	 *
	 * @param ex 報告する例外
	 * @param logLevel ログレベル
	 */
	public void addLog(Throwable ex, int logLevel)
	{
		addLog(logLevel, ex);
	}

	/**
	 * 通常ログを記録する
	 *
	 * @param str ログ
	 */
	public void addLog(String str)
	{
		addLog(LOG_MESSAGE, str);
	}

	/**
	 * 例外を記録する
	 *
	 * @param ex 報告する例外
	 */
	public void addLog(Throwable ex)
	{
		addLog(LOG_EXCEPTION, ex);
	}

	/**
	 * @deprecated
	 */
	@Deprecated
	public void suspendLog()
	{
	}

	@Deprecated
	public synchronized void resumeLog()
	{
	}

	/**
	 * ログの書出しを終了する
	 */
	public void stopLog()
	{
		// Clearing thread before the interrupt makes the loop's condition false; the interrupted
		// wait is swallowed, so the loop completes one more pass (reload, memory line, flush,
		// clock save) and then exits.
		Thread t = thread;
		thread = null;
		try
		{
			t.interrupt();
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		System.out.println("LogWriter: stopLog Called");
	}

	/**
	 * ログをファイルに書き出す
	 */
	public void writeLogs()
	{
		// Not synchronized; it is called from the run loop and from the shutdown hook.
		if (!BuildacUtil.isApplet() && bWriteLogsVerbose)
		{
			TRACE.println("LogWriter: ファイルへの書き出しを行います");
		}
		// Each buffer is written in turn. The pcap flush below runs only when BACnet is used: a
		// program without it may not have the BACnet classes.
		nodeLog.write();
		healthyLog.write();
		messageLog.write();
		initializeLog.write();
		memoryLog.write();
		bacnetLog.write();

		if (bBACnetUsed)
			LogWriterForBACnet.flushPcap();
		
		if (!BuildacUtil.isApplet() && bWriteLogsVerbose)
		{
			TRACE.println("LogWriter: ファイルへの書き出しを行いました");
		}
	}

	/**
	 * ログ出力をコンソールに行うかどうか
	 *
	 * @return 出力する場合、true
	 */
	static boolean isConsole()
	{
		// The value is fixed in the constructor: true outside applets, and OutputToAppletConsole
		// inside one.
		return bConsole;
	}

	/**
	 * ログ出力レベルをセットする
	 *
	 * @param level ログレベル
	 */
	private void setLogLevel(int level)
	{
		logLevel = level;
	}

	/**
	 * ログのコンソールへの出力レベルをセットする
	 *
	 * @param level ログレベル
	 */
	private void setDispLevel(int level)
	{
		dispLevel = level;
	}

	/**
	 * ログのコンソールへの出力レベルを返す
	 */
	public int getDispLevel()
	{
		return dispLevel;
	}

	/**
	 * テストメインメソッド
	 *
	 * @param args コマンドライン引数
	 */

	public static void main(String[] args)
	{
		// Test driver: it logs levels 0 to 9 through the BACUTIL package writer, first while
		// initializing so entries reaching LogWriter land in initializeLog, then with the flag
		// cleared so they land in messageLog.
		LogWriter logwriter = LogWriter.getLogWriter();

		PackageLogWriter testlog =
			PackageLogWriter.getPackageLogWriter("BACUTIL");

		logwriter.setInitializing(true);
		int dispLevel = 0;
		int logLevel = testlog.getPackageLogLevel();
		for (int i = 0; i < 10; i++)
		{
			testlog.addLog(
			    " addLog: LEVEL." + i + " DISP=" + dispLevel + " LOG=" + logLevel,
				i);
			testlog.addLog(
				i,
			    new Exception(
				    "LEVEL." + i + " DISP=" + dispLevel + " LOG=" + logLevel));
		}
		System.out.println();
		System.out.println();

		testlog.addLog("NO LEVEL");
		testlog.addLog(new Exception("NO LEVEL"));

		logwriter.setInitializing(false);
		for (int i = 0; i < 10; i++)
		{
			testlog.addLog(i, "addLog: LEVEL=" + i);
		}
	}
}
