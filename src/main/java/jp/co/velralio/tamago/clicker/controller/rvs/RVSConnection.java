/*
 * Defines the base for connections that send a query image to an RVS server and report the outcome
 * to a delegate. It keeps the delegate behind a weak reference, plus the server URL and an Android
 * context, all set in the constructor. Subclasses supply three recognizeImage overloads that
 * narrow from image only, to image plus device and app details, to a fully resolved server and
 * database. It also holds the exception messages, response header names and error-code strings
 * that the implementation uses.
 */
package jp.co.velralio.tamago.clicker.controller.rvs;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * This guarantees
 * that an implementation of a RVSConnection must have a RVSConnectionDelegate set
 * on the instance before any open/send/cancel messages are received.
 */
public abstract class RVSConnection {

	public static final String EXC_INVALID_CONNECTION_DETAILS = "invalid connection details";
	public static final String EXC_INVALID_QUERY_IMAGE = "invalid query image";
	public static final String EXC_INVALID_RVS_RESPONSE = "invalid response from rvs server";
	public static final String EXC_SERVER_ERROR = "server error";
	public static final String EXC_UUID_ERROR = "no uuid found";
	public static final String EXC_NO_NETWORK_AVAILABLE = "no network available";
	
	public static final String RVS_RES_CLIENT_ID        = "X-ClientId";

	public static final String RVS_RES_CAMPAIGN_ID      = "X-CampaignId";
	public static final String RVS_SDK_ERROR_KEY        = "errcode";
	/**
	 * These are compared against the errcode in a 403 response body, and each maps to one of the
	 * EXC_SDK messages below.
	 */
	public static final String RVS_SDK_ERROR_EXPIRED_VALUE = "2002051004";
	public static final String RVS_SDK_ERROR_VERSION_VALUE = "2002051003";
	public static final String RVS_SDK_ERROR_APPNAME_INCORRECT        = "2002051005";
	
	public static final String EXC_SDK_EXPIRED_ERROR     = "clickersdk is expired";
	public static final String EXC_SDK_VERSION_OUT_OF_RANGE_ERROR    = "clickersdk is out of range";
	public static final String EXC_SDK_APPNAME_INCORRECT_ERROR    = "incorrect application name";
	
	
	/**
	 * Held weakly, so the delegate can be collected while a request runs; callers re-read get()
	 * and skip the callback when it returns null.
	 */
	protected WeakReference<RVSConnectionDelegate> delegateRef;
	
	/**
	 * RVSサーバのURL
	 */
	protected String url;
	
	/**
	 * コンテキスト
	 */
	protected Context context;

	public RVSConnection(RVSConnectionDelegate delegate,String url,Context context) {
		this.delegateRef = new WeakReference<RVSConnectionDelegate>(delegate);
		this.url = url;
		this.context =context;
	}
	
    public abstract boolean recognizeImage(final byte[] sourceImage);
    
    public abstract boolean recognizeImage(final byte[] sourceImage,final UUID deviceId,final String clickerAppName,final String clickerAppVersion,final String deviceTime);
    
    public abstract boolean recognizeImage(final byte[] sourceImage,final String apiServer, final String databaseID, final String databaseType, final UUID deviceId, final String coclickerAppName, final String clickerAppVersion, final String deviceTime);

}
