/*
 * Feeds a repeating GPS fix to the scan screen's location manager and scans the second demo page.
 * It checks that the fix is stored with the page, that a location-bound link is listed with its
 * GPS indicator, and that the link's URL gets the fix as lat, lng and acc parameters. The GPS
 * runnable re-posts itself on the main looper with a one-second delay, so each time the looper's
 * clock passes a second a fresh fix is delivered.
 */
package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.nio.file.Paths;
import java.util.List;

import jp.co.velralio.tamago.clicker.controller.db.PageCaptureLocationHelper;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.PageLinks;
import jp.co.velralio.tamago.clicker.support.Scanner;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** With GPS on, the phone's fix goes into the link URLs' tags, and links for nearby places show only near them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkLocationTest {

    @Test
    public void locationFillsUrlTagsAndPicksNearbyLinks() {
        ClickerRun.server();
        ClickerRun run = new ClickerRun();
        PageLinks.installOtherApps();
        // Opening the scan tab first provides the activity whose location manager the fixes are
        // sent to.
        Activity scanScreen = Scanner.scanTab(run);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.6810);
        here.setLongitude(139.7670);
        here.setAccuracy(12);
        // the GPS receiver reports its fix every second (to the scan screen's location manager)
        LocationManager locations = (LocationManager) scanScreen.getSystemService(Context.LOCATION_SERVICE);
        // With the provider marked enabled, the app sees GPS as on.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Handler gps = new Handler(Looper.getMainLooper());
        gps.post(new Runnable() {
            @Override
            public void run() {
                // Each pass stamps the current time and sends a copy, so every delivered fix is
                // current and separate from the reused template.
                here.setTime(System.currentTimeMillis());
                shadowOf(locations).simulateLocation(new Location(here));
                gps.postDelayed(this, 1000);
            }
        });
        // The scan happens while fixes flow. The stored location is then read back by the page id
        // from the intent and shown as "35.681,139.767,12".
        PageDisplayActivity page = Scanner.scan(run, Paths.get("stubs/server/data/clickerdemo/page2.png"));
        // the fix sent with the picture is kept with the page
        assertEquals("35.681,139.767,12", PageCaptureLocationHelper.getLocation(page,
                page.getIntent().getIntExtra("dbPageId", -1)).toString());

        PageLinks.selectHotspot(page, 2);
        // The first two texts are skipped; the rest are hotspot 2's links in order, with the
        // location-bound Nearby shop last.
        List<String> texts = ClickerRun.texts(page.getWindow().getDecorView());
        assertEquals(List.of("Get it on Play", "Facebook", "Instagram", "PDF by short link", "Nearby shop"),
                texts.subList(2, texts.size()));
        // The GPS indicator on that link's bar must be visible, marking it as a location link.
        assertTrue(PageLinks.bar(page, "Nearby shop").findViewById(ClickerRun.id("zclicker_gpsIndicator")).isShown());
        PageLinks.tapLink(page, "Nearby shop");
        run.follow(() -> run.isTop(WebDisplayActivity.class));
        // The fix appears in the web page's URL: latitude 35.6810 as lat=35.681, longitude as lng,
        // and accuracy 12 as acc=12.
        assertEquals(Uri.parse("https://rvs.example/static/shop.html?lat=35.681&lng=139.767&acc=12"),
                run.top().getIntent().getData());
    }
}
