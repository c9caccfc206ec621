package jp.co.velralio.tamago.clicker.controller.rvs;

import jp.co.velralio.tamago.clicker.model.DisableOption;
import jp.co.velralio.tamago.clicker.model.Hotspot;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.NearInfo;
import jp.co.velralio.tamago.clicker.model.Page;

/**
 * Turns an RVS response into model objects. A required field that is missing or invalid makes
 * the parse methods throw.
 */
public interface RVSResponseParser {

    /**
     * @param data one entry of a "disable" array
     * @return the disable option, or null when data is not of the expected kind
     */
    DisableOption parseDisableOption(Object data) throws Exception;

    /**
     * @param pageId id of the page the hotspot belongs to
     * @param data   one entry of the "hotspots" array
     * @return the hotspot with its links, or null when data is not of the expected kind
     */
    Hotspot parseHotspot(int pageId, Object data) throws Exception;

    /**
     * @param pageId    id of the page the link belongs to
     * @param hotSpotId id of the hotspot the link belongs to
     * @param data      one entry of a "links" array
     * @return the link, or null when data is not of the expected kind
     */
    Link parseLink(int pageId, int hotSpotId, Object data) throws Exception;

    /**
     * @param data the "nearInfo" object of a link
     * @return the near info, or null when data is not of the expected kind
     */
    NearInfo parseNearInfo(Object data);

    /**
     * @param data the whole RVS response
     * @return the page with its hotspots, links and thumbnail
     */
    Page parsePage(Object data) throws Exception;

    /**
     * @param data the "thumbnail" object of the response
     * @return the decoded thumbnail image
     */
    byte[] parseThumbnail(Object data) throws Exception;
}
