package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.List;

import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.FileCamera;
import jp.co.velralio.tamago.clicker.support.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A picture of no registered page: the app retries by itself, then says the page was not recognised. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanNotRecognisedTest {

    @Test
    public void unregisteredImageEndsInDetectionFailedAfterTheAutoRetries() {
        ClickerRun.server();
        // the AR frame picture: registered in no database
        Scanner.capture(new ClickerRun(), Paths.get("stubs/server/data/static/frame.png"),
                () -> Scanner.shownDialog() != null);

        assertEquals(List.of("Not Recognized",
                "The image could not be recognized. Hold the camera steady over the page and try again.", "OK"),
                ClickerRun.texts(Scanner.shownDialog().getWindow().getDecorView()));
        // AutoCaptureRetryMaxCount of the settings: four pictures in all
        assertEquals(4, FileCamera.stillCaptures());
    }
}
