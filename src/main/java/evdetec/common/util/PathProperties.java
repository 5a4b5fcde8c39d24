/*
 * Holds a single shared instance for path lookups. getRelativePathFromHome is static and reads
 * VFHOME on each call.
 */
package evdetec.common.util;

import java.io.File;
import java.nio.file.Path;

/**
 * パス設定
 */
public class PathProperties
{
	private static PathProperties instance_ = new PathProperties();

	private PathProperties()
	{
	}

	/**
	 * Instanceの取得
	 *
	 * @return Instance
	 */
	public static PathProperties getInstance()
	{
		return instance_;
	}

	/**
	 * VFホームからの相対パスの取得
	 *
	 * @param file ファイル
	 * @return 相対パス、VFホーム配下でなければnull
	 */
	public static String getRelativePathFromHome(File file)
	{
		// Both paths are made absolute and normalised, so "a/../b" and relative paths compare
		// correctly. Path.startsWith compares whole name elements, so /x/vf2 is not taken as under
		// /x/vf.
		Path home = new File(CommonUtilities.getHomeDir()).toPath().toAbsolutePath().normalize();
		Path path = file.toPath().toAbsolutePath().normalize();
		if (!path.startsWith(home))
		{
			return null;
		}
		return home.relativize(path).toString();
	}

	/**
	 * ユーザーのローカルデータディレクトリの取得
	 *
	 * @param index 番号
	 * @return システムプロパティVFLOCALDATA、未指定ならユーザーホーム
	 */
	public String getLocaldataUserDirectory(int index)
	{
		return System.getProperty("VFLOCALDATA", System.getProperty("user.home"));
	}
}
