/*
 * Splits '|'-separated link strings into string maps keyed by the DICT_ constants, picking an icon
 * identifier and a LinkType name for each kind of RVS link. Each public parseXUrl method first
 * tries a layout whose first token is an icon. If that token is not a recognised icon, it parses
 * the string again with a layout that assumes a fixed icon, then fills DICT_LINK_TYPE either from
 * the icon through getStringTypeByIcon or with a fixed default. Strings with no '|' skip
 * tokenizing and go through parseUrlOnly. An instance holds either the parsed map or, when there
 * was nothing to split, the raw url, the type and an icon looked up by the type's ordinal; the
 * getters read whichever of the two was filled.
 */
package jp.co.velralio.tamago.clicker.controller.rvs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.Link.LinkType;

public class RVSLinkUrlParser {
	/**
	 * Keys of the maps returned by the parse methods; not every map carries every key, since each
	 * link kind fills its own subset.
	 */
	public final static String DICT_EMAIL_ADD = "email_address";

	public final static String DICT_EMAIL_SUBJECT = "email_subject";

	public final static String DICT_ICON = "icon";

	public final static String DICT_LINK_TYPE = "link_type";

	public final static String DICT_LINK_URL = "link_url";

	public final static String DICT_MAIN_URL = "main_url";

	public final static String DICT_NUMBER = "number";

	public final static String DICT_PARAM = "params";

	public final static String DICT_TEXT = "text";

	public final static String DICT_TWEET_LINK = "tweet_link";

	public final static String DICT_URL = "url";

	public final static String EXC_INVALID_LINK_TYPE = "invalid link type";

	public final static String EXC_INVALID_LINK_URL = "invalid link url";

	/**
	 * Icon identifiers as they appear in the first token of a link string; several constants share
	 * a string value, so equality checks cannot tell them apart.
	 */
	public final static String IC_APPLE = "apple";

	public final static String IC_CALENDAR = "icalendar";

	public final static String IC_CONTACT = "vcard";

	public final static String IC_CUSTOM1 = "custom1";

	public final static String IC_CUSTOM2 = "custom2";

	public final static String IC_CUSTOM3 = "custom3";

	public final static String IC_DEFAULT_CAMERA = "frame";

	public final static String IC_DEFAULT_EMAIL = "email";

	public final static String IC_DEFAULT_INFO = "web";

	public final static String IC_DEFAULT_MAP = "maps";

	public final static String IC_DEFAULT_MULTIMEDIA = "multimedia";

	public final static String IC_DEFAULT_OTHER = "IC_DEFAULT_PLACE";

	public final static String IC_DEFAULT_PHONE = "phone";

	/**
	 * Holds the same string as IC_SAFARI, so a "safari" icon matches either constant.
	 */
	public final static String IC_DEFAULT_PLACE = "safari";

	/**
	 * Holds the same string as IC_TWITTER; getStringTypeByIcon tests this constant first, so
	 * "twitter" maps to TWEET there.
	 */
	public final static String IC_DEFAULT_TWEET = "twitter";

	public final static String IC_DEFAULT_YOUTUBE = "youtube";

	public final static String IC_FACEBOOK = "facebook";

	public final static String IC_GOOGLE = "google";

	public final static String IC_INSTAGRAM = "instagram";

	public final static String IC_MUSIC = "music";

	public final static String IC_PDF = "pdf";

	public final static String IC_SAFARI = "safari";

	public final static String IC_SHOPPING = "shopping";

	public final static String IC_SMS = "sms";

	public final static String IC_TWITTER = "twitter";

	public final static String IC_VIDEO = "video";

	/**
	 * Indexed by RVSLinkType ordinal in the constructor, so its order must follow that enum; it
	 * has 23 entries, and an ordinal of 23 or more throws ArrayIndexOutOfBoundsException. It is
	 * also the main set of recognised icons when the parse methods decide whether the first token
	 * is an icon.
	 */
	public static String[] RVS_ICON_SET_IDENTIFIER = new String[] {IC_DEFAULT_INFO, IC_DEFAULT_YOUTUBE, IC_DEFAULT_MULTIMEDIA, IC_DEFAULT_PHONE, IC_DEFAULT_MAP, IC_DEFAULT_TWEET, IC_DEFAULT_EMAIL, IC_SAFARI, IC_DEFAULT_CAMERA, IC_DEFAULT_OTHER, IC_SHOPPING, IC_PDF, IC_SMS, IC_TWITTER, IC_FACEBOOK, IC_APPLE, IC_GOOGLE, IC_SAFARI, IC_INSTAGRAM, IC_VIDEO, IC_MUSIC, IC_CALENDAR, IC_CONTACT};

	/**
	 * Recognised as icons only by the audio, info and place parsers, and only when deciding
	 * whether to fall back to parseBasicUrl.
	 */
	public static String[] CUSTOM_ICON_SET_IDENTIFIER = new String[] {IC_CUSTOM1, IC_CUSTOM2, IC_CUSTOM3};

	/**
	 * Icons for which parseInfoUrl derives the type from the icon instead of defaulting to INFO.
	 */
	private static String[] iconSetInfoType = new String[] {IC_DEFAULT_INFO, IC_SHOPPING, IC_PDF, IC_TWITTER, IC_FACEBOOK, IC_INSTAGRAM};

	/**
	 * Icons for which parsePlaceUrl asks getStringTypeByIcon for the type; several of them
	 * ("safari", "video", "music") still come back as EXTERNAL there.
	 */
	private static String[] iconSetPlaceOtherType = new String[] {IC_DEFAULT_PLACE, IC_APPLE, IC_GOOGLE, IC_SAFARI, IC_CALENDAR, IC_CONTACT, IC_DEFAULT_OTHER, IC_VIDEO, IC_MUSIC};

	/**
	 * Used only by hasParams and parseParamsUrl, which split on the first '?'.
	 */
	private static final String PARAM_SEPARATOR = "?";

	/**
	 * Non-null only when the constructor parsed a '|' string; the getters use it in preference to
	 * the unParsed fields.
	 */
	private Map<String, String> parsedMap;

	/**
	 * A single space stands in for an empty or blank url, so the url keys never hold an empty
	 * string.
	 */
	private static final String STR_SPACE = " ";

	/**
	 * Filled only on the constructor's non-parsing path; the no-argument constructor leaves these
	 * and parsedMap null, so every getter then returns null.
	 */
	private java.lang.String unParsedIcon;

	private RVSConstants.RVSLinkType unParsedType;

	private java.lang.String unParsedUrl;

	/**
	 * The field separator between icon, url and extra fields such as subject or message text.
	 */
	private final static String URL_SEPARATOR = "|";

	public RVSLinkUrlParser() {
	}

	/**
	 * Parses when the url contains '|'; otherwise it keeps the url as given, which may be null,
	 * provided the type is non-null. A null type throws on both paths, because parseUrl also
	 * rejects it.
	 */
	public RVSLinkUrlParser(String url, RVSConstants.RVSLinkType linkType) throws Exception {
		if (url != null && url.contains(URL_SEPARATOR)) {
			this.parsedMap = parseUrl(url, linkType);
		} else if (isValidLinkType(linkType)) {
			this.unParsedType = linkType;
			this.unParsedUrl = url;
			// The default icon comes from the type's ordinal; for example, the first RVSLinkType
			// constant gets "web".
			this.unParsedIcon = RVS_ICON_SET_IDENTIFIER[linkType.ordinal()];
		} else {
			throw new Exception("invalid link type");
		}
	}

	/**
	 * Maps an icon identifier to a LinkType and returns its toString(). Anything unlisted becomes
	 * EXTERNAL, including "safari", "video", "music", "multimedia"-like custom ids such as
	 * "custom1", and "IC_DEFAULT_PLACE". Because "twitter" hits the IC_DEFAULT_TWEET branch first,
	 * it always yields TWEET. A null icon throws NullPointerException, so callers test for null
	 * before calling.
	 */
	private static String getStringTypeByIcon(String icon) {
		LinkType linkType;
		if (icon.equals(IC_DEFAULT_INFO)) {
			linkType = Link.LinkType.INFO;
		} else if (icon.equals(IC_DEFAULT_YOUTUBE)) {
			linkType = LinkType.YOUTUBE;
		} else if (icon.equals(IC_DEFAULT_MULTIMEDIA)) {
			linkType = LinkType.MULTIMEDIA;
		} else if (icon.equals(IC_DEFAULT_PHONE)) {
			linkType = LinkType.PHONE;
		} else if (icon.equals(IC_DEFAULT_MAP)) {
			linkType = LinkType.MAP;
		} else if (icon.equals(IC_DEFAULT_TWEET)) {
			linkType = LinkType.TWEET;
		} else if (icon.equals(IC_DEFAULT_EMAIL)) {
			linkType = LinkType.EMAIL;
		} else if (icon.equals(IC_SHOPPING)) {
			linkType = LinkType.SHOPPING;
		} else if (icon.equals(IC_PDF)) {
			linkType = LinkType.PDF;
		} else if (icon.equals(IC_FACEBOOK)) {
			linkType = LinkType.FACEBOOK;
		} else if (icon.equals(IC_SMS)) {
			linkType = LinkType.SMS;
		} else if (icon.equals(IC_APPLE)) {
			linkType = LinkType.APPSTORE;
		} else if (icon.equals(IC_GOOGLE)) {
			linkType = LinkType.PLAYSTORE;
		} else if (icon.equals(IC_INSTAGRAM)) {
			linkType = LinkType.INSTAGRAM;
		} else if (icon.equals(IC_DEFAULT_CAMERA)) {
			linkType = LinkType.CAMERA;
		} else if (icon.equals(IC_CALENDAR)) {
			linkType = LinkType.CALENDAR;
		} else if (icon.equals(IC_CONTACT)) {
			linkType = LinkType.CONTACT;
		} else {
			linkType = LinkType.EXTERNAL;
		}
		return linkType.toString();
	}

	/**
	 * True for any non-null string containing '?'; the rest of the url is not checked.
	 */
	public static boolean hasParams(String url) {
		return url != null && url.contains(PARAM_SEPARATOR);
	}

	/**
	 * Any '|' makes a string parseable; a null string returns false instead of throwing.
	 */
	public static boolean isParseable(String url) {
		return url != null && url.contains(URL_SEPARATOR);
	}

	private static boolean isValidLinkType(RVSConstants.RVSLinkType linkType) {
		return linkType != null;
	}

	/**
	 * Pattern.matches needs the whole string to match: optional leading '+', then digit groups
	 * joined by single hyphens. "+81-90-1234" and "0312345678" pass, while "12--3", "-12" and ""
	 * fail.
	 */
	public static boolean isValidPhoneUrl(String number) {
		if (number != null) {
			return Pattern.matches("\\+?[0-9]+(\\-?[0-9]+)*", number);
		}
		return false;
	}

	private static boolean isValidUrl(String url) {
		return url != null;
	}

	/**
	 * Tries icon|url first. It falls back to parseBasicUrl only when a first token is present and
	 * is in neither icon set; without '|', parseUrlOnly returns "multimedia" as the icon.
	 */
	public static Map<String, String> parseAudioUrl(String audioUrl) {
		Map<String, String> result = parseBasicUrlWithPrefix(audioUrl, IC_DEFAULT_MULTIMEDIA);
		String icon = result.get(DICT_ICON);
		if (icon != null && !(Arrays.asList(RVS_ICON_SET_IDENTIFIER).contains(icon) || Arrays.asList(CUSTOM_ICON_SET_IDENTIFIER).contains(icon))) {
			result = parseBasicUrl(audioUrl, IC_DEFAULT_MULTIMEDIA);
		}
		icon = result.get(DICT_ICON);
		// Both branches store MULTIMEDIA, since getStringTypeByIcon maps "multimedia" to it, so
		// the type differs only when parseBasicUrl has already set EXTERNAL.
		if (result.get(DICT_LINK_TYPE) == null) {
			if (icon == null || !icon.equals(IC_DEFAULT_MULTIMEDIA)) {
				result.put(DICT_LINK_TYPE, LinkType.MULTIMEDIA.toString());
			} else {
				result.put(DICT_LINK_TYPE, getStringTypeByIcon(icon));
			}
		}
		return result;
	}

	/**
	 * Same layout as parseBasicUrlWithPrefix, icon|url|..., with the first token kept as the icon.
	 */
	private static Map<String, String> parseBasicCameraUrl(String url, String defaultIcon) {
		String linkUrl;
		Map<String, String> mapData = new HashMap();
		if (isParseable(url)) {
			String tmpIcon = StringUtils.getStringFirstToken(url, URL_SEPARATOR);
			mapData.put(DICT_ICON, tmpIcon);
			tmpIcon = StringUtils.getStringAfterFirstDelimiter(url, URL_SEPARATOR);
			String tmpUrl = StringUtils.getStringFirstToken(tmpIcon, URL_SEPARATOR);
			// Tests the whole remainder after the icon, not tmpUrl, so "frame|" gives a
			// single-space link url.
			if (tmpIcon.trim().isEmpty()) {
				linkUrl = STR_SPACE;
			} else {
				linkUrl = tmpUrl;
			}
			mapData.put(DICT_LINK_URL, linkUrl);
			mapData.put(DICT_URL, url.trim());
		} else {
			mapData = parseUrlOnly(url, defaultIcon);
		}
		return mapData;
	}

	/**
	 * Email layout without an icon: address|subject|text, with the icon fixed to "email".
	 */
	private static Map<String, String> parseBasicEmailUrl(String url, String defaultIcon) {
		Map<String, String> mapData = new HashMap();
		if (isParseable(url)) {
			mapData.put(DICT_ICON, IC_DEFAULT_EMAIL);
			mapData.put(DICT_EMAIL_ADD, StringUtils.getStringFirstToken(url, URL_SEPARATOR));
			String tmpString = StringUtils.getStringAfterFirstDelimiter(url, URL_SEPARATOR);
			mapData.put(DICT_EMAIL_SUBJECT, StringUtils.getStringFirstToken(tmpString, URL_SEPARATOR));
			// Everything after the second separator becomes the message text, passed through
			// formatCaretWithNewLine.
			mapData.put(DICT_TEXT, StringUtils.formatCaretWithNewLine(StringUtils.getStringAfterFirstDelimiter(tmpString, URL_SEPARATOR)));
			// Unlike the prefixed variant, the link url is the whole trimmed string, address and
			// subject included.
			mapData.put(DICT_LINK_URL, url.trim());
			mapData.put(DICT_URL, url.trim());
		} else {
			mapData = parseUrlOnly(url, defaultIcon);
			mapData.put(DICT_EMAIL_ADD, StringUtils.getStringFirstToken(url, URL_SEPARATOR));
			mapData.put(DICT_EMAIL_SUBJECT, "");
			mapData.put(DICT_TEXT, "");
		}
		return mapData;
	}

	/**
	 * Email layout with a leading icon: icon|address|subject|text.
	 */
	private static Map<String, String> parseBasicEmailUrlWithPrefix(String url, String defaultIcon) {
		Map<String, String> mapData = new HashMap();
		if (isParseable(url)) {
			mapData.put(DICT_ICON, StringUtils.getStringFirstToken(url, URL_SEPARATOR));
			String tmpString = StringUtils.getStringAfterFirstDelimiter(url, URL_SEPARATOR);
			mapData.put(DICT_EMAIL_ADD, StringUtils.getStringFirstToken(tmpString, URL_SEPARATOR));
			String tmpEmail = StringUtils.getStringAfterFirstDelimiter(tmpString, URL_SEPARATOR);
			mapData.put(DICT_EMAIL_SUBJECT, StringUtils.getStringFirstToken(tmpEmail, URL_SEPARATOR));
			mapData.put(DICT_TEXT, StringUtils.formatCaretWithNewLine(StringUtils.getStringAfterFirstDelimiter(tmpEmail, URL_SEPARATOR)));
			// The link url is everything after the icon, so address, subject and text stay
			// together in it.
			mapData.put(DICT_LINK_URL, tmpString.trim().isEmpty() ? STR_SPACE : tmpString.trim());
			mapData.put(DICT_URL, url.trim());
		} else {
			// Ignores defaultIcon and always uses "email" here.
			mapData = parseUrlOnly(url, IC_DEFAULT_EMAIL);
			mapData.put(DICT_EMAIL_ADD, StringUtils.getStringFirstToken(url, URL_SEPARATOR));
			mapData.put(DICT_EMAIL_SUBJECT, "");
			mapData.put(DICT_TEXT, "");
		}
		return mapData;
	}

	/**
	 * Phone layout without an icon: number|text, with the icon forced to "sms" because a message
	 * is present.
	 */
	private static Map<String, String> parseBasicPhoneUrl(String phoneUrl, String defaultIcon) {
		Map<String, String> result = new HashMap();
		if (isParseable(phoneUrl)) {
			result.put(DICT_ICON, IC_SMS);
			result.put(DICT_NUMBER, StringUtils.getStringFirstToken(phoneUrl, URL_SEPARATOR));
			result.put(DICT_TEXT, StringUtils.formatCaretWithNewLine(StringUtils.getStringAfterFirstDelimiter(phoneUrl, URL_SEPARATOR)));
			result.put(DICT_LINK_URL, phoneUrl.trim());
			result.put(DICT_URL, phoneUrl.trim());
		} else {
			result = parseUrlOnly(phoneUrl, defaultIcon);
			result.put(DICT_NUMBER, StringUtils.getStringFirstToken(phoneUrl, URL_SEPARATOR));
		}
		return result;
	}

	/**
	 * Phone layout with a leading icon: icon|number or icon|number|text.
	 */
	private static Map<String, String> parseBasicPhoneUrlWithPrefix(String phoneUrl, String defaultIcon) {
		Map<String, String> result = new HashMap();
		if (isParseable(phoneUrl)) {
			result.put(DICT_ICON, StringUtils.getStringFirstToken(phoneUrl, URL_SEPARATOR));
			String tmpString = StringUtils.getStringAfterFirstDelimiter(phoneUrl, URL_SEPARATOR);
			result.put(DICT_NUMBER, StringUtils.getStringFirstToken(tmpString, URL_SEPARATOR));
			// DICT_TEXT is added only when a second '|' follows the number, and parsePhoneUrl uses
			// the presence of that key to choose SMS over PHONE.
			if (isParseable(tmpString)) {
				result.put(DICT_TEXT, StringUtils.formatCaretWithNewLine(StringUtils.getStringAfterFirstDelimiter(tmpString, URL_SEPARATOR)));
			}
			result.put(DICT_LINK_URL, tmpString.trim().isEmpty() ? STR_SPACE : tmpString.trim());
			result.put(DICT_URL, phoneUrl.trim());
		} else {
			result = parseUrlOnly(phoneUrl, defaultIcon);
			result.put(DICT_NUMBER, StringUtils.getStringFirstToken(phoneUrl, URL_SEPARATOR));
		}
		return result;
	}

	/**
	 * Tweet layout without an icon: link|text, with the icon forced to "twitter".
	 */
	private static Map<String, String> parseBasicTweetUrl(String tweetUrl, String defaultIcon) {
		Map<String, String> result = new HashMap();
		if (isParseable(tweetUrl)) {
			result.put(DICT_ICON, IC_TWITTER);
			result.put(DICT_TWEET_LINK, StringUtils.getStringFirstToken(tweetUrl, URL_SEPARATOR));
			result.put(DICT_TEXT, StringUtils.formatCaretWithNewLine(StringUtils.getStringAfterFirstDelimiter(tweetUrl, URL_SEPARATOR)));
			result.put(DICT_LINK_URL, tweetUrl.trim());
			result.put(DICT_URL, tweetUrl.trim());
		} else {
			result = parseUrlOnly(tweetUrl, defaultIcon);
			result.put(DICT_TWEET_LINK, "");
			result.put(DICT_TEXT, "");
		}
		return result;
	}

	/**
	 * Tweet layout with a leading icon: icon|link|text, with the link url covering everything
	 * after the icon.
	 */
	private static Map<String, String> parseBasicTweetUrlWithPrefix(String tweetUrl, String defaultIcon) {
		Map<String, String> result = new HashMap();
		if (isParseable(tweetUrl)) {
			result.put(DICT_ICON, StringUtils.getStringFirstToken(tweetUrl, URL_SEPARATOR));
			String tmpString = StringUtils.getStringAfterFirstDelimiter(tweetUrl, URL_SEPARATOR);
			result.put(DICT_TWEET_LINK, StringUtils.getStringFirstToken(tmpString, URL_SEPARATOR));
			result.put(DICT_TEXT, StringUtils.formatCaretWithNewLine(StringUtils.getStringAfterFirstDelimiter(tmpString, URL_SEPARATOR)));
			result.put(DICT_LINK_URL, tmpString.trim().isEmpty() ? STR_SPACE : tmpString.trim());
			result.put(DICT_URL, tweetUrl.trim());
		} else {
			result = parseUrlOnly(tweetUrl, defaultIcon);
			result.put(DICT_TWEET_LINK, "");
			result.put(DICT_TEXT, "");
		}
		return result;
	}

	/**
	 * Used as the fallback when the first token is not a recognised icon. If the second token is
	 * not a valid string, or the first token is itself a recognised icon, the first token becomes
	 * the link url under the default icon. Otherwise the string is treated as label|url: the icon
	 * becomes "safari", the link url becomes the second token and the type is set to EXTERNAL.
	 */
	private static Map<String, String> parseBasicUrl(String url, String defaultIcon) {
		Map<String, String> mapData = new HashMap();
		if (isParseable(url)) {
			mapData.put(DICT_ICON, defaultIcon);
			String tmpString = StringUtils.getStringFirstToken(url, URL_SEPARATOR);
			// A blank first token, as in "|x", gives a single-space link url and leaves the type
			// unset.
			if (tmpString.trim().isEmpty()) {
				mapData.put(DICT_LINK_URL, STR_SPACE);
			} else {
				String linkUrl = StringUtils.getStringFirstToken(StringUtils.getStringAfterFirstDelimiter(url, URL_SEPARATOR), URL_SEPARATOR);
				if (!StringUtils.isValidString(linkUrl) || Arrays.asList(RVS_ICON_SET_IDENTIFIER).contains(tmpString) || Arrays.asList(CUSTOM_ICON_SET_IDENTIFIER).contains(tmpString)) {
					mapData.put(DICT_LINK_URL, tmpString);
				} else {
					// Setting DICT_LINK_TYPE here makes the calling parsers keep EXTERNAL, because
					// they fill the type only when it is absent; the email and tweet parsers never
					// route through here.
					mapData.put(DICT_ICON, IC_DEFAULT_PLACE);
					mapData.put(DICT_LINK_URL, linkUrl);
					mapData.put(DICT_LINK_TYPE, LinkType.EXTERNAL.toString());
				}
			}
			mapData.put(DICT_URL, url.trim());
		} else {
			mapData = parseUrlOnly(url, defaultIcon);
		}
		return mapData;
	}

	/**
	 * Takes icon|url|..., keeping the first token as the icon whatever it is, so callers check it
	 * against the icon sets afterwards.
	 */
	private static Map<String, String> parseBasicUrlWithPrefix(String url, String defaultIcon) {
		Map<String, String> mapData = new HashMap();
		if (isParseable(url)) {
			String tmpString = StringUtils.getStringFirstToken(url, URL_SEPARATOR);
			mapData.put(DICT_ICON, tmpString);
			tmpString = StringUtils.getStringAfterFirstDelimiter(url, URL_SEPARATOR);
			String parsedUrl = StringUtils.getStringFirstToken(tmpString, URL_SEPARATOR);
			// A blank remainder such as "web|" gives a single-space link url.
			if (tmpString.trim().isEmpty()) {
				parsedUrl = STR_SPACE;
			}
			mapData.put(DICT_LINK_URL, parsedUrl);
			mapData.put(DICT_URL, url.trim());
		} else {
			mapData = parseUrlOnly(url, defaultIcon);
		}
		return mapData;
	}

	/**
	 * Falls back to parseBasicUrl when the first token is not in RVS_ICON_SET_IDENTIFIER; custom
	 * icons are not accepted here.
	 */
	public static Map<String, String> parseCameraUrl(String cameraUrl) {
		Map<String, String> result = parseBasicCameraUrl(cameraUrl, IC_DEFAULT_CAMERA);
		String icon = result.get(DICT_ICON);
		if (!(icon == null || Arrays.asList(RVS_ICON_SET_IDENTIFIER).contains(icon))) {
			result = parseBasicUrl(cameraUrl, IC_DEFAULT_CAMERA);
		}
		icon = result.get(DICT_ICON);
		// Either branch ends in CAMERA, since "frame" maps to CAMERA; only an EXTERNAL already set
		// by parseBasicUrl survives.
		if (result.get(DICT_LINK_TYPE) == null) {
			if (icon == null || !icon.equals(IC_DEFAULT_CAMERA)) {
				result.put(DICT_LINK_TYPE, LinkType.CAMERA.toString());
			} else {
				result.put(DICT_LINK_TYPE, getStringTypeByIcon(icon));
			}
		}
		return result;
	}

	/**
	 * Falls back to the icon-less email layout when the first token is not a recognised icon.
	 */
	public static Map<String, String> parseEmailUrl(String emailUrl) {
		Map<String, String> result = parseBasicEmailUrlWithPrefix(emailUrl, IC_DEFAULT_EMAIL);
		String icon = result.get(DICT_ICON);
		if (!(icon == null || Arrays.asList(RVS_ICON_SET_IDENTIFIER).contains(icon))) {
			result = parseBasicEmailUrl(emailUrl, IC_DEFAULT_EMAIL);
		}
		icon = result.get(DICT_ICON);
		// The type is set unconditionally, and both branches give EMAIL because "email" maps to
		// EMAIL.
		if (icon == null || !icon.equals(IC_DEFAULT_EMAIL)) {
			result.put(DICT_LINK_TYPE, LinkType.EMAIL.toString());
		} else {
			result.put(DICT_LINK_TYPE, getStringTypeByIcon(icon));
		}
		return result;
	}

	/**
	 * Accepts custom icons as well. The type is INFO unless the icon is in iconSetInfoType, so for
	 * example "youtube" gives INFO, while "pdf" gives PDF through getStringTypeByIcon.
	 */
	public static Map<String, String> parseInfoUrl(String infoUrl) {
		Map<String, String> result = parseBasicUrlWithPrefix(infoUrl, IC_DEFAULT_INFO);
		String icon = result.get(DICT_ICON);
		if (!(icon == null || Arrays.asList(RVS_ICON_SET_IDENTIFIER).contains(icon) || Arrays.asList(CUSTOM_ICON_SET_IDENTIFIER).contains(icon))) {
			result = parseBasicUrl(infoUrl, IC_DEFAULT_INFO);
		}
		icon = result.get(DICT_ICON);
		if (result.get(DICT_LINK_TYPE) == null) {
			LinkType tmpLinkType;
			if (icon == null || !Arrays.asList(iconSetInfoType).contains(icon)) {
				tmpLinkType = LinkType.INFO;
			} else if (icon.equals(IC_TWITTER)) {
				tmpLinkType = LinkType.TWITTER;
			} else {
				result.put(DICT_LINK_TYPE, getStringTypeByIcon(icon));
				return result;
			}
			result.put(DICT_LINK_TYPE, tmpLinkType.toString());
		}
		return result;
	}

	/**
	 * Falls back to parseBasicUrl for a first token outside RVS_ICON_SET_IDENTIFIER; both type
	 * branches end in MAP unless EXTERNAL was already set.
	 */
	public static Map<String, String> parseMapUrl(String mapUrl) {
		Map<String, String> result = parseBasicUrlWithPrefix(mapUrl, IC_DEFAULT_MAP);
		String icon = result.get(DICT_ICON);
		if (!(icon == null || Arrays.asList(RVS_ICON_SET_IDENTIFIER).contains(icon))) {
			result = parseBasicUrl(mapUrl, IC_DEFAULT_MAP);
		}
		icon = result.get(DICT_ICON);
		if (result.get(DICT_LINK_TYPE) == null) {
			if (icon == null || !icon.equals(IC_DEFAULT_MAP)) {
				result.put(DICT_LINK_TYPE, LinkType.MAP.toString());
			} else {
				result.put(DICT_LINK_TYPE, getStringTypeByIcon(icon));
			}
		}
		return result;
	}

	/**
	 * Splits on the first '?'. For "page?a=1", the main url is the first token and the params
	 * value is "?" plus the text after it; a url without '?' still gets a params value starting
	 * with "?".
	 */
	public static Map<String, String> parseParamsUrl(String urlWithParams) {
		Map<String, String> result = new HashMap();
		String mainLink = StringUtils.getStringFirstToken(urlWithParams, PARAM_SEPARATOR);
		String paramLink = PARAM_SEPARATOR + StringUtils.getStringAfterFirstDelimiter(urlWithParams, PARAM_SEPARATOR);
		result.put(DICT_MAIN_URL, mainLink);
		result.put(DICT_PARAM, paramLink);
		return result;
	}

	/**
	 * After the optional fallback, the type is SMS whenever a text field was produced and PHONE
	 * otherwise. For example, "phone|0312345678" has no second '|' and gives PHONE, while a first
	 * token such as "090" is not an icon, so parseBasicPhoneUrl sets text and gives SMS.
	 */
	public static Map<String, String> parsePhoneUrl(String phoneUrl) {
		Map<String, String> result = parseBasicPhoneUrlWithPrefix(phoneUrl, IC_DEFAULT_PHONE);
		String icon = result.get(DICT_ICON);
		if (!(icon == null || Arrays.asList(RVS_ICON_SET_IDENTIFIER).contains(icon))) {
			result = parseBasicPhoneUrl(phoneUrl, IC_DEFAULT_PHONE);
		}
		result.put(DICT_LINK_TYPE, (result.containsKey(DICT_TEXT) ? LinkType.SMS : LinkType.PHONE).toString());
		return result;
	}

	/**
	 * Used for every RVS type without its own case in parseUrl, and it accepts custom icons. Icons
	 * outside iconSetPlaceOtherType give EXTERNAL; "apple" gives APPSTORE, "google" PLAYSTORE,
	 * "icalendar" CALENDAR, "vcard" CONTACT, and "safari" still gives EXTERNAL.
	 */
	public static Map<String, String> parsePlaceUrl(String placeUrl) {
		Map<String, String> result = parseBasicUrlWithPrefix(placeUrl, IC_DEFAULT_PLACE);
		String icon = result.get(DICT_ICON);
		if (!(icon == null || Arrays.asList(RVS_ICON_SET_IDENTIFIER).contains(icon) || Arrays.asList(CUSTOM_ICON_SET_IDENTIFIER).contains(icon))) {
			result = parseBasicUrl(placeUrl, IC_DEFAULT_PLACE);
		}
		icon = result.get(DICT_ICON);
		if (result.get(DICT_LINK_TYPE) == null) {
			if (icon == null || !Arrays.asList(iconSetPlaceOtherType).contains(icon)) {
				result.put(DICT_LINK_TYPE, LinkType.EXTERNAL.toString());
			} else {
				result.put(DICT_LINK_TYPE, getStringTypeByIcon(icon));
			}
		}
		return result;
	}

	/**
	 * Both type branches give TWEET because "twitter" maps to TWEET, and the type is set without
	 * checking for an existing one.
	 */
	public static Map<String, String> parseTweetUrl(String tweetUrl) {
		Map<String, String> result = parseBasicTweetUrlWithPrefix(tweetUrl, IC_DEFAULT_TWEET);
		String icon = result.get(DICT_ICON);
		if (!(icon == null || Arrays.asList(RVS_ICON_SET_IDENTIFIER).contains(icon))) {
			result = parseBasicTweetUrl(tweetUrl, IC_DEFAULT_TWEET);
		}
		icon = result.get(DICT_ICON);
		if (icon == null || !icon.equals(IC_DEFAULT_TWEET)) {
			result.put(DICT_LINK_TYPE, LinkType.TWEET.toString());
		} else {
			result.put(DICT_LINK_TYPE, getStringTypeByIcon(icon));
		}
		return result;
	}

	/**
	 * Fallback for strings without '|': the trimmed string becomes both url keys, and null or
	 * blank input becomes a single space, so the url keys are always present.
	 */
	private static Map<String, String> parseUrlOnly(String url, String icon) {
		Map<String, String> mapData = new HashMap();
		String tmpUrl = STR_SPACE;
		if (url != null) {
			tmpUrl = url.trim();
			tmpUrl = tmpUrl.isEmpty() ? STR_SPACE : tmpUrl;
		}
		mapData.put(DICT_LINK_URL, tmpUrl);
		mapData.put(DICT_URL, tmpUrl);
		mapData.put(DICT_ICON, icon);
		return mapData;
	}

	/**
	 * Same shape as parseAudioUrl, but only RVS_ICON_SET_IDENTIFIER counts as recognised, so a
	 * custom first token triggers the parseBasicUrl fallback.
	 */
	public static Map<String, String> parseVideoUrl(String videoUrl) {
		Map<String, String> result = parseBasicUrlWithPrefix(videoUrl, IC_DEFAULT_YOUTUBE);
		String icon = result.get(DICT_ICON);
		if (icon != null && !Arrays.asList(RVS_ICON_SET_IDENTIFIER).contains(icon)) {
			result = parseBasicUrl(videoUrl, IC_DEFAULT_YOUTUBE);
		}
		icon = result.get(DICT_ICON);
		// Both branches give YOUTUBE, since "youtube" maps to it; only an EXTERNAL already set by
		// parseBasicUrl changes the outcome.
		if (result.get(DICT_LINK_TYPE) == null) {
			if (icon == null || !icon.equals(IC_DEFAULT_YOUTUBE)) {
				result.put(DICT_LINK_TYPE, LinkType.YOUTUBE.toString());
			} else {
				result.put(DICT_LINK_TYPE, getStringTypeByIcon(icon));
			}
		}
		return result;
	}

	/**
	 * For an unparsed instance this is the ordinal-based default icon chosen in the constructor.
	 */
	public String getIconIdentifier() {
		if (this.parsedMap == null) {
			return this.unParsedIcon;
		}
		return this.parsedMap.get(DICT_ICON);
	}

	/**
	 * Returns null only for an instance with neither a parsed map nor a stored type, such as one
	 * from the no-argument constructor.
	 */
	public LinkType getParsedType() {
		LinkType linkType;
		if (this.parsedMap == null) {
			if (this.unParsedType != null) {
				// Converts by ordinal, which works only while RVSLinkType and LinkType declare
				// matching constants in the same order.
				linkType = LinkType.values()[this.unParsedType.ordinal()];
			} else {
				linkType = null;
			}
		} else {
			// valueOf expects a constant name, while the parse methods store LinkType.toString(),
			// so the two must agree; every parser reached through parseUrl sets this key, and a
			// missing key would throw.
			linkType = LinkType.valueOf(this.parsedMap.get(DICT_LINK_TYPE));
		}
		return linkType;
	}

	/**
	 * Prefers the link url and falls back to the full url; for an unparsed instance it returns the
	 * raw url, which may be null.
	 */
	public String getParsedUrl() {
		String parsedUrl = this.unParsedUrl;
		if (this.parsedMap != null) {
			if (this.parsedMap.containsKey(DICT_LINK_URL)) {
				parsedUrl = this.parsedMap.get(DICT_LINK_URL);
			} else {
				parsedUrl = this.parsedMap.get(DICT_URL);
			}
		}
		return parsedUrl;
	}

	/**
	 * Needs a non-null url and type, and checks the url first, so a null url with a null type
	 * reports the url error. The methods it calls are static, so it reads and writes no instance
	 * state.
	 */
	public Map<String, String> parseUrl(String url, RVSConstants.RVSLinkType linkType) throws Exception {
		if (!isValidUrl(url)) {
			throw new Exception(EXC_INVALID_LINK_URL);
		} else if (!isValidLinkType(linkType)) {
			throw new Exception(EXC_INVALID_LINK_TYPE);
		} else {
			Map<String, String> parsedData;
			switch (linkType) {
				case RVS_INFO:
					parsedData = parseInfoUrl(url);
					break;
				case RVS_VIDEO:
					parsedData = parseVideoUrl(url);
					break;
				case RVS_AUDIO:
					parsedData = parseAudioUrl(url);
					break;
				case RVS_PHONE:
					parsedData = parsePhoneUrl(url);
					break;
				case RVS_MAP:
					parsedData = parseMapUrl(url);
					break;
				case RVS_TWEET:
					parsedData = parseTweetUrl(url);
					break;
				case RVS_EMAIL:
					parsedData = parseEmailUrl(url);
					break;
				case RVS_CAMERA:
					parsedData = parseCameraUrl(url);
					break;
				// Every RVS type without a case above, presumably including RVS_PLACE, is parsed
				// with place rules.
				default:
					parsedData = parsePlaceUrl(url);
					break;
			}
			return parsedData;
		}
	}
}
