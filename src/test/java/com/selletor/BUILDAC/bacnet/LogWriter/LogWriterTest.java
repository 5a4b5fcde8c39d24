/*
 * Tests LogWriter in one JVM with shared settings: level filtering for message.log and the
 * console, init.log while initialising, node and healthy logs, PackageLogWriter levels before and
 * after a reload, the move to .bak past the size limit, and main run in a child JVM. setUp
 * replaces System.out before the first getLogWriter so that console output can be read back.
 */
package com.selletor.BUILDAC.bacnet.LogWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class LogWriterTest
{
	private static File home;
	private static File log;
	private static ByteArrayOutputStream console = new ByteArrayOutputStream();

	@BeforeClass
	public static void setUp() throws Exception
	{
		// LogDispLevel=2 shows levels up to 2; HealthyDispFlag shows healthy lines;
		// HealthyLogSize=1 limits healthy.log to 100 bytes; PKGA gets its own screen and file
		// levels.
		home = TestHome.create("LogDispLevel=2\nHealthyDispFlag=true\nHealthyLogSize=1\n"
			+ "PKGA.LogLevel=5\nPKGA.LogFileLevel=4\n");
		log = new File(home, "data/log");
		// the console that LogWriter saves when it starts
		System.setOut(new PrintStream(console, true, "UTF-8"));
		LogWriter.getLogWriter();
	}

	@Test
	public void addLogGoesByLevelToMessageOrInitLog() throws Exception
	{
		LogWriter lw = LogWriter.getLogWriter();
		// With no LogLevel set, level 3 is written and level 4 is not.
		lw.addLog(3, "lvl3-written");
		lw.addLog(2, "lvl2-shown");
		lw.addLog(4, "lvl4-dropped");
		lw.addLog(new Exception("ex-written"));
		LogWriter.addLogStatic("static-written");
		LogWriter.addLogStatic(new Exception("static-ex"), 1);
		LogWriter.addLogStatic("static4-dropped", 4);
		// While initializing is set, lines go to init.log instead of message.log.
		lw.setInitializing(true);
		lw.addLog(1, "during-init");
		lw.setInitializing(false);

		String message = TestHome.writeAndRead(new File(log, "message.log"));
		assertTrue(message.contains(" lvl3-written\r\n"));
		assertTrue(message.contains("java.lang.Exception: ex-written"));
		assertTrue(message.contains(" static-written"));
		assertTrue(message.contains("java.lang.Exception: static-ex"));
		assertFalse(message.contains("dropped"));
		assertFalse(message.contains("during-init"));
		assertTrue(TestHome.read(new File(log, "init.log")).contains(" during-init"));
		// LogDispLevel=2 shows level 2 but not level 3
		assertTrue(console.toString("UTF-8").contains("lvl2-shown"));
		assertFalse(console.toString("UTF-8").contains("lvl3-written"));
	}

	@Test
	public void nodeAndHealthyLogs() throws Exception
	{
		LogWriter.getLogWriter().addNodeLog("node-one");
		LogWriter.addNodeLogStatic("node-two");
		LogWriter.getLogWriter().addHealthyLog("healthy-one");
		LogWriter.addHealthyLogStatic("healthy-two");

		String node = TestHome.writeAndRead(new File(log, "node.log"));
		// Each node line is a 10-digit stamp, a comma and the text, ended by CRLF.
		assertTrue(node.matches("(?s).*\\d{10},node-one\r\n.*\\d{10},node-two\r\n.*"));
		String healthy = TestHome.read(new File(log, "healthy.log"));
		assertTrue(healthy.contains(" healthy-one") && healthy.contains(" healthy-two"));
		// HealthyDispFlag=true shows healthy lines; node lines are never shown
		assertTrue(console.toString("UTF-8").contains("healthy-one"));
		assertFalse(console.toString("UTF-8").contains("node-one"));
	}

	@Test
	public void packageLogWriterLevels() throws Exception
	{
		PackageLogWriter a = PackageLogWriter.getPackageLogWriter("PKGA");
		assertEquals(5, a.getPackageLogLevel());
		assertEquals(4, a.getPackageLogFileLevel());
		// PKGA.LogFileLevel=4 puts level 4 in the file but not level 5.
		a.addLog("pkg-level4", 4);
		a.addLog("pkg-level5-not-in-file", 5);
		// Arguments are applied to the format; on a bad conversion the exception is logged along
		// with the raw format and its arguments joined by commas.
		a.addLog(2, "pkg-format %d", 42);
		a.addLog(1, "pkg-bad %d", "text");
		a.addLog(new Exception("pkg-ex"));
		String message = TestHome.writeAndRead(new File(log, "message.log"));
		// The package name fills a column 9 characters wide: "PKGA" plus five spaces.
		assertTrue(message.contains(" PKGA     pkg-level4"));
		assertFalse(message.contains("pkg-level5"));
		assertTrue(message.contains(" PKGA     pkg-format 42"));
		assertTrue(message.contains("IllegalFormatConversionException"));
		assertTrue(message.contains("PKGA     不正な書式文字列です。format=pkg-bad %d,text"));
		assertTrue(message.contains("java.lang.Exception: pkg-ex"));

		// a writer registered before a reload takes the reloaded levels
		PackageLogWriter b = PackageLogWriter.getPackageLogWriter("PKGB");
		// With no PKGB settings yet, the level is the default 3.
		assertEquals(3, b.getPackageLogLevel());
		File settings = new File(home, "defs/common/LogWriter.properties");
		TestHome.write(settings, TestHome.read(settings) + "PKGB.LogLevel=1\n");
		settings.setLastModified(System.currentTimeMillis() + 5000);
		// b was registered before the reload and still picks up PKGB.LogLevel=1.
		TestHome.await(() -> { LogWriter.wakeup(); return b.getPackageLogLevel() == 1; });
		// With no PKGB.LogFileLevel, the file level follows the LogLevel.
		assertEquals(1, b.getPackageLogFileLevel());
		assertFalse(b.isLogEnable(2));
	}

	@Test
	public void logPastItsSizeMovesToBackup() throws Exception
	{
		// HealthyLogSize=1 is 100 bytes
		LogWriter.getLogWriter().addHealthyLog("long-line-" + "x".repeat(150));
		TestHome.writeAndRead(new File(log, "healthy.log"));
		LogWriter.getLogWriter().addHealthyLog("after-backup");
		String healthy = TestHome.writeAndRead(new File(log, "healthy.log"));
		assertTrue(healthy.contains("after-backup"));
		assertFalse(healthy.contains("long-line-"));
		assertTrue(TestHome.read(new File(log, "healthy.log.bak")).contains("long-line-"));
	}

	@Test
	public void mainRunsAndShutdownHookWritesTheLogs() throws Exception
	{
		File other = new File(home, "main");
		File out = new File(home, "main.out");
		// A child JVM with its own BUILDAC_HOME runs LogWriter.main, so its static state does not
		// touch this test's.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
			"-cp", System.getProperty("java.class.path"), "-DBUILDAC_HOME=" + other,
			LogWriter.class.getName()).redirectErrorStream(true).redirectOutput(out).start();
		try
		{
			TestHome.await(() -> TestHome.read(out).contains("addLog: LEVEL=3"));
		}
		finally
		{
			// destroy requests a normal termination; the logs checked below are written by the
			// shutdown hook on the way out.
			p.destroy();
			p.waitFor();
		}
		assertTrue(TestHome.read(new File(other, "data/log/init.log")).contains("BACUTIL   addLog: LEVEL.3"));
		String message = TestHome.read(new File(other, "data/log/message.log"));
		assertTrue(message.contains("BACUTIL  addLog: LEVEL=3"));
		// Level 4 lines are not written to message.log.
		assertFalse(message.contains("LEVEL=4"));
	}
}
