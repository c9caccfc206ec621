/*
 * Drives the app from a scanned page into the PDF viewer and checks what it shows. The test scans
 * a page image, taps its PDF link and waits until the viewer is on top with a bitmap in its
 * zoomable image view. It then pages forward, double-taps to zoom in and back out, and checks that
 * exactly one link log reached the server. The helpers read the view's current bitmap, count dark
 * pixels in it and send tap gestures. At the end it slows rendering through PdfPages, starts a
 * render by stepping back, and finishes the activity while that render is still running.
 */
package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.nio.file.Paths;

import jp.co.velralio.tamago.clicker.stubserver.StandInServer;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.PageLinks;
import jp.co.velralio.tamago.clicker.support.PdfPages;
import jp.co.velralio.tamago.clicker.support.Scanner;
import jp.co.velralio.tamago.clicker.view.PDFDisplayActivity;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;
import jp.co.velralio.tamago.clicker.view.custom.ZoomableImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A PDF link: the file downloaded to storage, then its pages shown one by one in the PDF viewer, zoomed by double
 * taps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkPdfTest {

    @Test
    public void pdfLinkShowsThePagesOfTheDownloadedFile() {
        StandInServer server = ClickerRun.server();
        ClickerRun run = new ClickerRun();
        PageLinks.installOtherApps();
        PageDisplayActivity page = Scanner.scan(run, Paths.get("stubs/server/data/clickerdemo/page1.png"));
        // The log count is taken before the tap, so the later checks count only the logs this link
        // adds.
        int logs = server.linkLogs().size();
        PageLinks.tapLink(page, "PDF leaflet");
        // The viewer can be on top before its first page is drawn, so the wait also needs a bitmap
        // in the image view.
        run.follow(() -> run.isTop(PDFDisplayActivity.class) && shown(run) != null);

        Bitmap first = shown(run);
        // The page bitmap keeps the file page's width-to-height ratio: 595 / 842 is about 0.707,
        // and the bitmap's ratio must lie within 0.01 of it.
        assertEquals(595f / 842f, first.getWidth() / (float) first.getHeight(), 0.01f);
        assertTrue("text drawn on page 1", dark(first) > 0);
        View next = ClickerRun.find(run.top(), "zclicker_pdfNextIcon");
        next.performClick();
        // The bitmaps are compared by reference, so the wait ends only once the view holds a
        // bitmap object other than the first page's.
        run.follow(() -> shown(run) != first && shown(run) != null);
        assertFalse("page 2 differs", shown(run).sameAs(first));
        // After one step forward the next button is disabled, so page 2 is the last page.
        assertFalse("no page after the last", next.isEnabled());
        // a double tap zooms in, another one back out
        ZoomableImageView view = (ZoomableImageView) ClickerRun.find(run.top(), "zclicker_main_content");
        doubleTap(view);
        // The zoom is read between the two double taps. The assertion joins both checks in one
        // string, so a failure shows both values.
        float zoomed = view.getCurrentZoom();
        doubleTap(view);
        assertEquals("zoomed in, then out", "true 1.0", (zoomed > 1) + " " + view.getCurrentZoom());
        // The log can reach the server after the viewer opens. The test waits for it first, then
        // checks that exactly one was added, which catches a second log from the same link.
        run.follow(() -> server.linkLogs().size() > logs);
        assertEquals(logs + 1, server.linkLogs().size());

        // left while a page still renders: the file is closed once the render ends
        int begun = PdfPages.rendersBegun.get();
        // Each render now takes 1000 ms, so the activity can be finished while the previous page
        // is still being rendered.
        PdfPages.renderMillis = 1000;
        ClickerRun.find(run.top(), "zclicker_pdfPreviousIcon").performClick();
        // The wait is only until the render has begun, not until it ends, so the finish below
        // happens during the render.
        run.follow(() -> PdfPages.rendersBegun.get() > begun);
        run.top().finish();
        run.follow(() -> !run.isTop(PDFDisplayActivity.class));
        // The static field is reset so the slow render does not carry over into other tests.
        PdfPages.renderMillis = 0;
    }

    /**
     * Sends two down/up pairs at the view's centre, all sharing down time t. The second pair
     * starts 100 ms after the first, and each press lasts 40 ms. It then calls ClickerRun.idle
     * before the caller reads the zoom.
     */
    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        for (int i = 0; i < 2; i++) {
            // Event times are t and t+40 for the first pair, and t+100 and t+140 for the second.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i + 40, MotionEvent.ACTION_UP, x, y, 0));
        }
        ClickerRun.idle();
    }

    /**
     * Returns null while the view has no drawable, or one that is not a BitmapDrawable; the waits
     * above treat null as nothing shown yet.
     */
    private static Bitmap shown(ClickerRun run) {
        ZoomableImageView view = (ZoomableImageView) ClickerRun.find(run.top(), "zclicker_main_content");
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /**
     * Samples every second row and column, so a 100 by 100 bitmap gives 50 × 50 = 2500 samples. It
     * counts those with alpha over 128 and red under 100. A page with no such pixel gives 0.
     */
    private static int dark(Bitmap bitmap) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                int p = bitmap.getPixel(x, y);
                count += Color.alpha(p) > 128 && Color.red(p) < 100 ? 1 : 0;
            }
        }
        return count;
    }
}
