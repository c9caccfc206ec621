/*
 * Follows an AR link from end to end. The link on the second demo page opens the AR viewer with
 * the frame URL, and the camera surface is shown so that a camera output size exists. A gallery
 * photo is supplied by answering the recorded pick intent, and the merged image is then saved and
 * shared. Intents handed to other apps are kept in order, so index 0 is the pick and index 1 the
 * share chooser. The link log count taken before the tap marks where this link's log starts on the
 * server.
 */
package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.SurfaceView;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import jp.co.velralio.tamago.clicker.stubserver.StandInServer;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.PageLinks;
import jp.co.velralio.tamago.clicker.support.Scanner;
import jp.co.velralio.tamago.clicker.view.ARViewerActivity;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/** An AR (camera) link: the frame downloaded, a gallery photo merged into it, saved and shared. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkArTest {

    @Test
    @SuppressWarnings("unchecked")
    public void galleryPhotoIsMergedIntoTheFrameSavedAndShared() throws Exception {
        StandInServer server = ClickerRun.server();
        ClickerRun run = new ClickerRun();
        // on a phone the public Pictures folder lies in the external storage (Robolectric keeps them apart)
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        PageLinks.installOtherApps();
        PageDisplayActivity page = Scanner.scan(run, Paths.get("stubs/server/data/clickerdemo/page2.png"));
        // Logs already on the server before the tap, so the AR link's log is the entry at this
        // index.
        int logs = server.linkLogs().size();
        PageLinks.tapLink(page, "AR frame");
        run.follow(() -> run.isTop(ARViewerActivity.class));
        Activity ar = run.top();
        // The frame to merge into reaches the viewer as the ar_url extra.
        assertEquals("https://rvs.example/static/frame.png", ar.getIntent().getStringExtra("ar_url"));
        // the camera shows (its output size is what a gallery photo is merged at)
        PageLinks.showSurface((SurfaceView) ClickerRun.find(ar, "zclicker_surfaceView"));
        // The wait is needed because the camera output size later fixes the merged image's
        // dimensions and is read again below.
        run.follow(() -> ((ARViewerActivity) ar).getCameraOutputSize() != null);

        // a photo picked in the gallery app
        ClickerRun.find(ar, "zclicker_arcamera_gallery_button").performClick();
        run.follow(() -> !run.handedOn().isEmpty());
        Intent pick = run.handedOn().get(0);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The photo is a copy of page1 in the activity's cache folder. Returning its file URI as a
        // successful pick result plays the gallery app's answer.
        File photo = new File(ar.getCacheDir(), "photo.png");
        Files.copy(Paths.get("stubs/server/data/clickerdemo/page1.png"), photo.toPath());
        shadowOf(ar).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The wait checks both that the save button exists and that it is enabled, so the click
        // below only happens once the merge screen is ready.
        run.follow(() -> ar.findViewById(ClickerRun.id("zclicker_argallery_save")) != null
                && ar.findViewById(ClickerRun.id("zclicker_argallery_save")).isEnabled());
        ImageView shown = (ImageView) ClickerRun.find(ar, "zclicker_argallery_movableImage");

        ClickerRun.find(ar, "zclicker_argallery_save").performClick();
        run.follow(() -> Scanner.shownDialog() != null);
        AlertDialog saved = (AlertDialog) Scanner.shownDialog();
        assertEquals(List.of("The image was saved.", "OK"), ClickerRun.texts(saved.getWindow().getDecorView()));
        File[] pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Clicker").listFiles();
        // Exactly one file in Pictures/Clicker shows the save wrote a single image there.
        assertEquals(1, pictures.length);
        Bitmap merged = BitmapFactory.decodeFile(pictures[0].getPath());
        Point size = ((ARViewerActivity) ar).getCameraOutputSize();
        // Comparing as "WxH" strings puts both sizes in one failure message; for example, a
        // 1280x720 camera output must give a 1280x720 saved file.
        assertEquals(size.x + "x" + size.y, merged.getWidth() + "x" + merged.getHeight());
        // the photo on the screen is still there to draw
        assertFalse(((BitmapDrawable) shown.getDrawable()).getBitmap().isRecycled());

        // On the saved dialog, the negative button is the share action. It hands on a second
        // intent, a chooser wrapping the send.
        saved.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run.follow(() -> run.handedOn().size() > 1);
        // The chooser carries the actual send intent in EXTRA_INTENT, which is why the type is
        // read from the inner intent.
        Intent share = run.handedOn().get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " image/jpeg", share.getAction() + " " + share.getType());
        // The shared stream URI must end with the saved file's name, tying the shared image to the
        // one written to disk.
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/" + pictures[0].getName()));
        run.follow(() -> server.linkLogs().size() > logs);
        // LinkWebTest.link extracts the link map from a log entry. The first entry after the
        // baseline must belong to the AR frame link.
        assertEquals("AR frame", ((Map<?, ?>) LinkWebTest.link((Map<String, Object>) server.linkLogs().get(logs)
                .get("log"))).get("title"));
    }
}
