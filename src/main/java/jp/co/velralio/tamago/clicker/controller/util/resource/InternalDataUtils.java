/*
 * Manages the SDK's private storage under "<filesDir>/ClickerSDK" and moves images between it,
 * content URIs and the public Pictures folder. getAppInternalStorageDirectory is the base, the
 * tempimages and tempfiles paths hang from it, and getTempImageFile maps a name to a file in
 * tempimages. A typical flow creates the folders with the create methods, copies or saves an image
 * into tempimages, then copies it out to Pictures or deletes it by name. The copy and save methods
 * swallow I/O errors, report failure as a null path or false, and close their streams in finally
 * blocks.
 */
package jp.co.velralio.tamago.clicker.controller.util.resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

import jp.co.velralio.tamago.clicker.controller.util.StringUtils;

/**
 * 内部リソース（ファイル内部ストレージ）用のユーティリティクラス.<br/>
 */
public class InternalDataUtils {

	/** ログ用タグ文字列. */
	@SuppressWarnings("unused")
	private static final String TAG = InternalDataUtils.class.getSimpleName();

	/**
	 * 一時画像ファイルを外部ストレージの画像フォルダへコピー.<br/>
	 * @param context コンテキスト
	 * @param imgName コピー元の一時画像ファイル名
	 * @param imgExt コピー先のファイル名
	 * @return コピー先のパス 失敗の場合はnull
	 */
	public static String copyInternalImageToExternal(final Context context,
			final String imgName, final String imgExt) {
		String result = null;

		if ((context != null)
				&& StringUtils.isValidString(imgName)
				&& StringUtils.isValidString(imgExt)) {

			// The source is looked up in the temp image folder by imgName; the target lands at
			// Pictures/<app label>/imgExt, so imgExt is the whole target file name.
			final File internalImageFile = InternalDataUtils.getTempImageFile(context, imgName);

			final File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			final File storageDir = new File(root, context.getApplicationInfo().
					loadLabel(context.getPackageManager()).toString());

			// The mkdirs result is ignored; if the folder cannot be made, opening the output
			// stream below throws FileNotFoundException and null is returned.
			storageDir.mkdirs();

			final File externalIagefile = new File(storageDir, imgExt);

			FileInputStream inputStream = null;
			FileOutputStream outputStream = null;

			try {
				inputStream = new FileInputStream(internalImageFile);
				outputStream = new FileOutputStream(externalIagefile);

				final FileChannel src = inputStream.getChannel();
				final FileChannel dst = outputStream.getChannel();

				// Copies the whole source from offset 0 through the channels; result is set only
				// after this returns, so any earlier exception leaves it null.
				src.transferTo(0, src.size(), dst);

				result = externalIagefile.getAbsolutePath();
				// Registers the new file with the media scanner so gallery apps can list it; the
				// scan is asynchronous and no callback is given.
				MediaScannerConnection.scanFile(context, new String[]{result}, null, null);

			} catch (FileNotFoundException e) {
				// 失敗時はnullを返す
			} catch (IOException e) {
				// 失敗時はnullを返す
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e1) {
					}
				}
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e1) {
					}
				}
			}
		}

		return result;
	}

	/** URIのファイルを内部ストレージの一時画像ファイルにコピー */
	public static boolean copyUriFileToInternal(final Context context, final Uri uri, final String fileName) {
		boolean result = false;

		if (context != null
				&& StringUtils.isValidString(fileName)
				&& (uri != null)) {

			// The temp image folder is not created here; callers should run
			// createTemporaryImageDirectory first, otherwise opening the output stream fails and
			// false is returned.
			final File internalImageFile = InternalDataUtils.getTempImageFile(context, fileName);

			InputStream is = null;
			FileOutputStream os = null;

			try {
				is = context.getContentResolver().openInputStream(uri);
				os = new FileOutputStream(internalImageFile);

				final byte[] buffer = new byte[1024];
				int length;
				// Copies in 1024-byte chunks until read returns -1 at end of stream; a 2500-byte
				// source takes reads of 1024, 1024 and 452 bytes.
				while ((length = is.read(buffer)) != -1) {
					os.write(buffer, 0, length);
				}
				os.flush();

				result = true;

			} catch (IOException e) {
				// 失敗時はfalseを返す
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e1) {
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException e1) {
					}
				}
			}
		}

		return result;
	}

	/**
	 * アプリの内部ストレージディレクトリをセットアップ.<br/>
	 * @param context コンテキスト
	 * @return true…ディレクトリが存在または生成成功<br/>
	 *         false…失敗
	 */
	public static boolean createAppInternalStorageDirectory(final Context context) {

	    if (context == null) {
	        return false;
	    }

		final File dir = new File(getAppInternalStorageDirectory(context));
		// isDirectory is checked first, so an existing folder returns true without calling mkdirs;
		// mkdirs also creates any missing parents.
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * 一時的な画像の内部ストレージディレクトリをセットアップ.<br/>
	 * @param context コンテキスト
	 * @return true…ディレクトリが存在または生成成功<br/>
	 *         false…失敗
	 */
	public static boolean createTemporaryImageDirectory(final Context context) {

	    if (context == null) {
	        return false;
	    }
		final File dir = new File(getTemporaryImageDirectory(context));
		// The parent ClickerSDK folder is created along with tempimages if it is missing.
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * 指定した名前から一時画像ファイルを削除.<br/>
	 * @param context コンテキスト
	 * @param fileName 削除を行う画像ファイル名
	 * @return true…削除成功<br/>
	 *              false…削除失敗
	 */
	public static boolean deleteTempImageFile(
			final Context context, final String fileName) {
		boolean result = false;

		if ((context == null) || !StringUtils.isValidString(fileName)) {
			return false;
		}

		final File fileToDelete = getTempImageFile(context, fileName);

		// A missing file gives false, the same as a failed delete, so callers cannot tell the two
		// cases apart.
		if ((fileToDelete != null) && fileToDelete.exists()) {
			result = fileToDelete.delete();
		}

		return result;
	}

	/**
	 * アプリの内部ストレージディレクトリのパスを取得.<br/>
	 * @param context コンテキスト
	 * @return アプリの内部ストレージディレクトリ
	 */
	public static String getAppInternalStorageDirectory(final Context context) {

	    if (context == null) {
	        return null;
	    }
		String result = null;

		// Gives "<filesDir>/ClickerSDK"; the folder is only created by
		// createAppInternalStorageDirectory.
		result = context.getFilesDir().getAbsolutePath() + "/ClickerSDK";

		return result;
	}

	/**
	 * 端末から作成された一時的な画像ファイルを取得.<br/>
	 * @param context コンテキスト
	 * @param query 取得する画像ファイルを識別するクエリ文字列
	 * @return 取得された一時的な画像ファイル<br/>
	 *              取得失敗の場合はnull
	 */
	public static File getTempImageFile(final Context context, final String query) {
		File result = null;

		if ((context != null) && StringUtils.isValidString(query)) {
			// Only builds the File object, which may not exist yet; a null context or a query that
			// StringUtils rejects gives null.
			result = new File(getTemporaryImageDirectory(context) + "/" + query);
		}
		return result;
	}

	/**
	 * 端末一時画像ディレクトリを取得.<br/>
	 * @param context コンテキスト
	 * @return 一時画像ディレクトリパス<br/>
	 *         取得失敗の場合はnull
	 */
	public static String getTemporaryImageDirectory(final Context context) {

	    if (context == null) {
	        return null;
	    }

		String result = null;

		final String dir = getAppInternalStorageDirectory(context);
		if (dir != null) {
			// Gives "<filesDir>/ClickerSDK/tempimages".
			result = dir + "/tempimages";
		}
		return result;
	}

	/**
	 * 端末一時リンクディレクトリを取得.<br/>
	 * @param context コンテキスト
	 * @return 一時リンクディレクトリパス<br/>
	 *         取得失敗の場合はnull
	 */
	public static String getTemporaryLinksDirectory(final Context context) {

	    if (context == null) {
	        return null;
	    }

		String result = null;

		final String dir = getAppInternalStorageDirectory(context);
		if (dir != null) {
			// Gives "<filesDir>/ClickerSDK/tempfiles"; no method here creates this folder.
			result = dir + "/tempfiles";
		}
		return result;
	}

	/**
	 * ビットマップデータを内部ストレージに保存.<br/>
	 * @param context コンテキスト
	 * @param bitmap 画像データ
	 * @param newFileName 生成されるファイルの名称
	 * @param directoryPath 保存先ディレクトリ 未指定の場合は一時画像ディレクトリ
	 * @param format 圧縮形式
	 * @return 保存した画像ファイルのパス 失敗の場合はnull
	 */
    public static String saveImage(final Context context, final Bitmap bitmap,
            final String newFileName, final String directoryPath, final Bitmap.CompressFormat format) {
        FileOutputStream fos = null;
        ByteArrayOutputStream bs = null;
        File file = null;
        String result = null;
        if ((context != null) && (bitmap != null) && StringUtils.isValidString(newFileName)
                && (format != null)) {
            // 保存先がストレージディレクトリ指定でない場合は作成しておくこと。
            if (!StringUtils.isValidString(directoryPath)) {
                // With no target folder the image goes to tempimages, so both folder levels are
                // made first; a given folder is created further down with mkdirs.
                InternalDataUtils.createAppInternalStorageDirectory(context);
                InternalDataUtils.createTemporaryImageDirectory(context);
            }
            try {
                bs = new ByteArrayOutputStream();
                // The whole image is compressed into memory at quality 100 before any file is
                // opened; lossless formats such as PNG ignore the quality value.
                bitmap.compress(format, 100, bs);
                final byte[] byteArray = bs.toByteArray();
                // フォルダ指定がない場合 内部ストレージに保存
                if (!StringUtils.isValidString(directoryPath)) {
                    file = getTempImageFile(
                            context, newFileName);

                } else {
                    // フォルダ指定 指定のフォルダに作成.
                    final File dirFile = new File(directoryPath);
                    dirFile.mkdirs();
                    file = new File(directoryPath, newFileName);
                }

                fos = new FileOutputStream(file);
                fos.write(byteArray);
                fos.flush();

                result = file.getAbsolutePath();

                // ストレージ指定の場合はスキャンを行う
                if (StringUtils.isValidString(directoryPath) &&
                        (directoryPath.startsWith(Environment.getExternalStorageDirectory()
                                        .getAbsolutePath()))) {
                    MediaScannerConnection.scanFile(context, new String[] {
                        result
                    }, null, null);
                }

            } catch (final IOException e) {
                // 書き込みに失敗したファイルは削除する
                if(file != null && file.exists()) {
                    // Removes a partly written file so a failed save leaves nothing behind; result
                    // stays null because it is assigned only after the write and flush succeed.
                    file.delete();
                }
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (final IOException e) {
                }
                try {
                    if (bs != null) {
                        bs.close();
                    }
                } catch (final IOException e) {
                }
            }
        }
        return result;
    }


	/**
	 * 内部ストレージへの画像保存（default保存先：内部ストレージ）.<br/>
	 * @param context コンテキスト
	 * @param bitmap 画像データ
	 * @param newFileName 生成されるファイルの名称
	 * @return true… 保存成功<br/>
	 *         false… 保存失敗
	 */
	public static boolean saveImageInternal(
			final Context context, final Bitmap bitmap, final String newFileName,
			final Bitmap.CompressFormat format) {
		// Passes a null folder so saveImage writes into tempimages; true whenever a usable path
		// comes back.
		return StringUtils.isValidString(saveImage(context, bitmap, newFileName, null, format));
	}

}
