import com.selletor.BUILDAC.bacnet.LogWriter.LogWriter;

import evdetec.common.util.CommonUtilities;
import evdetec.common.util.logging.TLogger;

/**
 * Initialises TLogger from the shipped settings, logs through the named logger "comm" at a few
 * levels, changes its level, then stops the LogWriter so that the program ends. The lines go to
 * data/log/message.log, written by the LogWriter's shutdown hook.
 */
public class TLoggerExample
{
	public static void main(String[] args)
	{
		TLogger.initLogger(CommonUtilities.getHomeDir() + "/defs/ui/uicommon/LogSetting.properties");

		TLogger logger = TLogger.getLogger("comm");
		logger.error("an error");
		logger.warning("a warning");
		logger.info("an info line with its exception", new Exception("example"));
		logger.debug("not written: the package level (3, INFO) is below DEBUG");

		// also saved into the local copy of the settings (VFLOCALDATA/log/defs/ui/uicommon)
		logger.setLevel(TLogger.ERROR);
		logger.warning("not written: the level is now " + TLogger.convertLevelToString(logger.getLevel()));
		logger.error("written: the level is now " + TLogger.convertLevelToString(logger.getLevel()));

		LogWriter.getLogWriter().stopLog();
	}
}
