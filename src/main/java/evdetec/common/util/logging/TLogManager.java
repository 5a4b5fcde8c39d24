/*
 * Skips reset once a shutdown hook, registered at construction, has started; shoutdownProcessing
 * clears that flag and then resets. If registration fails because shutdown is already under way,
 * the flag stays false.
 */
package evdetec.common.util.logging;

import java.util.logging.LogManager;

/**
 * LogMangaer
 */
public class TLogManager extends LogManager
{
	private boolean shoutdownProcessing_ = false;

	public TLogManager()
	{
		try
		{
			Runtime.getRuntime().addShutdownHook(new Thread()
			{
				public synchronized void start()
				{
					shoutdownProcessing_ = true;
					super.start();
				}
				public void run(){}
			});
		}
		catch (IllegalStateException e)
		{
			//JVM shoutdown, Do Nothing
		}
	}

	/**
	 * シャットダウン処理中フラグを解除してresetする
	 *
	 */
	public void shoutdownProcessing()
	{
		shoutdownProcessing_ = false;
		reset();
	}

	public void reset() throws SecurityException
	{
		// シャットダウン処理中はresetしない
		if (!shoutdownProcessing_)
		{
			super.reset();
		}
	}
}
