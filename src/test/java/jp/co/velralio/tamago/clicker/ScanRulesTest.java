package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;

import jp.co.velralio.tamago.clicker.controller.rvs.RVSResponseParserJsonImpl;
import jp.co.velralio.tamago.clicker.controller.rvs.RVSSendLogs;
import jp.co.velralio.tamago.clicker.controller.util.image.ImageUtils;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.stubserver.StandInServer;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.FileCamera;
import jp.co.velralio.tamago.clicker.view.custom.HotspotLinksView;
import jp.co.velralio.tamago.clicker.view.custom.PageHotspotsView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Rules the scan job rests on: the camera picture turned by its EXIF orientation, the page view set again (as after
 * a renewed location), the link log of a page without a page number. None starts the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanRulesTest {

    @Test
    public void picturesTurnedByTheirExifOrientationGetThePortraitSize() {
        for (int turn : new int[]{0, 90, 180, 270}) {
            boolean sideways = turn == 90 || turn == 270;
            byte[] jpeg = FileCamera.jpegFrame(sideways ? 640 : 480, sideways ? 480 : 640, turn);
            Bitmap picture = ImageUtils.getBitmapFromByteArray(jpeg, 240, 320, true);
            assertEquals("turned " + turn, "240x320", picture.getWidth() + "x" + picture.getHeight());
        }
    }

    @Test
    public void pageSetAgainShowsOneSetOfLinkBars() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PageHotspotsView view = new PageHotspotsView(activity);
        activity.setContentView(view);
        Page page = page1Answer();
        view.setPage(page);
        // as after a renewed location
        view.setPage(page);
        ClickerRun.idle();

        int linkViews = 0;
        for (int i = 0; i < view.getChildCount(); i++) {
            linkViews += view.getChildAt(i) instanceof HotspotLinksView ? 1 : 0;
        }
        assertEquals(1, linkViews);
    }

    @Test
    public void pageSetAgainWithFewerLinkedHotspotsSelectsAnotherOrShowsThePageAlone() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PageHotspotsView view = new PageHotspotsView(activity);
        activity.setContentView(view);
        view.setPage(page1Answer());
        ClickerRun.idle();
        assertEquals(1, view.getSelectedHotspot());
        // as after a renewed location that leaves only the second hotspot with links
        Page renewed = page1Answer();
        renewed.getHotspots().remove(0);
        view.setPage(renewed);
        ClickerRun.idle();
        assertEquals(2, view.getSelectedHotspot());
        // and one that leaves none: the page image alone
        renewed.getHotspots().clear();
        view.setPage(renewed);
        ClickerRun.idle();
        assertEquals(1, view.getChildCount());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void linkLogOfAPageWithoutPageNumberIsSent() throws Exception {
        StandInServer server = ClickerRun.server();
        int before = server.linkLogs().size();
        Page page = page1Answer("page_no");
        RVSSendLogs.setRVSContext(ClickerRun.app());
        RVSSendLogs.setRVSPage(page);
        // the link as the page screen has it, read back from the database
        RVSSendLogs.setRVSLink(new Link(1, "Web page", Link.LinkType.INFO, "https://rvs.example/static/info.html", 1));
        RVSSendLogs.setRVSHotSpotNum(1);
        new RVSSendLogs.HTTPAsyncTask().execute("https://linklog.example/logs/link");
        new ClickerRun().follow(() -> server.linkLogs().size() > before);

        Map<String, Object> log = (Map<String, Object>) server.linkLogs().get(before).get("log");
        Map<String, Object> logPage = (Map<String, Object>) ((Map<String, Object>) log.get("campaign")).get("page");
        assertEquals("(N/A)", logPage.get("num"));
    }

    /** The page the server answers for page 1 (thumbnail filled in), without the given keys, parsed as the app does. */
    private static Page page1Answer(String... without) throws Exception {
        JSONObject json = new JSONObject(Files.readString(Paths.get("stubs/server/data/clickerdemo/page1.json")));
        json.getJSONObject("thumbnail").put("image", Base64.getEncoder().encodeToString(
                Files.readAllBytes(Paths.get("stubs/server/data/clickerdemo/page1.png"))));
        for (String key : without) {
            json.remove(key);
        }
        return new RVSResponseParserJsonImpl().parsePage(json);
    }
}
