/*
 * Attaches java.util.logging handlers to the loggers named by TLogger, reading each logger's
 * ".handlers" property from the LogManager configuration. Construction does all the work: for each
 * name it splits the handler class list, loads and instantiates each class through the system
 * class loader, applies that handler's ".level" and the logger's ".useParentHandlers" settings,
 * then attaches it. A handler whose class cannot be loaded is reported on stderr and skipped.
 */
package evdetec.common.util.logging;

import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;

public class TLoggerInitializerForJavaLogger
{
	public TLoggerInitializerForJavaLogger()
	{
		_initializeJavaLogger();
	}
	
	private void _initializeJavaLogger()
	{
		LogManager manager = LogManager.getLogManager();
		String[] loggerNames = TLogger.getLoggerNames();
		
		for(int l=0; l<loggerNames.length; ++l)
		{
			String targetClassNames = manager.getProperty(loggerNames[l] + ".handlers");
			
			if(targetClassNames != null)
			{
				String[] handlerClassNames = _parseClassNames(targetClassNames);
				for(int c=0; c<handlerClassNames.length; ++c)
				{
					String handlerClassRepr = handlerClassNames[c];
					try
					{
						Class loadedClass = ClassLoader.getSystemClassLoader().loadClass(handlerClassRepr);
						
						// Instantiation needs a public no-argument constructor; otherwise the
						// outer catch reports it.
						Handler handler = (Handler)(loadedClass.newInstance());
						
						try
						{
							//% レベルの設定
							String levelRepr = manager.getProperty(handlerClassRepr + ".level");
							if(levelRepr != null)
							{
								handler.setLevel(Level.parse(levelRepr));
							}
							
							//% 親ハンドラも見るかどうかの設定
							boolean useParentHandlers = _convertBooleanProperty(
								manager.getProperty(loggerNames[l] + ".useParentHandlers"), true);
							if(! useParentHandlers)
							{
								manager.getLogger(loggerNames[l]).setUseParentHandlers(false);
							}
						}
						catch(Exception ex)
						{
							// A failed Level.parse also skips the useParentHandlers step, yet the
							// handler is still attached below.
							System.err.println("Can't set level for " + handlerClassRepr);
						}
						
						// If no logger of this name is registered, getLogger returns null and the
						// resulting exception goes to the outer catch.
						manager.getLogger(loggerNames[l]).addHandler(handler);
					}
					catch(Exception ex)
					{
						System.err.println("Can't load log handler \"" + handlerClassRepr + "\"");
						System.err.println("" + ex);
						ex.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Splits on whitespace or commas and drops empty pieces, so "a.H, b.K" gives ["a.H", "b.K"];
	 * null gives an empty array.
	 */
	private String[] _parseClassNames(String repr)
	{
		if(repr == null)
		{
			return new String[0];
		}
		
		repr = repr.trim();
		int curPos = 0;
		Vector list = new Vector();
		
		while(curPos < repr.length())
		{
			int nextPos = curPos;
			
			while(nextPos < repr.length())
			{
				if(Character.isWhitespace(repr.charAt(nextPos)) || repr.charAt(nextPos) == ',')
					break;
				++nextPos;
			}
			
			String className = repr.substring(curPos, nextPos);
			// Steps past the separator that ended this name.
			curPos = nextPos + 1;
			
			className = className.trim();
			if(className.length() == 0)
				continue;
			
			list.add(className);
		}
		
		return (String[])list.toArray(new String[list.size()]);
	}

	/**
	 * Accepts "true"/"1" and "false"/"0" in any case; null or any other text yields defaultValue.
	 */
	private boolean _convertBooleanProperty(String propRepr, boolean defaultValue)
	{
		if(propRepr == null)
		{
			return defaultValue;
		}
		else
		{	
			propRepr = propRepr.toLowerCase();
			if(propRepr.equals("true") || propRepr.equals("1"))
			{
				return true;
			}
			else if(propRepr.equals("false") || propRepr.equals("0"))
			{
				return false;
			}
		}
		
		return defaultValue;
	}
}
