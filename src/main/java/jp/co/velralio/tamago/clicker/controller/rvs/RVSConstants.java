package jp.co.velralio.tamago.clicker.controller.rvs;

/**
 * Constants shared by the RVS request, response and link parsers.
 */
public class RVSConstants {

    private RVSConstants() {
    }

    /**
     * Link types as sent by the RVS in the "TYPE" field of a link: the code is the ordinal, so
     * 0 is info, 1 video, 2 audio, 3 phone, 4 map, 5 tweet, 6 email, 7 place and 8 camera.
     * <p/>
     * The order matters: Link.LinkType and RVSLinkUrlParser.RVS_ICON_SET_IDENTIFIER are indexed by
     * these ordinals, and RVS_OTHER must stay last, because the JSON parser never picks the last
     * constant by index and uses it for any unknown code.
     */
    public static enum RVSLinkType {
        RVS_INFO,
        RVS_VIDEO,
        RVS_AUDIO,
        RVS_PHONE,
        RVS_MAP,
        RVS_TWEET,
        RVS_EMAIL,
        RVS_PLACE,
        RVS_CAMERA,
        RVS_OTHER
    }
}
