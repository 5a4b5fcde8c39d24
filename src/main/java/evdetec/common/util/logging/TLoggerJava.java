/*
 * Adapts the TLogger interface onto java.util.logging and a per-package PackageLogWriter. The
 * static init reads the logger settings file, preferring a local copy kept under the local data
 * directory. It replaces the home marker with a path, translates level names into Java level
 * names, and loads the result into the global LogManager. Each instance writes every message
 * through its PackageLogWriter, and uses its Java Logger only for handlers, its level and
 * flushing. setLevel changes both in memory and persists the level into the local copy, which init
 * and the level and log-file lookups read first. Static state is shared by all instances, so
 * setHomePath and setLocalCopy take effect only at the next init.
 */
package evdetec.common.util.logging;

import com.selletor.BUILDAC.bacnet.LogWriter.PackageLogWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import evdetec.common.util.CommonUtilities;
import evdetec.common.util.FileUtilities;
import evdetec.common.util.PathProperties;
import evdetec.common.util.TOrderedProperties;
import evdetec.common.util.TProperties;

public class TLoggerJava extends TLogger {

    /**
     * Root logger name. Every other logger becomes "evdetec.<name>", and every level and handler
     * key in the settings file is built from this prefix.
     */
    public static final String ROOT_ID = "evdetec";
    private static final String ROOT_LOGGER_FILEHANDLER_KEY;
    private static final String FILEHANDLER_KEY;


    static {
        // The root file handler keys use the fully qualified class name. Per-logger keys use the
        // simple name after "evdetec.<logger>.".
        ROOT_LOGGER_FILEHANDLER_KEY = TFileHandler.class
            .getName();
        FILEHANDLER_KEY = TFileHandler.class.getSimpleName();
    }

    /**
     * Java logger named "evdetec" or "evdetec.<name>". It carries handlers, a level and flushing,
     * but the message methods never write to it.
     */
    private Logger logger_ = null;

    /**
     * Appended to the local data user directory to form the root under which settings files are
     * copied.
     */
    private static final String LOCAL_DIR = "/log";

    /**
     * Settings file given to the last init that found it. It is shared by all instances and stays
     * null until then; setLevel and reloadLogSettingFile work from it.
     */
    private static File logSettingFile_;
    /**
     * Local copy of the settings file. It stays null when local copying is off or the settings
     * file is not under the home directory.
     */
    private static File localLogSettingFile_;
    /**
     * Computed on first use and then cached, so later changes in PathProperties are not seen.
     */
    private static String localCopyDstDir_;

    /**
     * Marker text to replace in settings values. It is re-read at each init from "replaced.vfhome"
     * and defaults to "${VFHOME}".
     */
    private static String replacedVfhome_;
    /**
     * Path put in place of the marker. It comes from setHomePath, or from the home directory at
     * the first init that finds it still null.
     */
    private static String replacedTo_;
    /**
     * When false, init reads the given file directly and makes no local copy.
     */
    private static boolean localCopy_ = true;

    private static final String VFHOME_DEFINE_KEY = "replaced.vfhome";
    private static final String REPLACED_VFHOME = "${VFHOME}";
    /**
     * Short name as passed in, without the "evdetec." prefix. getName returns it, so the persisted
     * level key becomes "evdetec.<name>.level".
     */
    private String loggerName_;
    /**
     * Writer looked up by the short name. All error, warning, info, detail, debug and log calls go
     * through it.
     */
    private PackageLogWriter logWriter = null;

    /**
     * The root id maps straight to "evdetec". Any other name becomes the child "evdetec.<name>". A
     * child gets its own file handler, and stops forwarding to its parents, only when the settings
     * define an output file for it. Otherwise its records flow up to the parent handlers.
     */
    public TLoggerJava(String loggerName){
    	loggerName_=loggerName;
        // The writer lookup uses the short name, whereas the Java logger and the file handler
        // setting below use the prefixed name.
        logWriter= PackageLogWriter.getPackageLogWriter(loggerName);
        String name;
        if (loggerName.equals(ROOT_ID)) {
            name = loggerName;
            logger_ = Logger.getLogger(name);
        }
        else {
            name = ROOT_ID + "." + loggerName;
            logger_ = Logger.getLogger(name);
            // The settings check uses the full name, for example "evdetec.comm" for logger "comm".
            if (!TLoggerFileHandler.isExistsSetting(name)) {
                // 出力先ログファイル設定が無ければ親ログファイルの設定に従う
                return;
            }
            setFileHandler(logger_);
            logger_.setUseParentHandlers(false);
        }
    }



    /**
     * Must run before loggers are created for their handlers to come from the file. Synchronized
     * because it rewrites the shared static state and the LogManager configuration.
     */
    public synchronized static void init(String logSetting) {
        // A null or missing path prints a message and returns, leaving any earlier LogManager
        // configuration in place.
        boolean isValid = (logSetting == null) ? false
            : new File(logSetting).exists();
        if (!isValid) {
            System.out.println("TLoggerJava init() : ﾛｸﾞ設定ﾌｧｲﾙが見つかりませんでした[path=" + logSetting
                + "]");
            return;
        }
        logSettingFile_ = new File(logSetting);
        // An existing copy is never overwritten here. After the first copy, edits to the source
        // file are not read, because the copy is preferred below.
        if (localCopy_) {
            _initLocalCopySettingFile(logSettingFile_);
        }
        File settingFile = _getValidLogSettingFile();

        // JAVAログの設定で初期化
        LogManager logManager = LogManager.getLogManager();

        ByteArrayOutputStream baos = null;
        ByteArrayInputStream bais = null;
        try {
            try {
                // 設定ファイルを読み込んで、${VFHOME}置換とレベル変換を通した内容を
                // ByteArrayInputStreamとして持っておく。
                TProperties tempProperties = new TProperties();
                tempProperties.loadFile(settingFile);
                // -------------------------------------------------------------------
                // 設定ファイルからの${VFHOME}文字置換処理
                // -------------------------------------------------------------------
                // 置換文字列は設定ファイルから取得する
                // ホームパスが設定されていなければ、ホームディレクトリで置換する
                replacedVfhome_ = tempProperties.getStringEx(
                    VFHOME_DEFINE_KEY, REPLACED_VFHOME);
                // A path set earlier by setHomePath wins, and once defaulted the value is kept for
                // later inits.
                if (replacedTo_ == null) {
                    replacedTo_ = CommonUtilities.getHomeDir();
                }

                Enumeration<?> keys = tempProperties.propertyNames();

                while ( keys.hasMoreElements() ){
                    String key = (String)keys.nextElement();
                    // The marker definition itself is skipped, so its own value is not replaced.
                    if ( key.equals( VFHOME_DEFINE_KEY ) ){
                        // 置き換え文字列定義値は無視
                        continue;
                    }
                    String value = tempProperties.getProperty( key );
                    if (value.contains(replacedVfhome_) == false) {
                        // 無くても何もしなくていい
                        continue;
                    }
                    // Example: with home "/opt/app", the value "${VFHOME}/log/app%g.log" becomes
                    // "/opt/app/log/app%g.log".
                    tempProperties.setProperty( key, value.replace(replacedVfhome_, replacedTo_));
                }

                // Second pass over every key ending in ".level", handler keys included. The match
                // is case-sensitive: "DETAIL" becomes "FINE", while Java text such as "FINE" or
                // "FINEST" becomes "INFO".
                Enumeration<?> keys1 = tempProperties.propertyNames();

                while ( keys1.hasMoreElements() ){
                    String key = (String)keys1.nextElement();
                    if ( key.endsWith( ".level" ) ){
                        String value = tempProperties.getProperty( key );
                        tempProperties.setProperty( key, _convertTvfLevelTextToJavaLevelText(value));
                    }
                }

                baos = new ByteArrayOutputStream();
                // The translated properties are serialized into memory, so LogManager reads the
                // converted text rather than the file on disk.
                tempProperties.storeBySuper(baos,"temp");
                bais = new ByteArrayInputStream(baos.toByteArray());

                // readConfiguration resets the LogManager, closing and removing the handlers of
                // existing loggers. reloadLogSettingFile therefore re-adds handlers afterward.
                logManager.readConfiguration(bais);
            } finally {
                // This finally block runs before the catch below, so the streams are closed even
                // when reading fails.
                if (baos != null) baos.close();
                if (bais != null) bais.close();
            }

        } catch (IOException e) {
            System.out.println("TLoggerJava init() : LogManagerの初期化に失敗しました(IOException)");
            e.printStackTrace();
            try {
                // Falls back to the JDK's default configuration so logging is not left with a
                // half-applied setup.
                logManager.readConfiguration();
            }catch(Exception e2) {
                // 復元不可
            }
        } catch (SecurityException e) {
            System.out.println("TLoggerJava init() : LogManagerの初期化に失敗しました(SecurityException)");
            e.printStackTrace();
            try {
                logManager.readConfiguration();
            }catch(Exception e2) {
                // 復元不可
                e2.printStackTrace();
            }
        }
    }



    /**
     * Acts only when the global LogManager is a TLogManager. Under any other manager it does
     * nothing.
     */
    public static void shoutdown() {
        LogManager manager = LogManager.getLogManager();
        if (manager instanceof TLogManager) {
            TLogManager tman = (TLogManager)manager;
            tman.shoutdownProcessing();
        }
    }

    /**
     * Used only at the next init. _getLogFiles still replaces the marker with
     * CommonUtilities.getHomeDir(), not with this path.
     */
    public static void setHomePath(String path) {
        replacedTo_ = path;
    }

    /**
     * Must be set before init, which is the only place that checks it.
     */
    public static void setLocalCopy(boolean localCopy) {
        localCopy_ = localCopy;
    }

    /**
     * 設定ファイルローカルコピー初期化
     * @param logSetting
     */
    private static synchronized void _initLocalCopySettingFile(File logSetting) {

        if (logSetting == null) {
            return;
        }

        // The static field is overwritten on each call, including calls from _setLevelInFile.
        localLogSettingFile_ = _getLocalSettingFile(logSetting);
        if (localLogSettingFile_ == null) {
            System.out.println("TLoggerJava# ローカルコピーファイルが取得できませんでした");
            return;
        }

        // ===================================
        // コピーファイルの存在チェック
        // ===================================
        if (localLogSettingFile_.exists()) {
            return;
        }

        // ===================================
        // コピーファイル作成(VFHOME配下相当)
        // ===================================
        try {
            FileUtilities.copy(logSetting, localLogSettingFile_, true, true);
        } catch (Exception e) {
            // A failed copy only prints a trace. init then falls back to the original file,
            // because _getValidLogSettingFile checks existence.
            e.printStackTrace();
        }

    }

    /**
     * 設定ファイル/VFHOME配下ローカルファイル取得
     * @param logSetting
     * @return
     */
    private static File _getLocalSettingFile(File logSetting) {

        String homePath;
        String appFolder;
        File localSetting;

        if (logSetting == null) {
            return null;
        }

        // Returns null for a file outside the home directory, and no local path can be built then.
        homePath = PathProperties.getRelativePathFromHome(logSetting);

        // VFHOME配下のファイルでなければローカルコピー先は求められない
        if (homePath == null) {
            System.out.println("TLoggerJava#指定のログ設定ファイルはVFHOME配下の設定ファイルではありません。");
            return null;
        }

        // Example: local data directory "/data/u" and home-relative path "conf/log.properties"
        // give "/data/u/log" + separator + "conf/log.properties".
        appFolder = _getLocalCopyDstDir() + File.separator + homePath;
        localSetting = new File(appFolder);

        return localSetting;
    }

    /**
     * 設定ファイルローカルコピー先取得
     * @return
     */
    private static String _getLocalCopyDstDir() {

        if (localCopyDstDir_ == null) {
            localCopyDstDir_ = PathProperties.getInstance()
                .getLocaldataUserDirectory(0) + LOCAL_DIR;
        }

        return localCopyDstDir_;
    }

    /**
     * 現在有効なログ設定ファイルを取得する.
     */
    private static File _getValidLogSettingFile() {

        // Order of preference: an existing local copy, then the original, else null.
        if (localLogSettingFile_ != null && localLogSettingFile_.exists()) {
            return localLogSettingFile_;
        }

        if (logSettingFile_ != null && logSettingFile_.exists()) {
            return logSettingFile_;
        }

        return null;
    }



    /**
     * When TLoggerFileHandler returns null, no handler is added. Both callers still turn off
     * parent handlers afterward.
     */
    private void setFileHandler(Logger logger) {
        StreamHandler handler = TLoggerFileHandler.getFileHandler(logger
            .getName());
        if (handler != null) logger.addHandler(handler);
    }

    @Override
    public void error(String msg) {
        // Level numbers here match convertTLoggerLogLevelToLogWriterLogLevel: error 1, warning 2,
        // info 3, detail 5, debug 7.
        logWriter.addLog(1,msg);
    }

    @Override
    public void error(String msg, Throwable e) {
        // The message and the throwable become two separate entries at the same writer level.
        logWriter.addLog(1,msg);
        logWriter.addLog(1,e);
    }

    @Override
    public void warning(String msg) {
        logWriter.addLog(2,msg);
    }

    @Override
    public void warning(String msg, Throwable e) {
        logWriter.addLog(2,msg);
        logWriter.addLog(2,e);
    }

    @Override
    public void info(String msg) {
        logWriter.addLog(3,msg);
    }

    @Override
    public void info(String msg, Throwable e) {
        logWriter.addLog(3,msg);
        logWriter.addLog(3,e);
    }

    @Override
    public void detail(String msg) {
        logWriter.addLog(5,msg);
    }

    @Override
    public void detail(String msg, Throwable e) {
        logWriter.addLog(5,msg);
        logWriter.addLog(5,e);
    }

    @Override
    public void debug(String msg) {
        logWriter.addLog(7,msg);
    }

    @Override
    public void debug(String msg, Throwable e) {
        logWriter.addLog(7,msg);
        logWriter.addLog(7,e);
    }

    @Override
    public void log(int level, String msg) {
        // Example: DETAIL maps to writer level 5, and an unrecognized level maps to 3.
        logWriter.addLog(convertTLoggerLogLevelToLogWriterLogLevel(level),msg);
    }

    @Override
    public void log(int level, String msg, Throwable e) {
        logWriter.addLog(convertTLoggerLogLevelToLogWriterLogLevel(level),msg);
        logWriter.addLog(convertTLoggerLogLevelToLogWriterLogLevel(level),e);
    }

    @Override
    public boolean setLevel(int logLevel) throws SecurityException {
        // Both in-memory levels change before the file write. If persisting fails and false is
        // returned, the new levels stay in effect.
        logger_.setLevel(_convertTvfLevelToJavaLevel(logLevel));
        logWriter.setPackageLogLevel(convertTLoggerLogLevelToLogWriterLogLevel(logLevel));
        try {
            // The level is read back from the Java logger, so it round-trips: DETAIL → FINE →
            // DETAIL, and an unknown int is saved as INFO. A null settings file surfaces as the
            // IllegalArgumentException case.
            _setLevelInFile(logSettingFile_, getName(), _convertJavaLevelToTvfLevel(logger_.getLevel()));
            return true;
        } catch (FileNotFoundException e) {
            System.err.println("TLoggerJava setLevel():ロガー初期設定ファイルが見つかりませんでした["
                + logSettingFile_.getAbsolutePath() + "]");
            return false;
        } catch (IOException e) {
            System.err.println("TLoggerJava setLevel():ロガー初期設定ファイル書き換えエラー");
            e.printStackTrace();
            return false;
        } catch (IllegalArgumentException e) {
            System.err.println("TLoggerJava setLevel():" + e);
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void _setLevelInFile(File logSettingFile, String loggerName, int level)
        throws IllegalArgumentException, FileNotFoundException, IOException {

        if (logSettingFile == null) {
            throw new IllegalArgumentException("ログ設定ファイル指定がnull");
        }
        if (!logSettingFile.exists()) {
            throw new FileNotFoundException("対象ファイル="
                + logSettingFile.getAbsolutePath());
        }

        // A settings file outside the home directory has no local path, so nothing is written and
        // IOException is thrown.
        File localLogSettingFile = _getLocalSettingFile(logSettingFile);
        if (localLogSettingFile == null) {
            throw new IOException("ローカルコピーファイル取得エラー");
        }

        // コピーファイルが存在しない場合、コピーを作成
        if (localLogSettingFile.exists() == false) {
            // This also overwrites the static local-copy field used by init.
            _initLocalCopySettingFile(logSettingFile);
        }

        // Only the local copy is written, never the original. init reads the copy first, so the
        // change survives a reload.
        File logSettingFileToWrite = localLogSettingFile;
        try {
            // The value is stored as TLogger text, for example "DEBUG", not "FINER", because init
            // translates ".level" values again when loading.
            String newValue = _convertJavaLevelToTvfLevelText(_convertTvfLevelToJavaLevel(level));
            TOrderedProperties prop = new TOrderedProperties();
            prop.load(logSettingFileToWrite);

            String key;

            // A null or empty name addresses the root key "evdetec.level". Any other name gives
            // "evdetec.<name>.level", so callers pass the short name returned by getName.
            if (loggerName == null || loggerName.equals("")) {
                key = ROOT_ID;
            }
            else {
                key = ROOT_ID + "." + loggerName;
            }

            prop.setProperty(key + ".level", newValue);

            prop.store(logSettingFileToWrite);
        } catch (IOException e) {
            // Rethrown unchanged, so the caller sees the same IOException.
            throw e;
        }
    }

    @Override
    public int getLevel() {
        // Reports the writer's level, not the Java logger's. Writer levels 4, 6 and 8 fold into
        // INFO, DETAIL and DEBUG.
        return convertLogWriterLogLevelToTLoggerLogLevel(logWriter.getPackageLogLevel());
    }

    @Override
    protected int _getLevelInFile(File logSettingFile, String loggerName)
        throws IllegalArgumentException, FileNotFoundException, IOException {
        // Single-name form. It delegates to the array version and returns its only element.
        int levels[] = _getLevelInFile(logSettingFile, new String[]{loggerName});
        return levels[0];
    }

    @Override
    protected int[] _getLevelInFile(File logSettingFile, String[] loggerNames)
        throws IllegalArgumentException, FileNotFoundException,
        IOException {
        if (logSettingFile == null) {
            throw new IllegalArgumentException("ログ設定ファイル指定がnull");
        }
        if (!logSettingFile.exists()) {
            throw new FileNotFoundException("対象ファイル="
                + logSettingFile.getAbsolutePath());
        }

        // As in init, an existing local copy is read in place of the given file.
        File logSettingFileToRead = logSettingFile;
        // コピーファイルが存在する場合、コピー側から読み込む
        File localLogSettingFile = _getLocalSettingFile(logSettingFile);
        if (localLogSettingFile != null && localLogSettingFile.exists()) {
            logSettingFileToRead = localLogSettingFile;
        }

        TProperties prop = new TProperties();
        prop.loadFile(logSettingFileToRead);

        if (loggerNames == null) {
            // A null array is treated as a request for the root logger only.
            loggerNames = new String[]{null};
        }
        int levels[] = new int[loggerNames.length];
        for (int i = 0; i < loggerNames.length; i++) {
            String loggerName = loggerNames[i];
            String keyRoot;
            if (loggerName == null || loggerName.equals("")) {
                keyRoot = ROOT_ID;
            }
            else {
                keyRoot = ROOT_ID + "." + loggerName;
            }
            String value = prop.getProperty(keyRoot + ".level");
            // A missing key leaves that slot at 0, the int array default.
            if (value != null) levels[i] = convertStringToLevel(value);
        }
        return levels;
    }

    @Override
    public boolean isLoggable(int level) {
        // The writer decides, using the converted level, so the Java logger's level plays no part.
        return logWriter.isLogEnable(convertTLoggerLogLevelToLogWriterLogLevel(level));
    }

    /**
     * Looks up the pattern and count for the logger, falling back to the root handler keys.
     * Example: logger "comm" reads "evdetec.comm.TFileHandler.pattern". A missing or non-numeric
     * count gives 1. A count of 0 gives an empty array.
     */
    @Override
    protected File[] _getLogFiles(File logSettingFile, String loggerName)
        throws IllegalArgumentException, FileNotFoundException, IOException {
        if (logSettingFile == null) {
            throw new IllegalArgumentException("ログ設定ファイル指定がnull");
        }
        if (!logSettingFile.exists()) {
            throw new FileNotFoundException("対象ファイル="
                + logSettingFile.getAbsolutePath());
        }

        File logSettingFileToRead = logSettingFile;

        // コピーファイルが存在する場合、コピー側から読み込む
        File localLogSettingFile = _getLocalSettingFile(logSettingFile);
        if (localLogSettingFile != null && localLogSettingFile.exists()) {
            logSettingFileToRead = localLogSettingFile;
        }

        // ---------------------------------------------
        // 環境設定 (ログファイル設定)読み込み
        // ---------------------------------------------
        TProperties readProp = new TProperties();
        readProp.loadFile(logSettingFileToRead);

        String keyRoot;
        if (loggerName == null || loggerName.equals("")) {
            // The root uses the fully qualified handler class name as its key, while named loggers
            // use "evdetec.<name>.TFileHandler".
            keyRoot = ROOT_LOGGER_FILEHANDLER_KEY;
        }
        else {
            keyRoot = ROOT_ID + "." + loggerName + "." + FILEHANDLER_KEY;
        }

        String pattern = readProp.getProperty(keyRoot + ".pattern");
        // Pattern and count each fall back separately to the root handler keys.
        if (pattern == null) {
            pattern = readProp
                .getProperty(ROOT_LOGGER_FILEHANDLER_KEY + ".pattern");
        }
        if (pattern == null) {
            throw new IllegalArgumentException("出力先ログファイル設定取得エラー[loggerName="
                + loggerName + "] [file=" + logSettingFile.getAbsolutePath()
                + "]");
        }

        // The marker comes from the last init, and here it is replaced with the home directory.
        if (pattern.contains(replacedVfhome_)) {
            pattern = pattern.replace(replacedVfhome_, CommonUtilities
                .getHomeDir());
        }

        int count = 1;
        String countStr = readProp.getProperty(keyRoot + ".count");
        if (countStr == null) {
            countStr = readProp.getProperty(ROOT_LOGGER_FILEHANDLER_KEY
                + ".count");
        }
        if (countStr != null) {
            try {
                count = Integer.parseInt(countStr);
            } catch (NumberFormatException e) {
                count = 1;
            }
        }

        File res[] = new File[count];
        for (int i = 0; i < count; i++) {
            // Every entry uses the same pattern, with the index i running from 0 to count - 1.
            res[i] = TLoggerFileHandler.getOutputLogFile(pattern, i, 0, count);
        }

        return res;

    }

    @Override
    public void reloadLogSettingFile() {
        // Re-runs init with the original path. init still prefers the local copy when one exists.
        TLoggerJava.init(logSettingFile_.getAbsolutePath());

        LogManager manager = LogManager.getLogManager();

        // Every logger known to the LogManager is rebuilt, not only those under "evdetec".
        Enumeration<?> enum_ = manager.getLoggerNames();
        while (enum_.hasMoreElements()) {
            String name = (String)enum_.nextElement();
            Logger logger = manager.getLogger(name);
            // 既にLoggerを生成している場合は新しい設定を使うため再度設定しなおす
            if (logger != null) _addHnadlers(logger);
        }
    }

    /**
     * Maps TLogger constants to Java levels: DETAIL to FINE, DEBUG to FINER. Any other int gives
     * INFO.
     */
    private static Level _convertTvfLevelToJavaLevel(int tvfLevel) {
        Level level = null;

        switch (tvfLevel) {
            case ALL:
                level = Level.ALL;
                break;

            case ERROR:
                level = Level.SEVERE;
                break;

            case WARNING:
                level = Level.WARNING;
                break;

            case INFO:
                level = Level.INFO;
                break;

            case DETAIL:
                level = Level.FINE;
                break;

            case DEBUG:
                level = Level.FINER;
                break;

            case OFF:
                level = Level.OFF;
                break;

            default:
                level = Level.INFO;
        }

        return level;
    }

    /**
     * Inverse of the map above. null and any level outside it, such as CONFIG or FINEST, give
     * INFO.
     */
    private static int _convertJavaLevelToTvfLevel(Level level) {
        int lev;

        if (level == null) {
            lev = INFO;
        }
        else if (level.equals(Level.ALL)) {
            lev = ALL;
        }
        else if (level.equals(Level.SEVERE)) {
            lev = ERROR;
        }
        else if (level.equals(Level.WARNING)) {
            lev = WARNING;
        }
        else if (level.equals(Level.INFO)) {
            lev = INFO;
        }
        else if (level.equals(Level.FINE)) {
            lev = DETAIL;
        }
        else if (level.equals(Level.FINER)) {
            lev = DEBUG;
        }
        else if (level.equals(Level.OFF)) {
            lev = OFF;
        }
        else {
            lev = INFO;
        }

        return lev;
    }

    /**
     * Text form used by init. Matching is exact and case-sensitive, so "debug", an empty value or
     * null all become "INFO".
     */
    private static String _convertTvfLevelTextToJavaLevelText(String tvfLevelText) {
        if (tvfLevelText == null || tvfLevelText.length() == 0) return "INFO";
        String lev;

        if (tvfLevelText.equals("ALL")) {
            lev = "ALL";
        }
        else if (tvfLevelText.equals("ERROR")) {
            lev = "SEVERE";
        }
        else if (tvfLevelText.equals("WARNING")) {
            lev = "WARNING";
        }
        else if (tvfLevelText.equals("INFO")) {
            lev = "INFO";
        }
        else if (tvfLevelText.equals("DETAIL")) {
            lev = "FINE";
        }
        else if (tvfLevelText.equals("DEBUG")) {
            lev = "FINER";
        }
        else if (tvfLevelText.equals("OFF")) {
            lev = "OFF";
        }
        else {
            lev = "INFO";
        }

        return lev;
    }

    /**
     * Inverse text map used when persisting. Unmapped Java levels are written as "INFO".
     */
    private static String _convertJavaLevelToTvfLevelText(Level level) {
        String lev;

        if (level == null) {
            return "INFO";
        }
        else if (level.equals(Level.FINER)) {
            lev = "DEBUG";
        }
        else if (level.equals(Level.FINE)) {
            lev = "DETAIL";
        }
        else if (level.equals(Level.INFO)) {
            lev = "INFO";
        }
        else if (level.equals(Level.WARNING)) {
            lev = "WARNING";
        }
        else if (level.equals(Level.SEVERE)) {
            lev = "ERROR";
        }
        else if (level.equals(Level.ALL)) {
            lev = "ALL";
        }
        else if (level.equals(Level.OFF)) {
            lev = "OFF";
        }
        else {
            lev = "INFO";
        }
        return lev;
    }

    @Override
    public void setUseParentHandlers(boolean useParentHandlers) {
        logger_.setUseParentHandlers(useParentHandlers);
    }

    @Override
    public String getName() {
        return loggerName_;
    }

    @Override
    public void flush() {
        // Flushes only this logger's own Java handlers. Parent handlers and the PackageLogWriter
        // are not flushed.
        Handler handlers[] = logger_.getHandlers();
        for (int i = 0; i < handlers.length; i++) {
            handlers[i].flush();
        }
    }

    /**
     * Rebuilds a logger's handlers after a LogManager reset. It clears existing handlers,
     * recreates those listed under "<name>.handlers", then adds the TLogger file handler if one is
     * configured.
     */
    private synchronized void _addHnadlers(Logger logger) {
        _resetLogger(logger);
        // Re-enabled first, so a logger without its own settings forwards to its parents again.
        logger.setUseParentHandlers(true);
        // ===============================================================
        // LogManagerの設定から、対象loggerの"<name>.handlers"に指定された
        // ハンドラーを生成して追加しなおす。
        // ===============================================================

        LogManager manager = LogManager.getLogManager();
        String name = logger.getName();
        if (manager.getProperty(name + ".handlers") != null) {
            String names[] = parseClassNames(name + ".handlers");
            for (int i = 0; i < names.length; i++) {
                String word = names[i];
                try {
                    // Loaded through the system class loader, so handler classes must be visible
                    // there. Each one needs a public no-argument constructor for newInstance.
                    Class<?> clz = ClassLoader.getSystemClassLoader().loadClass(
                        word);
                    Handler hdl = (Handler)clz.newInstance();
                    try {
                        // The handler level key is the class name plus ".level". After init it
                        // already holds Java level text, which Level.parse accepts.
                        String levs = manager.getProperty(word + ".level");
                        if (levs != null) {
                            hdl.setLevel(Level.parse(levs));
                        }
                        // A missing or unrecognized value keeps parent handlers on. This is
                        // checked once per listed handler.
                        if (stringToBoolean(manager.getProperty(name + ".useParentHandlers"),true)==false) {
                            logger.setUseParentHandlers(false);
                        }
                    } catch (Exception ex) {
                        System.err.println("Can't set level for " + word);
                        // Probably a bad level. Drop through.
                    }
                    logger.addHandler(hdl);
                } catch (Exception ex) {
                    System.err.println("Can't load log handler \"" + word + "\"");
                    System.err.println("" + ex);
                    ex.printStackTrace();
                }
            }
        }

        // 自分でファイルハンドラーを追加する
        // 出力先ログファイル設定が無ければ親ログファイルの設定に従う
        if (!TLoggerFileHandler.isExistsSetting(name)) {
            return;
        }

        setFileHandler(logger);
        // A configured file handler takes over, so records are not also sent to the parents.
        logger.setUseParentHandlers(false);

    }

    private void _resetLogger(Logger logger) {
        if (logger == null) {
            return;
        }

        // Each handler is removed and then closed. Close failures are ignored so the remaining
        // handlers are still processed.
        Handler[] handlers = logger.getHandlers();
        for (int i = 0; i < handlers.length; i++) {
            Handler hdl = handlers[i];
            logger.removeHandler(hdl);
            try {
                hdl.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    // Parse a list of class names.
    private String[] parseClassNames(String propertyName) {
        // Splits on commas or whitespace and skips the empty words that consecutive separators
        // leave. Example: "a.B, c.D  e.F" gives [a.B, c.D, e.F].
        String hands = LogManager.getLogManager().getProperty(propertyName);
        if (hands == null) return new String[0];
        hands = hands.trim();
        int ix = 0;
        Vector<String> result = new Vector<String>();
        while (ix < hands.length()) {
            int end = ix;
            while (end < hands.length() &&
                !Character.isWhitespace(hands.charAt(end)) &&
                hands.charAt(end) != ',') {
                end++;
            }
            String word = hands.substring(ix, end);
            ix = end + 1;
            word = word.trim();
            if (word.length() == 0) {
                continue;
            }
            result.add(word);
        }
        return result.toArray(new String[result.size()]);
    }

    /**
    *
    * @return true for (true and 1)
    (false for false and 0)
    (defaultValue for others)
    */
    boolean stringToBoolean(String str, boolean defaultValue) {
        // Case-insensitive: "TRUE" and "1" give true, "0" gives false, and "yes" gives the
        // default.
        if (str == null) return defaultValue;

        String s = str.toLowerCase();
        if (s.equals("true") || s.equals("1")) return true;
        else if (s.equals("false") ||
                 s.equals("0"))  return false;
        return defaultValue;
    }

    /**
     * ALL maps to 9 and OFF to 0. Any unrecognized level gives 3, the same as INFO.
     */
    private int convertTLoggerLogLevelToLogWriterLogLevel(int level) {
        int logwLevel;
        switch (level) {
            case ALL:
                logwLevel = 9;
                break;
            case ERROR:
                logwLevel = 1;
                break;
            case WARNING:
                logwLevel = 2;
                break;
            case INFO:
                logwLevel = 3;
                break;
            case DETAIL:
                logwLevel = 5;
                break;
            case DEBUG:
                logwLevel = 7;
                break;
            case OFF:
                logwLevel = 0;
                break;
            default:
                logwLevel = 3;
                break;
        }
        return logwLevel;
    }
    /**
     * Inverse of the map above. Negative values or values above 9 give INFO, so setLevel followed
     * by getLevel returns the level that was set.
     */
    private int convertLogWriterLogLevelToTLoggerLogLevel(int level) {
        int loggerLevel;
        switch (level) {
            case 0:
                loggerLevel = OFF;
                break;
            case 1:
                loggerLevel = ERROR;
                break;
            case 2:
                loggerLevel = WARNING;
                break;
            case 3: // FALL
            case 4:
                loggerLevel = INFO;
                break;
            case 5:
                loggerLevel = DETAIL;
                break;
            case 6:
                loggerLevel = DETAIL;
                break;
            case 7: // FALL
            case 8:
                loggerLevel = DEBUG;
                break;
            case 9:
                loggerLevel = ALL;
                break;
            default:
                loggerLevel = INFO;
                break;
        }
        return loggerLevel;
    }
}
