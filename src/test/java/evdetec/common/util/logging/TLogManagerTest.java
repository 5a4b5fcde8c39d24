/*
 * Checks that after TLogManager's shutdown hook has run, a LogManager reset leaves logger handlers
 * in place and only TLogger.shoutdownLogger removes them. The hook is found by reflection in the
 * JDK's private registry of shutdown hooks, unregistered, and then run by hand and joined, as
 * happens when the JVM begins to shut down.
 */
package evdetec.common.util.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.junit.Test;

public class TLogManagerTest
{
	static
	{
		// This must be set before LogManager is first loaded, because the JDK reads the property
		// only once to choose the manager class.
		System.setProperty("java.util.logging.manager", TLogManager.class.getName());
	}

	@Test
	public void handlersStayThroughShutdownUntilShoutdownLogger() throws Exception
	{
		assertTrue(LogManager.getLogManager() instanceof TLogManager);
		Logger logger = Logger.getLogger("tlm");
		logger.addHandler(new StreamHandler(new ByteArrayOutputStream(), new SimpleFormatter()));

		// start TLogManager's shutdown hook as the JVM does when shutdown begins
		Field hooks = Class.forName("java.lang.ApplicationShutdownHooks").getDeclaredField("hooks");
		hooks.setAccessible(true);
		Thread hook = ((Map<Thread, Thread>) hooks.get(null)).keySet().stream()
			.filter(t -> t.getClass().getName().startsWith(TLogManager.class.getName())).findFirst().get();
		// The hook is unregistered first so the JVM does not run it a second time at exit.
		Runtime.getRuntime().removeShutdownHook(hook);
		hook.start();
		hook.join();

		LogManager.getLogManager().reset();
		assertEquals(1, logger.getHandlers().length);
		TLogger.shoutdownLogger();
		assertEquals(0, logger.getHandlers().length);
	}
}
