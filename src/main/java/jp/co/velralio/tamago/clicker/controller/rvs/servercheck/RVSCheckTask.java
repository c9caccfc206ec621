/*
 * Runs one server check in the background and reports a status and the server's push flag to a
 * listener. onPreExecute signals the start; doInBackground runs a cleanup and pauses. It then
 * passes the check outright when there is no context or network, or sends a GET and maps a 200
 * reply to RVS_OK plus the parsed push flag. A 10-second timer runs beside the request; if it
 * fires, it aborts the request, cancels the task and reports RVS_NG itself, while onPostExecute
 * reports normal results and disarms the timer.
 */
package jp.co.velralio.tamago.clicker.controller.rvs.servercheck;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.push.NotificationsConstants;
import jp.co.velralio.tamago.clicker.controller.rvs.servercheck.RVSCheckManager.RVSCheckStatus;
import jp.co.velralio.tamago.clicker.controller.util.NetworkUtil;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.debug.DebugTrace;
import jp.co.velralio.tamago.clicker.sdk.NotificationsManager;

import lib.ch.boye.httpclientandroidlib.HttpResponse;
import lib.ch.boye.httpclientandroidlib.HttpStatus;
import lib.ch.boye.httpclientandroidlib.client.ClientProtocolException;
import lib.ch.boye.httpclientandroidlib.client.HttpClient;
import lib.ch.boye.httpclientandroidlib.client.ResponseHandler;
import lib.ch.boye.httpclientandroidlib.client.methods.HttpGet;
import lib.ch.boye.httpclientandroidlib.conn.ConnectTimeoutException;
import lib.ch.boye.httpclientandroidlib.impl.client.BasicResponseHandler;
import lib.ch.boye.httpclientandroidlib.params.BasicHttpParams;
import lib.ch.boye.httpclientandroidlib.params.HttpConnectionParams;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RVSCheckTask extends AsyncTask<Void, Void, Pair<RVSCheckStatus, Boolean>> {

	private static final String TAG = "RVSCheckTask";
	
	public interface RVSCheckTaskListener {
		public void onStartRVSCheck();
		public void onEndRVSCheck(RVSCheckStatus status, boolean isPushEnabled);
	}
	
	private static final String MODULE_ID_HEADER_KEY = "Clicker-ModuleID";
		
	/**
	 * Weak references let the context and listener be collected while the request runs, so get()
	 * can return null.
	 */
	WeakReference<Context> context;
	WeakReference<RVSCheckTaskListener> listener;
	String url;
	String moduleId;
	boolean isPushEnabled;
	Timer timeoutTimer;
	
	public RVSCheckTask(Context ctx, RVSCheckTaskListener list, boolean isPushEnabled, String moduleId, String cpServerUrl) {
		this.context = new WeakReference<Context>(ctx);
		this.listener = new WeakReference<RVSCheckTaskListener>(list);
		this.isPushEnabled = isPushEnabled;
		this.moduleId = moduleId;
		this.url = cpServerUrl;
	}

	/**
	 * Caps the whole check at 10 s; the connection and socket timeouts below each bound only one
	 * phase, so together they could allow longer.
	 */
	private void setupTaskTimeout(final HttpGet request) {

		timeoutTimer = new Timer();
		timeoutTimer.schedule(
				new TimerTask() {
					@Override
					public void run() {
						// Runs on the Timer's own thread, so the listener is called off the UI
						// thread; cancel(true) makes AsyncTask skip onPostExecute, leaving this as
						// the only report.
						timeoutTimer.cancel();
						request.abort();
						RVSCheckTask.this.cancel(true);

						RVSCheckTaskListener callback = RVSCheckTask.this.listener != null
								? RVSCheckTask.this.listener.get() : null;
						if (callback != null) {
							callback.onEndRVSCheck(RVSCheckStatus.RVS_NG, false);
						}
					}
				},
				10000L);
	}	

	@Override
	protected Pair<RVSCheckStatus, Boolean> doInBackground(Void... params) {

		RVSCheckStatus servercheckStatus = RVSCheckStatus.RVS_NG;
		
		BookmarkClicker.performCleanup();
		
		// Wait briefly after the cleanup before continuing
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.getLocalizedMessage();
		}

		boolean isServerPushEnabled = false;
		Pair<RVSCheckStatus, Boolean> pairResult;
		// Without a context or network the check counts as passed, with push reported off, and no
		// request is made.
		if (context.get() == null || !NetworkUtil.isNetworkAvailable(context.get())) {
			servercheckStatus = RVSCheckStatus.RVS_OK;
			pairResult = new Pair<RVSCheckStatus, Boolean>(servercheckStatus, isServerPushEnabled);
			return pairResult;
		}		
		
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000); 
		HttpConnectionParams.setSoTimeout(httpParams, 10000); 		
		DebugTrace.configureHttpParams(httpParams);		

		HttpClient httpClient = NetworkUtil.createHttpClient(httpParams);
		
		HttpGet httpGet = new HttpGet(url);
		if (isPushEnabled) {
			httpGet.setHeader(MODULE_ID_HEADER_KEY, moduleId);
		}
	
		HttpResponse response;
		try {
			setupTaskTimeout(httpGet);
			response = httpClient.execute(httpGet);
			
            // Only a 200 counts as RVS_OK; any other status leaves RVS_NG with push false.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            	servercheckStatus = RVSCheckStatus.RVS_OK;
            	isServerPushEnabled = isCpServerPushEnabled(response);
            	// Push is initialized only when the caller wants it and the server's reply enables
            	// it.
            	if (isPushEnabled) {
            		if (isServerPushEnabled){
            			NotificationsManager.sharedInstance().initializeGrowthPush();
            		}
            	}
            }
            
		} catch (ClientProtocolException e) {
			e.getLocalizedMessage();
			servercheckStatus = RVSCheckStatus.RVS_NG;
		} catch (ConnectTimeoutException e) {
			e.getLocalizedMessage();
			servercheckStatus = RVSCheckStatus.RVS_NG;
	    } catch (IOException e) {
			// ConnectTimeoutException and ClientProtocolException are IOException subclasses, so
			// they must be caught first; all three give RVS_NG.
			e.getLocalizedMessage();
			servercheckStatus = RVSCheckStatus.RVS_NG;
	    }
		
		pairResult = new Pair<RVSCheckStatus, Boolean>(servercheckStatus, isServerPushEnabled);
		return pairResult;
	}
	
  /**
   * Returns true only when the body's top-level JSON object has an integer PushNotification equal
   * to NotificationsConstants.CP_SERVER_PUSH_ENABLED; an empty body, a non-object value, a missing
   * key or a read failure gives false.
   */
  protected boolean isCpServerPushEnabled(HttpResponse response) {

	if (response == null) {
		return false;
	}
	
	try {
		ResponseHandler<String> handler = new BasicResponseHandler();
		// BasicResponseHandler consumes the entity, so the body can be read only once; it throws
		// for statuses of 300 or above, which the caller's 200 check rules out.
		String body = handler.handleResponse(response);

		if (StringUtils.isValidString(body)) {    	
			JSONTokener jsonTokener = new JSONTokener(body);
			JSONObject responseJson = (JSONObject) jsonTokener.nextValue();
			int pushEnabledStatus = responseJson.getInt("PushNotification");
			return (pushEnabledStatus == NotificationsConstants.CP_SERVER_PUSH_ENABLED);
		} else {
			return false;
		}
	} catch (ClientProtocolException e) {
		return false;
	} catch (JSONException e) {
		return false;
	} catch (IOException e) {
		return false;
	} catch (IllegalStateException e) {
		return false;
	} catch (ClassCastException e) {
		return false;
	}
  }

	@Override
	protected void onPostExecute(Pair<RVSCheckStatus, Boolean> result) {
		
		super.onPostExecute(result);
		
		RVSCheckTaskListener callback = listener.get();
		// When the timer cancelled the task, the listener already received RVS_NG, so returning
		// here avoids a second report.
		if (isCancelled() || (callback == null) || (listener == null)) {
			return;
		}

		new StringBuilder("RVS Check status: ").append(result.first).append(" Push enabled: ").append(result.second);
		callback.onEndRVSCheck(result.first, result.second);
		// Disarming after a normal report keeps the timer from sending a late RVS_NG.
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
	}

	@Override
    protected void onPreExecute() {
		super.onPreExecute();
		
		// Runs on the UI thread before doInBackground, so the start is signalled before any
		// network work.
		RVSCheckTaskListener callback = listener.get();
		if (callback != null) {
			callback.onStartRVSCheck();
		}
	}
}
