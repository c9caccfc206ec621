package jp.co.velralio.tamago.clicker.controller.download;

import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;

/**
 * Download helper class. It contains methods which will be shared in all different download tasks.
 */
public final class DownloadHelper {
  @SuppressWarnings("unused")
  private static final String TAG = DownloadHelper.class.getSimpleName();

  /**
   * Private constructor.
   */
  private DownloadHelper() {
  }

  /**
   * Gets download progress.
   *
   * @param current Current download progress.
   * @param total   Total size of the downloading content.
   * @return Download progress in string format.
   */
  public static String getProgressString(double current, int total) {
    // A negative total means the length is unknown, such as the -1 from getContentLength, so bytes
    // read are shown instead.
    if (total < 0) {
      double kb = current / AppConstants.FACTOR_KB;
      double mb = current / AppConstants.FACTOR_MB;
      double gb = current / AppConstants.FACTOR_GB;

      double sizeToBeUsed = kb;
      String suffix = "KB";
      // The largest unit reaching 1 is used; 1536000 bytes gives "1.46 MB". The decimal separator
      // follows the default locale.
      if (gb >= 1) {
        sizeToBeUsed = gb;
        suffix = "GB";
      } else if (mb >= 1) {
        sizeToBeUsed = mb;
        suffix = "MB";
      }

      return String.format(Locale.getDefault(), "%.2f %s", sizeToBeUsed, suffix);
    } else if (total > 0) {
      // Truncated, not rounded: 1023 of 2048 bytes gives 49%.
      int percentage = (int) ((current * 100) / total);
      return String.format(Locale.getDefault(), "%d%%", percentage);
    } else {
      // A zero total skips the division and always gives "0%".
      return String.format(Locale.getDefault(), "%d%%", total);
    }
  }

  /**
   * Checks if given extension is supported.
   *
   * @param url          Given file URL.
   * @param listFileExts List of extensions that will be used to validate against.
   * @return true if supported; false otherwise.
   */
  public static boolean isFileSupported(String url, List<String> listFileExts) {

    if (!StringUtils.isValidString(url)) {
      return false;
    }

    // The raw string must parse as a URL before its extension is looked up.
    try {
      new URL(url);
    } catch (MalformedURLException e) {
      return false;
    }

    // Lower-cased so "ICS" matches "ics"; an empty extension is rejected.
    String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase(Locale.ROOT);
    if (!StringUtils.isValidString(fileExtension)) {
      return false;
    }

    if (!listFileExts.contains(fileExtension)) {
      return false;
    }

    // HEIC is only supported by PIE or above.
    if (DownloadMedia.SUPPORTED_DOWNLOAD_HEIC_EXT.contains(fileExtension) &&
        !AppUtils.isDeviceRunningPieAndAbove()) {
      return false;
    }

    return true;
  }

  /**
   * Closes the given stream, ignoring any error.
   */
  static void closeQuietly(Closeable closeable) {
    try {
      closeable.close();
    } catch (IOException ignored) {
      // Nothing to do.
    }
  }
}
