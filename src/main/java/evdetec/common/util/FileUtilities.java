package evdetec.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * ファイルユーティリティ
 */
public class FileUtilities
{
	/**
	 * ファイルのコピー
	 *
	 * @param from コピー元
	 * @param to コピー先
	 * @param overwrite 上書きする場合true
	 * @param makeDirs コピー先ディレクトリを作成する場合true
	 * @throws IOException IO例外
	 */
	public static void copy(File from, File to, boolean overwrite, boolean makeDirs) throws IOException
	{
		File parent = to.getAbsoluteFile().getParentFile();
		if (makeDirs && parent != null && !parent.exists())
		{
			parent.mkdirs();
		}
		if (overwrite)
		{
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		else
		{
			Files.copy(from.toPath(), to.toPath());
		}
	}
}
