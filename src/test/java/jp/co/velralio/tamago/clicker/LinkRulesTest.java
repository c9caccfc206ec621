/*
 * Checks three pieces of link handling without opening any screen. First, how each server link
 * type becomes a Link's type, and how calendar and contact links get their base type. Second, how
 * getARDateColor treats a colour component that is not a number. Third, how
 * DownloadHelper.isFileSupported matches the extension of a URL's path, including when the default
 * locale is Turkish.
 */
package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import jp.co.velralio.tamago.clicker.controller.download.DownloadCalendarTask;
import jp.co.velralio.tamago.clicker.controller.download.DownloadHelper;
import jp.co.velralio.tamago.clicker.controller.rvs.RVSConstants.RVSLinkType;
import jp.co.velralio.tamago.clicker.controller.util.ar.ARUtils;
import jp.co.velralio.tamago.clicker.model.Link;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules the link jobs rest on: link types from the server's types, the AR date's colour, downloadable files by their
 * extension.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {

    @Test
    public void serverLinkTypesMapOntoTheAppsTypes() {
        // each server type keeps its place; "other" is the app's OTHER
        for (RVSLinkType type : RVSLinkType.values()) {
            // The trailing null selects the six-argument constructor, which takes a server link
            // type.
            Link link = new Link(1, "x", type, "https://rvs.example/", 1, null);
            // The mapping is checked by name. The app type's name, with YOUTUBE, MULTIMEDIA and
            // EXTERNAL replaced by VIDEO, AUDIO and PLACE and prefixed with RVS_, must equal the
            // server type's name. For example, the app type EXTERNAL must come from RVS_PLACE.
            assertEquals(type.name(), "RVS_" + link.getType().name().replace("YOUTUBE", "VIDEO")
                    .replace("MULTIMEDIA", "AUDIO").replace("EXTERNAL", "PLACE"));
        }
        // calendar and contact links are logged as places
        for (Link.LinkType type : new Link.LinkType[]{Link.LinkType.CALENDAR, Link.LinkType.CONTACT}) {
            // getBaseType folds both of these types into EXTERNAL.
            assertEquals(Link.LinkType.EXTERNAL, new Link(1, "x", type, "https://rvs.example/a", 1).getBaseType());
        }
    }

    @Test
    public void arDateColourWithAComponentThatIsNoNumberIsWhite() {
        // The middle component between the two commas is empty, and the whole result is expected
        // to fall back to 255, 255, 255 with a last value of 0.
        assertArrayEquals(new int[]{255, 255, 255, 0}, ARUtils.getARDateColor("dateformat=1&color=255,,0"));
    }

    @Test
    public void downloadableFilesAreKnownByTheExtensionOfTheirPath() {
        // The extension is matched regardless of case, so an upper-case ICS counts.
        assertTrue(DownloadHelper.isFileSupported("https://rvs.example/static/event.ICS",
                DownloadCalendarTask.SUPPORTED_DOWNLOAD_CALENDAR_EXT));
        // A query string after the path does not hide the extension.
        assertTrue(DownloadHelper.isFileSupported("https://rvs.example/static/event.ics?lang=EN",
                DownloadCalendarTask.SUPPORTED_DOWNLOAD_CALENDAR_EXT));
        // Only the path counts: an .ics name inside the query of an .html path is refused.
        assertFalse(DownloadHelper.isFileSupported("https://rvs.example/static/event.html?f=a.ics",
                DownloadCalendarTask.SUPPORTED_DOWNLOAD_CALENDAR_EXT));
        // A bare file name with no scheme or host is refused.
        assertFalse(DownloadHelper.isFileSupported("event.ics", DownloadCalendarTask.SUPPORTED_DOWNLOAD_CALENDAR_EXT));

        // whatever the phone's language: in Turkish an upper-case I does not lower-case to i
        Locale locale = Locale.getDefault();
        // Under the Turkish locale, lower-casing ICS through the default locale gives a dotless ı.
        // A match here therefore needs a comparison that does not depend on the locale.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertTrue(DownloadHelper.isFileSupported("https://rvs.example/static/event.ICS",
                    DownloadCalendarTask.SUPPORTED_DOWNLOAD_CALENDAR_EXT));
        } finally {
            // The locale is restored in finally, so a failed assertion does not leave the Turkish
            // locale in place for later tests.
            Locale.setDefault(locale);
        }
    }
}
