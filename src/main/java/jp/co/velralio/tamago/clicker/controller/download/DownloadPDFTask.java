/*
 * Downloads a file from a URL into a directory in the background, under a random 20-character
 * name, while a cancellable progress dialog shows the bytes received. The constructor builds and
 * shows the dialog at once; doInBackground streams the body to disk and calls publishProgress, and
 * onPostExecute hands the file or the error message to the listener. Cancelling the dialog clears
 * isRunning, deletes the partial file, tells the listener and cancels the task. attach and detach
 * let a running task move to another activity, rebuilding the dialog when needed.
 */
package jp.co.velralio.tamago.clicker.controller.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import jp.co.velralio.tamago.clicker.task.ErrorMessageTask;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ExternalDataUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;

/*
 * Async Task to download a PDF file over http from a URL into a directory
 */
public class DownloadPDFTask extends ErrorMessageTask<String, String, Boolean>
        implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

    static final String TAG = "DownloadPDFTask";

    Activity activity;
    TaskCompletedListener listener;
    ProgressDialog progressDialog;
    String progressMsgFormat;
    /**
     * Set by the worker and cleared from the UI thread; the copy loop stops as soon as it reads
     * false.
     */
    volatile boolean isRunning;
    /**
     * Written on the worker thread and read by cleanUp on the UI thread, so a cancel can delete a
     * partly written file.
     */
    volatile File targetFilePath;


    public interface TaskCompletedListener {
        void OnTaskError(String errorString);
        void OnTaskCompleted(File file);
        void OnTaskCancelled();
    }

    public DownloadPDFTask(Activity activity, TaskCompletedListener listener) {
        super();
        this.activity = activity;
        this.listener = listener;
        if(AppUtils.isDeviceRunningPieAndAbove()) {
            progressDialog = new ProgressDialog(activity, ResourceUtils.getResourceId(activity, "zclicker_AlertStyle", ResourceType.STYLE));
            progressDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        } else {
             progressDialog = new ProgressDialog(activity);
        }
        if(this.activity != null) {
            progressMsgFormat = this.activity.getString(
                    ResourceUtils.getResourceId(this.activity, "zclicker_ids_lbl_downloading_pdf", ResourceType.STRING));
        }
        initializeProgressDialog();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        isRunning = true;
        InputStream input = null;
        OutputStream output = null;
        File destinationDir;
        URL url;

        if (params.length != 2) {
            setErrorMessage(activity, "zclicker_ids_err_msg_error_saving_pdf");
            return false;
        }
        try {
            url = new URL(params[0]);
        } catch (MalformedURLException e) {
            e.getLocalizedMessage();
            setErrorMessage(activity, "zclicker_ids_err_msg_error_saving_pdf");
            return false;
        }
        destinationDir = new File(params[1]);
        // mkdirs returns false for an existing directory, so isDirectory decides between an
        // existing folder and a real failure.
        if (!destinationDir.mkdirs() && !destinationDir.isDirectory()) {
            // Destination is not a directory
            setErrorMessage(activity, "zclicker_ids_err_msg_error_saving_pdf");
            return false;
        }
        // Below Marshmallow the folder must also report itself writable.
        if (!AppUtils.isDeviceRunningMarshmallowAndAbove()
                && !destinationDir.canWrite()) {
            // Cannot write to folder
            setErrorMessage(activity, "zclicker_ids_err_msg_error_saving_pdf");
            return false;
        }
        // add "/" if it doesn't exist
        String destinationPath = params[1];
        // For example "/sdcard/pdf" becomes "/sdcard/pdf/", so the random file name is joined as a
        // child.
        if (!destinationPath.substring(destinationPath.length() - 1).equals("/")) {
            destinationPath = destinationPath + "/";
        }
        int lengthOfFile;
        try {
            // handle location redirection
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            con.setInstanceFollowRedirects(false);
            String location = con.getHeaderField("Location");
            con.disconnect();
            if (StringUtils.isValidString(location)) {
                url = new URL(location);
            }
            URLConnection connection = url.openConnection();
            connection.connect();
            // -1 when the server sends no length, which is passed as-is to the progress string.
            lengthOfFile = connection.getContentLength();
            input = new BufferedInputStream(connection.getInputStream());
        } catch (IOException e) {
            e.getLocalizedMessage();
            setErrorMessage(activity, "zclicker_ids_err_msg_error_saving_pdf");
            return false;
        }
        // The name has no extension and comes only from ExternalDataUtils.randomString.
        targetFilePath = new File(destinationPath + ExternalDataUtils.randomString(20));
        try {
            output = new FileOutputStream(targetFilePath);
        } catch (FileNotFoundException e) {
            e.getLocalizedMessage();
            DownloadHelper.closeQuietly(input);
            setErrorMessage(activity, "zclicker_ids_err_msg_error_saving_pdf");
            return false;
        }

        byte data[] = new byte[1024];
        long total = 0;
        int count;
        try {
            // The loop stops at end of stream, on cancel through the dialog or the task, or when
            // no activity is attached.
            while (isRunning && (count = input.read(data)) != -1 && !isCancelled() && activity != null) {
                total += count;
                // report progress here by publishing progress
                publishProgress(DownloadHelper.getProgressString(total, lengthOfFile));
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            // A stop before end of stream counts as a cancel: the partial file is deleted and the
            // result is false.
            if (!isRunning || isCancelled()) {
                DownloadHelper.closeQuietly(input);
                targetFilePath.delete();
                return false;
            }
        } catch (IOException e) {
            e.getLocalizedMessage();
            DownloadHelper.closeQuietly(output);
            DownloadHelper.closeQuietly(input);
            targetFilePath.delete();
            // With no activity the message cannot be looked up, so the listener gets an empty
            // string.
            errorMessage = activity != null  ?
                activity.getString(ResourceUtils.getResourceId(activity,
                    "zclicker_ids_err_msg_error_saving_pdf", ResourceType.STRING)) : "";
            return false;
        }
        try {
            input.close();
        } catch (IOException e) {
            // The file is already fully written here, so a close failure does not affect the
            // result.
            e.getLocalizedMessage();
        }
        return true;
    }

    /**
     * Requires activity to be set, since the button label is read from its resources.
     */
    private void initializeProgressDialog() {
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                activity.getString(ResourceUtils.getResourceId(activity, "zclicker_ids_lbl_cancel", ResourceType.STRING)),
                this);
        progressDialog.setOnCancelListener(this);
        progressDialog.show();
        handleUpdate(DownloadHelper.getProgressString(0.0, 0));
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing() && activity != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * progressMsgFormat holds a placeholder for the formatted progress string.
     */
    private void handleUpdate(String progressFormatted) {
        if (progressDialog != null && activity != null) {
            String toShow = String.format(progressMsgFormat, progressFormatted);
            progressDialog.setMessage(toShow);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        cleanUp();
        cancel(true);
    }

    private void cleanUp() {
        // Clearing the flag stops the copy loop before the file is deleted and the listener is
        // told.
        isRunning = false;
        if (targetFilePath != null && targetFilePath.exists()) {
            targetFilePath.delete();
        }
        listener.OnTaskCancelled();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        cleanUp();
        cancel(true);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The listener receives the file on success and the stored errorMessage otherwise.
        super.onPostExecute(result);
        isRunning = false;
        hideProgress();
        if (result) {
            listener.OnTaskCompleted(targetFilePath);
        } else {
            listener.OnTaskError(errorMessage);
        }
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        super.onProgressUpdate(progress);
        // Once isRunning is false, late progress hides the dialog instead of updating it.
        if (isRunning) {
            handleUpdate(progress[0]);
        } else {
            hideProgress();
        }
    }

    /**
     * Attach this task to a different activity and listener and show the progress dialog again.
     * @param activity activity showing the progress dialog
     * @param listener listener notified of the result
     */
    public void attach(Activity activity, TaskCompletedListener listener) {
        this.activity = activity;
        this.listener = listener;

        // A null dialog means detach ran, so a new one is built on the new activity; a hidden one
        // is just set up and shown again.
        if (progressDialog == null) {
            if(AppUtils.isDeviceRunningPieAndAbove()) {
                progressDialog = new ProgressDialog(activity, ResourceUtils.getResourceId(activity, "zclicker_AlertStyle", ResourceType.STYLE));
                progressDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            } else {
                progressDialog = new ProgressDialog(activity);
            }
            initializeProgressDialog();
        } else if (!progressDialog.isShowing()) {
            initializeProgressDialog();
        }
    }

    /**
     * Detach this task from its activity, dismissing the progress dialog.
     */
    public void detach() {
        // The dialog is nulled so attach rebuilds it on the next activity.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

}
