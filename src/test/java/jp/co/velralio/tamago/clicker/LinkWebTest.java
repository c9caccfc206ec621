/*
 * Follows a web link from a scanned page into the in-app browser and checks each thing it offers.
 * After the tap, the test checks the intent's URL, in which the [uiid] and [lang] tags of the
 * link's parameter have been replaced, and the texts on screen. It then reports the page as
 * finished through the web view client and reads back the one link log the server received. Next
 * it opens another link from the strip, toggles full screen and taps Done. Finally it checks that
 * a short link opens with its expanded URL. linkNamed finds a strip entry by the Link in its tag,
 * and link digs the link out of a nested log map.
 */
package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.nio.file.Paths;
import java.util.Map;

import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.stubserver.StandInServer;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.PageLinks;
import jp.co.velralio.tamago.clicker.support.Scanner;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;
import jp.co.velralio.tamago.clicker.view.fragment.WebDisplayFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Web links of a recognised page: the in-app browser with the URL tags replaced and the page's other links beside
 * it, its link log once the page has loaded, full screen, Done; a short link expanded through the shortener's
 * redirect first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkWebTest {

    @Test
    @SuppressWarnings("unchecked")
    public void webLinksOpenTheInAppBrowser() {
        StandInServer server = ClickerRun.server();
        ClickerRun run = new ClickerRun();
        PageLinks.installOtherApps();
        PageDisplayActivity page = Scanner.scan(run, Paths.get("stubs/server/data/clickerdemo/page1.png"));
        // The count is taken just before the tap, so get(logs) below is the first log this link
        // sends.
        int logs = server.linkLogs().size();
        PageLinks.tapLink(page, "Web page");
        run.follow(() -> run.isTop(WebDisplayActivity.class));

        WebDisplayActivity browser = (WebDisplayActivity) run.top();
        // The uid and lang values fill the param template that the logged link shows below, with
        // the device UUID and EN.
        assertEquals(Uri.parse("https://rvs.example/static/info.html?uid=" + BookmarkClicker.getDeviceUUID()
                + "&lang=EN"), browser.getIntent().getData());
        // the title, Done, and the hotspot's links the browser can show
        assertEquals("[Back, Clicker, Done, Web page, Web page, Shop, Short link, Audio]",
                ClickerRun.texts(browser.getWindow().getDecorView()).toString());
        WebView web = ((WebDisplayFragment) browser.getSupportFragmentManager().findFragmentById(
                ClickerRun.id("zclicker_fragment_webdisplay"))).webView;
        // No page finishes loading on its own here, so the finish is reported by hand; the wait
        // for the link log depends on this call.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        run.follow(() -> server.linkLogs().size() > logs);
        // Each server log entry holds its payload under the key log, read as a nested map.
        Map<String, Object> log = (Map<String, Object>) server.linkLogs().get(logs).get("log");
        assertEquals(BookmarkClicker.getDeviceUUID().toString(), log.get("deviceid"));
        assertEquals(200, ((Number) log.get("reply")).intValue());
        // String.valueOf of the nested maps prints the link as the server received it, with its
        // param template still unreplaced.
        assertEquals("{id=L101, title=Web page, icon=WebView, kind=Info,"
                + " value={url=https://rvs.example/static/info.html,"
                + " param=?uid=[uiid]&lang=[lang], lang=en}}", String.valueOf(link(log)));

        // another of the hotspot's links from the strip beside the page
        View shop = ClickerRun.find(browser, "zclicker_linkLayout").findViewWithTag(linkNamed(browser, "Shop"));
        // The click goes to the row's background button. The same web view then loads the link's
        // URL, with no new browser activity.
        shop.findViewById(ClickerRun.id("zclicker_backgroundButton")).performClick();
        ClickerRun.idle();
        assertEquals("https://rvs.example/static/shop.html", shadowOf(web).getLastLoadedUrl());

        // full screen hides the title bar until the way back is tapped
        View titleBar = ClickerRun.find(browser, "zclicker_webTitleBarLayout");
        ClickerRun.find(browser, "zclicker_imageButtonFullscreen").performClick();
        assertEquals(View.GONE, titleBar.getVisibility());
        ClickerRun.find(browser, "zclicker_imageButtonUnfullscreen").performClick();
        assertEquals(View.VISIBLE, titleBar.getVisibility());

        // Done closes the browser, and the scanned page comes back on top.
        ClickerRun.tap(ClickerRun.find(browser, "zclicker_returnButton"));
        run.follow(() -> run.isTop(PageDisplayActivity.class));
        PageLinks.tapLink((PageDisplayActivity) run.top(), "Short link");
        run.follow(() -> run.isTop(WebDisplayActivity.class));
        // The short link's intent already carries the expanded URL, so the shortener's redirect
        // was followed before the browser opened.
        assertEquals(Uri.parse("https://rvs.example/static/info.html"), run.top().getIntent().getData());
    }

    /**
     * Walks the strip's children and returns the Link from the first child tag whose localized
     * title equals title. If no child matches, it fails the test with an AssertionError.
     */
    private static Link linkNamed(WebDisplayActivity browser, String title) {
        ViewGroup strip = (ViewGroup) ClickerRun.find(browser, "zclicker_linkLayout");
        for (int i = 0; i < strip.getChildCount(); i++) {
            Link link = (Link) strip.getChildAt(i).getTag();
            if (title.equals(link.getLocalizedTitle())) {
                return link;
            }
        }
        throw new AssertionError("no link " + title);
    }

    /** campaign.page.spot.link of a link log. */
    @SuppressWarnings("unchecked")
    static Object link(Map<String, Object> log) {
        // Each level is cast without a check, and a missing campaign, page or spot key makes the
        // next get throw a NullPointerException.
        Map<String, Object> page = (Map<String, Object>) ((Map<String, Object>) log.get("campaign")).get("page");
        return ((Map<String, Object>) page.get("spot")).get("link");
    }
}
