/*
 * Makes a fresh temporary home under target and points BUILDAC_HOME, VFHOME and VFLOCALDATA at it.
 * These properties are read on each call, but LogWriter must not be started before create runs in
 * the test JVM. write, read and writeAndRead handle UTF-8 files, and await polls a condition the
 * writer thread makes true later.
 */
package com.selletor.BUILDAC.bacnet.LogWriter;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/**
 * Test helper: a temporary BUILDAC home, VF home and local data folder for one test JVM.
 */
public class TestHome
{
	public static File create(String logWriterProperties) throws IOException
	{
		Files.createDirectories(Paths.get("target"));
		// Made absolute so paths built from the home do not depend on the working directory.
		File home = Files.createTempDirectory(Paths.get("target"), "home").toFile().getAbsoluteFile();
		System.setProperty("BUILDAC_HOME", home.getPath());
		System.setProperty("VFHOME", home.getPath());
		System.setProperty("VFLOCALDATA", new File(home, "local").getPath());
		// With null no LogWriter.properties is written.
		if (logWriterProperties != null)
			write(new File(home, "defs/common/LogWriter.properties"), logWriterProperties);
		return home;
	}

	public static void write(File file, String text) throws IOException
	{
		// Parent folders are made first, so settings can go under defs/common in a fresh home.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public static String read(File file) throws IOException
	{
		// A missing file reads as "", so a polled condition is simply false instead of throwing.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** Writes every LogWriter buffer, then reads one log file. */
	public static String writeAndRead(File file) throws IOException
	{
		LogWriter.getLogWriter().writeLogs();
		return read(file);
	}

	public static void await(Callable<Boolean> condition) throws Exception
	{
		// Up to 100 tries 100 ms apart, about 10 seconds; the last call is asserted, so a timeout
		// fails the test.
		for (int i = 0; i < 100 && !condition.call(); i++)
			Thread.sleep(100);
		assertTrue(condition.call());
	}
}
