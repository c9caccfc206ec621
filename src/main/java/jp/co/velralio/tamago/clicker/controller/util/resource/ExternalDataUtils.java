/*
 * Builds and cleans up the SDK's folders on external storage, and reports free internal space.
 * Every path comes from getAppExternalStorageDirectory, which joins the external storage root, the
 * package name and "ClickerSDK"; the calendar, contact and per-download PDF folders sit beneath
 * it. PDF folders get a random name starting with a dot, and that dot is what lets
 * cleanHiddenFiles find and remove them later. cleanDownloadedFiles empties the calendar and
 * contact folders but keeps them. Delete failures and exceptions are swallowed, so callers get no
 * failure signal.
 */
package jp.co.velralio.tamago.clicker.controller.util.resource;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.security.SecureRandom;

/**
 * 外部リソース（外部ストレージ）用のユーティリティクラス.<br/>
 */
public final class ExternalDataUtils {

	/** ログ用タグ文字列. */
	private static final String TAG = ExternalDataUtils.class.getSimpleName();

	private ExternalDataUtils() {

	}

	/**
	 * ダウンロード済みデータを削除.<br/>
	 * @param context コンテキスト
	 */
	public static void cleanDownloadedFiles(final Context context) {

		// Hidden PDF folders go first and are removed entirely; the calendar and contact folders
		// below are only emptied (rmdir false), so they stay in place for the next download.
		cleanHiddenFiles(context);

		deleteFiles(context, getDownloadCalendarStorageDirectory(context), false);
		deleteFiles(context, getDownloadContactStorageDirectory(context), false);

	}

	/**
	 * ダウンロード済みPDFを削除.<br/>
	 * @param context コンテキスト
	 * @param path パス
	 */
	public static void cleanDownloadedPDF(Context context, String path) {
		deleteFiles(context, path, true);
	}

	/**
	 * 隠しフォルダを削除.<br/>
	 * @param context コンテキスト
	 */
	public static void cleanHiddenFiles(final Context context) {
	    if (context == null) {
	        return;
	    }
		File dirObj = null;
		try {
			// A null context already returned above, so the root path built here is never null.
			dirObj = new File(getAppExternalStorageDirectory(context));
			if (dirObj.exists()) {
				final File[] files = dirObj.listFiles();
				if (files != null) {

					for (final File f : files) {
						// Only dot-prefixed entries, such as the folders made by
						// getDownloadPdfStorageDirectory, are removed; every other entry in the
						// root is left alone.
						if (f.getName().startsWith(".")) {
							// hidden folder, to clean
							deleteFiles(context, getAppExternalStorageDirectory(context) + "/" + f.getName(), true);
						}
					}
				}
			}
		} catch (Exception e) {
			// 削除失敗は無視する
		}
	}

	/**
	 * ストレージディレクトリを生成.<br/>
	 * @param context コンテキスト
	 * @return true…ディレクトリ生成成功または既存<br/>
	 *         false…生成失敗
	 */
	public static boolean createAppExternalStorageDirectory(final Context context) {
	    if (context == null) {
	        return false;
	    }
		final File dir = new File(getAppExternalStorageDirectory(context));
		// mkdirs returns false when the folder already exists, so isDirectory turns that case into
		// success; false means the folder could not be made or the path is a plain file.
		return dir.mkdirs() || dir.isDirectory();
	}

	/**
	 * 指定ディレクトリ内のファイルを削除.<br/>
	 * @param context コンテキスト
	 * @param path 削除対象ディレクトリ
	 * @param rmdir true…自身も削除<br/>
	 *              false…自身は削除しない
	 */
	private static void deleteFiles(final Context context, final String path, final Boolean rmdir) {
	    if (context == null) {
	        return;
	    }
		File dirObj = null;
		try {
			dirObj = new File(path);
			if (dirObj.exists()) {
				final File[] files = dirObj.listFiles();
				if (files != null) {

					// Each direct entry gets one delete call whose result is ignored; entries are
					// not walked recursively.
					for (File f : files) {
						f.delete();
					}
				}
			}

			// Runs even when the folder did not exist; with rmdir false the folder itself is kept.
			if (rmdir) {
				dirObj.delete();
			}

		} catch (Exception e) {
			// 削除失敗は無視する
		}
	}

	/**
	 * アプリ用のストレージディレクトリのパスを取得.<br/>
	 * @param context コンテキスト
	 * @return ストレージディレクトリパス 取得失敗のときはnull
	 */
	public static String getAppExternalStorageDirectory(final Context context) {
	    if (context == null) {
	        return null;
	    }
		final StringBuilder result = new StringBuilder();
		// For package p the result is "<external root>/p/ClickerSDK"; nothing is created here.
		result.append(Environment.getExternalStorageDirectory().getAbsolutePath());
		result.append("/");
		result.append(context.getPackageName());
		result.append("/");
		result.append("ClickerSDK");
		return result.toString();
	}

	/**
	 * 外部ストレージ内のカレンダーストレージディレクトリのパスを取得.<br/>
	 * @param context コンテキスト
	 * @return カレンダーストレージディレクトリパス<br/>
	 *         取得失敗の場合はnull
	 */
	public static String getDownloadCalendarStorageDirectory(final Context context) {
		String result = null;

		final String dir = getAppExternalStorageDirectory(context);
		if (dir != null) {
			// For a valid context this gives "<external root>/<package>/ClickerSDK/calendar"; a
			// null context gives null.
			result = getAppExternalStorageDirectory(context) + "/calendar";
		}
		return result;
	}

	/**
	 * 外部ストレージ内のコンタクトストレージディレクトリのパスを取得.<br/>
	 * @param context コンテキスト
	 * @return コンタクトストレージディレクトリパス<br/>
	 *         取得失敗の場合はnull
	 */
	public static String getDownloadContactStorageDirectory(final Context context) {
		String result = null;

		final String dir = getAppExternalStorageDirectory(context);
		if (dir != null) {
			result = getAppExternalStorageDirectory(context) + "/contact";
		}
		return result;
	}


	/**
	 * PDFの外部ストレージ内の隠しストレージディレクトリのパスを取得.<br/>
	 * <br/>
	 * @param context コンテキスト
	 * @return ランダムな名前の隠しディレクトリパス
	 */
	public static String getDownloadPdfStorageDirectory(final Context context) {
		String result = null;
		// The result ends with a slash, e.g. "<root>/.<20 random chars>/". Each call gives a new
		// name, so the caller must keep the returned path to clean it later through
		// cleanDownloadedPDF.
		final String dir = getAppExternalStorageDirectory(context)
				   		   + "/." + randomString(20) + "/";
		result = dir;
		return result;
	}


	static SecureRandom rnd = new SecureRandom();

	/**
	 * Builds len characters drawn from the 62 letters and digits using the shared SecureRandom;
	 * len 0 gives "", and a negative len makes the StringBuilder constructor throw.
	 */
	public static String randomString( int len ){
	   StringBuilder sb = new StringBuilder( len );
	   String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	   for( int i = 0; i < len; i++ ) {
	      // nextInt(62) picks an index from 0 to 61, so every character in alphabet is equally likely.
	      sb.append( alphabet.charAt( rnd.nextInt(alphabet.length()) ));
	   }
	   return sb.toString();
	}

	/**
	 * 内部ストレージの残量を取得.<br/>
	 * @return 利用可能なバイト数
	 */
	public static long remainingLocalStorage() {
		String path = Environment.getDataDirectory().getPath();
		StatFs stat = new StatFs(path);
		stat.restat(Environment.getDataDirectory().getPath());
		// Both factors are widened to long before multiplying: 4096-byte blocks times 1,000,000
		// free blocks is 4,096,000,000, past the int limit of 2,147,483,647.
		return ((long)stat.getBlockSize() * (long)stat.getAvailableBlocks());
	}

}
