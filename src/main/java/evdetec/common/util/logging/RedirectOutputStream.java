/*
 * Turns each write into one log entry on the default TLogger, at error level for the ERROR kind
 * and info level otherwise. The bytes are decoded as text with the platform default charset. A
 * write whose text is exactly the line separator is dropped.
 */
package evdetec.common.util.logging;

import java.io.IOException;
import java.io.OutputStream;
import java.security.AccessController;

import sun.security.action.GetPropertyAction;

/**
 * System.err，System.outの出力をロガーへ転送するストリーム
 */
public class RedirectOutputStream extends OutputStream
{
	/**
	 * 種類
	 *
	 */
	public enum LogKind
	{
		/**
		 * 種類（INFO）
		 */
		INFO,

		/**
		 * 種類（ERROR）
		 */
		ERROR
	}

	/**
	 * 改行文字列
	 */
	private String lineSeparator_ =
		AccessController.doPrivileged(
		new GetPropertyAction("line.separator"));
	private TLogger logger_ = TLogger.getLogger();
	private LogKind logKind_;

	/**
	 * コンストラクタ
	 * @param logKind  種類
	 */
	public RedirectOutputStream(LogKind logKind)
	{
		logKind_ = logKind;
	}

	/**
	 * 一バイトをこのOutputStreamに書き込む。
	 * @param b 一バイト
	 * @throws IOException
	 */
	public synchronized void write(int b) throws IOException
	{
		byte buf[] = new byte[1];
		buf[0] = (byte)b;

		// A single byte is decoded on its own, so on a platform whose separator is "\n" a write of
		// byte 10 returns early below.
		String s = new String(buf);

		//何もしない
		if (s.length() == 0)
		{
			return;
		}

		//改行だけの出力の場合は、改行コードはログには出さない
		if (s.equals(lineSeparator_))
		{
			return;
		}

		switch (logKind_)
		{
			case INFO:
				logger_.info(s);
				break;

			case ERROR:
				logger_.error(s);
				break;

			default:
				logger_.info(s);
		}
	}

	/**
	 * バイト配列の指定範囲をこのOutputStreamに書き込む。
	 * @param b バイト配列
	 * @param off オフセット
	 * @param len 長さ
	 * @throws IOException
	 */
	public synchronized void write(byte b[], int off, int len) throws IOException
	{
		// The off + len < 0 test catches int overflow, e.g. off 1 with len Integer.MAX_VALUE,
		// which the other tests miss.
		if (off < 0 || off > b.length || len < 0 ||
			off + len > b.length || off + len < 0)
		{
			throw new IndexOutOfBoundsException();
		} else if (len == 0)
		{
			return;
		}

		String s = new String(b, off, len);

		//何もしない
		if (s.length() == 0)
		{
			return;
		}

		//改行だけの出力の場合は、改行コードはログには出さない
		if (s.equals(lineSeparator_))
		{
			return;
		}

		switch (logKind_)
		{
			case INFO:
				logger_.info(s);
				break;

			case ERROR:
				logger_.error(s);
				break;

			default:
				logger_.info(s);
		}
	}

	/**
	 * ストリームを閉じる
	 * @throws IOException
	 */
	public synchronized void close() throws IOException
	{
		logger_ = null;
	}
}
