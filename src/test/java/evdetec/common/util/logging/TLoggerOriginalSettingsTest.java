/*
 * Checks that when the local copy is turned off, initLogger reads the settings file in place,
 * converts its DEBUG level to FINER, and never creates the local/log directory where copies are
 * kept.
 */
package evdetec.common.util.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.logging.LogManager;

import org.junit.Test;

import com.selletor.BUILDAC.bacnet.LogWriter.TestHome;

public class TLoggerOriginalSettingsTest
{
	@Test
	public void withoutLocalCopyInitReadsTheOriginal() throws Exception
	{
		File home = TestHome.create(null);
		File settings = new File(home, "defs/ui/uicommon/LogSetting.properties");
		TestHome.write(settings, "evdetec.level=DEBUG\n");
		TLogger.setLocalCopy(false);
		TLogger.initLogger(settings.getPath());
		assertEquals("FINER", LogManager.getLogManager().getProperty("evdetec.level"));
		assertFalse(new File(home, "local/log").exists());
	}
}
