/*
 * Checks the LOGWRITER_PREFIX property: it goes before each log file name, and with it set no
 * BACnet log manager is installed. The second test loads a fresh copy of the LogWriter classes
 * that cannot see com.selletor.bacnet and checks that it still writes app_message.log.
 */
package com.selletor.BUILDAC.bacnet.LogWriter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class LogWriterPrefixTest
{
	@Test
	public void prefixGoesBeforeFileNamesAndNoBACnetManagerIsSet() throws Exception
	{
		File home = TestHome.create(null);
		System.setProperty("LOGWRITER_PREFIX", "app_");
		LogWriter.getLogWriter().addLog("prefixed-message");
		assertTrue(TestHome.writeAndRead(new File(home, "data/log/app_message.log")).contains("prefixed-message"));
		assertFalse(new File(home, "data/log/message.log").exists());
		// With a prefix set, LogWriter installs no BACnet log manager.
		assertNull(com.selletor.bacnet.util.LogManager.getLogManager());
	}

	@Test
	public void prefixedProgramWithoutTheBACnetClassesWritesItsLogs() throws Exception
	{
		File home = TestHome.create(null);
		System.setProperty("LOGWRITER_PREFIX", "app_");
		// the LogWriter classes as a program without BACnet has them: com.selletor.bacnet is absent
		URL classes = LogWriter.class.getProtectionDomain().getCodeSource().getLocation();
		// A null parent sends only bootstrap classes upward, so LogWriter is loaded again from its
		// own location with new static state, apart from the copy this JVM already started.
		ClassLoader loader = new URLClassLoader(new URL[] {classes}, null)
		{
			protected Class<?> findClass(String name) throws ClassNotFoundException
			{
				// Refusing these names makes the BACnet classes look absent to that copy.
				if (name.startsWith("com.selletor.bacnet."))
					throw new ClassNotFoundException(name);
				return super.findClass(name);
			}
		};
		Class<?> c = loader.loadClass(LogWriter.class.getName());
		// Reflection is needed because that class is not the LogWriter type seen by this test.
		Object lw = c.getMethod("getLogWriter").invoke(null);
		c.getMethod("addLog", String.class).invoke(lw, "no-bacnet-message");
		// writeLogs is called on the new copy; TestHome.writeAndRead would flush the other one.
		c.getMethod("writeLogs").invoke(lw);
		assertTrue(TestHome.read(new File(home, "data/log/app_message.log")).contains("no-bacnet-message"));
	}
}
