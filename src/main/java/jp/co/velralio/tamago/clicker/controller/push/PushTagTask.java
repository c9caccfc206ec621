/*
 * Sends one custom tag name and value for this device's push client to the GrowthPush tag endpoint
 * as a URL-encoded form POST on a background thread, then reports the outcome to a listener on the
 * main thread. doInBackground calls setTag, which takes the application and client ids from
 * ClientV4 and the credential from shared preferences. Only an HTTP 200 response counts as
 * success. cancelTask sets a flag, disconnects any open connection and cancels the task, and the
 * listener then hears of it through onCancelled or onPostExecute.
 */
package jp.co.velralio.tamago.clicker.controller.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.growthbeat.http.BaseHttpClient;
import com.growthpush.model.ClientV4;
import com.growthpush.model.Tag;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;

public class PushTagTask extends AsyncTask<Object, Object, Boolean> {

	private static final String UTF8_ENCODING = "UTF-8";
	private static String TAG = PushTagTask.class.getSimpleName();

	private Context context;
	private PushTagTaskCompletedListener listener;

	private String tag;
	private String value;
	private int index;
	/**
	 * When true, setTag skips the request and returns false, so the listener always receives
	 * onTaskError.
	 */
	private boolean shouldDirectToError;

	/**
	 * Volatile because setTag assigns it on the worker thread while cancelTask reads it from the
	 * calling thread to disconnect.
	 */
	private volatile HttpURLConnection connection;

	/**
	 * Checked in onPostExecute before the result, so a task flagged here reports an error even if
	 * its request returned 200.
	 */
	private boolean cancelled = false;

	public PushTagTask(Context context, PushTagTaskCompletedListener listener, String tag, String value, int index, boolean shouldDirectToError) {
		super();
		this.context = context;
		this.listener = listener;
		this.tag = tag;
		this.value = value;
		this.index = index;
		this.shouldDirectToError = shouldDirectToError;
	}

	private boolean setTag(String name, String value) {

		boolean retVal = false;
		ClientV4 client = null;
		String appID = null;
		String clientId = null;
		String notificationSecret = null;
		URL url = null;
		OutputStream output = null;

		// A null context, an invalid name or value, or shouldDirectToError all make the method
		// return false without opening a connection.
		if (context != null && StringUtils.isValidString(name) && StringUtils.isValidString(value) && !shouldDirectToError) {

			// Retrieve setting values
			SharedPreferences settings = SharedPreferencesUtils.getSharedPref(context);

			// Lookup appId and clientId from growthpush json
			try {
				// If loading the client throws any of the three caught exceptions, the method
				// returns false before any request, and onPostExecute reports an error.
				client = ClientV4.load();
				appID = client.getApplicationId();
				clientId = client.getId();
			} catch (IllegalArgumentException e) {
				return false;
			} catch (IllegalStateException e) {
				return false;
			} catch (NullPointerException e) {
				return false;
			}

			// Without a stored secret, the fallback string is sent as the credential.
			notificationSecret = settings.getString("pref_notifications_secret_key", "invalid_secret_key");


			try {
				// Open connection to GrowthPush
				url = new URL("https://api.growthpush.com/4/tag_clients");
				connection = (HttpURLConnection) url.openConnection();

				// Prepare data
				String parameter = "credentialId=" + notificationSecret + "&applicationId=" + appID + "&clientId=" + clientId + "&type=" + Tag.TagType.custom.toString() + "&name=" + URLEncoder.encode(name, UTF8_ENCODING) + "&value=" + URLEncoder.encode(value, UTF8_ENCODING);
				// The form is turned into bytes before the connection is set up, so that the byte
				// count can be sent as Content-Length.
				byte[] parameterData = parameter.getBytes(UTF8_ENCODING);

				try {
					// Set data in form
					connection.setRequestMethod(String.valueOf(BaseHttpClient.RequestMethod.POST));
					connection.setRequestProperty("Content-Length", String.valueOf(parameterData.length));
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					connection.setRequestProperty("Accept", "application/json");
					connection.setConnectTimeout(NotificationsConstants.NOTIFICATION_REST_API_TIMEOUT);
					connection.setReadTimeout(NotificationsConstants.NOTIFICATION_REST_API_TIMEOUT);
					connection.setDoOutput(true);
					connection.setChunkedStreamingMode(0);

					try {
						// Send data
						output = connection.getOutputStream();
						output.write(parameterData);

						// Check the response
						int responseCode = connection.getResponseCode();
						// Any other status, including other 2xx codes, leaves retVal false.
						if (responseCode == HttpURLConnection.HTTP_OK) {
							retVal = true;
						}

						connection.disconnect();

					} catch (IOException e) {
						connection.disconnect();
					}

				} catch (ProtocolException e) {
					connection.disconnect();
				}

			} catch (MalformedURLException e) {
				// Report failure
			} catch (UnsupportedEncodingException e) {
				connection.disconnect();
			} catch (IOException e) {
				// Report failure
			}
		}

		// False on every path except a completed request that received status 200.
		return retVal;
	}
	
	/**
	 * Disconnecting first can make a write or response read in progress in setTag fail, which ends
	 * in an IOException branch, while cancel(true) also interrupts the worker thread.
	 */
	public void cancelTask(){
		cancelled = true;
		if (connection != null) {
			connection.disconnect();
		}
		cancel(true);
	}

	@Override
	protected Boolean doInBackground(Object... params) {

		return setTag(this.tag, this.value);
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Returns the value sent, which the listener receives as pushOptionId; getPushTagId returns
	 * the tag name.
	 */
	public String getPushOptionId() {
		return value;
	}

	public String getPushTagId() {
		return tag;
	}

	@Override
	protected void onCancelled(Boolean result) {
		super.onCancelled(result);

		Log.d("PushTagTask", "Sending of Push Tag cancelled [" + tag + " : "+ value + "]");
		if (listener != null) {
			listener.onTaskError(tag, value, index);
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		if (listener != null) {
			if (cancelled) {
				Log.d("PushTagTask", "Sending of Push Tag cancelled [" + tag + " : "+ value + "]");
				listener.onTaskError(tag, value, index);
			} else {
				if (result) {
					Log.d("PushTagTask", "Sending of Push Tag succeeded [" + tag + " : "+ value + "]");
					listener.onTaskCompleted(tag, value, index);
				} else{
					Log.d("PushTagTask", "Sending of Push Tag failed [" + tag + " : "+ value + "]");
					listener.onTaskError(tag, value, index);
				}				
			}
			
		}
	}

	public void setListener(PushTagTaskCompletedListener listener) {
		this.listener = listener;
	}

	/**
	 * Both callbacks receive the tag, value and index given to the constructor unchanged, so a
	 * caller can match results to requests.
	 */
	public interface PushTagTaskCompletedListener {
		void onTaskCompleted(String pushTagId, String pushOptionId, int index);
		void onTaskError(String pushTagId, String pushOptionId, int index);
	}

}
