package com.selletor.BUILDAC.bacnet.LogWriter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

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
		assertNull(com.selletor.bacnet.util.LogManager.getLogManager());
	}
}
