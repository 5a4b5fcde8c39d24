/*
 * Checks that stopLog right after the first getLogWriter ends each thread started in between,
 * waiting up to 5 seconds for each.
 */
package com.selletor.BUILDAC.bacnet.LogWriter;

import static org.junit.Assert.assertFalse;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class LogWriterStopTest
{
	@Test
	public void stopLogAtOnceEndsTheWriterThread() throws Exception
	{
		TestHome.create(null);
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		LogWriter.getLogWriter().stopLog();
		// the only thread getLogWriter starts is the writer thread
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if (!before.contains(t))
			{
				t.join(5000);
				assertFalse(t.getName(), t.isAlive());
			}
		}
	}
}
