/*
 * Checks that with BUILDAC_APPLET=true the LogWriter writes under data/log/applet and that lines
 * printed to System.out and System.err end up in that message.log, with no data/log/message.log
 * made. It then turns OutputToAppletConsole on and waits for System.out to be the console again
 * after a reload.
 */
package com.selletor.BUILDAC.bacnet.LogWriter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class LogWriterAppletTest
{
	@Test
	public void appletLogsUnderAppletFolderAndMergesConsole() throws Exception
	{
		File home = TestHome.create(null);
		// the shipped settings, read as LogWriter.properties.default
		File settings = new File(home, "defs/common/LogWriter.properties.default");
		// The shipped defaults are read from the working directory, so the test runs from the
		// project root.
		TestHome.write(settings, new String(Files.readAllBytes(Paths.get("defs/common/LogWriter.properties.default")), "UTF-8"));
		System.setProperty("BUILDAC_APPLET", "true");
		PrintStream console = System.out;

		LogWriter.getLogWriter().addLog("applet-message");
		System.out.println("merged-out");
		System.err.println("merged-err");
		String message = TestHome.writeAndRead(new File(home, "data/log/applet/message.log"));
		assertTrue(message.contains("applet-message"));
		assertTrue(message.contains("merged-out\n"));
		assertTrue(message.contains("merged-err\n"));
		assertFalse(new File(home, "data/log/message.log").exists());

		// OutputToAppletConsole gives System.out back to the console at the next reload
		TestHome.write(settings, TestHome.read(settings).replace("OutputToAppletConsole=false", "OutputToAppletConsole=true"));
		// The modification time is moved 5 seconds ahead so it differs from the earlier one even
		// on file systems with coarse timestamps.
		settings.setLastModified(System.currentTimeMillis() + 5000);
		// wakeup runs on each poll, so the writer thread reloads without waiting for its cycle.
		TestHome.await(() -> { LogWriter.wakeup(); return System.out == console; });
	}
}
