/*
 * Builds one JSON log record for a tapped link and posts it as the body of an HTTP POST from a
 * background task. Callers first store the context, page, link and optional extras (hotspot count,
 * status code, info flag, requester, module, host version) through the static setters, then run
 * HTTPAsyncTask with the target URL. doInBackground checks the network, httpPost opens the
 * connection, buildJsonObject assembles the record from the stored state, and
 * setPostRequestContent writes it out. All of this state is static and shared, so a build uses
 * whatever page and link were set most recently.
 */
package jp.co.velralio.tamago.clicker.controller.rvs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.util.LocalizationUtils;
import jp.co.velralio.tamago.clicker.controller.util.NetworkUtil;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;
import jp.co.velralio.tamago.clicker.model.Campaign;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.Page;

import org.json.JSONException;
import org.json.JSONObject;

public class RVSSendLogs {

	public static final String LOG_URL = "https://log-server.example/api/log";

	// Value of Reply
	public static final int SUCCESS_REPLY = 200; // HTTP Success
	public static final int ERROR_REPLY = 421;
	public static final int NOT_INFO_REPLY = 299; // User selected links other than info link

	//UUID
	public static final String DEVICE_ID = "deviceid";

	//Json Keys
	public static final String DEVICE_OS = "os";
	public static final String OS_NAME = "name";
	public static final String OS_VERSION = "ver";

	public static final String APP = "app";
	public static final String APP_SDK = "sdk";
	public static final String APP_ID = "id";
	public static final String APP_VERSION = "ver";
	public static final String APP_RVS = "rvs";
	public static final String APP_MODULE = "module";

	public static final String GPS_CONSTANT = "gps";
	public static final String GPS_LONGITUDE = "long";
	public static final String GPS_LATITUDE = "lat";
	public static final String GPS_ACCURACY = "accuracy";

	public static final String CAMPAIGN = "campaign";
	public static final String CAMPAIGN_ID = "id";
	public static final String CAMPAIGN_NAME = "name";

	public static final String PAGE = "page";
	public static final String PAGE_ID = "id";
	public static final String PAGE_NUM = "num";

	public static final String HOTSPOTS = "spot";
	public static final String HOTSPOT_ID = "id";
	public static final String HOTSPOT_NUM = "num";

	public static final String LINK = "link";
	public static final String LINK_ID = "id";
	public static final String LINK_TITLE = "title";
	public static final String LINK_ICON = "icon";
	public static final String LINK_KIND = "kind";
	public static final String LINK_LANG = "lang";
	public static final String LINK_VALUE = "value";
	public static final String LINK_URL = "url";
    public static final String LINK_PARAM = "param";
    public static final String LINK_MSG = "message";

	public static final String TIME = "time";
	public static final String REQUESTER = "requester";
	public static final String REPLY = "reply";
	public static final String CLIENT_ID = "clientid";

	//static variable
	public static final String RVS_LOG_NA_VALUE = "(N/A)";
	public static final String RVS_LOG_UNKNOWN_VALUE = "Unknown";
	public static final String RVS_LOG_ANDROID_OS = "android";
	public static final String RVS_LOG_APP_PREFIX = "ver";
	public static final String RVS_LOG_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	public static final String RVS_LOG_TIME_ZONE = "UTC";

	// Values kind paramater
	public static final String KIND_PHONE = "Phone";
	public static final String KIND_EMAIL = "E-mail";
	public static final String KIND_CAMERA = "Camera";
	public static final String KIND_TWITTER = "Twitter";
	public static final String KIND_MULTIMEDIA = "Multimedia";
	public static final String KIND_PLACE = "Place";
    public static final String KIND_INFO = "Info";


	// Values icon paramater
	public static final String LOG_ICON_CALENDAR = "iCalendar";
	public static final String LOG_ICON_CARD = "vCard";
	public static final String LOG_ICON_TWITTER = "Twitter";
	public static final String LOG_ICON_MULTIMEDIA = "Multimedia";
	public static final String LOG_ICON_MAPS = "Maps";
	public static final String LOG_ICON_EXTERNAL = "External";
	public static final String LOG_ICON_WEBVIEW = "WebView";
	public static final String LOG_ICON_PHONE = "Phone";
	public static final String LOG_ICON_EMAIL = "E-mail";
	public static final String LOG_ICON_SHOPPING = "Shopping";
	public static final String LOG_ICON_FRAME = "Frame";
	public static final String LOG_ICON_PDF = "PDF";
	public static final String LOG_ICON_FACEBOOK = "Facebook";
	public static final String LOG_ICON_SMS = "SMS";
	public static final String LOG_ICON_PLAYSTORE = "Playstore";
	public static final String LOG_ICON_APPSTORE = "AppStore";
	public static final String LOG_ICON_YOUTUBE = "YouTube";
	public static final String LOG_ICON_INSTAGRAM = "Instagram";
	public static final String LOG_ICON_CUSTOM1 = "custom1";
	public static final String LOG_ICON_CUSTOM2 = "custom2";
	public static final String LOG_ICON_CUSTOM3 = "custom3";

	// Values requester parameter
	public static final String REQUESTER_COLLECTION = "collection";
	public static final String REQUESTER_HISTORY = "history";
	public static final String REQUESTER_SEARCH = "search";

	public static final int DEFAULT_HTTP_ERROR_CODE = 502;
	/**
	 * Must be set before a send, because the network check and the preference-backed getters below
	 * all read it.
	 */
	private static Context rvsContext;
	/**
	 * Cache for the reported app version; null means it is looked up on first use and then kept.
	 */
	private static String hostAppVersion;
	private static String rvsModuleID;
	private static String rvsRequester;
	private static boolean isInfo;
	private static Page rvsPage;
	private static Link rvsLink;
	private static Integer rvsStatusCode;
	/**
	 * Reported as the spot "num" on every send until changed; starts at 1.
	 */
	private static int rvsHotSpotNum = 1;

	/**
	 * Returns null when no link or page is set, which makes httpPost send nothing. Nesting of the
	 * result: log holds os, app, optional gps and campaign; campaign holds page; page holds spot;
	 * spot holds link; link holds value.
	 */
	private static JSONObject buildJsonObject() throws JSONException {
		if (rvsLink == null || rvsPage == null) {
			return null;
		}

		// **requester(sender)
		// *** os ***
		JSONObject os = new JSONObject();
		// name:
		os.put(OS_NAME, RVS_LOG_ANDROID_OS);
		// ver:
		os.put(OS_VERSION, Build.VERSION.RELEASE);

		// *** app ***
		JSONObject app = new JSONObject();
		// sdk:
		app.put(APP_SDK, StringUtils.removeComma("3.7.0"));
		// id:
		app.put(APP_ID, "jp.co.velralio.tamago.clicker");
		// ver:
		app.put(APP_VERSION, RVS_LOG_APP_PREFIX + getHostAppVersion());

		// module:
		app.put(APP_MODULE, getRvsModuleID());

		// The "rvs" key is added only when the page carries info with a db type.
		if (rvsPage.getRvsInfo() != null && rvsPage.getRvsInfo().getDbType() != null) {
			// rvs:
			app.put(APP_RVS, StringUtils.removeComma(rvsPage.getRvsInfo().getDbType()));
		}
		// *** gps ***
		JSONObject gps = new JSONObject();
		if (rvsPage.getLocation() != null) {
			// long:
			gps.put(GPS_LONGITUDE, rvsPage.getLocation().getLongitude());
			// lat:
			gps.put(GPS_LATITUDE, rvsPage.getLocation().getLatitude());
			// accuracy:
			gps.put(GPS_ACCURACY,rvsPage.getLocation().getAccuracy());
		} else {
			// Setting gps to null makes the log leave out the "gps" key entirely, instead of
			// sending an empty object.
			gps = null;
		}

		// Holds the link target; its keys depend on the link type, and it is attached only for
		// types that carry a URL.
		JSONObject value = new JSONObject();
		// PDF
		String linkURL = StringUtils.removeComma((rvsLink.getType() == Link.LinkType.PDF) ? parsePDFURL(rvsLink.getUrl()) : rvsLink.getUrl());
		// Tweet case
        if (rvsLink.getType() == Link.LinkType.TWEET) {
            // The tweet URL is split into "text" and "tweet_link". The text is localized, its
            // quotes are reformatted and its commas removed. The url falls back to "(N/A)" when it
            // is blank, and the message is left out when it is blank.
            if (RVSLinkUrlParser.isParseable(linkURL)) {
                Map<String, String> twitterURL = RVSLinkUrlParser.parseTweetUrl(linkURL);
                String twitterMSG = StringUtils.removeComma(StringUtils.formatQuotesWithUnicode(
                        LocalizationUtils.getLocalizedWording(twitterURL.get("text"))));
                if (StringUtils.isValidStringTrimmed(twitterURL.get("tweet_link"))) {
                    value.put(LINK_URL, twitterURL.get("tweet_link"));
                } else {
                    value.put(LINK_URL, RVS_LOG_NA_VALUE);
                }
                if (StringUtils.isValidStringTrimmed(twitterMSG)) {
                    value.put(LINK_MSG, twitterMSG);
                }
            } else {
                // Unlike the other branches, an unparseable tweet URL that is blank adds no url
                // key at all. No "lang" key is added for tweets either.
                if (StringUtils.isValidStringTrimmed(linkURL)) {
                    value.put(LINK_URL, linkURL);
                }
            }
        } else {
            // A URL with parameters (except for TWITTER links) is split into "main_url", reported
            // as url, and "params", reported as param with its commas removed.
            if (RVSLinkUrlParser.hasParams(linkURL) && rvsLink.getType() != Link.LinkType.TWITTER) {
                Map<String, String> parseURL = RVSLinkUrlParser.parseParamsUrl(linkURL);
                String linkParam = StringUtils.removeComma(parseURL.get("params"));
                if (StringUtils.isValidStringTrimmed(parseURL.get("main_url"))) {
					value.put(LINK_URL, parseURL.get("main_url"));
                } else {
					value.put(LINK_URL, RVS_LOG_NA_VALUE);
                }
                if (StringUtils.isValidStringTrimmed(linkParam)) {
					value.put(LINK_PARAM, linkParam);
                }
            } else if (StringUtils.isValidStringTrimmed(linkURL)) {
                value.put(LINK_URL, linkURL);
            } else {
                value.put(LINK_URL, RVS_LOG_NA_VALUE);
            }
            // Every non-tweet link gets the current language in lower case.
            value.put(LINK_LANG, LocalizationUtils.getCurrentLang().toLowerCase());
        }

		// **link
		JSONObject link = new JSONObject();
		// id:
		if (rvsLink.getServerLinkId() != null) {
			// The id key is left out when the server id is null, and written as "(N/A)" when it is
			// blank.
			link.put(LINK_ID, StringUtils.isValidStringTrimmed(rvsLink.getServerLinkId()) ? rvsLink.getServerLinkId() : RVS_LOG_NA_VALUE);
		}
		// title:
		String title = StringUtils.removeComma(StringUtils.formatQuotesWithUnicode(
			StringUtils.removeCaretAndNewLine(rvsLink.getLocalizedTitle())));
		if (StringUtils.isValidStringTrimmed(title)) {
			link.put(LINK_TITLE, title);
		} else {
			link.put(LINK_TITLE, RVS_LOG_NA_VALUE);
		}
		// icon:
		link.put(LINK_ICON, convertLinkIcon(rvsLink.getIconIdentifier()));
		// kind:
		link.put(LINK_KIND, convertLinkKind(rvsLink.getBaseType()));

		// Phone, SMS and e-mail links carry no value object.
		if (!isNonUrlType(rvsLink.getType())) {
			// value:
			link.put(LINK_VALUE, value);
		}

		// **spots
		JSONObject spots = new JSONObject();
		// id:
		spots.put(HOTSPOT_ID, String.valueOf(rvsLink.getHotspotNum()));
		// num:
		spots.put(HOTSPOT_NUM, String.valueOf(rvsHotSpotNum));
		// link:
		spots.put(LINK, link);

		// **page
		JSONObject page = new JSONObject();
		// id:
		page.put(PAGE_ID, (StringUtils.isValidStringTrimmed(rvsPage.getServerPageId())) ? rvsPage.getServerPageId() : RVS_LOG_NA_VALUE);
		// num:
		page.put(PAGE_NUM, (rvsPage.getPageNo() != null && rvsPage.getPageNo().matches("\\d+")) ? Integer.parseInt(rvsPage.getPageNo()) : RVS_LOG_NA_VALUE);
		// spot:
		page.put(HOTSPOTS, spots);

		// **campaign
		JSONObject campaign = new JSONObject();
		// The campaign object is always added, even with no campaign on the page. In that case it
		// holds only the page.
		if (rvsPage.getCampaign() != null) {
			// name:
			String campaignName = StringUtils.removeComma(StringUtils.formatQuotesWithUnicode(rvsPage.getCampaign().getCampaignName()));
			// id:
			if (rvsPage.getCampaign().getCampaignId() != null && StringUtils.isValidStringTrimmed(rvsPage.getCampaign().getCampaignId())) {
				campaign.put(CAMPAIGN_ID, rvsPage.getCampaign().getCampaignId());
			}
			// name:
			if (campaignName != null && StringUtils.isValidStringTrimmed(campaignName)) {
				campaign.put(CAMPAIGN_NAME, campaignName);
			}
		}
		// page:
		campaign.put(PAGE, page);

		// **log
		JSONObject log = new JSONObject();
		// clientid:
		Campaign campaignClient = rvsPage.getCampaign();
		// clientid is added only when the page has a campaign, that campaign has a client, and the
		// client id is not blank.
		if (campaignClient != null && campaignClient.getClient() != null && StringUtils.isValidStringTrimmed(campaignClient.getClient().getClientId())) {
			log.put(CLIENT_ID, rvsPage.getCampaign().getClient().getClientId());
		}
		// time:
		SimpleDateFormat sdf = new SimpleDateFormat(RVS_LOG_TIME_FORMAT, Locale.US);
		// Formats in UTC with a literal Z, so a moment 5.123 seconds past noon gives a time part
		// of T12:00:05.123Z.
		sdf.setTimeZone(TimeZone.getTimeZone(RVS_LOG_TIME_ZONE));
		String stringDateTime = sdf.format(new Date(System.currentTimeMillis()));
		log.put(TIME, stringDateTime);
		// requester:
		log.put(REQUESTER, getRvsRequester());
		// reply: the status code (SUCCESS_REPLY if unset), or NOT_INFO_REPLY
		// when it is SUCCESS_REPLY and the link is not an info link
		int replyStatusCode = rvsStatusCode != null ? rvsStatusCode : SUCCESS_REPLY;
		// Worked cases: with no status set and isInfo false, reply is 299; with isInfo true it is
		// 200; with status 421 it is 421 either way. Phone, SMS and e-mail links omit reply.
		if (!isNonUrlType(rvsLink.getType())) {
			log.put(REPLY, (replyStatusCode == SUCCESS_REPLY && !isInfo) ? NOT_INFO_REPLY : replyStatusCode);
		}
		// The status code and info flag are consumed by this one build. They are cleared here,
		// before anything is sent, so the next record falls back to the defaults unless they are
		// set again.
		setRVSStatusCode(null);
		setIsInfo(false);

		// deviceid
		log.put(DEVICE_ID, BookmarkClicker.getDeviceUUID().toString());
		// os
		log.put(DEVICE_OS, os);
		// app
		log.put(APP, app);
		// gps:
		if ( gps != null ) {
			log.put(GPS_CONSTANT, gps);
		}
		// campaign
		log.put(CAMPAIGN, campaign);

		return log;
	}

	/**
	 * Writes nothing when the record is null. The writer and stream are closed in the finally
	 * block even when the write throws.
	 */
	private static void setPostRequestContent(HttpURLConnection connection, JSONObject jsonObject) throws IOException {
		if (jsonObject == null) {
			return;
		}
		OutputStream os = connection.getOutputStream();
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
		try {
			// Every double quote gets a backslash, double backslashes become single, and "\/"
			// becomes "/". So {"u":"a\/b"} turns into {\"u\":\"a/b\"}.
			String escapeSQ = jsonObject.toString().replace("\"", "\\\"").replace("\\\\", "\\");
			String unescapeJson = escapeSQ.replace("\\/", "/");
			// Wrapping in quotes sends the record as one JSON string literal, for example
			// "{\"u\":\"a/b\"}", rather than as a bare object.
			writer.write("\"" + unescapeJson + "\"");
			writer.flush();
		} finally {
			writer.close();
			os.close();
		}
	}

	/**
	 * Matching is exact and case-sensitive, so "twitter" maps to Twitter but "Twitter" falls
	 * through to External. rawIcon must not be null, since a switch on a null String throws
	 * NullPointerException.
	 */
	private static String convertLinkIcon(String rawIcon) {
		switch (rawIcon) {
			// iCalendar icon
			case "icalendar":
				return LOG_ICON_CALENDAR;
			// vCard icon
			case "vcard":
				return LOG_ICON_CARD;
			// Twitter icon
			case "twitter":
				return LOG_ICON_TWITTER;
			// Multimedia icon
			case "multimedia":
			// Three raw ids share the Multimedia icon.
			case "video":
			case "music":
				return LOG_ICON_MULTIMEDIA;
			// maps icon
			case "maps":
				return LOG_ICON_MAPS;
			// web view icon
			case "web":
				return LOG_ICON_WEBVIEW;
			// phone icon
			case "phone":
				return LOG_ICON_PHONE;
			// email icon
			case "email":
				return LOG_ICON_EMAIL;
			case "shopping":
				return LOG_ICON_SHOPPING;
			case "frame":
				return LOG_ICON_FRAME;
			case "pdf":
				return LOG_ICON_PDF;
            case "facebook":
                return LOG_ICON_FACEBOOK;
            case "sms":
                return LOG_ICON_SMS;
            // "google" and "apple" map to the Playstore and AppStore icons.
            case "google":
                return LOG_ICON_PLAYSTORE;
            case "apple":
                return LOG_ICON_APPSTORE;
            case "youtube":
                return LOG_ICON_YOUTUBE;
            case "instagram":
                return LOG_ICON_INSTAGRAM;
            case "custom1":
                return LOG_ICON_CUSTOM1;
            case "custom2":
                return LOG_ICON_CUSTOM2;
            case "custom3":
                return LOG_ICON_CUSTOM3;
		}
		return LOG_ICON_EXTERNAL;
	}

	/**
	 * EXTERNAL and every type not listed here (for example SMS) both report "Place". A null type
	 * throws NullPointerException in the enum switch.
	 */
	private static String convertLinkKind(Link.LinkType rawKind) {
		switch (rawKind) {
			case PHONE:
				return KIND_PHONE;
			case TWEET:
				return KIND_TWITTER;
			case MULTIMEDIA:
				return KIND_MULTIMEDIA;
			case EXTERNAL:
				return KIND_PLACE;
			case EMAIL:
				return KIND_EMAIL;
            case INFO:
                return KIND_INFO;
			case CAMERA:
				return KIND_CAMERA;
		}
		return KIND_PLACE;
	}

	/**
	 * The order is a value given through setHostAppVersion, then the stored preference override,
	 * then the installed app version, with an empty one reported as "Unknown". The result is
	 * cached, and buildJsonObject prefixes it with "ver", so 1.2 is sent as "ver1.2".
	 */
	private static String getHostAppVersion() {
		if (hostAppVersion != null) {
			return hostAppVersion;
		}

		String customAppVersion = SharedPreferencesUtils.getSharedPref(rvsContext).getString("pref_rvs_log_app_version_name", null);
		String originalAppVersion = AppUtils.getAppVersion(rvsContext);
		if (originalAppVersion.isEmpty()) {
			originalAppVersion = RVS_LOG_UNKNOWN_VALUE;
		}

		hostAppVersion = customAppVersion == null ? originalAppVersion : customAppVersion;
		return hostAppVersion;
	}

	private static String getRvsModuleID() {
		if (rvsModuleID != null) {
			return rvsModuleID;
		}
		// Read once from preferences, defaulting to "(N/A)", and cached. Later preference changes
		// are seen only after setRVSAppModule replaces the cache.
		return rvsModuleID = SharedPreferencesUtils.getSharedPref(rvsContext).getString("ModuleID", RVS_LOG_NA_VALUE);
	}

	private static String getRvsRequester() {
		if (rvsRequester != null) {
			return rvsRequester;
		}
		// Defaults to "history" when nothing is stored, and is cached the same way as the module
		// id.
		return rvsRequester = SharedPreferencesUtils.getSharedPref(rvsContext).getString("pref_rvs_log_recent_requester", REQUESTER_HISTORY);
	}

	/**
	 * Async Task to access the web
	 */
	public static class HTTPAsyncTask extends AsyncTask<String, Void, String> {
		/**
		 * Only the first URL is used. The result is the server's response message on success, an
		 * empty string when the network is unavailable or no record was built, and fixed text when
		 * JSON or I/O fails.
		 */
		@Override
		protected String doInBackground(String... urls) {
			try {
				if (NetworkUtil.isNetworkAvailable(rvsContext)) {
					return httpPost(urls[0]);
				}
			} catch ( JSONException e ) {
				e.printStackTrace();
				return "Error!";
			} catch (IOException e) {
				return "Unable to retrieve web page. URL may be invalid.";
			}
			return "";
		}

		/**
		 * The result is ignored, so callers get no feedback about the send.
		 */
		@Override
		protected void onPostExecute(String result) {
		}
	}

	/**
	 * The connection is opened before the record is built. When buildJsonObject returns null,
	 * nothing is written and an empty string is returned.
	 */
	private static String httpPost(String urlString) throws IOException, JSONException {
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		//set Header
		conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

		String returnValue = "";
		JSONObject jsonObject = buildJsonObject();
		if (jsonObject != null) {
			try {
				setPostRequestContent(conn, jsonObject);
				conn.connect();
				// getResponseMessage waits for the reply and returns its reason phrase, for
				// example "OK" for a 200 status.
				returnValue = conn.getResponseMessage();
			} finally {
				// Runs even when writing or reading fails, so the connection is released on every
				// path that reaches the try.
				conn.disconnect();
			}
		}
		return returnValue;
	}

	/**
	 * These three types have no URL target. For them the link value and the reply code are left
	 * out of the log.
	 */
	private static boolean isNonUrlType(Link.LinkType type) {
		return ((type == Link.LinkType.PHONE) ||
				(type == Link.LinkType.SMS) ||
				(type == Link.LinkType.EMAIL));
	}

	/**
	 * A parseable URL is replaced by its "link_url" part. A null or blank result is returned as
	 * null.
	 */
	private static String parsePDFURL(String url) {
		if (RVSLinkUrlParser.isParseable(url)) {
			url = RVSLinkUrlParser.parseInfoUrl(url).get("link_url");
		}
		return (url == null || url.trim().isEmpty()) ? null : url;
	}

/** Setter */
	public static void setRVSContext(Context context) {
		rvsContext = context;
	}

	public static void setHostAppVersion(String version) {
		hostAppVersion = version;
	}

	/**
	 * protocol:Page
	 */
	public static void setRVSPage(Page page) {
		// The page and link stay set across sends until replaced, so later sends reuse them.
		rvsPage = page;
	}

	/**
	 * protocol:setRVSAppModule
	 */
	public static void setRVSAppModule(String module) {
		rvsModuleID = module;
	}

	/**
	 * protocol:setRvsRequester
	 */
	public static void setRvsRequester(String requester) {
		rvsRequester = requester;
	}

	/**
	 * protocol:setRVSLink
	 */
	public static void setRVSLink(Link link) {
		rvsLink = link;
	}

	/**
	 * protocol:setRVSHotSpotNum
	 */
	public static void setRVSHotSpotNum(int num) {
		// Unlike the status code and info flag, this value is not reset after a build.
		rvsHotSpotNum = num;
	}

	/**
	 * protocol:setRVSStatusCode
	 */
	public static void setRVSStatusCode(Integer code) { rvsStatusCode = code; }

	/**
	 * protocol:setIsInfo
	 */
	public static void setIsInfo(boolean info) {
		// Must be set before each send to report 200 instead of 299, because each build resets it
		// to false.
		isInfo = info;
	}
}
