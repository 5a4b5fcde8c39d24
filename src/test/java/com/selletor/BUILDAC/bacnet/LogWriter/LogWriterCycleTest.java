/*
 * Checks the writer thread's periodic work: it writes a memory line stamped with the BUILDAC and
 * JVM clocks, saves the clock offset back to file, reloads a changed settings file, and ends after
 * stopLog. Logs go to logs2 through LogRelativePathName, and both cycle settings are 1.
 */
package com.selletor.BUILDAC.bacnet.LogWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;

import org.junit.Test;

public class LogWriterCycleTest
{
	@Test
	public void writerThreadCyclesAndStops() throws Exception
	{
		File home = TestHome.create("LogRelativePathName=logs2\nLogWriteCycle=1\nLogWriterCycleForInit=1\n");
		File clock = new File(home, "data/BuildacClock");
		// An offset of 86400000 ms puts the BUILDAC clock one day ahead.
		TestHome.write(clock, " 86400000 \n");
		File settings = new File(home, "defs/common/LogWriter.properties");
		File memory = new File(home, "logs2/memory.log");

		LogWriter lw = LogWriter.getLogWriter();
		assertTrue(new File(home, "logs2").isDirectory());
		// a cycle writes a memory line with the BUILDAC clock (a day ahead) and the JVM clock
		TestHome.await(() -> TestHome.read(memory).matches("(?s)\\d{14} \\d{14} total:\\d+ free:\\d+ used:\\d+\r\n.*"));
		String[] stamps = TestHome.read(memory).split(" ");
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		// The two 14-digit stamps should be one day apart; the 2000 ms tolerance covers truncation
		// of each stamp to whole seconds.
		assertEquals(86400000, format.parse(stamps[0]).getTime() - format.parse(stamps[1]).getTime(), 2000);
		// The surrounding blanks and line break written above are gone once the writer saves the
		// offset.
		TestHome.await(() -> TestHome.read(clock).equals("86400000"));

		// a changed settings file is reloaded at the next cycle
		lw.addLog(5, "level5-before");
		TestHome.write(settings, TestHome.read(settings) + "LogLevel=5\n");
		settings.setLastModified(System.currentTimeMillis() + 5000);
		TestHome.await(() -> { lw.addLog(5, "level5-after"); return TestHome.read(new File(home, "logs2/message.log")).contains("level5-after"); });
		// level5-before was added under the old level and was never written.
		assertFalse(TestHome.read(new File(home, "logs2/message.log")).contains("level5-before"));

		// The thread is found by its name before stopLog, so join can wait on it.
		Thread writer = Thread.getAllStackTraces().keySet().stream()
			.filter(t -> t.getName().equals("LogWriter")).findFirst().get();
		lw.stopLog();
		writer.join(5000);
		assertFalse(writer.isAlive());
	}
}
