/*
 * Resolves the VF home from the VFHOME property on each call, falling back to the working
 * directory.
 */
package evdetec.common.util;

/**
 * 共通ユーティリティ
 */
public class CommonUtilities
{
	/**
	 * VFホームディレクトリの取得
	 *
	 * @return システムプロパティVFHOME、未指定ならカレントディレクトリ
	 */
	public static String getHomeDir()
	{
		return System.getProperty("VFHOME", System.getProperty("user.dir"));
	}
}
