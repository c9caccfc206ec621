/*
 * The same page picture is captured against two databases in turn: the first is handed over by a
 * custom URL as an expired one, the second as one serving another app. Each capture waits for the
 * error dialog and checks its text. FileCamera.stillCaptures() counts over the whole test, so 1
 * after the first refusal and 2 after the second show that each refusal took a single picture and
 * the app did not try again on its own.
 */
package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.FileCamera;
import jp.co.velralio.tamago.clicker.support.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The recognition server refuses (403) with an error code: an expired database, or one serving another app; the
 * app shows the matching message at once.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanRefusedTest {

    private static final Path PAGE1 = Paths.get("stubs/server/data/clickerdemo/page1.png");

    @Test
    public void refusalsShowTheirMessagesWithoutRetrying() {
        ClickerRun.server();
        ClickerRun run = new ClickerRun();
        // The scan screen has to be running before a host URL can switch its database.
        Scanner.start(run);
        // a host app hands over an expired database
        Scanner.openUrl(run, "tamagoclicker://rvs.example/clickerexpired/custom?screen=scan");
        Scanner.capture(run, PAGE1, () -> Scanner.shownDialog() != null);
        assertEquals(List.of("Server Error", "This version of the app can no longer be used. Please update the app.",
                "OK"), ClickerRun.texts(Scanner.shownDialog().getWindow().getDecorView()));
        // One picture only: the refusal is shown at once, with no automatic retries.
        assertEquals(1, FileCamera.stillCaptures());
        tapOk();

        // then one that serves another app
        Scanner.openUrl(run, "tamagoclicker://rvs.example/otherappdemo/custom?screen=scan");
        Scanner.capture(run, PAGE1, () -> Scanner.shownDialog() != null);
        assertEquals(List.of("Server Error", "This app is not registered with the server.", "OK"),
                ClickerRun.texts(Scanner.shownDialog().getWindow().getDecorView()));
        // The count is not reset, so 2 means the second refusal also took just one picture.
        assertEquals(2, FileCamera.stillCaptures());
    }

    private static void tapOk() {
        // The dialog's only button, OK, sits at android.R.id.button2, the negative button's id.
        View ok = Scanner.shownDialog().findViewById(android.R.id.button2);
        ok.performClick();
        // Idling lets the dialog close before the next URL is opened.
        ClickerRun.idle();
    }
}
