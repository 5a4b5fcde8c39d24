package evdetec.common.util.logging;

import java.io.IOException;
import java.util.logging.FileHandler;

/**
 * TLoggerのファイルハンドラ
 *
 * FileHandlerとして、LogManagerから"evdetec.common.util.logging.TFileHandler"の
 * pattern/limit/count/append/formatter/encoding/levelを読み込む。
 */
public class TFileHandler extends FileHandler
{
	/**
	 * コンストラクタ(設定のhandlersからクラス名で生成される)
	 *
	 * @throws IOException IO例外
	 */
	public TFileHandler() throws IOException
	{
		super();
	}

	/**
	 * コンストラクタ
	 *
	 * @param pattern ログファイル名のパターン
	 * @param limit 制限ファイルサイズ
	 * @param count 世代数
	 * @param append 追加書き込みする場合true
	 * @throws IOException IO例外
	 */
	public TFileHandler(String pattern, int limit, int count, boolean append) throws IOException
	{
		super(pattern, limit, count, append);
	}
}
