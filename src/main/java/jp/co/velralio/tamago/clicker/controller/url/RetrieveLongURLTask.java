/*
 * Expands a shortened link on a background thread and reports the long URL to a listener.
 * doInBackground asks the original URL for a Location header without following redirects, then
 * opens a connection to that target, or to the original when there is none. It adds a user-agent,
 * connects, and takes the connection's final URL as the result. Two timers share the task's flags:
 * one shows a cancellable progress dialog if work is still running after two seconds, and the
 * other cancels the task and reports an error after ten seconds. A goo.gl link that comes back
 * unchanged is retried once with the other scheme; onPostExecute re-encodes placeholder tokens
 * before notifying the listener.
 */
package jp.co.velralio.tamago.clicker.controller.url;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.util.NetworkUtil;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.link.LinkUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.debug.DebugKey;
import jp.co.velralio.tamago.clicker.debug.DebugTrace;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.sdk.ProgressDialogManager;
import jp.co.velralio.tamago.clicker.task.ErrorMessageTask;

/**
 * Asynchronous task to retrieve the expanded long URL from shortened URL
 */
public class RetrieveLongURLTask extends ErrorMessageTask<String, Void, Boolean> {
	/** The log tag. */
	static final String TAG = RetrieveLongURLTask.class.getSimpleName();

	/** Delay to display progress dialog in milliseconds */
	private static final int DISPLAY_DELAY = 2000;
	/** Timeout to connect to URL in milliseconds */
	private static final int CONNECTION_TIMEOUT = 10000;
	/** Format for user-agent string */
	private static final String USER_AGENT_FORMAT = "%s/%s (%s; U; Android %s; %s/%s)";

    /**
     * Listener to be notified when an task is completed
     *
     */
    public interface RetrieveTaskCompletedListener {
        /**
         * Notification when the task completes.
         *
         * @param longUrl The expanded long URL
         */
        void OnRetrieveTaskCompleted(final String longUrl);

        /**
         * Notification when the task is cancelled.
         */
        void OnRetrieveTaskCancelled();

		/**
		 * Notification when the task an error occurs.
		 *
		 * @param errorMessage The error messsage
		 */
		void OnRetrieveTaskError(final String errorMessage);        
    }

	/**
	 * Constructor with an ActivityContext.
	 *
	 * @param activity The activity.
	 * @param listener The callback to notify the progress of URL retrieval.
	 * @param linkType The type of link.
	 */
	public RetrieveLongURLTask(final Activity activity, final RetrieveTaskCompletedListener listener, final Link.LinkType linkType) {
		// Passes isDownloading as false, so doInBackground will schedule the delayed progress
		// dialog.
		this(activity, listener, false, linkType);
	}

	/**
	 * Constructor with an ActivityContext and downloading flag.
	 *
	 * @param activity The activity.
	 * @param listener The callback to notify the progress of URL retrieval.
	 * @param isDownloading The boolean flag to indicate if the task was started when download is proceeding.
	 * @param linkType The type of link.
	 */
	public RetrieveLongURLTask(
			final Activity activity,
			final RetrieveTaskCompletedListener listener,
			final boolean isDownloading,
			final Link.LinkType linkType) {
		this.activity = activity;
		this.listener = listener;
		this.isDownloading = isDownloading;
		this.linkType = linkType;
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		super.onPostExecute(result);
		// isRetried must be cleared here because doInBackground reads it to allow only one
		// protocol-swap retry and to skip scheduling the dialog timer.
		this.isRetried = false;
		this.isRunning = false;
		this.isDownloading = false;

		// Stops a pending DisplayDelayTask so the dialog cannot pop up after the result has
		// already arrived.
		if (this.displayDelayTimer != null) {
			this.displayDelayTimer.cancel();
			this.displayDelayTimer = null;
		}

		DebugTrace.logEvent(this.activity, DebugKey.RETRIEVE_LONG_URL);

		if (null != this.activity) {
			if (result) {
				// On success the dialog is hidden only for external links while a load-URL
				// listener is registered; otherwise it is left showing.
				if (BookmarkClicker.getOnLoadUrlListener() != null && linkType == Link.LinkType.EXTERNAL) {
					this.hideProgressDialog();
				}
				// Placeholder tokens are re-encoded, for example "[lang]" becomes "%5blang%5d"
				// (URLEncoder gives "%5Blang%5D", then it is lower-cased).
				this.longUrl = this.decodeUrl(this.longUrl);
				this.listener.OnRetrieveTaskCompleted(this.longUrl);
			} else {
				this.hideProgressDialog();
				this.listener.OnRetrieveTaskError(this.errorMessage);
			}
		}
	}

	/**
	 * Initializes progress dialog with cancel button.
	 */
	private void initializeProgressDialog() {
		// Skipped while a download is in progress, so the download's dialog is not replaced.
		if (this.isDownloading == false) {
			// Any existing dialog is hidden first so only this one shows; its cancel button routes
			// to cleanUp.
			ProgressDialogManager.hideProgressDialog();
			ProgressDialogManager.setProgressDialogOnCancelListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					RetrieveLongURLTask.this.cleanUp();
				}
			});
			ProgressDialogManager.showProgressDialog(
					this.activity,
					null,
					this.activity.getString(ResourceUtils.getResourceId(this.activity, "zclicker_ids_lbl_retrieve_long_url", ResourceType.STRING)),
					this.activity.getString(ResourceUtils.getResourceId(this.activity, "zclicker_ids_lbl_cancel", ResourceType.STRING))
					);
			// Marks the dialog as belonging to this retrieval, which is what hideProgressDialog
			// checks before clearing it.
			ProgressDialogManager.isDialogFromShortUrl = true;
		}
	}

	    @Override
	protected Boolean doInBackground(final String... params) {

		DebugTrace.logEventWithLabel(this.activity, DebugKey.RETRIEVE_LONG_URL,
				"Retrieve Long URL");

		this.isRunning = true;

		// Only the first attempt schedules the dialog timer; the recursive retry has isRetried set
		// and must not create a second one.
		if (this.isDownloading == false && this.isRetried == false) {
			this.displayDelayTimer = new Timer();
			this.displayDelayTimer.schedule(new DisplayDelayTask(), DISPLAY_DELAY);
		}

		// Any count other than exactly one URL fails with the cannot-open-link message.
		if (params.length != 1) {
			new StringBuilder("Invalid arguments. Expected count is ")
					.append(1)
					.append(" but actual is ")
					.append(params.length);
			setErrorMessage(this.activity, "zclicker_ids_err_msg_cannot_open_link");
			return false;
		}

		final String originalUrl = params[0];

		final URL url;
		try {
			url = new URL(originalUrl);
		} catch (final MalformedURLException e) {
			e.getLocalizedMessage();
			setErrorMessage(this.activity, "zclicker_ids_err_msg_cannot_open_link");
			return false;
		}

		URLConnection urlConnection;
		try {
			final HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
			// With redirects off, reading the Location header returns the first hop's target
			// instead of following it. When StringUtils.isValidString rejects the header, the
			// original URL is reused for the second connection.
			httpConnection.setInstanceFollowRedirects(false);
			httpConnection.setConnectTimeout(CONNECTION_TIMEOUT);
			httpConnection.setReadTimeout(CONNECTION_TIMEOUT);
			final String newLocation = httpConnection.getHeaderField("Location");
			httpConnection.disconnect();
			final URL newUrl = StringUtils.isValidString(newLocation) ? new URL(newLocation) : url;
			urlConnection = newUrl.openConnection();
		} catch (final IOException e) {
			e.getLocalizedMessage();
			setErrorMessage(this.activity, "zclicker_ids_err_msg_cannot_open_link");
			return false;
		}

		// openConnection does not contact the server, so checking connectivity here still comes
		// before any connect on the second connection.
		if (NetworkUtil.isNetworkAvailable(this.activity) == false) {
			setErrorMessage(this.activity, "zclicker_ids_err_msg_failed_to_connect_to_server");
			return false;
		}

		// The header follows USER_AGENT_FORMAT: VM name/VM version (OS name; U; Android release;
		// app name/app version), with "Unknown" standing in for a missing app name or version.
		final String defaultString = "Unknown";

		final String vendor = System.getProperty("java.vm.name");
		final String version = System.getProperty("java.vm.version");
		final String machineName = System.getProperty("os.name");
		final String releaseVersion = Build.VERSION.RELEASE;
		String appName = defaultString;
		try {
			// URL-encoding turns spaces into "+", so "My App" is sent as "My+App".
			appName = URLEncoder.encode(ResourceUtils.getShortAppName(this.activity.getApplicationContext()), "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			e.getLocalizedMessage();
		}
		String versionName = AppUtils.getAppVersion(this.activity);

		if (versionName.isEmpty()) {
			versionName = defaultString;
		}

		// The header is set only when the three system properties are present; releaseVersion is
		// not checked.
		if (null != vendor && null != version && null != machineName && null != appName && null != versionName) {
			final String userAgent = String.format(USER_AGENT_FORMAT, vendor, version, machineName, releaseVersion, appName, versionName);
			urlConnection.setRequestProperty("User-Agent", userAgent);
		}

		Timer connectionTimer = null;
		// isRunning is re-checked because the timeout task, cancelTask or cleanUp may clear it
		// from another thread.
		if (this.isRunning) {
			// This timer fires ConnectionTimeoutTask after 10000 ms regardless of the socket
			// timeouts. It is stored in this.timer so cancelTask and cleanUp can stop it.
			connectionTimer = new Timer();
			connectionTimer.schedule(new ConnectionTimeoutTask(this), CONNECTION_TIMEOUT);
			this.timer = connectionTimer;

			try {
				urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
				urlConnection.setReadTimeout(CONNECTION_TIMEOUT);
				urlConnection.connect();
			} catch (final IOException e) {
				e.getLocalizedMessage();
				setErrorMessage(this.activity, "zclicker_ids_err_msg_cannot_open_link");
				connectionTimer.cancel();
				this.timer = null;
				return false;
			}
		}

		if (this.isRunning) {
			// The response headers are read before taking getURL, so the final URL reflects the
			// completed response.
			urlConnection.getHeaderFields();
			this.longUrl = urlConnection.getURL().toString();
			connectionTimer.cancel();
			this.timer = null;

			boolean retry = isGoogleShortsEqual(this.longUrl, originalUrl)
					&& isGoogleShortenedUrl(this.longUrl);

			String location;
			// A differing Location on the second connection, during the first attempt, is taken as
			// the long URL, and retry is flipped from true to false.
			if(retry && StringUtils.isValidString(location = urlConnection.getHeaderField("Location")) && !originalUrl.equals(location) && !this.isRetried){
				this.longUrl = location;
				retry = !retry;
			}
			if (urlConnection instanceof HttpURLConnection) {
				((HttpURLConnection) urlConnection).disconnect();
			}

			// The first failure recurses once with the scheme swapped; after that, isRetried makes
			// this false, so the error branch below reports the failure.
			final boolean isValidResult = retry && !isRetried;
	        if (isValidResult) {
	            final String[] retryUrls = getOtherProtocolUrl(params[0]);

	            if (retryUrls != null) {
	                this.isRetried = true;
	                return doInBackground(retryUrls);
	            }
	            buildErrorMessage();
	            return false;
	        }
	        if (retry) {
	            buildErrorMessage();
	            return false;
	        }
	        // isFinished stops a late DisplayDelayTask from opening the dialog.
	        this.isFinished = true;
	        return true;
		}
		// Reached when isRunning was cleared before the result was read, so the timeout timer is
		// stopped and the task fails.
		if (connectionTimer != null) {
			connectionTimer.cancel();
		}
		return false;
	}

    /**
     * The generic cannot-open-link message is overwritten by the connection message whenever the
     * network is unavailable.
     */
    private void buildErrorMessage() {
    	final Activity activity = this.activity;
        setErrorMessage(activity, "zclicker_ids_err_msg_cannot_open_link");
        if (!NetworkUtil.isNetworkAvailable(activity)) {
            setErrorMessage(activity, "zclicker_ids_err_msg_failed_to_connect_to_server");
        }
    }

    private String[] getOtherProtocolUrl(final String params) {
        if (params == null) {
            return null;
        }

        String[] result = null;

        final String org = "Original: %s";
        String.format(org, params);
        String correctedUrl;
        if (params.indexOf("http://") == 0){
            // You got the http url, try with https
            correctedUrl = params.replaceFirst("http://", "https://");
        } else if (params.indexOf("https://") == 0) {
            // You got the https url, try with http
            correctedUrl = params.replaceFirst("https://", "http://");
        } else {
            // Neither an http nor an https URL.
            return result;
        }
        final String retrying = "Retrying with other protocol: %s";
        String.format(retrying, correctedUrl);
        result = new String[1];
        result[0] = correctedUrl;
        return result;
    }

    /**
     * Compares only authority plus path, so scheme, query and fragment differences are ignored; a
     * malformed URL makes the result false.
     */
    private boolean isGoogleShortsEqual(final String first, final String second) {
        boolean equal = false;
        try {
            final URL firstUrl = new URL(first);
            final URL secondUrl = new URL(second);

            final String f = firstUrl.getAuthority() + firstUrl.getPath();
            final String s = secondUrl.getAuthority() + secondUrl.getPath();
            equal = f.equals(s);
        } catch (final Exception e) {
            equal = false;
        }

        return equal;
    }

	/**
	 * Null input is returned unchanged. Each PASS_INFO token is replaced by its URL-encoded,
	 * lower-cased form, and the original string is returned if encoding throws.
	 */
	private String decodeUrl(final String str){
		if (str == null){
			return str;
		}
		String encodedCell;

		try {
			String s = str;
			for (final String cell : PASS_INFO) {
				encodedCell = URLEncoder.encode(cell, "UTF-8");
				encodedCell = encodedCell.toLowerCase(Locale.getDefault());
				s = LinkUtils.replaceString(s, cell, encodedCell);
			}
			return s;
		} catch (final UnsupportedEncodingException e) {
			e.getLocalizedMessage();
		}
		return str;
	}

	/**
	 * Task to notify timeout error
	 */
	class ConnectionTimeoutTask extends TimerTask {
		/**
		 * In the only construction shown this is the enclosing task itself, so cancelling it stops
		 * the same AsyncTask whose flags are cleared below.
		 */
		private RetrieveLongURLTask task;

		/**
		 * @param task URL retrieval task object
		 */
		public ConnectionTimeoutTask(final RetrieveLongURLTask task) {
			this.task = task;
		}

		@Override
		public void run() {
			String str = TAG;

			RetrieveLongURLTask.this.isRunning = false;
			RetrieveLongURLTask.this.isDownloading = false;
			// After cancel(true), AsyncTask runs onCancelled instead of onPostExecute, so the
			// error reported below is the only outcome the listener receives on timeout.
			this.task.cancel(true);

			// Listener and dialog work are posted to the UI thread, and only while the activity is
			// not finishing.
			if (RetrieveLongURLTask.this.activity != null && !AppUtils.isActivityContextFinishing(RetrieveLongURLTask.this.activity)) {
				RetrieveLongURLTask.this.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setErrorMessage(RetrieveLongURLTask.this.activity, "zclicker_ids_err_msg_cannot_open_link");
						hideProgressDialog();
						if (RetrieveLongURLTask.this.activity != null) {
							RetrieveLongURLTask.this.listener.OnRetrieveTaskError(RetrieveLongURLTask.this.errorMessage);
						}
					}
				});

				// The delay timer is cancelled so the dialog is not opened after the error has
				// been reported.
				if (RetrieveLongURLTask.this.displayDelayTimer != null) {
					RetrieveLongURLTask.this.displayDelayTimer.cancel();
					RetrieveLongURLTask.this.displayDelayTimer = null;
				}
			}
		}
	}

    /**
     * Hide progress dialog only if dialog is showing for asynchronous URL retrieval.
     */
    private void hideProgressDialog() {
    	// Clears the dialog only when initializeProgressDialog opened it, leaving dialogs owned by
    	// other code alone.
    	if (ProgressDialogManager.isDialogFromShortUrl == true) {
    		ProgressDialogManager.clearProgressDialogOnly();
    	}
    }

	/**
	 * Task to run after specified delay of time.
	 */
	class DisplayDelayTask extends TimerTask {
		private DisplayDelayTask() {
		}

		@Override
		public void run() {
			// Does nothing once the retrieval has stopped or succeeded, so a fast result never
			// flashes the dialog.
			if (!RetrieveLongURLTask.this.isRunning || RetrieveLongURLTask.this.isFinished) {
				return;
			}

			String str = TAG;

			if (RetrieveLongURLTask.this.activity != null && !AppUtils.isActivityContextFinishing(RetrieveLongURLTask.this.activity)) {
				// The dialog is built on the UI thread because this run method executes on the
				// Timer's thread.
				RetrieveLongURLTask.this.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						initializeProgressDialog();
					}
				});

				// Cancelling and dropping the timer after posting makes this a one-shot action.
				if (RetrieveLongURLTask.this.displayDelayTimer != null) {
					RetrieveLongURLTask.this.displayDelayTimer.cancel();
					RetrieveLongURLTask.this.displayDelayTimer = null;
				}
			}
		}
	}

	/**
	 * Determines if the url is a google shortened url
	 * @param url The url to check
	 * @return true if the url is shortened by google, false otherwise
	 */
	public static boolean isGoogleShortenedUrl(String url) {
		return url != null && (url.startsWith(HTTP_GOOGLE) || url.startsWith(HTTPS_GOOGLE));
	}

	/**
	 * Cancels any pending loading operation.
	 */
	public void cancelTask() {
		// Clearing isRunning makes doInBackground skip connecting or reading the result if it is
		// still in progress.
		this.isRunning = false;
		this.isDownloading = false;
		final Timer connectionTimer = this.timer;
		if (connectionTimer != null) {
			connectionTimer.cancel();
			this.timer = null;
		}

		if (this.displayDelayTimer != null) {
			this.displayDelayTimer.cancel();
			this.displayDelayTimer = null;
		}

		this.hideProgressDialog();

		// The listener hears of the cancellation before cancel(true), which keeps onPostExecute
		// from delivering a result afterwards.
		if (this.listener != null && this.activity != null) {
			this.listener.OnRetrieveTaskCancelled();
		}
		this.cancel(true);
	}

	/**
	 * Stops the task and notifies the listener of the cancellation.
	 */
	private void cleanUp() {
		// Called from the dialog's cancel button. Unlike cancelTask, it keeps the timer
		// references, leaves the delay timer running and does not hide the dialog.
		this.isRunning = false;
		this.isDownloading = false;
		final Timer connectionTimer = this.timer;
		if (connectionTimer != null) {
			connectionTimer.cancel();
		}

		if (this.listener != null && this.activity != null) {
			this.listener.OnRetrieveTaskCancelled();
		}
		this.cancel(true);
	}

	Activity activity;
	String longUrl;
	/**
	 * True only while the single protocol-swap attempt runs; onPostExecute resets it.
	 */
	private boolean isRetried = false;
	/**
	 * Holds the connection-timeout timer while connecting so the cancel paths can stop it.
	 */
	Timer timer = null;
	Timer displayDelayTimer = null;
	/**
	 * Written by doInBackground, cancelTask, cleanUp and the timeout task, and read by both timer
	 * tasks.
	 */
	boolean isRunning = false;
	ProgressDialog progressDialog;
	boolean isDownloading = false;
	RetrieveTaskCompletedListener listener;
	/**
	 * Set only on successful completion; DisplayDelayTask reads it.
	 */
	boolean isFinished = false;
	Link.LinkType linkType;

    /**
     * Prefixes used by isGoogleShortenedUrl to decide whether an unchanged result should trigger
     * the protocol-swap retry.
     */
    private final static String HTTP_GOOGLE = "http://goo.gl/";
    private final static String HTTPS_GOOGLE = "https://goo.gl/";
	
	/**
	 * Values for Encoding
	 */
	private static final String[] PASS_INFO = new String[] {
	"[uiid]", "[dvtk]", "[gpscapture]", "[longitude]", "[latitude]", "[accuracy]",
	"[lang]"
	};
}
