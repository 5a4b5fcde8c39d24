/*
 * Formats each log record as a line with a yy/MM/dd HH:mm:ss.SSS timestamp, an 11-character level
 * tag, the message, the class and method that called TLoggerJava, and the current thread name. The
 * record's stack trace follows when it carries one. The caller is found by walking a fresh stack
 * trace past the TLoggerJava frames.
 */
package evdetec.common.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import sun.security.action.GetPropertyAction;

public class TLoggerFormatter extends Formatter
{
	/** エラーログレベル */
	private static final int SEVERE  = 1000;
	/** 警告ログレベル */
	private static final int WARNING = 900;
	/** 情報ログレベル */
	private static final int INFO    = 800;
	/** 設定ログレベル */
	private static final int CONFIG  = 700;
	/** 詳細ログのレベル */
	private static final int FINE    = 500;
	/** デバッグログのレベル */
	private static final int FINER   = 400;
	/** デバグログHigh時のレベル */
	private static final int FINEST  = 300;

	/**
	 * SimpleDateFormat keeps mutable state, so format is synchronized while this Date and df_ are
	 * reused across calls.
	 */
	private Date dat_ = new Date();

	private String lineSeparator_ =
		AccessController.doPrivileged(
			new GetPropertyAction("line.separator"));

	//日時の書式
	private SimpleDateFormat df_ = new SimpleDateFormat("yy/MM/dd HH:mm:ss.SSS");

	/**
	 * 該当のログレコードを出力用のフォーマットで文字列に構成する。
	 */
	public synchronized String format(LogRecord logRecord)
	{
		StringBuilder blder = new StringBuilder();
		dat_.setTime(logRecord.getMillis());
		blder.append(df_.format(dat_));
		blder.append(_convertLevel(logRecord.getLevel()));
		blder.append(formatMessage(logRecord));

		// 呼び出し元の情報を出力
		// スタックトレースから呼び出し元のメソッドを推定する。
		String[] caller = inferCaller();
		blder.append("    [");
		// When no caller is found both entries are null and print as "[null] [null]".
		blder.append(caller[0]);
		blder.append("]");
		blder.append(" [");
		blder.append(caller[1]);
		blder.append("]");
		// スレッド名を出力
		blder.append(" [");
		// Name of the thread running format, not the thread id stored in the record.
		blder.append(Thread.currentThread().getName());
		blder.append("]");

		blder.append(lineSeparator_);

		// 例外が発生した場合は出力する。
		if(logRecord.getThrown() != null)
		{
			try
			{
				StringWriter strWriter = new StringWriter();
				PrintWriter pWriter = new PrintWriter(strWriter);
				logRecord.getThrown().printStackTrace(pWriter);
				pWriter.close();
				blder.append(strWriter.toString());
			}
			catch (Exception ex)
			{
				// ログを出力できなかった場合は何もしない
			}
		}

		return blder.toString();
	}

	/**
	 * ログレベルを固定幅の出力文字列に変換する
	 * @param logLevel 　ログレベル
	 * @return ログレベル　の文字列
	 */
	private String _convertLevel(Level logLevel)
	{
		String result = null;

		// The numbers match java.util.logging Level values; other levels, e.g. CONFIG 700, get "
		// [CONFIG]  ", padded to the same 11 characters.
		switch (logLevel.intValue())
		{
			case SEVERE:
				result = " [ERROR]   ";
				break;

			case FINER:
				result = " [DEBUG]   ";
				break;

			case WARNING:
				result = " [WARNING] ";
				break;

			case INFO:
				result = " [INFO]    ";
				break;

			case FINE:
				result = " [DETAIL]  ";
				break;

			default:
				result = String.format(" %-10s", "[" + logLevel.getName() + "] ");
		}
		return result;
	}

	/**
	 * スタックトレースから呼び出し元のメソッドを推定する。
	 * @return	[0]に呼び出し元のクラス名を [1]に呼び出し元のメソッド名を設定して返す。
	 * 推定に失敗した場合、各要素にnullを設定した長さ2の配列が返る。
	 */
	private String[] inferCaller()
	{
		// スタックトレースを取得
		StackTraceElement[] stack = new Throwable().getStackTrace();

		// スタックトレースを上にスキャンして、TLoggerJavaを検索する。
		int i = 0;
		// The first loop stops at the first TLoggerJava frame; if there is none, i reaches the
		// end, the second loop does not run and the nulls below are returned.
		for (; i < stack.length; i++)
		{
			StackTraceElement ste = stack[i];
			String cln = ste.getClassName();
			if (cln.equals("evdetec.common.util.logging.TLoggerJava"))
			{
				break;
			}
		}

		// TLoggerJavaの以下のフレームを検索する。(ログを出力したクラスが見つかるはず)
		for (; i < stack.length; i++)
		{
			StackTraceElement ste = stack[i];
			String cln = ste.getClassName();
			// The first frame after TLoggerJava's own frames is the class that called the logger.
			if (!cln.equals("evdetec.common.util.logging.TLoggerJava"))
			{
				return new String[]{cln, ste.getMethodName()};
			}
		}

		// 推定に失敗した場合
		return new String[2];
	}
}
