package jp.co.velralio.tamago.clicker.controller.rvs;

import android.content.Context;

import java.util.Map;
import java.util.UUID;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.app.AppLog;
import jp.co.velralio.tamago.clicker.sdk.ini.INIParser;

import lib.ch.boye.httpclientandroidlib.client.methods.HttpPost;

/**
 * Builds the POST request of an RVS recognition with the product headers (see RVSRequestHeader).
 */
public class RVSRequest {

    /**
     * Capture location of the next request, as given by RVSConnectionTask.
     */
    private static volatile String sLocation = "";

    private RVSRequest() {
    }

    /**
     * Sets the capture location sent with the next requests.
     *
     * @param location "latitude,longitude,accuracy", or an empty string or null when unknown
     */
    public static void setLocation(String location) {
        sLocation = location;
    }

    /**
     * Creates the POST request for the given URL. The body is set by the caller.
     * <p/>
     * Headers with no value (e.g. no INI DBType or no location) are left out.
     *
     * @param context    context for the INI values
     * @param requestUrl the RVS search URL
     * @param deviceTime the device time of the request
     * @return the request
     */
    public static HttpPost generatePostRequest(Context context, String requestUrl, String deviceTime) {
        HttpPost httpPost = new HttpPost(requestUrl);

        Map<String, String> ini = INIParser.getInstance().getContents(context,
                new String[]{INIParser.INI_DB_TYPE, INIParser.INI_MODULE_ID});
        String dbType = (ini != null) ? ini.get(INIParser.INI_DB_TYPE) : null;
        String moduleId = (ini != null) ? ini.get(INIParser.INI_MODULE_ID) : null;

        if (StringUtils.isValidString(dbType)) {
            setHeader(httpPost, RVSRequestHeader.DBTYPE, dbType);
            // The caller overwrites this with REF when the URL scheme changed the server.
            RVSErrorReporter.getInstance(context).putInfo(RVSErrorReportInfo.DB_TYPE, dbType);
        }
        if (StringUtils.isValidString(moduleId)) {
            setHeader(httpPost, RVSRequestHeader.MODULE_ID, moduleId);
        }

        UUID deviceId = BookmarkClicker.getDeviceUUID();
        if (deviceId != null) {
            setHeader(httpPost, RVSRequestHeader.DEVICE_ID, deviceId.toString());
        }
        if (StringUtils.isValidString(deviceTime)) {
            setHeader(httpPost, RVSRequestHeader.DEVICE_TIME, deviceTime);
        }

        String location = sLocation;
        if (StringUtils.isValidString(location)) {
            setHeader(httpPost, RVSRequestHeader.LOCATION, location);
        }

        return httpPost;
    }

    private static void setHeader(HttpPost httpPost, RVSRequestHeader header, String value) {
        httpPost.setHeader(header.toString(), value);
        AppLog.getInstance().log("RVS", "%s: %s", header.toString(), value);
    }
}
