package jp.co.velralio.tamago.clicker;

import static jp.co.velralio.tamago.clicker.support.TabScreens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.velralio.tamago.clicker.controller.rvs.RVSLogCaptureManager;
import jp.co.velralio.tamago.clicker.controller.util.resource.ExternalDataUtils;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.FileCamera;
import jp.co.velralio.tamago.clicker.support.Scanner;
import jp.co.velralio.tamago.clicker.support.TabScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Log capture for support: a long press on the version label of the Settings screen asks for a passcode (from the
 * settings file). The mode passcode turns capture on, so that each recognition leaves its files in a folder of
 * its own; the send passcode zips them and hands the zip to a mail app through the file provider; the mode passcode
 * again turns capture off and deletes them; any other passcode is refused.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogCaptureTest {

    private Activity settings;

    @Test
    public void passcodesTurnCaptureOnSendItsFilesAndTurnItOff() throws Exception {
        FileCamera.install();
        TabScreens screens = TabScreens.start();
        settings = screens.showMoreEntry("Settings");
        File logs = new File(ExternalDataUtils.getAppExternalStorageDirectory(ClickerRun.app()));

        enterPasscode("1357");
        assertMessage("Log recording is on.");
        assertTrue(RVSLogCaptureManager.sharedInstance().isLogCaptureModeEnabled());

        Scanner.scan(screens.run, Paths.get("stubs/server/data/clickerdemo/page1.png"));
        Scanner.scanTab(screens.run);
        settings = screens.showTab("more");
        File[] folders = logs.listFiles(File::isDirectory);
        assertEquals(1, folders.length);
        List<String> captured = List.of(folders[0].list());
        assertTrue(captured.toString(), captured.containsAll(
                List.of("queryimage.jpeg", "requestbody.data", "rawresponse.data", "log.txt")));

        enterPasscode("2468");
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("contact@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("jp.co.velralio.tamago.clicker.ClickerSDKFileProvider", zip.getAuthority());
        File zipFile = new File(logs, zip.getLastPathSegment());
        List<String> zipped = new ArrayList<>();
        try (ZipInputStream entries = new ZipInputStream(new FileInputStream(zipFile))) {
            for (ZipEntry e = entries.getNextEntry(); e != null; e = entries.getNextEntry()) {
                zipped.add(e.getName());
            }
        }
        assertTrue(zipped.toString(), zipped.contains(folders[0].getName() + "/log.txt"));
        assertEquals(captured.size(), zipped.size());

        Thread.sleep(1100); // the deletion spares what was written in the second it starts
        enterPasscode("1357");
        assertMessage("Log recording is off.");
        assertFalse(RVSLogCaptureManager.sharedInstance().isLogCaptureModeEnabled());
        ClickerRun.idle();
        assertEquals(0, logs.listFiles(File::isDirectory).length);

        enterPasscode("9999");
        assertMessage("The passcode is not valid.");
    }

    /** Long-presses the version label and enters the passcode in the dialog that opens. */
    private void enterPasscode(String passcode) {
        ClickerRun.find(settings, "zclicker_versionLabel").performLongClick();
        ClickerRun.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(ClickerRun.id("zclicker_passcodeText"))).setText(passcode);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ClickerRun.idle();
    }

    private static void assertMessage(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(ClickerRun.texts(dialog.getWindow().getDecorView()).contains(message));
        dialog.dismiss();
    }
}
