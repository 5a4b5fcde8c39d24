/*
 * Logs per package: each message gets a fixed-width package name in front and is checked against
 * two levels, one for display and one for the log file. Writers are looked up in LogWriter by
 * name, and new ones are registered under the trimmed name. Every addLog overload ends in
 * LogWriter.addPackageLog with console and file flags. Nothing is sent unless the level passes the
 * display level.
 */
package com.selletor.BUILDAC.bacnet.LogWriter;

/**
 * パッケージ単位でのログ出力ツールです。<br>
 * パッケージ単位にログ出力ができるようになるので、トレースログの範囲が明確になります。<br>
 * パッケージ毎にログ出力レベルを設定できます。設定例：console=1,logfile=2<br>
 * 保存されたパッケージは、つねに保持されます<br>
 *
 */

public class PackageLogWriter {
    // パッケージ名称
    private String packageName = "        ";
    // パッケージ単位のログ表示レベル。
    private int packageLogLevel = 3; // 1:Fatalのみ表示　2: Error　3:Warning 4:Information 5:Debug
    // パッケージ単位のログのファイル出力レベル。
    private int packageLogFileLevel = 3;

    /**
     * パッケージ単位にログライターのインスタンスを取得します。<br>
     *
     * @param pkgname パッケージ名称
     * @return ログライターのインスタンス。すでに指定された名称のパッケージ単位のログライターが存在する場合は、それを返します。
     */
    public static PackageLogWriter getPackageLogWriter(String pkgname){
        // The lookup uses the name as given, but registration below uses the trimmed name.
        PackageLogWriter plw = LogWriter.getPackageLogWriter(pkgname);
        if (plw == null){
            plw = new PackageLogWriter(pkgname);
            LogWriter.addPackageLogWriter(pkgname.trim(),plw);
        }
        return plw;
    }

    private PackageLogWriter(String pkgname){
        if (pkgname != null){
            // Pads or cuts the name to 8 characters and adds a space: "AB" becomes "AB" plus seven
            // spaces, and "LONGNAME12" becomes "LONGNAME ". A null name gives nine spaces.
            this.packageName = (pkgname + "         ").substring(0,8) + " ";
        }else{
            packageName = "         ";
        }
    }

    /**
     * パッケージ単位にログの表示レベルを設定します。<br>
     * 1:Fatalのみ表示　2:Error　3:Warning 4:Information 5:Debug
     * @param loglevel ログレベル
     */
    public void setPackageLogLevel(int loglevel){
        this.packageLogLevel = loglevel;
    }

    /**
     * 「パッケージ単位にログのファイル出力レベル」を設定します。
     * @param loglevel ログレベル
     */
    public void setPackageLogFileLevel(int loglevel){
        this.packageLogFileLevel = loglevel;
    }


    /**
     * 「パッケージ単位にログの表示レベル」を参照します。
     * @return ログレベル
     */
    public int getPackageLogLevel(){
        return this.packageLogLevel;
    }

    /**
     * 「パッケージ単位にログのファイル出力レベル」を参照します。
     * @return ログレベル
     */
    public int getPackageLogFileLevel(){
        return this.packageLogFileLevel;
    }

    /**
     * パッケージのログレベルが有効かどうかを調べます。<br>
     * <br>
     * @param loglevel ログ表示レベル 1:Fatalのみ 2:Error 3:Warning 4:Information 5:Debug 6:P/GUIの送受信内容を表示
     * @return trueのときに有効
     */
    public boolean isLogEnable(int loglevel){
        // Lower numbers are more severe. With the display level at 3, levels 1 to 3 are enabled
        // and 5 (Debug) is not.
        return (this.getPackageLogLevel() >= loglevel);
    }

    /**
     * ログを追加します。<br>
     * @param message メッセージ文字列
     * @param loglevel ログ表示レベル 1:Fatalのみ 2:Error 3:Warning 4:Information 5:Debug 6:P/GUIの送受信内容を表示
     */
    public void addLog(String message,int loglevel){
        // A message reaches the file only when loglevel is within both packageLogFileLevel and
        // packageLogLevel. The console flag also needs console mode. Example: display 4, file 2,
        // loglevel 3 gives console output only.
        boolean logfile = false;
        if (loglevel <= this.packageLogFileLevel) logfile = true;
        boolean console = false;
        if (com.selletor.BUILDAC.bacnet.LogWriter.LogWriter.isConsole()){
            if (loglevel <= this.packageLogLevel) console = true;
        }
        if (loglevel <= this.packageLogLevel) {
        	LogWriter.addPackageLog(packageName + message,console,logfile);
        }
    }

    /**
     * ログを追加します。例外クラス処理用です。<br>
     * @param e 例外クラス
     * @param loglevel ログ表示レベル 1:Fatalのみ 2:Error 3:Warning 4:Information 5:Debug 6:P/GUIの送受信内容を表示
     */
    public void addLog(Throwable e,int loglevel){
        // Same level rules as the String overload; the Throwable is passed on without the package
        // prefix.
        boolean logfile = false; if (loglevel <= this.packageLogFileLevel) logfile = true;
        boolean console = false;
        if (com.selletor.BUILDAC.bacnet.LogWriter.LogWriter.isConsole()){
            if (loglevel <= this.packageLogLevel) console = true;
        }
        if (loglevel <= this.packageLogLevel){
            LogWriter.addPackageLog(e, console, logfile);
        }
    }

    public void addLog(int loglevel, String msg){
        this.addLog(msg, loglevel);
    }
    public void addLog(int loglevel, Throwable e){
        this.addLog(e, loglevel);
    }
    /**
     * Messages without a level are logged as Warning (3); exceptions without a level below are
     * logged as Fatal (1).
     */
    public void addLog(String msg){
        this.addLog(msg, 3);
    }
    public void addLog(Throwable e){
        this.addLog(e, 1);
    }



    /**
     * String.format runs only after the display-level check, so filtered messages cost no
     * formatting.
     */
    public void addLog(int loglevel, String format, Object ...arguments){
        boolean logfile = false;
        if (loglevel <= this.packageLogFileLevel) logfile = true;
        boolean console = false;
        if (LogWriter.isConsole()){
            if (loglevel <= this.packageLogLevel) console = true;
        }
        if (loglevel <= this.packageLogLevel){
            try{
                String message = String.format(format,arguments);
                LogWriter.addPackageLog(packageName + message,console,logfile);
            }catch(Exception e){
                // When the format fails, the exception and a dump of the format and every argument
                // go to both console and file, whatever the level flags say.
                LogWriter.addPackageLog(e,true,true);
                StringBuilder msg = new StringBuilder(packageName + "不正な書式文字列です。" );
                msg.append("format=");
                msg.append(format);
                for(int i = 0;i < arguments.length;i++){
                msg.append(",");
                msg.append(arguments[i]);
                }
                LogWriter.addPackageLog(msg.toString(),true,true);
            }


        }
    }





}
