/*
 * Taps five links under hotspot 2 of the first demo page and records, for each, the intent the app
 * hands to another app. It then checks that the server received one link log per tap. For a
 * chooser, the text is read from the wrapped intent in EXTRA_INTENT. Otherwise the sms_body extra
 * is read, which is null for every intent but the message one.
 */
package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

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

/** Links handed to the phone's other apps: dialler, messages, mail, maps, sharing; one link log each. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkIntentsTest {

    @Test
    @SuppressWarnings("unchecked")
    public void linksHandTheirIntentsOn() {
        StandInServer server = ClickerRun.server();
        ClickerRun run = new ClickerRun();
        PageLinks.installOtherApps();
        PageDisplayActivity page = Scanner.scan(run, Paths.get("stubs/server/data/clickerdemo/page1.png"));
        int logs = server.linkLogs().size();
        // The five links tapped below are listed under hotspot 2, so it is selected once before
        // the loop.
        PageLinks.selectHotspot(page, 2);
        String[] names = {"Call us", "Text us", "Mail us", "Map", "Tweet"};
        List<String> handed = new ArrayList<>();
        for (String name : names) {
            // The count before each tap locates this tap's intent at index before once the list
            // has grown.
            int before = run.handedOn().size();
            PageLinks.tapLink(page, name);
            run.follow(() -> run.handedOn().size() > before);
            Intent intent = run.handedOn().get(before);
            // Only the chooser wraps an intent; for the other links, shared is null.
            Intent shared = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            handed.add(intent.getAction() + " " + intent.getDataString() + " "
                    + (shared != null ? shared.getStringExtra(Intent.EXTRA_TEXT) : intent.getStringExtra("sms_body")));
        }
        // The chooser has no data of its own, so its data string is null. The mail intent keeps
        // its subject and body inside its mailto URI rather than in extras.
        assertEquals(List.of("android.intent.action.DIAL tel:+81-3-1234-5678 null",
                "android.intent.action.VIEW sms:+81-90-1234-5678 Hello from the demo page",
                "android.intent.action.SENDTO mailto:demo@mail.example?subject=Demo page 1&body=Hello\nfrom the demo page"
                        + " null",
                "android.intent.action.VIEW geo:35.681236,139.767125?q=35.681236,139.767125 null",
                "android.intent.action.CHOOSER null Reading the demo page https://rvs.example/static/info.html"),
                handed);

        // one log per link, phone numbers and addresses left out
        run.follow(() -> server.linkLogs().size() >= logs + names.length);
        List<String> logged = new ArrayList<>();
        for (int i = logs; i < server.linkLogs().size(); i++) {
            // Comparing the maps' string forms checks every logged field at once, including that
            // phone, message and mail logs carry no value entry.
            logged.add(String.valueOf(LinkWebTest.link((Map<String, Object>) server.linkLogs().get(i).get("log"))));
        }
        // Only the place and social logs carry a value map; in the others the number or address is
        // absent.
        assertEquals(List.of("{id=L107, title=Call us, icon=Phone, kind=Phone}",
                "{id=L108, title=Text us, icon=SMS, kind=Phone}",
                "{id=L109, title=Mail us, icon=E-mail, kind=E-mail}",
                "{id=L110, title=Map, icon=Maps, kind=Place, value={url=geo:35.681236139.767125,"
                        + " param=?q=35.681236139.767125, lang=en}}",
                "{id=L111, title=Tweet, icon=Twitter, kind=Twitter, value={url=https://rvs.example/static/info.html,"
                        + " message=Reading the demo page}}"), logged);
    }
}
