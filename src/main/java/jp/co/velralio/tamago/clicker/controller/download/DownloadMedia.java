/*
 * Downloads a media URL through the system DownloadManager and shows its progress in a cancellable
 * dialog. startDownload first checks that the URL can be opened and that the network is up. A URL
 * accepted by RetrieveLongURLTask.isGoogleShortenedUrl is resolved first, and
 * OnRetrieveTaskCompleted then calls startDownload again with the result. Any other URL gets its
 * link values substituted, and a runnable on its own executor probes the headers, enqueues the
 * request and polls its status, posting dialog updates through a Handler. The dialog's cancel, the
 * error path and success all end in performCleanup, which takes apart the receiver, the future
 * and, unless finished, the queued download.
 */
package jp.co.velralio.tamago.clicker.controller.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.co.velralio.tamago.clicker.controller.url.RetrieveLongURLTask;
import jp.co.velralio.tamago.clicker.controller.util.NetworkUtil;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.link.LinkUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.AlertUtils;
import jp.co.velralio.tamago.clicker.controller.util.url.URLUtils;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.view.base.BaseActivity;

/*
 * Downloads media files through the DownloadManager and shows the progress in a dialog.
 */
public class DownloadMedia implements DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener,
        RetrieveLongURLTask.RetrieveTaskCompletedListener {
    private final static String TAG = "DownloadMedia";
    /**
     * Milliseconds, applied to both connect and read of the header probe, so a slow server just
     * leaves the name and type to URL-based guessing.
     */
    private static final int GET_HEADER_TIMEOUT = 1000; // 1 second
    /**
     * Extensions are lowercase and carry no leading dot.
     */
    public static final List<String> SUPPORTED_DOWNLOAD_FILE_EXT = Arrays.asList(
            "jpg", "jpeg", "jpe", "gif", "png", "bmp", "tiff", "tif", "ico", "heic", "heif",
            "aac", "mp3", "aa", "aax", "m4a", "aiff", "aif", "aifc", "wav",
            "m4v", "mp4", "mov");
    public static final List<String> SUPPORTED_DOWNLOAD_HEIC_EXT = Arrays.asList("heic", "heif");

    private Activity activity = null;
    private ProgressDialog progressDialog;
    private String progressMsgFormat;
    /**
     * Written by the polling thread and read by the completion receiver and by posted updates.
     * bytes_total stays -1 while DownloadManager does not yet know the size.
     */
    private int bytes_downloaded = 0;
    private int bytes_total = 0;
    private DownloadManager downloadManager;
    /**
     * Zero means nothing is enqueued; performCleanup only removes a download when this is
     * non-zero.
     */
    private long downloadId = 0;
    private Runnable downloadTask = null;
    private BroadcastReceiver receiver = null;
    private Future<?> downloadTaskFuture = null;
    private Handler handler = null;
    private RetrieveLongURLTask retrieveTask;
    private Link downloadLink = null;

    /**
     * Volatile because the polling loop reads it without the lock while the dialog callbacks set
     * it on the UI thread.
     */
    private volatile boolean isCancelled = false;

    public DownloadMedia(Activity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Set the link whose values are substituted into the download URL.
     * @param link Link object
     */
    public void setDownloadLink(Link link) {
        downloadLink = link;
    }

    /**
     * Starts or restarts a download; every failed precondition ends in downloadError, which shows
     * the error dialog and cleans up.
     */
    public void startDownload(String url) {
        if (URLUtils.canOpenUrl(activity, url) && NetworkUtil.isNetworkAvailable(activity)) {
            // Cleared under the same lock the worker uses around enqueue, so a restart after a
            // cancel can enqueue again.
            synchronized (this) {
                isCancelled = false;
            }
            // An already showing dialog is kept, so the second call from OnRetrieveTaskCompleted
            // reuses it.
            if (null == progressDialog || !progressDialog.isShowing()) {
                initializeProgressDialog();
            }
            if (RetrieveLongURLTask.isGoogleShortenedUrl(url)) {
                if (!NetworkUtil.isNetworkAvailable(activity)) {
                    downloadError();
                    return;
                }
                // A non-null retrieveTask means a resolution is in flight, so a repeated call does
                // not start a second one. Screen switching stays off until
                // cleanUpRetrieveAsyncTask turns it back on.
                if (retrieveTask == null && activity != null) {
                    retrieveTask = new RetrieveLongURLTask(activity,
                            this, true, Link.LinkType.OTHER);
                    retrieveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    url);
                    // Disable switching screen when retrieving task is progressing
                    ((BaseActivity)activity).setSwitchScreenDisabled(true);
                }
            } else {
                // Link values are substituted first, then push tag values; an empty or null result
                // aborts before anything is registered or enqueued.
                if (downloadLink != null) {
                    String urlWithLinkReplaced = LinkUtils.replaceUrl(activity, downloadLink, url);
                    url = LinkUtils.replacePushTagValueInUrl(activity, urlWithLinkReplaced);
                    if (url == null || url.isEmpty()) {
                        downloadError();
                        return;
                    }
                }
                // The completion broadcast only finishes the download when the polled counts match
                // and are positive, so a broadcast that arrives before the poll has seen the final
                // sizes is ignored and the poll's own success branch handles it.
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                            if (bytes_downloaded == bytes_total && bytes_downloaded > 0) {
                                hideProgress();
                                performCleanup(true);
                            }
                        }
                    }
                };
                if (activity != null) {
                    activity.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                    downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                }
                // Created on the calling thread, so every runnable posted from the worker runs on
                // that thread's looper.
                handler = new Handler();
                final String finalUrl = url;
                downloadTask = new Runnable() {
                    @Override
                    public void run() {
                        // Initiate a new download request
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(finalUrl));
                        // Extension taken from the raw URL, kept as the fallback if encoding
                        // throws.
                        String filename = MimeTypeMap.getFileExtensionFromUrl(finalUrl);
                        try {
                            // URL encoding may fail
                            filename = MimeTypeMap.getFileExtensionFromUrl(URLEncoder.encode(finalUrl, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            // Use the extension of the unencoded URL in case exception occurs
                            e.getLocalizedMessage();
                        }
                        // Null when the extension is unknown, in which case the header probe's
                        // Content-Type is used instead.
                        String mimeType = MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(filename.toLowerCase(Locale.ROOT));
                        String contentDisposition = null;
                        // Any IOException leaves contentDisposition null and mimeType as it was,
                        // and the download still proceeds.
                        try {
                            // Retrieve Content-Disposition, Content-Type in request header
                            URL url = new URL(finalUrl);
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setConnectTimeout(GET_HEADER_TIMEOUT);
                            connection.setReadTimeout(GET_HEADER_TIMEOUT);
                            contentDisposition = connection.getHeaderField("Content-Disposition");
                            if (mimeType == null) {
                                mimeType = connection.getContentType();
                            }
                            connection.disconnect();
                        } catch (IOException e) {
                            e.getLocalizedMessage();
                        }
                        // Use content-disposition file name or predicted file name
                        filename = URLUtil.guessFileName(finalUrl, contentDisposition, mimeType);
                        if (filename == null || filename.isEmpty()) {
                            filename = new String("Untitled");
                        }
                        request.setDescription(filename);
                        request.setTitle(filename);
                        // Let the media scanner index the downloaded file
                        request.allowScanningByMediaScanner();
                        // Show the notification while running and after completion
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        // Set destination to Downloads folder
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                                filename);
                        request.setMimeType(mimeType);
                        // Paired with the lock in cancelDownload: a cancel either lands before
                        // this point and nothing is enqueued, or after it with downloadId set so
                        // performCleanup can remove the request.
                        synchronized (DownloadMedia.this) {
                            if (isCancelled) {
                                return;
                            } else {
                                downloadId = downloadManager.enqueue(request);
                            }
                        }
                        // Poll download manager for download progress
                        while (!isCancelled) {
                            if (activity == null) {
                                cancelDownload();
                                return;
                            }
                            DownloadManager.Query query = new DownloadManager.Query();
                            query.setFilterById(downloadId);
                            Cursor cursor = downloadManager.query(query);
                            if (cursor.moveToFirst()) {
                                bytes_downloaded = cursor.getInt(cursor
                                        .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                bytes_total = cursor.getInt(cursor
                                        .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                if (status == DownloadManager.STATUS_FAILED) {
                                    cursor.close();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            downloadError();
                                        }
                                    });
                                    return;
                                } else if (status == DownloadManager.STATUS_PAUSED
                                        || status == DownloadManager.STATUS_PENDING) {
                                    if (!NetworkUtil.isNetworkAvailable(activity)) {
                                        cursor.close();
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                downloadError();
                                            }
                                        });
                                        return;
                                    }
                                } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                    cursor.close();
                                    hideProgress();
                                    performCleanup(true);
                                    return;
                                }
                            }
                            cursor.close();
                            // Progress is skipped only while nothing has arrived and the size is
                            // unknown; for example 0 bytes of -1 posts nothing, while 0 of 2048
                            // posts an update.
                            if (bytes_downloaded != 0 || bytes_total != -1) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        handleUpdate(DownloadHelper.getProgressString(
                                                bytes_downloaded, bytes_total));
                                    }
                                });
                            }
                        }
                    }
                };
                // Each download gets a fresh single-thread executor; the future is kept so
                // performCleanup can interrupt the worker.
                downloadTaskFuture = Executors.newSingleThreadExecutor().submit(downloadTask);
            }
        } else {
            downloadError();
        }
    }
    /**
     * Drops the resolver reference so a later startDownload may start a new one, and turns screen
     * switching back on.
     */
    private void cleanUpRetrieveAsyncTask() {
        if (retrieveTask != null) {
            retrieveTask = null;
        }
        if (activity != null) {
            // allow switching screen again
            ((BaseActivity)activity).setSwitchScreenDisabled(false);
        }
    }

    /**
     * Cancels currently running download task. No longer shows progress size etc. regardless of
     * completeness of transfer. Cancels and deletes download request.
     */
    private void cancelDownload() {
        // Taken together with the worker's lock, so setting the flag and removing the download
        // cannot interleave with enqueue.
        synchronized (this) {
            isCancelled = true;
            // While a URL is being resolved there is no download yet; cleanup then happens in
            // OnRetrieveTaskCancelled.
            if (retrieveTask != null) {
                retrieveTask.cancelTask();

                // cleanup continues in the retrieve task's cancel callback
            } else {
                performCleanup(false);
            }
        }
    }

    /**
     * downloadFinished true keeps the downloaded file. False removes the request from
     * DownloadManager, which also drops its file, and forgets the manager and id.
     */
    private void performCleanup(boolean downloadFinished) {
        if (retrieveTask != null) {
            cleanUpRetrieveAsyncTask();
        }
        if (!downloadFinished) {
            if (downloadManager != null && downloadId != 0) {
                downloadManager.remove(downloadId);
                downloadId = 0;
                downloadManager = null;
            }
        }
        // downloadTask and downloadTaskFuture are assigned together in startDownload, so a
        // non-null task implies a future to cancel.
        if (downloadTask != null) {
            downloadTaskFuture.cancel(true);
            downloadTask = null;
        }
        // The receiver is nulled on every path, so a second cleanup call does not try to
        // unregister it again.
        if (receiver != null) {
            // suppress IllegalArgumentException if receiver is not registered with context
            try {
                if (activity != null) {
                    activity.unregisterReceiver(receiver);
                }
                receiver = null;
            } catch (IllegalArgumentException e) {
                receiver = null;
            } catch (Exception e) {
                receiver = null;
            }
        }
    }

    /**
     * The error dialog gets this object as its listeners; onCancel and onClick ignore it because
     * it is not progressDialog.
     */
    private void downloadError() {
        hideProgress();
        if (activity != null) {
            AlertUtils.showErrorDialog(activity, this, this, activity.getString(
                    ResourceUtils.getResourceId(activity, "zclicker_ids_err_msg_error_download", ResourceType.STRING)));
            performCleanup(false);
        }
    }

    /**
     * On Pie and above the dialog uses the app's alert style and wraps its content.
     */
    private void initializeProgressDialog() {
        if (activity != null) {
            if(AppUtils.isDeviceRunningPieAndAbove()) {
                progressDialog = new ProgressDialog(activity, ResourceUtils.getResourceId(activity, "zclicker_AlertStyle", ResourceType.STYLE));
                progressDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            } else {
                progressDialog = new ProgressDialog(activity);
            }
            progressMsgFormat = activity.getString(ResourceUtils.getResourceId(activity, "zclicker_ids_lbl_downloading_media", ResourceType.STRING));
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgress(0); // default
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    activity.getString(ResourceUtils.getResourceId(activity, "zclicker_ids_lbl_cancel", ResourceType.STRING)), this);
            progressDialog.setOnCancelListener(this);
            progressDialog.show();
            // Shows the zero-progress message right away so the dialog never appears empty.
            handleUpdate(DownloadHelper.getProgressString(0.0, 0));
        }
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Nulled only when it was showing; startDownload replaces a hidden one with a new
            // dialog.
            progressDialog = null;
        }
    }

    /**
     * progressMsgFormat holds a placeholder that receives the formatted progress string.
     */
    private void handleUpdate(String progressFormatted) {
        if (progressDialog != null && activity != null) {
            String toShow = String.format(progressMsgFormat, progressFormatted);
            progressDialog.setMessage(toShow);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The error dialog shares these callbacks, so only the progress dialog's cancel stops the
        // download.
        if (dialog.equals(progressDialog)) {
            cancelDownload();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog.equals(progressDialog)) {
            cancelDownload();
        }
    }

    @Override
    public void OnRetrieveTaskCompleted(String result) {
        // The screen lock is released before the result is used, whether or not a download
        // follows.
        cleanUpRetrieveAsyncTask();
        // A resolved URL is ignored while a direct download is running. A null result ends with
        // the error dialog.
        if (downloadTask == null) {
            if (result != null) {
                startDownload(result);
            } else {
                downloadError();
            }
        }
    }

    @Override
    public void OnRetrieveTaskError(String errorString) {
        // Shows the error dialog, which also runs cleanup with the download not finished.
        downloadError();
    }

    @Override
    public void OnRetrieveTaskCancelled() {
        // Cleanup runs only while an activity is attached, as it unregisters the receiver from it.
        if (activity != null) {
            performCleanup(false);
        }
    }
}
