/*
 * Turns JSON objects from an RVS server response into model objects: a Page holding Hotspots, each
 * Hotspot holding Links, and each Link optionally carrying DisableOptions and a NearInfo.
 * parsePage drives the descent by calling parseHotspot for every entry of "hotspots". parseHotspot
 * calls parseLink for every entry of "links", and parseLink in turn calls parseDisableOption and
 * parseNearInfo; parsePage also checks the thumbnail through parseThumbnail. Required fields are
 * read with the OrThrow helpers, which fail with an Exception naming the key, while optional
 * fields fall back to defaults. A child that fails to parse is usually dropped rather than failing
 * its parent, but a Hotspot with no parsed Link or a Page with no parsed Hotspot throws.
 */
package jp.co.velralio.tamago.clicker.controller.rvs;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.controller.util.image.ImageUtils;
import jp.co.velralio.tamago.clicker.model.Campaign;
import jp.co.velralio.tamago.clicker.model.DisableOption;
import jp.co.velralio.tamago.clicker.model.Hotspot;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.NearInfo;
import jp.co.velralio.tamago.clicker.model.Page;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * parseDisableOption, parseHotspot, parseLink, parseNearInfo and parsePage return null for any
 * input that is not a JSONObject, so callers must check for null as well as catch exceptions.
 */
public class RVSResponseParserJsonImpl implements RVSResponseParser {

    private static final String TAG = RVSResponseParserJsonImpl.class.getSimpleName();

    /**
     * A trimmed value equal to this literal text is treated like a missing one, so the string
     * "null" never reaches the models.
     */
    private static final String NULL_STR = "null";

    /**
     * A missing key or a non-boolean value yields true, not false; parsePage relies on this
     * default for "history".
     */
    private boolean getBooleanResponse(JSONObject json, String key) {
        boolean result = true;
        try {
            result = json.getBoolean(key);
        } catch (JSONException e) {
            e.getLocalizedMessage();
        }
        return result;
    }

    /**
     * Reads the value as trimmed text and parses it. Any failure, including a missing key or text
     * that is not a number, returns 0.
     */
    private double getDoubleResponse(JSONObject json, String key) {
        double result = 0;
        try {
            result = Double.valueOf(getStringResponseOrThrow(json, key));
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
        return result;
    }

    /**
     * Parses the same way as getDoubleResponse, but any failure becomes an Exception whose message
     * names the key. For example, a missing "LEFT" gives "Error parsing RVS response: LEFT".
     */
    private double getDoubleResponseOrThrow(JSONObject json, String key) throws Exception {
        double result = 0;
        try {
            result = Double.valueOf(getStringResponseOrThrow(json, key));
        } catch (Exception e) {
            e.getLocalizedMessage();
            throw new Exception("Error parsing RVS response: " + key);
        }
        return result;
    }

    /**
     * Only a missing key is wrapped into the key-naming Exception. Text that is not a whole
     * number, such as "2.5", lets the NumberFormatException from Integer.valueOf propagate
     * unchanged.
     */
    private int getIntResponseOrThrow(JSONObject json, String key) throws Exception {
        int result = 0;
        try {
            result = Integer.valueOf(getStringResponseOrThrow(json, key));
        } catch (JSONException e) {
            e.getLocalizedMessage();
            throw new Exception("Error parsing RVS response: " + key);
        }
        return result;
    }

    /**
     * Trims the value and replaces empty text or the literal "null" with CONST_UNSET_STRING. A
     * missing key returns the same constant, so callers cannot tell a missing value from a blank
     * one.
     */
    private String getStringResponse(JSONObject json, String key) {
        String result = AppConstants.CONST_UNSET_STRING;
        try {
            result = json.getString(key).trim();
            if (!isValidString(result)) {
                result = AppConstants.CONST_UNSET_STRING;
            }

        } catch (JSONException e) {
            e.getLocalizedMessage();
        }
        return result;
    }

    /**
     * Differs from getStringResponse only for a missing key, which throws. A value that is present
     * but blank or "null" still returns CONST_UNSET_STRING without throwing.
     */
    private String getStringResponseOrThrow(JSONObject json, String key) throws Exception {
        String result = AppConstants.CONST_UNSET_STRING;
        try {
            result = json.getString(key).trim();
            if (!isValidString(result)) {
                result = AppConstants.CONST_UNSET_STRING;
            }
        } catch (JSONException e) {
            e.getLocalizedMessage();
            throw new Exception("Error parsing RVS response: " + key);
        }
        return result;
    }

    /**
     * Accepts indexes from 0 up to two below the enum size, so the last RVSLinkType constant can
     * never be chosen by index. With five constants, for example, 0 to 3 pass and 4 does not.
     */
    private boolean isValidLinkRange(int type) {
        return type >= 0 && type < (RVSConstants.RVSLinkType.values().length - 1);
    }

    private boolean isValidString(String key) {
        return key != null
                && !key.isEmpty()
                && !key.equals(NULL_STR);
    }

    /**
     * Requires a usable "type" and treats "option" as optional. The reference comparison with
     * CONST_UNSET_STRING matches because getStringResponse returns that same constant for a
     * missing, blank or "null" value.
     */
    @Override
    public DisableOption parseDisableOption(Object data) throws Exception {

        DisableOption disableOption = null;

        if (data instanceof JSONObject) {
            JSONObject obj = (JSONObject) data;

            String option = getStringResponse(obj, "option");
            String type = getStringResponse(obj, "type");

            if (type == null || type == AppConstants.CONST_UNSET_STRING) {
                throw new Exception("Error parsing RVS response: type");
            }
            disableOption = new DisableOption(type, option, null);
        }
        return disableOption;
    }

    /**
     * Reads "errcode" with the optional-string rules, so a missing or blank code comes back as
     * CONST_UNSET_STRING.
     */
    public String parseErrCode(JSONObject json) {
        return getStringResponse(json, "errcode");
    }

    /**
     * pageId is stored on the Hotspot and forwarded to parseLink.
     */
    @Override
    public Hotspot parseHotspot(int pageId, Object data) throws Exception {

        Hotspot hotspot = null;

        if (data instanceof JSONObject) {
            JSONObject obj = (JSONObject) data;

            // id is mandatory and must be an integer string; it also becomes the hotspot id on
            // each Link.
            int id = getIntResponseOrThrow(obj, "id");
            // Edges arrive as decimals and are truncated toward zero by the cast, so 12.9 becomes
            // 12 and -0.5 becomes 0.
            int left = (int) getDoubleResponseOrThrow(obj, "LEFT");
            int right = (int) getDoubleResponseOrThrow(obj, "RIGHT");
            int top = (int) getDoubleResponseOrThrow(obj, "TOP");
            int bottom = (int) getDoubleResponseOrThrow(obj, "BOTTOM");
            // Rect takes left, top, right, bottom, which is not the order in which the edges are
            // read.
            Rect coords = new Rect(left, top, right, bottom);

            List<Link> links = null;
            try {
                // Creating the list before reading the array lets the empty check below cover both
                // a missing "links" key and an array whose entries all fail.
                links = new ArrayList<Link>();
                JSONArray linkArray = obj.getJSONArray("links");
                for (int i = 0; i < linkArray.length(); i++) {
                    // An element that is not an object throws JSONException, which ends the loop
                    // at the outer catch; links parsed before that element are kept.
                    JSONObject linkObj = linkArray.getJSONObject(i);
                    try {
                        // A single bad link is dropped, so one malformed entry does not discard
                        // the whole hotspot.
                        links.add(parseLink(pageId, id, linkObj));
                    } catch (Exception e) {
                        e.getLocalizedMessage();
                    }
                }
            } catch (JSONException e) {
                e.getLocalizedMessage();
            }

            // A hotspot must end up with at least one link; otherwise this throws, and parsePage
            // then drops the hotspot.
            if (links == null || links.isEmpty()) {
                throw new Exception("Error parsing RVS response: links");
            }

            // The remaining fields are optional and default to CONST_UNSET_STRING.
            String mapBottomTitle = getStringResponse(obj, "map_bottomTitle");
            String mapLat = getStringResponse(obj, "map_lat");
            String mapLong = getStringResponse(obj, "map_long");
            String mapTopTitle = getStringResponse(obj, "map_topTitle");
            String title = getStringResponse(obj, "title");
            String type = getStringResponse(obj, "type");
            String url = getStringResponse(obj, "url");

            hotspot = new Hotspot(id, coords, links, pageId, mapBottomTitle, mapLat, mapLong,
                    mapTopTitle,
                    title, type, url);
        }
        return hotspot;
    }

    /**
     * DESC and TYPE are mandatory, while URL, ID, disable and nearInfo are optional. The Link is
     * always built with id -1.
     */
    @Override
    public Link parseLink(int pageId, int hotSpotId, Object data) throws Exception {

        Link link = null;

        if (data instanceof JSONObject) {
            JSONObject obj = (JSONObject) data;

            String desc = getStringResponseOrThrow(obj, "DESC");
            if (desc == null) {
                throw new Exception("Error parsing RVS response: DESC");
            }

            String url = getStringResponse(obj, "URL");
            if (url == null) {
                url = " ";
            }

            String linkId = getStringResponse(obj, "ID");

            // TYPE indexes into RVSLinkType. Any value outside isValidLinkRange, whether negative
            // or too large, falls back to RVS_OTHER instead of failing.
            int typeInt = getIntResponseOrThrow(obj, "TYPE");

            RVSConstants.RVSLinkType[] types = RVSConstants.RVSLinkType.values();
            RVSConstants.RVSLinkType type = RVSConstants.RVSLinkType.RVS_OTHER;

            if (isValidLinkRange(typeInt)) {
                type = types[typeInt];
            }

            List<DisableOption> disableOption = null;
            try {

                // "disable" has three outcomes. A missing key leaves null, and an empty array
                // becomes a single "(none)" placeholder option. An array whose entries all fail or
                // are not objects also ends as null.
                JSONArray options = obj.getJSONArray("disable");
                disableOption = new ArrayList<DisableOption>();
                for (int i = 0; i < options.length(); i++) {
                    try {
                        // parseDisableOption returns null for entries that are not JSONObjects,
                        // and those are skipped. Entries without a type throw, and they are
                        // skipped as well.
                        DisableOption opt = parseDisableOption(options.get(i));
                        if (opt != null) {
                            disableOption.add(opt);
                        }
                    } catch (Exception e) {
                        e.getLocalizedMessage();
                    }
                }

                if (options.length() == 0) {
                    disableOption = new ArrayList<DisableOption>();
                    disableOption.add(new DisableOption("(none)", null, null));
                } else if (disableOption.isEmpty()) {
                    disableOption = null;
                }

            } catch (JSONException e) {
                e.getLocalizedMessage();
            }

            NearInfo nearInfo = null;

            try {
                // A missing or non-object "nearInfo" throws JSONException here and leaves nearInfo
                // null.
                JSONObject nearInfoObject = obj.getJSONObject("nearInfo");
                nearInfo = parseNearInfo(nearInfoObject);
            } catch (JSONException e) {
                e.getLocalizedMessage();
            }

            link = new Link(-1, desc, type, url, hotSpotId, linkId, disableOption, nearInfo);
        }
        return link;
    }

    @Override
    public NearInfo parseNearInfo(Object data) {

        NearInfo nearInfo = null;

        if (data instanceof JSONObject) {
            JSONObject obj = (JSONObject) data;

            // a key counts as present even when its value cannot be parsed
            boolean checkLatitude = false;
            boolean checkLongtitude = false;
            boolean checkRadius = false;
            double latitude = AppConstants.DEFAULT_NEARINFO_UNSET_DOUBLE;
            double longtitude = AppConstants.DEFAULT_NEARINFO_UNSET_DOUBLE;
            double radius = 100d;

            try {
                // JSONObject.get throws for a missing key, so the flag stays false and the catch
                // keeps the unset default.
                checkLatitude = obj.get("gps_lat") != null;
                latitude = getDoubleResponseOrThrow(obj, "gps_lat");
            } catch (Exception e) {
                latitude = AppConstants.DEFAULT_NEARINFO_UNSET_DOUBLE;
            }

            try {
                checkLongtitude = obj.get("gps_long") != null;
                longtitude = getDoubleResponseOrThrow(obj, "gps_long");
            } catch (Exception e) {
                longtitude = AppConstants.DEFAULT_NEARINFO_UNSET_DOUBLE;
            }

            try {
                checkRadius = obj.get("rad") != null;
                radius = getDoubleResponseOrThrow(obj, "rad");

                // Only a parsed radius is clamped into the NEARINFO_MIN_RAD to NEARINFO_MAX_RAD
                // range; the unset marker assigned in the catch is not clamped.
                if (radius < AppConstants.NEARINFO_MIN_RAD) {
                    radius = AppConstants.NEARINFO_MIN_RAD;
                } else if (radius > AppConstants.NEARINFO_MAX_RAD) {
                    radius = AppConstants.NEARINFO_MAX_RAD;
                }
            } catch (Exception e) {
                // a missing or unparsable radius is marked like the coordinates
                radius = AppConstants.DEFAULT_NEARINFO_UNSET_DOUBLE;
            }

            // For example, {"gps_lat":"35.6"} alone yields a NearInfo with that latitude and an
            // unset longitude and radius.
            if (checkLongtitude || checkLatitude || checkRadius) {
                nearInfo = new NearInfo(latitude, longtitude, radius);
            }
        }
        return nearInfo;
    }

    /**
     * Requires at least one hotspot that parses and a thumbnail that decodes to an image; every
     * other field is optional.
     */
    @Override
    public Page parsePage(Object data) throws Exception {

        Page page = null;

        if (data instanceof JSONObject) {
            JSONObject obj = (JSONObject) data;

            ArrayList<Hotspot> hotSpots = null;
            try {
                // Unlike the link loop in parseHotspot, a JSONException here fails the whole page.
                // It comes from a missing "hotspots" key or a non-object element.
                JSONArray hotspotArray = obj.getJSONArray("hotspots");
                hotSpots = new ArrayList<Hotspot>();
                for (int i = 0; i < hotspotArray.length(); i++) {
                    JSONObject hsObj = hotspotArray.getJSONObject(i);
                    try {
                        // Every hotspot gets Integer.MIN_VALUE as its page id, the same value the
                        // Page is built with below.
                        hotSpots.add(parseHotspot(Integer.MIN_VALUE, hsObj));
                    } catch (Exception e) {
                        e.getLocalizedMessage();
                    }
                }
            } catch (JSONException e) {
                e.getLocalizedMessage();
                throw new Exception("Error parsing RVS response: hotspots");
            }

            if (hotSpots == null || hotSpots.isEmpty()) {
                throw new Exception("Error parsing RVS response: hotspots");
            }

            byte[] thumbnail = null;
            String mimeType;

            try {
                // The thumbnail is checked before mimetype is read, and a missing "thumbnail"
                // object fails the page; mimetype itself is optional.
                JSONObject thumbObj = obj.getJSONObject("thumbnail");
                thumbnail = parseThumbnail(thumbObj);
                mimeType = getStringResponse(thumbObj, "mimetype");
            } catch (JSONException e) {
                e.getLocalizedMessage();
                throw new Exception("Error parsing RVS response: thumbnail");
            }

            // Missing or non-numeric recognition offsets become 0 rather than failing.
            double recogX = getDoubleResponse(obj, "RECOGX");
            double recogY = getDoubleResponse(obj, "RECOGY");
            String docName = getStringResponse(obj, "docname");
            String title = getStringResponse(obj, "title");
            String id = getStringResponse(obj, "id");

            String revisionStr = getStringResponse(obj, "revision");

            if (revisionStr == null) {
                revisionStr = "0";
            }

            String date = getStringResponse(obj, "date");
            String docType = getStringResponse(obj, "doctype");
            String documentName = getStringResponse(obj, "documentname");
            String editor = getStringResponse(obj, "editor");
            String hash = getStringResponse(obj, "hash");
            String height = getStringResponse(obj, "height");
            String imageScale = getStringResponse(obj, "imagescale");
            String pageNo = getStringResponse(obj, "page_no");
            String pages = getStringResponse(obj, "pages");
            String printDoc = getStringResponse(obj, "printdoc");
            String printDocTitle = getStringResponse(obj, "printdoc_title");
            String version = getStringResponse(obj, "version");
            String width = getStringResponse(obj, "width");
            // A missing or non-boolean "history" yields true through getBooleanResponse.
            boolean history = getBooleanResponse(obj, "history");
            String campaignId = getStringResponse(obj, "campaign");

            List<DisableOption> disableOption = null;
            try {

                // Here an empty "disable" array ends as null, just like an all-invalid one.
                // parseLink, by contrast, turns an empty array into a "(none)" placeholder.
                JSONArray options = obj.getJSONArray("disable");
                disableOption = new ArrayList<DisableOption>();
                for (int i = 0; i < options.length(); i++) {
                    try {
                        DisableOption opt = parseDisableOption(options.get(i));
                        if (opt != null) {
                            disableOption.add(opt);
                        }
                    } catch (Exception e) {
                        e.getLocalizedMessage();
                    }
                }

                if (disableOption.isEmpty()) {
                    disableOption = null;
                }

            } catch (JSONException e) {
                e.getLocalizedMessage();
            }

            page = new Page(Integer.MIN_VALUE, docName, title, revisionStr, id,
                    thumbnail, recogX, recogY, hotSpots, date, docType, documentName, editor, hash,
                    height, imageScale, pageNo, pages, printDoc, printDocTitle, version, width,
                    mimeType, disableOption, null, false, history, null, null);
            // Only the campaign id comes from the response, and it is CONST_UNSET_STRING when
            // "campaign" is absent or blank.
            page.setCampaign(new Campaign("", campaignId, null));
        }
        return page;
    }

    /**
     * Decodes the Base64 "image" field and returns the raw bytes only if they form a decodable
     * image. A missing field or malformed Base64 becomes an "invalid thumbnail" Exception.
     */
    @Override
    public byte[] parseThumbnail(Object data) throws Exception {
        byte[] thumbnail = null;
        if (data instanceof JSONObject) {
            try {
                thumbnail = Base64.decode(((JSONObject) data).getString("image"),
                        Base64.DEFAULT);
            } catch (JSONException e) {
                e.getLocalizedMessage();
                throw new Exception("invalid thumbnail");
            } catch (IllegalArgumentException e) {
                e.getLocalizedMessage();
                throw new Exception("invalid thumbnail");
            }
        }
        // decoding a small bitmap checks that the data is a valid image
        Bitmap bitmap = ImageUtils.getBitmapFromByteArray(thumbnail,
                8,
                8, false);
        if (bitmap == null) {
            throw new Exception("invalid thumbnail");
        }
        // The bitmap serves only as a probe, so its pixel memory is released at once and the
        // decoded bytes are returned instead.
        bitmap.recycle();
        return thumbnail;
    }

}
