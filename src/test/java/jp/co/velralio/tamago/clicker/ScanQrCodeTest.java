/*
 * QR detection is switched on through the More tab's settings, then two generated QR pages are
 * captured in turn: a URL and a vCard. For each one the test waits for the dialog, checks its
 * text, taps OK and checks the intent that the app hands on. run.handedOn() grows over the whole
 * test, so the browser intent sits at index 0 and the contacts intent at index 1. For the card,
 * the file the intent points to is also read back. qrCode writes each picture into a file in the
 * TemporaryFolder, which the rule deletes after the test.
 */
package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.imageio.ImageIO;

import jp.co.velralio.tamago.clicker.controller.util.resource.InternalDataUtils;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.Scanner;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.MoreMenuActivity;
import jp.co.velralio.tamago.clicker.view.custom.MoreMenuTableRow;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * With QR detection switched on in the settings, a QR code in the camera's frame is decoded and offered: after the
 * user's OK a URL goes to the browser, a contact to the contacts app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanQrCodeTest {

    /**
     * JUnit creates a fresh folder for each test and deletes it, with the generated pictures,
     * afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void qrCodeInTheFrameIsDecodedAndOffered() throws Exception {
        ClickerRun.server();
        ClickerRun run = new ClickerRun();
        // Detection must be on before the first capture, or the QR page would go to page
        // recognition instead.
        switchOnQrDetection(Scanner.start(run));

        String url = "https://rvs.example/static/info.html";
        // The capture ends once a dialog shows, here the QR offer.
        Scanner.capture(run, qrCode(url), () -> Scanner.shownDialog() != null);
        assertEquals(List.of("QR code found:\n" + url + "\n\nOpen this link?", "Cancel", "OK"),
                ClickerRun.texts(Scanner.shownDialog().getWindow().getDecorView()));
        tapOk(run);
        Intent browser = run.handedOn().get(0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(url), browser.getData());

        // A vCard 3.0 with a name and a phone number, encoded as is into the code.
        String card = "BEGIN:VCARD\nVERSION:3.0\nN:Demo;Taro\nTEL:+81312345678\nEND:VCARD";
        Scanner.capture(run, qrCode(card), () -> Scanner.shownDialog() != null);
        // Only the start is checked; the card text follows it in the dialog.
        assertTrue(ClickerRun.texts(Scanner.shownDialog().getWindow().getDecorView()).get(0)
                .startsWith("QR code with a contact found:\nBEGIN:VCARD"));
        tapOk(run);
        // Index 1 because the browser intent from the first capture is still first in the list.
        Intent contacts = run.handedOn().get(1);
        assertEquals(Intent.ACTION_VIEW, contacts.getAction());
        assertEquals("text/vcard", contacts.getType());
        // the contacts app reads the card from the app's temporary links folder
        Path shared = Paths.get(InternalDataUtils.getTemporaryLinksDirectory(ClickerRun.app()),
                contacts.getData().getLastPathSegment());
        // The stored file must hold exactly the encoded text.
        assertEquals(card, Files.readString(shared));
    }

    /** On the More tab's Settings screen, ticks QR detection. */
    private static void switchOnQrDetection(MainTabsActivity tabs) {
        // Taps tabs in order from the first until the current activity is the More menu.
        for (int i = 0; !(tabs.getCurrentActivity() instanceof MoreMenuActivity); i++) {
            ClickerRun.tap(tabs.getTabWidget().getChildTabViewAt(i).findViewById(ClickerRun.id("zclicker_imageButton")));
            ClickerRun.idle();
        }
        MoreMenuActivity more = (MoreMenuActivity) tabs.getCurrentActivity();
        ViewGroup table = (ViewGroup) ClickerRun.find(more, "zclicker_moremenu_table");
        // Walks the table from its last child backwards and taps the last MoreMenuTableRow, which
        // opens Settings; children of other types are skipped.
        for (int i = table.getChildCount() - 1; i >= 0; i--) {
            if (table.getChildAt(i) instanceof MoreMenuTableRow) {
                ClickerRun.tap(table.getChildAt(i));
                ClickerRun.idle();
                break;
            }
        }
        ClickerRun.find(more, "zclicker_checkBoxQRDetection").performClick();
        ClickerRun.idle();
    }

    /** The dialog's OK, then the run until the app hands something on. */
    private static void tapOk(ClickerRun run) {
        // The size before the tap, so that the wait ends only on a newly handed-on intent, not on
        // one from the earlier capture.
        int handed = run.handedOn().size();
        // android.R.id.button1 is the positive button, the dialog's OK.
        Scanner.shownDialog().findViewById(android.R.id.button1).performClick();
        run.follow(() -> run.handedOn().size() > handed);
    }

    /** A printed page holding only a QR code of {@code text}. */
    private Path qrCode(String text) throws WriterException, IOException {
        // The code is scaled to fill 480 by 480 pixels.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 480, 480);
        // A 480 by 640 portrait page; the code fills rows 80 to 559, leaving 80 white rows above
        // and below: row y = 80 reads matrix row 0, row 559 reads matrix row 479.
        BufferedImage page = new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 640; y++) {
            for (int x = 0; x < 480; x++) {
                boolean dark = y >= 80 && y < 560 && matrix.get(x, y - 80);
                page.setRGB(x, y, dark ? 0x000000 : 0xFFFFFF);
            }
        }
        // newFile() gives a new empty file in the folder, which ImageIO.write then fills.
        Path file = folder.newFile().toPath();
        ImageIO.write(page, "png", file.toFile());
        return file;
    }
}
