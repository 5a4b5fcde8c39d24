/*
 * Keeps the controller clock as a millisecond offset from the JVM clock. The offset is read from
 * data/BuildacClock once, while the class initialises; if the file is missing or unreadable the
 * clock is marked unused, and writeFile then does nothing. offset is declared before
 * bBuildacClock, so its initialiser to 0 runs before readFile sets it and does not overwrite it.
 * getDate adds the offset to the current JVM time.
 */
package com.selletor.BUILDAC.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

/**
 * コントローラの時刻(Buildac時刻)
 * JVM時刻からのオフセット(ミリ秒)を<BUILDACホーム>/data/BuildacClockに保持する。
 */
public class BuildacClock
{
	/**
	 * JVM時刻からのオフセット(ミリ秒)
	 */
	private static long offset = 0;

	/**
	 * Buildac時刻を使用しているかどうか
	 */
	private static boolean bBuildacClock = readFile();

	private static File getFile()
	{
		return new File(BuildacUtil.getHomeDirectory() + "/data/BuildacClock");
	}

	private static boolean readFile()
	{
		File file = getFile();
		if (!file.exists())
			return false;
		try
		{
			// trim accepts surrounding blanks and a line break: " 86400000 \n" gives 86400000, one
			// day ahead.
			offset = Long.parseLong(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
			return true;
		}
		catch (IOException | NumberFormatException e)
		{
			System.out.println("BuildacClock: " + file + " が読めません " + e);
			return false;
		}
	}

	/**
	 * Buildac時刻を使用しているかどうか
	 *
	 * @return 使用している場合true
	 */
	public static boolean isBuildacClock()
	{
		return bBuildacClock;
	}

	/**
	 * Buildac時刻を返す
	 *
	 * @return JVM時刻にオフセットを加えた時刻
	 */
	public static Date getDate()
	{
		return new Date(System.currentTimeMillis() + offset);
	}

	/**
	 * Buildac時刻を使用している場合、オフセットをファイルに保存する
	 */
	public static synchronized void writeFile()
	{
		if (!bBuildacClock)
			return;
		try
		{
			// Writes only the digits, with no line break, e.g. "86400000".
			Files.write(getFile().toPath(), Long.toString(offset).getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
