package jp.co.velralio.tamago.clicker.controller.rvs;

import java.util.UUID;

import jp.co.velralio.tamago.clicker.model.Page;

/**
 * Receives the outcome of an RVSConnectionTask and supplies the request details it needs. All
 * methods are called on the UI thread.
 */
public interface RVSConnectionTaskDelegate {

    /**
     * @return the capture location as "latitude,longitude,accuracy", or an empty string
     */
    String getLocation();

    /**
     * Called with the recognized page.
     *
     * @param p the page parsed from the RVS response
     */
    void handleSuccess(Page p);

    /**
     * Called when the recognition failed.
     *
     * @param e exception whose message is one of the EXC_* constants of RVSConnection
     */
    void handleException(Exception e);

    /**
     * @return true if a network connection is available
     */
    boolean hasNetworkConnection();

    /**
     * @return the host application version sent in the User-Agent
     */
    String getAppVersion();

    /**
     * @return the device UUID, or null when none is available
     */
    UUID getDeviceUUID();

    /**
     * @return the URL-encoded short application name sent in the User-Agent
     */
    String getAppName();
}
