package jp.co.velralio.tamago.clicker.controller.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;

import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.task.ErrorMessageTask;

/**
 * Async task for downloading calendar from the external link.
 */
public class DownloadCalendarTask extends ErrorMessageTask<String, String, Boolean>
    implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
  @SuppressWarnings("unused")
  private static final String TAG = DownloadCalendarTask.class.getSimpleName();

  /**
   * Listener objects to be notified when the task has completed.
   */
  private DownloadCalendarTaskCompletedListener listener;

  /**
   * Flag to indicate if the download is still running.
   */
  private volatile boolean isRunning;

  /**
   * Path of the downloaded file.
   */
  private volatile File targetFilePath;

  /**
   * Supported calendar extensions.
   */
  public static final List<String> SUPPORTED_DOWNLOAD_CALENDAR_EXT = Arrays.asList("ics");

  /**
   * Filename formatter.
   */
  public static final String FORMAT_FILENAME = "%d_%d.ics";

  /**
   * Activity calling the task.
   */
  private Activity activity;

  /**
   * Template name for temporary file from web link.
   */
  public static final String TEMP_FILENAME = "WebCalendar.ics";

  /**
   * Progress dialog for the task.
   */
  private ProgressDialog progressDialog;

  /**
   * Constructor.
   *
   * @param activity Activity instance.
   * @param listener Listener object to be notified when the task has completed.
   */
  public DownloadCalendarTask(Activity activity,
                              DownloadCalendarTaskCompletedListener listener) {
    this.activity = activity;
    this.listener = listener;
    if (AppUtils.isDeviceRunningPieAndAbove()) {
      // On SDK 28 and above the dialog uses the style named zclicker_AlertStyle, looked up by name
      // at runtime, and its window wraps its content.
      progressDialog = new ProgressDialog(activity, ResourceUtils.getResourceId(activity, "zclicker_AlertStyle", ResourceType.STYLE));
      progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    } else {
      progressDialog = new ProgressDialog(activity);
    }

    // The dialog is shown from the constructor, so the task must be created on the UI thread with
    // a live activity.
    this.initializeProgressDialog();
  }

  @Override
  protected Boolean doInBackground(String... params) {
    // Set before any check, so cleanUp can end the copy loop whenever it runs.
    isRunning = true;

    // params must be exactly: download URL, destination folder, file name template.
    if (params.length != 3) {
      setErrorMessage(activity, "zclicker_ids_err_msg_cannot_open_link");
      return false;
    }

    String downloadUrl = params[0];
    String destinationPath = params[1];
    String tempFileName = params[2];

    // Filename format should not be empty.
    if (!StringUtils.isValidString(tempFileName)) {
      setErrorMessage(activity, "zclicker_ids_err_msg_cannot_open_link");
      return false;
    }

    // Check if given url is supported.
    if (!DownloadHelper.isFileSupported(downloadUrl, SUPPORTED_DOWNLOAD_CALENDAR_EXT)) {
      setErrorMessage(activity, "zclicker_ids_err_msg_cannot_open_link");
      return false;
    }

    // Reformat filename using file extension.
    String fileExtension = MimeTypeMap.getFileExtensionFromUrl(downloadUrl);
    // Only a template containing %s picks up the URL extension. TEMP_FILENAME has no specifier, so
    // it comes back unchanged. A %d template such as FORMAT_FILENAME throws here, because the
    // argument is a String.
    tempFileName = String.format(tempFileName, fileExtension);

    InputStream input;
    OutputStream output;

    // Parse the download link.
    URL url;
    try {
      url = new URL(downloadUrl);
    } catch (MalformedURLException e) {
      setErrorMessage(activity, "zclicker_ids_err_msg_error_saving_calendar");
      return false;
    }

    // Check if destination folder exists, create if not exist.
    File dest = new File(destinationPath);
    // mkdirs returns false when the folder already exists, so isDirectory tells an existing folder
    // apart from a failed creation.
    if (!dest.mkdirs() && !dest.isDirectory()) {
      setErrorMessage(activity, "zclicker_ids_err_msg_error_saving_calendar");
      return false;
    }

    // The write check is skipped on SDK 23 and above.
    if (!AppUtils.isDeviceRunningMarshmallowAndAbove()) {
      // Check if target folder is writable.
      if (!dest.canWrite()) {
        setErrorMessage(activity, "zclicker_ids_err_msg_error_saving_calendar");
        return false;
      }
    }

    // Add forward slash to the target path.
    if (!"/".equals(destinationPath.substring(destinationPath.length() - 1))) {
      destinationPath += "/";
    }

    // Open a connection to the given URL.
    URLConnection connection;
    try {
      connection = url.openConnection();
      connection.connect();
    } catch (IOException e) {
      setErrorMessage(activity, "zclicker_ids_err_msg_error_saving_calendar");
      return false;
    }

    // Get content length (in bytes) for the download link.
    int contentSize = connection.getContentLength();

    // Try to read the contents of the given URL.
    try {
      input = new BufferedInputStream(connection.getInputStream());
    } catch (IOException e) {
      setErrorMessage(activity, "zclicker_ids_err_msg_error_saving_calendar");
      return false;
    }

    // Try saving the read contents to a file.
    targetFilePath = new File(destinationPath + tempFileName);
    try {
      output = new FileOutputStream(targetFilePath);
    } catch (FileNotFoundException e) {
      DownloadHelper.closeQuietly(input);
      setErrorMessage(activity, "zclicker_ids_err_msg_error_saving_calendar");
      return false;
    }

    byte data[] = new byte[1024];
    long total = 0;
    int count;
    try {
      // cleanUp clears isRunning on the UI thread, which ends the loop at the next chunk.
      while (isRunning && (count = input.read(data)) != -1) {
        // If the task is cancelled already, no point of continuing.
        if (isCancelled() || activity == null) {
          // Breaking out still flushes and closes the file; a cancelled download's file is then
          // deleted below.
          break;
        }

        total += count;

        // contentSize is -1 when the server gives no length; the progress then shows bytes read
        // instead of a percentage.
        publishProgress(DownloadHelper.getProgressString(total, contentSize));

        // A read may fill only part of the 1024-byte buffer, so only count bytes are written.
        output.write(data, 0, count);
      }

      output.flush();
      output.close();
      if (!isRunning || isCancelled()) {
        DownloadHelper.closeQuietly(input);
        targetFilePath.delete();
        return false;
      }
    } catch (IOException e) {
      DownloadHelper.closeQuietly(input);
      DownloadHelper.closeQuietly(output);
      // With no activity the string resource cannot be resolved, so the message is an empty
      // string.
      errorMessage = (activity != null) ?
          activity.getString(ResourceUtils.getResourceId(activity, "zclicker_ids_err_msg_error_saving_calendar", ResourceType.STRING)) : "";
      return false;
    }

    try {
      input.close();
    } catch (IOException e) {
      // The file is already fully written here, so a close failure does not affect the result.
    }

    return true;
  }

  @Override
  protected void onPostExecute(Boolean isSuccessful) {
    super.onPostExecute(isSuccessful);

    isRunning = false;

    hideProgress();

    if (isSuccessful) {
      // The listener must be non-null here; this path does not check it.
      listener.OnDownloadCalendarCompleted(targetFilePath);
    } else {
      listener.OnDownloadCalendarError(errorMessage);
    }
  }

  /**
   * Stops the download, deletes the partial file and notifies the listener.
   */
  private void cleanUp() {
    // Clearing the flag ends the copy loop at its next check.
    isRunning = false;

    // Delete file if it exists.
    if (targetFilePath != null && targetFilePath.exists()) {
      targetFilePath.delete();
    }

    if (listener != null) {
      listener.OnDownloadCalendarCancelled();
    }
  }

  /**
   * Hide current progress dialog.
   */
  private void hideProgress() {
    // Null after detach until attach builds a new dialog.
    if (progressDialog == null) {
      return;
    }

    if (progressDialog.isShowing()) {
      // Only attempt to dismiss the progress dialog
      // if the given activity is still active.
      if (activity != null) {
        progressDialog.dismiss();
      }
    }
  }

  /**
   * Initializes and show the progress dialog.
   */
  private void initializeProgressDialog() {
    // The back key cancels through onCancel; touches outside the dialog do not cancel.
    progressDialog.setCancelable(true);
    progressDialog.setCanceledOnTouchOutside(false);
    progressDialog.setIndeterminate(false);
    progressDialog.setMessage(activity.getString(ResourceUtils.getResourceId(activity, "zclicker_ids_lbl_retrieving_calendar", ResourceType.STRING)));
    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
        activity.getString(ResourceUtils.getResourceId(activity, "zclicker_ids_lbl_cancel", ResourceType.STRING)),
        this);
    progressDialog.setOnCancelListener(this);
    progressDialog.show();
  }

  /**
   * Attaches new listener and activity.
   *
   * @param newActivity New activity to be used for this task.
   * @param listener    New listener objects to be notified when the task has completed.
   */
  public void attach(Activity newActivity, DownloadCalendarTaskCompletedListener listener) {
    // Both references are replaced before the dialog is touched, so a rebuilt dialog uses the new
    // activity's context and strings.
    this.activity = newActivity;
    this.listener = listener;

    // Ensure progress dialog is still visible.
    if (progressDialog == null) {
      if (AppUtils.isDeviceRunningPieAndAbove()) {
        progressDialog = new ProgressDialog(activity, ResourceUtils.getResourceId(activity, "zclicker_AlertStyle", ResourceType.STYLE));
        progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      } else {
        progressDialog = new ProgressDialog(activity);
      }
      this.initializeProgressDialog();
    } else if (!progressDialog.isShowing()) {
      this.initializeProgressDialog();
    }
  }

  /**
   * Dismisses and releases the progress dialog.
   */
  public void detach() {
    // progressDialog is not null-checked, so detach must not run again before attach.
    if (progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    // Dropping the reference makes hideProgress do nothing and lets attach build a fresh dialog.
    progressDialog = null;
  }

  @Override
  public void onCancel(DialogInterface dialogInterface) {
    // The listener hears of the cancellation and the partial file is deleted before the task
    // itself is cancelled.
    cleanUp();
    cancel(true);
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    // The negative button takes the same path as cancelling the dialog.
    cleanUp();
    cancel(true);
  }

  /**
   * Listener interface to be notified when the task has completed.
   */
  public interface DownloadCalendarTaskCompletedListener {
    /**
     * Called when the task has successfully finished.
     *
     * @param createdFile The downloaded file.
     */
    void OnDownloadCalendarCompleted(File createdFile);

    /**
     * Called when the task has failed to complete.
     *
     * @param errorMessage Error message.
     */
    void OnDownloadCalendarError(String errorMessage);

    /**
     * Called when the user has clicked to cancel the task.
     */
    void OnDownloadCalendarCancelled();
  }
}
