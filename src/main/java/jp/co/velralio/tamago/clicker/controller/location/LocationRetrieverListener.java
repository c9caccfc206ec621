package jp.co.velralio.tamago.clicker.controller.location;

import android.location.Location;

/**
 * Callbacks from LocationRetriever. locationRetrieved can fire several times per run, then
 * retrieverStopped when the run ends.
 */
public interface LocationRetrieverListener {
    /**
     * Retrieved:
     *
     * @param location the proper location
     */
    void locationRetrieved(Location location);


    /**
     * States that the retriever is stopped.
     */
    void retrieverStopped();
}
