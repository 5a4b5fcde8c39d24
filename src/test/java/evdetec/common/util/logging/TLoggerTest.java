/*
 * Runs TLogger end to end against a TestHome whose LogSetting.properties is the project's file
 * plus extra handler sections for job5, job6 and job6off. setUp calls initLogger once, and from
 * then on the tests share the one JDK LogManager, the evdetec logger tree, the home path and the
 * local copy under local/log. For that reason, any test that edits the copy or the home path
 * restores it before it returns. Results are read from LogManager properties, from the handlers on
 * JDK loggers, or from the files under data/log.
 */
package evdetec.common.util.logging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selletor.BUILDAC.bacnet.LogWriter.TestHome;

public class TLoggerTest
{
	/**
	 * This key is named after the TFileHandler class, and the tests expect its value to be an
	 * absolute path under the current home.
	 */
	private static final String PATTERN_KEY = "evdetec.common.util.logging.TFileHandler.pattern";
	private static File home;
	private static File log;
	private static File settings;
	private static File localCopy;

	@BeforeClass
	public static void setUp() throws Exception
	{
		home = TestHome.create(null);
		log = new File(home, "data/log");
		settings = new File(home, "defs/ui/uicommon/LogSetting.properties");
		localCopy = new File(home, "local/log/defs/ui/uicommon/LogSetting.properties");
		// The file is read as ISO-8859-1, the encoding Properties.load uses. The appended sections
		// cover three cases: job5 uses the JDK placeholders %t and %u, job6 uses ${VFHOME} with a
		// 200-byte limit, two generations and no append, and job6off has a pattern but is
		// disabled.
		TestHome.write(settings, new String(Files.readAllBytes(Paths.get("defs/ui/uicommon/LogSetting.properties")), "ISO-8859-1")
			+ "evdetec.job5.TFileHandler.pattern=%t/job5-%u.log\n"
			+ "evdetec.job5.TFileHandler.count=3\n"
			+ "evdetec.job6.TFileHandler.pattern=${VFHOME}/data/log/job6-%g.log\n"
			+ "evdetec.job6.TFileHandler.limit=200\n"
			+ "evdetec.job6.TFileHandler.count=2\n"
			+ "evdetec.job6.TFileHandler.append=false\n"
			+ "evdetec.job6off.TFileHandler.pattern=${VFHOME}/data/log/job6off.log\n"
			+ "evdetec.job6off.TFileHandler.enabled=false\n");
		// This runs once for the class, so every test starts with the local copy already made and
		// the evdetec tree configured.
		TLogger.initLogger(settings.getPath());
	}

	private static String message() throws Exception
	{
		return TestHome.writeAndRead(new File(log, "message.log"));
	}

	@Test
	public void initLoggerReadsTheLocalCopyAndConvertsTheSettings() throws Exception
	{
		TLogger.initLogger(settings.getPath());
		assertTrue(localCopy.exists());
		LogManager manager = LogManager.getLogManager();
		assertEquals(home + "/data/log/evdetec%g.log", manager.getProperty(PATTERN_KEY));
		// The settings file says DETAIL for comm, and the LogManager stores JDK names, so DETAIL
		// becomes FINE; the edit below shows that DEBUG becomes FINER.
		assertEquals("FINE", manager.getProperty("evdetec.comm.level"));
		assertEquals("INFO", manager.getProperty("evdetec.level"));

		String copy = TestHome.read(localCopy);
		// Only the copy is edited, and the result still changes, which proves initLogger reads the
		// local copy. The copy is restored because later tests read it.
		TestHome.write(localCopy, copy.replace("evdetec.comm.level=DETAIL", "evdetec.comm.level=DEBUG"));
		TLogger.initLogger(settings.getPath());
		assertEquals("FINER", manager.getProperty("evdetec.comm.level"));
		TestHome.write(localCopy, copy);
	}

	@Test
	public void initLoggerWithHomePathAndWithAMissingFile() throws Exception
	{
		LogManager manager = LogManager.getLogManager();
		File other = new File(home, "other");
		new File(other, "data/log").mkdirs();
		// The home path is restored right after init, before any assertion, so a failing assertion
		// cannot leave the other tests pointing at the wrong home.
		TLogger.setHomePath(other.getPath());
		TLogger.initLogger(settings.getPath());
		TLogger.setHomePath(home.getPath());
		assertEquals(other + "/data/log/evdetec%g.log", manager.getProperty(PATTERN_KEY));

		// A missing settings file throws nothing and leaves the previous configuration, and its
		// pattern, unchanged.
		TLogger.initLogger(new File(home, "missing.properties").getPath());
		assertEquals(other + "/data/log/evdetec%g.log", manager.getProperty(PATTERN_KEY));
		TLogger.initLogger(settings.getPath());
	}

	@Test
	public void loggerWritesToTheMessageLogByLevel() throws Exception
	{
		// Each message.log line holds the logger name padded to one width, then the text, then
		// CRLF: "job2" plus five spaces takes nine characters, the same as "evdetec" plus two.
		// Records below INFO are dropped.
		TLogger logger = TLogger.getLogger("job2");
		logger.error("job2-error");
		logger.warning("job2-warning", new Exception("job2-ex"));
		logger.info("job2-info");
		logger.detail("job2-detail");
		logger.debug("job2-debug", new Exception("job2-debug-ex"));
		logger.log(TLogger.INFO, "job2-log-info");
		logger.log(TLogger.DEBUG, "job2-log-debug");
		String message = message();
		assertTrue(message.contains(" job2     job2-error\r\n"));
		assertTrue(message.contains(" job2     job2-warning\r\n"));
		assertTrue(message.contains("java.lang.Exception: job2-ex"));
		assertTrue(message.contains(" job2     job2-info\r\n"));
		assertTrue(message.contains(" job2     job2-log-info\r\n"));
		// The words "detail" and "debug" occur only in the filtered calls, so finding either one
		// means a lower-level record got through.
		assertFalse(message.contains("detail") || message.contains("debug"));
		assertTrue(logger.isLoggable(TLogger.INFO));
		assertFalse(logger.isLoggable(TLogger.DETAIL));
	}

	@Test
	public void setLevelGivesBackEachLevelAndSavesToTheLocalCopyOnly() throws Exception
	{
		TLogger logger = TLogger.getLogger("job3");
		// Every level constant is checked in both directions. OFF is set last, so OFF is the value
		// the copy must end up holding.
		for (int level : new int[] {TLogger.ALL, TLogger.ERROR, TLogger.WARNING, TLogger.INFO, TLogger.DETAIL, TLogger.DEBUG, TLogger.OFF})
		{
			assertTrue(logger.setLevel(level));
			assertEquals(level, logger.getLevel());
		}
		// The level change is saved to the local copy only, and the original settings file stays
		// free of job3.
		assertTrue(TestHome.read(localCopy).contains("evdetec.job3.level=OFF"));
		assertFalse(TestHome.read(settings).contains("job3"));
	}

	@Test
	public void levelInFileForOneAndSeveralNames() throws Exception
	{
		// Although setLevelInFile is given the original's path, it writes to the local copy, as
		// the line comparison below shows. A null name addresses the evdetec root.
		TLogger.setLevelInFile(settings, "job4", TLogger.DEBUG);
		TLogger.setLevelInFile(settings, null, TLogger.WARNING);
		assertEquals(TLogger.DEBUG, TLogger.getLevelInFile(settings, "job4"));
		// The expected values show that null and an empty name both read the root (WARNING), job4
		// and comm read their own entries, and an unknown name reads as 0.
		assertArrayEquals(new int[] {TLogger.WARNING, TLogger.WARNING, TLogger.DEBUG, TLogger.DETAIL, 0},
			TLogger.getLevelInFile(settings, new String[] {null, "", "job4", "comm", "none"}));
		// A null array of names is read as the root alone.
		assertArrayEquals(new int[] {TLogger.WARNING}, TLogger.getLevelInFile(settings, (String[]) null));
		// the line keeps its place among the others
		List<String> original = Files.readAllLines(settings.toPath());
		List<String> copy = Files.readAllLines(localCopy.toPath());
		// The rewritten root level sits at the same line index in the copy as INFO does in the
		// original, and the first line is unchanged, so the value is replaced in place rather than
		// appended.
		assertEquals(original.indexOf("evdetec.level=INFO"), copy.indexOf("evdetec.level=WARNING"));
		assertEquals(original.get(0), copy.get(0));
		// The root is set back to INFO so the other tests see it.
		TLogger.setLevelInFile(settings, "", TLogger.INFO);
		assertEquals(TLogger.INFO, TLogger.getLevelInFile(settings, ""));

		try
		{
			// A missing file raises FileNotFoundException, while a null file raises
			// IllegalArgumentException.
			TLogger.getLevelInFile(new File(home, "missing.properties"), "job4");
			fail();
		}
		catch (FileNotFoundException expected)
		{
		}
		try
		{
			TLogger.setLevelInFile(null, "job4", TLogger.INFO);
			fail();
		}
		catch (IllegalArgumentException expected)
		{
		}
	}

	private static String[] paths(File[] files)
	{
		return Arrays.stream(files).map(File::getPath).toArray(String[]::new);
	}

	@Test
	public void logFilesFromPatternAndCount() throws Exception
	{
		// For a %g pattern, one file is listed per generation; comm yields generations 0 and 1.
		assertArrayEquals(new String[] {log + "/comm0.log", log + "/comm1.log"}, paths(TLogger.getLogFiles(settings, "comm")));
		// no keys of its own: the root TFileHandler's
		assertArrayEquals(new String[] {log + "/evdetec0.log", log + "/evdetec1.log"}, paths(TLogger.getLogFiles(settings, "job2")));
		// %t resolves to java.io.tmpdir and %u to 0. The pattern has no %g, so the generation is
		// added as a suffix: a count of 3 gives .0, .1 and .2.
		String tmp = new File(System.getProperty("java.io.tmpdir")).getPath();
		assertArrayEquals(new String[] {tmp + "/job5-0.log.0", tmp + "/job5-0.log.1", tmp + "/job5-0.log.2"},
			paths(TLogger.getLogFiles(settings, "job5")));

		// A file with no TFileHandler pattern for either the name or the root is rejected.
		File bare = new File(home, "defs/bare.properties");
		TestHome.write(bare, "evdetec.level=INFO\n");
		try
		{
			TLogger.getLogFiles(bare, "comm");
			fail();
		}
		catch (IllegalArgumentException expected)
		{
		}
	}

	@Test
	public void childLoggerWithSettingsGetsItsOwnFile() throws Exception
	{
		// This stale text must be gone afterwards, because job6 has append set to false.
		TestHome.write(new File(log, "job6-0.log"), "old-content\n");
		TLogger.getLogger("job6");
		Logger child = Logger.getLogger("evdetec.job6");
		// A name with its own TFileHandler section gets exactly that one handler and stops passing
		// records up to the evdetec handlers.
		assertFalse(child.getUseParentHandlers());
		assertEquals(1, child.getHandlers().length);
		assertTrue(child.getHandlers()[0] instanceof TFileHandler);
		// limit 200, count 2, append false
		for (int i = 0; i < 5; i++)
			child.warning("job6-record-" + i);
		// Five records overflow the 200-byte limit, so the files rotate: the newest record is in
		// generation 0, older ones are in generation 1, and with a count of 2 no generation 2 is
		// ever made.
		assertTrue(TestHome.read(new File(log, "job6-0.log")).contains("job6-record-4"));
		assertFalse(TestHome.read(new File(log, "job6-0.log")).contains("old-content"));
		assertTrue(TestHome.read(new File(log, "job6-1.log")).contains("job6-record-"));
		assertFalse(new File(log, "job6-2.log").exists());

		TLogger.getLogger("job6off");
		// A disabled section installs no handler and creates no file, even though it has a
		// pattern.
		assertEquals(0, Logger.getLogger("evdetec.job6off").getHandlers().length);
		assertFalse(new File(log, "job6off.log").exists());
	}

	@Test
	public void reloadRebuildsTheHandlersFromTheChangedSettings() throws Exception
	{
		TLogger.getLogger("job7");
		Logger child = Logger.getLogger("evdetec.job7");
		// job7 starts with no section of its own, so it still hands its records to its parent.
		assertTrue(child.getUseParentHandlers());
		String copy = TestHome.read(localCopy);
		// The section is added to the copy only for the reload, and the copy is restored right
		// after. The handlers the reload built stay in place.
		TestHome.write(localCopy, copy + "evdetec.job7.TFileHandler.pattern=${VFHOME}/data/log/job7-%g.log\n");
		TLogger.getLogger().reloadLogSettingFile();
		TestHome.write(localCopy, copy);

		assertEquals(1, child.getHandlers().length);
		assertFalse(child.getUseParentHandlers());
		// The reload leaves the root with its single handler and still passing records upward.
		Logger root = Logger.getLogger("evdetec");
		assertEquals(1, root.getHandlers().length);
		assertTrue(root.getUseParentHandlers());
		child.warning("job7-record");
		assertTrue(TestHome.read(new File(log, "job7-0.log")).contains("job7-record"));
	}

	@Test
	public void formatterWritesTheLineAndTheStackTrace() throws Exception
	{
		TLogger.getLogger();
		Logger root = Logger.getLogger("evdetec");
		// The {0} is filled from the parameter, so the formatter expands MessageFormat arguments.
		root.log(Level.WARNING, "format-check {0}", "arg");
		root.log(Level.SEVERE, "format-trace", new Exception("boom"));
		// The handlers are flushed so that buffered text reaches the files before they are read.
		for (Handler h : root.getHandlers())
			h.flush();
		StringBuilder text = new StringBuilder();
		// Every evdetec generation is read, because rotation can move the lines into any of them.
		for (File f : log.listFiles((dir, name) -> name.startsWith("evdetec")))
			text.append(TestHome.read(f));
		// Each line ends with four spaces, two bracketed fields, the thread name in brackets and
		// the platform line separator, and it begins with a yy/MM/dd HH:mm:ss.SSS time.
		String lineEnd = "    \\[[^\\]]*\\] \\[[^\\]]*\\] \\[" + Pattern.quote(Thread.currentThread().getName()) + "\\]" + System.lineSeparator();
		String time = "\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}";
		assertTrue(Pattern.compile(time + " \\[WARNING\\] format-check arg" + lineEnd).matcher(text).find());
		// SEVERE prints as ERROR, and level tags are padded to ten characters: "[ERROR]" plus
		// three spaces, "[WARNING]" plus one, "[CONFIG]" plus two. The stack trace starts on the
		// next line.
		assertTrue(Pattern.compile(time + " \\[ERROR\\]   format-trace" + lineEnd + "java.lang.Exception: boom").matcher(text).find());
		assertTrue(new TLoggerFormatter().format(new LogRecord(Level.CONFIG, "cfg")).contains(" [CONFIG]  cfg    ["));

		// two handlers' formatters on two threads at once: each line keeps its own time
		List<Callable<Boolean>> jobs = new ArrayList<>();
		// Two fixed instants are each formatted 20000 times on separate threads. A line carrying
		// the other thread's time would show date formatting state shared between formatter
		// instances.
		for (long millis : new long[] {0L, 1500000000999L})
			jobs.add(() -> {
				TLoggerFormatter formatter = new TLoggerFormatter();
				LogRecord record = new LogRecord(Level.INFO, "r");
				record.setMillis(millis);
				// The expected prefix comes from a fresh SimpleDateFormat in the default zone,
				// using the formatter's pattern.
				String stamp = new SimpleDateFormat("yy/MM/dd HH:mm:ss.SSS").format(new Date(millis));
				for (int i = 0; i < 20000; i++)
					if (!formatter.format(record).startsWith(stamp + " "))
						return false;
				return true;
			});
		ExecutorService pool = Executors.newFixedThreadPool(2);
		for (Future<Boolean> result : pool.invokeAll(jobs))
			assertTrue(result.get());
		pool.shutdown();
	}

	@Test
	public void initializerAttachesTheHandlersAgainAfterInit() throws Exception
	{
		// getLogger runs before initLogger, so the test checks that re-initialising leaves exactly
		// one TFileHandler on evdetec at level ALL, not none and not a duplicate.
		TLogger.getLogger();
		TLogger.initLogger(settings.getPath());
		Handler[] handlers = Logger.getLogger("evdetec").getHandlers();
		assertEquals(1, handlers.length);
		assertTrue(handlers[0] instanceof TFileHandler);
		assertEquals(Level.ALL, handlers[0].getLevel());
	}

	@Test
	public void redirectOutputStreamLogsAsInfoOrError() throws Exception
	{
		// INFO streams log at INFO and ERROR streams at ERROR. A lone line separator produces no
		// empty record, and the single byte 'z' still becomes its own line.
		new RedirectOutputStream(RedirectOutputStream.LogKind.INFO).write("redirect-info".getBytes());
		RedirectOutputStream error = new RedirectOutputStream(RedirectOutputStream.LogKind.ERROR);
		error.write("redirect-error".getBytes());
		error.write(System.lineSeparator().getBytes());
		error.write('z');
		// With the root at ERROR, INFO output is filtered out but ERROR output still logs. The
		// level is then put back to INFO for the other tests.
		TLogger.getLogger().setLevel(TLogger.ERROR);
		new RedirectOutputStream(RedirectOutputStream.LogKind.INFO).write("redirect-filtered".getBytes());
		error.write("redirect-error2".getBytes());
		TLogger.getLogger().setLevel(TLogger.INFO);
		String message = message();
		assertTrue(message.contains(" evdetec  redirect-info\r\n"));
		assertTrue(message.contains(" evdetec  redirect-error\r\n"));
		assertTrue(message.contains(" evdetec  z\r\n"));
		assertTrue(message.contains(" evdetec  redirect-error2\r\n"));
		assertFalse(message.contains("redirect-filtered"));
		assertFalse(message.contains(" evdetec  " + System.lineSeparator()));
	}

	@Test
	public void levelStringConversions()
	{
		// Each TLogger level maps to its name and back again.
		int[] levels = {TLogger.ALL, TLogger.ERROR, TLogger.WARNING, TLogger.INFO, TLogger.DETAIL, TLogger.DEBUG, TLogger.OFF};
		String[] names = {"ALL", "ERROR", "WARNING", "INFO", "DETAIL", "DEBUG", "OFF"};
		for (int i = 0; i < levels.length; i++)
		{
			assertEquals(names[i], TLogger.convertLevelToString(levels[i]));
			assertEquals(levels[i], TLogger.convertStringToLevel(names[i]));
		}
		// An unknown int gives null, while a null name or an unknown one falls back to INFO. The
		// lookup is case-sensitive, so "debug" is not taken as DEBUG.
		assertNull(TLogger.convertLevelToString(700));
		assertEquals(TLogger.INFO, TLogger.convertStringToLevel("debug"));
		assertEquals(TLogger.INFO, TLogger.convertStringToLevel(null));
	}

	@Test
	public void mainLogsItsLine() throws Exception
	{
		// main logs a line of non-ASCII text that must reach message.log intact.
		// setLocalCopy(true) is called so that later tests read the local copy again.
		TLogger.main(new String[0]);
		TLogger.setLocalCopy(true);
		assertTrue(message().contains(" evdetec  テスト\r\n"));
	}
}
