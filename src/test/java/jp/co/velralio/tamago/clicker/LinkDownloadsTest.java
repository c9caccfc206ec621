/*
 * Taps four links on the second demo page, checking each intent handed to another app and each
 * link log the server receives. The calendar and contact links first download their file. They
 * then hand on a content URI from the app's file provider, whose bytes must equal the server's
 * static file. The browser and store links hand on their plain URLs with no type. An empty name in
 * the tap list switches to hotspot 2 before the store link, which is tapped after it.
 */
package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.velralio.tamago.clicker.stubserver.StandInServer;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.PageLinks;
import jp.co.velralio.tamago.clicker.support.Scanner;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Calendar and contact links: the file downloaded, then handed to the calendar or contacts app; links for the
 * external browser and the app store; one link log each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkDownloadsTest {

    @Test
    @SuppressWarnings("unchecked")
    public void downloadedFilesAndStoreLinksAreHandedOn() throws Exception {
        StandInServer server = ClickerRun.server();
        ClickerRun run = new ClickerRun();
        PageLinks.installOtherApps();
        PageDisplayActivity page = Scanner.scan(run, Paths.get("stubs/server/data/clickerdemo/page2.png"));
        // Baseline of the server's logs, so only this test's taps are read below.
        int logs = server.linkLogs().size();
        List<String> handed = new ArrayList<>();
        for (String name : new String[]{"Add to calendar", "Add contact", "Open in browser", "", "Get it on Play"}) {
            if (name.isEmpty()) {
                PageLinks.selectHotspot(page, 2);
                continue;
            }
            // Counting handed-on intents before each tap lets the wait pick out the one this tap
            // adds, at index before.
            int before = run.handedOn().size();
            PageLinks.tapLink(page, name);
            // before is a new local on each pass, so the lambda captures that pass's count.
            run.follow(() -> run.handedOn().size() > before);
            Intent intent = run.handedOn().get(before);
            handed.add(intent.getAction() + " " + intent.getDataString() + " " + intent.getType());
            // Only the downloaded files carry a MIME type. The browser and store intents have a
            // null type and skip the byte check.
            if (intent.getType() != null) {
                // what the calendar or contacts app reads through the app's file provider
                InputStream in = page.getContentResolver().openInputStream(intent.getData());
                // The MIME type picks the expected file: text/calendar maps to event.ics, and
                // anything else (text/vcard here) to contact.vcf.
                String file = intent.getType().equals("text/calendar") ? "event.ics" : "contact.vcf";
                assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/static", file)), in.readAllBytes());
            }
        }
        // Provider URI prefix shared by both downloaded files; each file then sits in a calendar
        // or contact folder under it.
        String files = "content://jp.co.velralio.tamago.clicker.ClickerSDKFileProvider/external/"
                + "jp.co.velralio.tamago.clicker/ClickerSDK/";
        assertEquals(List.of("android.intent.action.VIEW " + files + "calendar/1_2.ics text/calendar",
                "android.intent.action.VIEW " + files + "contact/1_3.vcf text/vcard",
                "android.intent.action.VIEW https://rvs.example/static/external.html null",
                "android.intent.action.VIEW https://play.google.com/store/apps/details?id=jp.co.velralio.tamago.clicker"
                        + " null"),
                handed);
        // The wait needs at least four new logs, and the assertion then requires the new entries
        // to be exactly these four, in tap order.
        run.follow(() -> server.linkLogs().size() >= logs + 4);
        List<String> logged = new ArrayList<>();
        for (int i = logs; i < server.linkLogs().size(); i++) {
            Map<String, Object> link = (Map<String, Object>) LinkWebTest.link(
                    (Map<String, Object>) server.linkLogs().get(i).get("log"));
            // Each log is reduced to title, icon and its value's url. The store log's url has no
            // query, unlike the handed-on intent's URI.
            logged.add(link.get("title") + " " + link.get("icon") + " "
                    + ((Map<String, Object>) link.get("value")).get("url"));
        }
        assertEquals(List.of("Add to calendar iCalendar https://rvs.example/static/event.ics",
                "Add contact vCard https://rvs.example/static/contact.vcf",
                "Open in browser External https://rvs.example/static/external.html",
                "Get it on Play Playstore https://play.google.com/store/apps/details"), logged);
    }
}
