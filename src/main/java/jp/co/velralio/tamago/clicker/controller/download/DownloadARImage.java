package jp.co.velralio.tamago.clicker.controller.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.ViewGroup;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import jp.co.velralio.tamago.clicker.controller.url.RetrieveLongURLTask;
import jp.co.velralio.tamago.clicker.controller.util.NetworkUtil;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.link.LinkUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.view.base.BaseActivity;

/**
 * Helper class responsible for downloading image for AR.<br>
 * All the operation should be done in the UI thread.<br>
 * Uses AsyncTask and ProgressDialog to display progress. <br>
 * All the result from downloading will be notified to the listener.<br>
 */
public class DownloadARImage implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
		RetrieveLongURLTask.RetrieveTaskCompletedListener {
	
	private static final String TAG = DownloadARImage.class.getSimpleName();
	
	/**
	 * The connection timeout of 10 seconds.
	 */
    private static final int CONNECTION_TIMEOUT = 10 * 1000;
    
    /**
     * The list of supported file extension for downloading. Expected extension
     * name is without preceding '.'
     */
	public static final List<String> SUPPORTED_DOWNLOAD_IMG_EXT = Arrays.asList(
			"jpg", 
			"jpeg", 
			"jpe", 
			"gif", 
			"png", 
			"bmp");
	
	/**
	 * The Activity in which the download image will be initiated. This instance is for 
	 * passing the context and running the ProgressDialog modally.
	 */
	private Activity activity;
    
    /**
	 * The ProgressDialog instance.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * The link Object.
	 */
	private Link link;
	
	/**
	 * The listener to be notified with the result of downloading.
	 */
	private DownloadARImageListener listener;
	
	/**
	 * The download task.
	 */
	private DownloadARImageTask downloadTask;
	
	/**
	 * The retrieve task to get the original link.
	 */
	private RetrieveLongURLTask retrieveTask;
	
	/**
	 * The image url.
	 */
	public static String imgurl;
	
	/**
	 * The local path to save the downloading image.
	 */
	private File targetFilePath;

	/**
	 * The destination directory which the image will be downloaded to.
	 */
	private String destinationStr;
	/**
	 * The name of the file.
	 */
	private String filenameStr;
	
	/**
	 * Flag indicating if download task is running.
	 */
	private boolean isRunning;
    
    /**
	 * Constructor.
	 * 
	 * @param activity
	 *            The Activity initiating the download.
	 * @param listener
	 *            The object to be notified with the result of downloading. Maybe {@code null}, but no notification
	 *            will be sent.
	 */
	public DownloadARImage(final Activity activity, final DownloadARImageListener listener) {
		this.activity = activity;
		this.listener = listener;
	}
	
	  /**
     * Attaches the current object to specified object.
     * 
     * @param activity
	 *            The Activity initiating the download.
     * @param listener
     *            The DownloadARImageListener object to be notified.
     */
    public void attach(Activity activity, DownloadARImageListener listener) {
    	this.activity = activity;
    	this.listener = listener;
    	
        if (downloadTask == null && retrieveTask == null) {
            return;
        }
        // Called after the activity is recreated while a download is running. A dialog is built
        // for the new activity, or an existing one that is not showing is shown again with fresh
        // texts and listeners.
        if(progressDialog == null) {
            // On Pie and above the dialog uses the app's alert style and wraps its content.
            if(AppUtils.isDeviceRunningPieAndAbove()) {
                progressDialog = new ProgressDialog(activity, ResourceUtils.getResourceId(activity, "zclicker_AlertStyle", ResourceType.STYLE));
                progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                progressDialog = new ProgressDialog(activity);
            }
            initializeProgressDialog();
        } else {
            if (!progressDialog.isShowing()) {
            	initializeProgressDialog();
            }
        }
    }
    
    /**
     * Detaches and releases all resources held by the current object.
     */
    public void detach() {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Dropping the reference lets the next attach build a dialog for the new activity.
        progressDialog = null;
    }
    
    /**
	 * Cancels the current download operation.
	 */
	private void cancelDownload() {		
		// Clearing isRunning stops the copy loop in downloadFromUrl at the next buffer. The tasks
		// are cancelled before performCleanup drops their references, and the partial file is
		// deleted before the listener hears of the cancel.
		isRunning = false;
		// The dialog is dropped rather than dismissed because this runs from its own cancel or
		// button callback, which closes it.
		progressDialog = null;
		if (retrieveTask != null) {
			retrieveTask.cancel(true);
		}
		if (downloadTask != null) {
			downloadTask.cancel(true);
		}
		performCleanup();
		if (targetFilePath != null && targetFilePath.exists()) {
			targetFilePath.delete();
		}
		if (listener != null) {
			listener.OnDownloadImageCancelled();
		}
	}
	
	/**
	 * Clears the reference to the retrieval task and re-enables screen switching.
	 */
	private void cleanUpRetrieveAsyncTask() {
		if (retrieveTask != null) {
			retrieveTask = null;
		}
		//re-enable switch screen
		if(activity != null) {
			((BaseActivity) activity).setSwitchScreenDisabled(false);
		}
	}
	
	/**
	 * Processes a download error. Hides the progress, notifies the listener with the
	 * message of the given string resource and cleans up the current download tasks.
	 */
	private void downloadError(final String resId) {
		hideProgress();
		if (activity != null && listener != null && StringUtils.isValidString(resId)) {
			// resId is a resource name, resolved here to the localized message passed to the
			// listener.
			listener.OnDownloadImageError(activity.getString(ResourceUtils.getResourceId(
					activity, resId,
					ResourceType.STRING)));
		}
		performCleanup();
	}
	
	/**
	 * Hides the progress dialog.
	 */
	private void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing() && activity != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Initializes the progress dialog contents. This method will set the cancel listener and the 
	 * contents of the progress dialog and show it.<br>
	 */
	private void initializeProgressDialog() {
		if (activity != null) {
			// Cancelable so the back key cancels through onCancel. Touches outside are ignored so
			// a stray tap does not abort the download.
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(this.activity.getString(ResourceUtils.getResourceId(this.activity,
					"zclicker_ids_lbl_ar_retrieving_image", ResourceType.STRING)));
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					this.activity.getString(ResourceUtils.getResourceId(this.activity, "zclicker_ids_lbl_cancel", ResourceType.STRING)), (DialogInterface.OnClickListener) DownloadARImage.this);
			progressDialog.setOnCancelListener(DownloadARImage.this);
			progressDialog.show();
		}
	}
	
	/**
	 * Parse camera url by stripping it of any params.
	 * 
	 * @param aString
	 *            The full url string.
	 * @return the camera path
	 */
	private static String parseCameraURL(String aString) {
		return StringUtils.getStringFirstToken(aString, "?");
	}
	
	/**
	 * Clears all resources associated with the current download process.
	 */
	private void performCleanup() {
		if (retrieveTask != null) {
			cleanUpRetrieveAsyncTask();
		}
		if (downloadTask != null) {
			downloadTask = null;
		}
	}
    
	/*
     * ********************************
     * InterfaceListener
     * ********************************
     */
	
	/**
	 * When the progress dialog is cancelled by user.
	 * (non-Javadoc)
	 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
	 */
	@Override
	public void onCancel(final DialogInterface dialog) {
		cancelDownload();
	}
	
	/**
	 * When the progress dialog is cancelled by user.
	 * (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		cancelDownload();
	}
	
	/**
	 * Interface to send the notification from this helper to the given listener.
	 */
	public interface DownloadARImageListener {
		public void OnDownloadImageCompleted(File file, String url);

		public void OnDownloadImageError(String errorMessage);

		public void OnDownloadImageCancelled();
	}
	
	/*
     * ********************************
     * RetrieveLongURLTask.RetrieveTaskCompletedListener
     * ********************************
     */
	
	@Override
	public void OnRetrieveTaskCompleted(String result) {
		cleanUpRetrieveAsyncTask();
		// The null check on downloadTask keeps a late retrieve result from starting a second
		// download over one already running. A null result ends with the error.
		if (downloadTask == null && result != null) {
			startDownload(result, destinationStr, filenameStr, link);
		} else if (downloadTask == null) {
			downloadError("zclicker_ids_err_msg_cannot_open_link");
		}
	}

	@Override
	public void OnRetrieveTaskError(String error) {
		downloadError("zclicker_ids_err_msg_cannot_open_link");
	}

	@Override
	public void OnRetrieveTaskCancelled() {
		if (activity != null) {
			performCleanup();
		}
	}
	
	/*
     * ********************************
     * AsyncTask
     * ********************************
     */
	
	/**
	 * AsyncTask that downloads the image from the URL to the target file. It returns
	 * null on success or the string resource name of the error.
	 */
	class DownloadARImageTask extends AsyncTask<String, Void, String> {

		private DownloadARImageTask() {
		}
		
		/*
		 * Prepares the download operation.
		 */
		@Override
		protected String doInBackground(String... aParams) {
        	return downloadImage(aParams);
		}
		
		/**
		 * Downloads the image from the url. 
		 * 
		 * @param aURL
		 *            The url to download from.
		 * @return The stringId of the error, if any occurs. If the return value is unassigned by the
		 *         time this method ends, the return value will be null.
		 */
		private String downloadFromUrl(final URL aURL) {
			// This is the default result. An IOException or a null URL reports the generic
			// download failure, and a non-200 status or an undecodable file reports
			// cannot_open_link. Null means success.
			String toastMsg = "zclicker_ids_err_msg_failed_to_download_ar_image";
			if (aURL == null) {
				return toastMsg;
			}
			final String uriStr = aURL.toString();
			InputStream input = null;
			OutputStream output = null;
			try {
				// Open a connection and set the timeout settings
				HttpURLConnection connection = (HttpURLConnection) aURL.openConnection();
				// Connecting and each read are both limited to 10 seconds.
				connection.setConnectTimeout(CONNECTION_TIMEOUT);
				connection.setReadTimeout(CONNECTION_TIMEOUT);

				// use the response code to determine a success vs. failed
				// transaction
				final int resp_code = connection.getResponseCode();
				if (resp_code != HttpURLConnection.HTTP_OK) {
					String.format("HTTP response error from %s, status code is %d.", uriStr, resp_code);
					toastMsg = "zclicker_ids_err_msg_cannot_open_link";
					connection.disconnect();
				} else {
					// download the image from the location
					input = new BufferedInputStream(connection.getInputStream());
					output = new FileOutputStream(targetFilePath);
					byte[] buffer = new byte[1024];
					int count = 0;
					// The loop also stops once isRunning is cleared, the task is cancelled or
					// activity is null, leaving a partial file on disk.
					while (isRunning && (count = input.read(buffer)) != -1 && !isCancelled() && activity != null) {
						output.write(buffer, 0, count);
					}
					// Streams are closed and nulled before decoding, so the file is complete on
					// disk and the finally block does not close them again.
					output.flush();
					output.close();
					output = null;
					input.close();
					input = null;
					// With outWidth and outHeight set to -1, we can determine
					// if a file passed to BitmapFactory.decodeFile(...) is not
					// a valid image file.
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Only the image header is read; no pixel data is decoded.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(targetFilePath.getAbsolutePath(), options);			 
					if(options.outWidth == -1 || options.outHeight == -1) {
						toastMsg = "zclicker_ids_err_msg_cannot_open_link";
					} else {
						toastMsg = null;
					}
				}			
			} catch (IOException e) {
				e.getLocalizedMessage();
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.getLocalizedMessage();
					}
					input = null;
				}
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
						e.getLocalizedMessage();
					}
					output = null;
				}
			}
			return toastMsg;
		}
		
		/**
		 * Prepares the target file and downloads the image from the url.
		 * 
		 * @param aParams
		 *            The url to download from, the destination directory and the file name.
		 * @return null on success or the stringId of the error, if any occurs.
		 */
		protected String downloadImage(final String... aParams) {
			// Set on the worker thread when the task starts; cancelDownload clears it to end the
			// copy loop.
			isRunning = true;
			// Parameters are, in order, the URL, the directory and the file name, as passed by
			// startDownload.
			if (aParams.length != 3) {
				new StringBuilder("Invalid arguments. Expected count is 3 but actual is ").append(aParams.length);
				return "zclicker_ids_err_msg_failed_to_download_ar_image";
			}
			final String filename = aParams[2];
			final String directory = aParams[1];
			if (!StringUtils.isValidString(filename)) {
				return "zclicker_ids_err_msg_failed_to_download_ar_image";
			}
			
			File tmpFile = new File(directory);	
			// mkdirs returns false when the directory already exists, so isDirectory is checked as
			// well.
			if (!(tmpFile.mkdirs() ||
		    		tmpFile.isDirectory())) {
		    	// this destination is not a directory
		    	new StringBuilder("Destination is not a directory. ").append(tmpFile.toString());
		    	return "zclicker_ids_err_msg_failed_to_download_ar_image";
		    }
			
			//Make sure it ends with forward slash
			String replacedDir;
			// For example, "/sdcard/ar" and "img.png" give "/sdcard/ar/img.png"; a directory
			// already ending in "/" is used as is. startDownload rejects an empty directory before
			// this substring call.
			replacedDir = directory.substring(directory.length() - 1).equals("/") ? directory : directory + "/";
			
			//Download the file
			targetFilePath = new File(replacedDir + filename);
			//To make sure it is not already saved on the SDCard
			if(targetFilePath.exists()) {
				// Removed so that a failed download cannot leave an older file to be reported as
				// the result.
				targetFilePath.delete();
			}

			try {
				// Download from url
				URL aURL = new URL(aParams[0]);
				return downloadFromUrl(aURL);
			} catch (MalformedURLException ex) {
				ex.getLocalizedMessage();
			}
			return "zclicker_ids_err_msg_failed_to_download_ar_image";
		}

		/*
		 * Handles the downloaded image. If an error stringId is passed,
		 * the listener is notified of the error.
		 */
		@Override
		protected void onPostExecute(String aResult) {
			super.onPostExecute(aResult);
			// Runs on the UI thread. A non-empty result is a string resource name; anything else
			// counts as success.
			hideProgress();

			// notify the listener of the operation's result
			if (StringUtils.isValidString(aResult)) {
				downloadError(aResult);
			} else {
				if (listener != null) {
					listener.OnDownloadImageCompleted(targetFilePath, DownloadARImage.imgurl);
				}
				performCleanup();
			}

		}
	}
    
    /**
	 * Initiates the download of the image from the url.
	 * 
	 * @param url
	 *            The URL of the image, possibly a shortened one.
	 * @param destinationStr
	 *            The path where the image should be downloaded to.
	 * @param filenameStr
	 *            The name of the image file.    
     * @param link
     * 			  The link Object 
	 */
    public void startDownload(final String url, final String destinationStr, final String filenameStr, final Link link) {
    	
    	// These are kept so that OnRetrieveTaskCompleted can call this method again with the
    	// expanded URL and the same destination, file name and link.
    	this.destinationStr = destinationStr;
    	this.filenameStr = filenameStr;
    	this.link = link;
    	if (!StringUtils.isValidString(filenameStr) || 
    			!StringUtils.isValidString(destinationStr)) {
    		String.format("Invalid filename: %s or directory: %s", filenameStr, destinationStr);
    		downloadError("zclicker_ids_err_msg_cannot_open_link");
    		return;
    	}
    	try {
			//Validate url
			new URL(url);
		} catch (MalformedURLException e) {
			e.getLocalizedMessage();
			downloadError("zclicker_ids_err_msg_cannot_open_link");
			return;
		}
    	// Show the progress 
		if (progressDialog == null && activity != null) {
			
			if(AppUtils.isDeviceRunningPieAndAbove()) {
				progressDialog = new ProgressDialog(activity, ResourceUtils.getResourceId(activity, "zclicker_AlertStyle", ResourceType.STYLE));
				progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			} else {
				progressDialog = new ProgressDialog(activity);
			}
			initializeProgressDialog();
		}	
		
		//make sure it is a gshort link
    	if (RetrieveLongURLTask.isGoogleShortenedUrl(url)) {
			// Shortened URLs need the network to be expanded. The download starts later from
			// OnRetrieveTaskCompleted, so this branch always returns without creating a download
			// task.
			boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(activity);
			if (!isNetworkAvailable) {
				downloadError("zclicker_ids_err_msg_cannot_open_link");
				return;
			}
			//Retrieve the original link
			if (retrieveTask == null && activity != null) {
				// Screen switching stays disabled until cleanUpRetrieveAsyncTask runs. The
				// activity must be a BaseActivity, or the cast throws ClassCastException.
				retrieveTask = new RetrieveLongURLTask(activity, this, 
						true, Link.LinkType.SHOPPING);
				retrieveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
				//disable switch screen while the down load task is in progress to prevent user from jumping to others page
				if(activity != null) {
					((BaseActivity) activity).setSwitchScreenDisabled(true);
				}
			}
			return;
		} else {		
			String imageUrl = url;
			if (link != null) {
				//Replace the custom tags embedded in the url
				String linkStr = LinkUtils.replaceUrl(activity, link, url);
				linkStr = LinkUtils.replacePushTagValueInUrl(activity, linkStr);

				if (StringUtils.isValidString(linkStr)) {
					imageUrl = linkStr;
				} else {					
					downloadError("zclicker_ids_err_msg_cannot_open_link");
					return;
				}
			}
    		// The stripped URL is used both for the extension check and for the request itself.
    		// The unstripped URL is what the listener receives.
    		String camUrl = parseCameraURL(imageUrl);

    		// imgurl is static, so it is shared by every instance and holds the URL of the most
    		// recently started download when a completion is reported.
    		if (DownloadHelper.isFileSupported(camUrl, DownloadARImage.SUPPORTED_DOWNLOAD_IMG_EXT)) {	
    			//initialize the url to be reported on completion
    			imgurl = imageUrl;
    			//initiate the download process
    			downloadTask = new DownloadARImageTask();
    			downloadTask.execute(camUrl, destinationStr, filenameStr);
    		} else {    			
    			String.format("Unsupported file extension: from url:%s ", camUrl);
    			//Inform the AR Player that it is unable to download the image
        		downloadError("zclicker_ids_err_msg_cannot_open_link");
    		}  
    	}
	}
    
}
