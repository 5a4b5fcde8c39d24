/*
 * Buffers the text of one log file in memory and appends it to disk when write is called.
 * addLogBuffer can echo text to LogWriter.system_out and, once the buffered text passes
 * LogWriter.maxSize, calls LogWriter.wakeup. write first moves an oversized file to <name>.bak,
 * then appends, then empties the buffer. The directory and file-name prefix are static, so every
 * buffer shares them; the name and size limit belong to each buffer.
 */
package com.selletor.BUILDAC.bacnet.LogWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/*******************************************************************************
 * 1つのログファイルのバッファ
 *
 */

public class LogWriterBuffer
{
	/**
	 * ログファイルを出力するディレクトリ
	 */
	private static String logDirectory = ".";

	/**
	 * ファイル名に付加するプレフィックス
	 */
	private static String prefixFileName = null;

	/**
	 * ログファイル名
	 */
	private String fileName;

	/**
	 * ログファイルの最大バイトサイズ
	 */
	private int fileSize;

	/**
	 * ファイルに書き出す前のログ
	 */
	private StringBuilder buffer = new StringBuilder();

	static void setLogDirectory(String dir)
	{
		logDirectory = dir;
	}

	static void setPrefixFileName(String prefix)
	{
		prefixFileName = prefix;
	}

	void setFileName(String name)
	{
		fileName = name;
	}

	void setFileSize(int size)
	{
		fileSize = size;
	}

/***************************************************************************
 *	ログをバッファに追加する
 *	画面表示はLogWriterが保存した標準出力に行う(System.outはこのバッファに向いている場合がある)
 */
	synchronized void addLogBuffer(boolean display, boolean toFile, String text)
	{
		if (display)
			LogWriter.system_out.print(text);
		if (toFile)
		{
			buffer.append(text);
			// The check runs on every append, so wakeup is called again for each further line
			// while the buffer stays past maxSize.
			if (buffer.length() > LogWriter.maxSize)
				LogWriter.wakeup();
		}
	}

	/**
	 * 時刻に続けて例外のスタックトレースを追加する
	 */
	void addLogBuffer(boolean display, boolean toFile, String time, Throwable ex)
	{
		// The trace is turned into one string first, so the time and the whole trace go in through
		// a single synchronized call and other lines cannot land inside it.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		pw.close();
		addLogBuffer(display, toFile, time + " " + sw.toString());
	}

/***************************************************************************
 *	バッファの内容をファイルに追加し、バッファを空にする
 *	ファイルが最大サイズを超えていれば、先に<name>.bakに退避する
 */
	synchronized void write()
	{
		if (buffer.length() == 0)
			return;
		// A null prefix adds nothing; with prefix "app_" and name "message.log" the file is
		// <logDirectory>/app_message.log.
		File file = new File(logDirectory, (prefixFileName == null ? "" : prefixFileName) + fileName);
		// A missing file has length 0 and is never moved. The size is checked before appending, so
		// a file can pass fileSize by one buffer's worth: with fileSize 100, a file at 160 bytes
		// goes to .bak and this buffer starts a new file.
		if (file.length() > fileSize)
		{
			File bak = new File(file.getPath() + ".bak");
			bak.delete();
			file.renameTo(bak);
		}
		try
		{
			Files.write(file.toPath(), buffer.toString().getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		catch (IOException e)
		{
			e.printStackTrace(LogWriter.system_err);
		}
		// The buffer is cleared even after an IOException, so that text is not retried.
		buffer.setLength(0);
	}

	/**
	 * このバッファに行単位で書き込むPrintStreamを返す
	 */
	PrintStream getPrintStream()
	{
		return new PrintStream(new ByteArrayOutputStream()
		{
			public synchronized void flush()
			{
				// The autoflush PrintStream calls flush on println and on writes of byte arrays;
				// empty flushes are skipped. The text goes in with display false, so it is never
				// echoed.
				if (size() == 0)
					return;
				addLogBuffer(false, true, new String(toByteArray(), StandardCharsets.UTF_8));
				// Clears the collected bytes so the next flush does not add them a second time.
				reset();
			}
		}, true, StandardCharsets.UTF_8);
	}
}
