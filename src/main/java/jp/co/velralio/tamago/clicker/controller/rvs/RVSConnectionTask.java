package jp.co.velralio.tamago.clicker.controller.rvs;

import android.content.Context;
import android.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import jp.co.velralio.tamago.clicker.controller.urlscheme.UrlSchemeManager;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.app.AppLog;
import jp.co.velralio.tamago.clicker.model.Campaign;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.model.RVSInfo;

/**
 * Sends one captured JPEG image to the RVS and reports the recognized page, or the failure, to
 * its RVSConnectionTaskDelegate on the UI thread.
 * <p/>
 * The request details are read from the delegate on the UI thread before the task starts. The
 * request itself runs through RVSConnectionImpl, which reports back to this task synchronously on
 * the background thread; the response is parsed there too. After detach() the result is dropped.
 */
public class RVSConnectionTask extends AsyncTask<byte[], Void, Void> implements RVSConnectionDelegate {

    private static final String TAG = RVSConnectionTask.class.getSimpleName();

    /**
     * Device time sent with the request: local time with its UTC offset.
     */
    private static final String DEVICE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private RVSConnectionTaskDelegate delegate;

    private final Context context;

    private boolean hasNetworkConnection;
    private UUID deviceId;
    private String appName;
    private String appVersion;
    private String location;

    private Page page;
    private Exception exception;

    /**
     * @param delegate receives the result
     * @param context  context for the INI values, the error reporter and the log capture
     */
    public RVSConnectionTask(RVSConnectionTaskDelegate delegate, Context context) {
        this.delegate = delegate;
        this.context = (context != null) ? context.getApplicationContext() : null;
    }

    /**
     * Drops the delegate; a result that arrives later is not reported.
     */
    public void detach() {
        delegate = null;
    }

    @Override
    protected void onPreExecute() {
        if (delegate == null) {
            return;
        }
        hasNetworkConnection = delegate.hasNetworkConnection();
        deviceId = delegate.getDeviceUUID();
        appName = delegate.getAppName();
        appVersion = delegate.getAppVersion();
        // Also makes the delegate remember the location it stores with the page.
        location = delegate.getLocation();
    }

    @Override
    protected Void doInBackground(byte[]... images) {
        if (!hasNetworkConnection) {
            exception = new Exception(RVSConnection.EXC_NO_NETWORK_AVAILABLE);
            return null;
        }

        byte[] image = (images != null && images.length > 0) ? images[0] : null;
        String deviceTime = new SimpleDateFormat(DEVICE_TIME_FORMAT, Locale.US).format(new Date());

        if (context != null) {
            RVSErrorReporter.getInstance(context).clearInfo();
        }
        RVSRequest.setLocation(location);

        RVSConnection connection = new RVSConnectionImpl(this,
                UrlSchemeManager.getInstance().getRVSUrl(), context);
        connection.recognizeImage(image, deviceId, appName, appVersion, deviceTime);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (delegate == null) {
            return;
        }
        if (page != null) {
            delegate.handleSuccess(page);
        } else {
            delegate.handleException(exception != null ? exception
                    : new Exception(RVSConnection.EXC_SERVER_ERROR));
        }
    }

    /**
     * Parses the response into a page, attaching the RVS info and the campaign from the response
     * headers. The header campaign carries the campaign id and the client; the campaign name comes
     * from the response body when it has one.
     */
    @Override
    public void connectionDidSucceed(Object response, Campaign campaign, RVSInfo rvs) {
        try {
            RVSResponseParser parser = new RVSResponseParserJsonImpl();
            Page p = parser.parsePage(response);
            if (p == null) {
                throw new Exception("Error parsing RVS response: page");
            }
            p.setRvsInfo(rvs);

            if (campaign != null) {
                Campaign bodyCampaign = p.getCampaign();
                if (bodyCampaign != null && StringUtils.isValidString(bodyCampaign.getCampaignName())) {
                    campaign.setCampaignName(bodyCampaign.getCampaignName());
                }
                p.setCampaign(campaign);
            }
            page = p;
        } catch (Exception e) {
            AppLog.getInstance().log("RVS", "Cannot parse response: %s", e.getMessage());
            page = null;
            exception = new Exception(RVSConnection.EXC_INVALID_RVS_RESPONSE);
        }
    }

    @Override
    public void connectionDidFail(Exception nsError) {
        AppLog.getInstance().log("RVS", "Recognition failed: %s", nsError.getMessage());
        page = null;
        exception = nsError;
    }
}
