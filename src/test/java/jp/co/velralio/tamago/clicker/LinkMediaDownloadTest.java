package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.time.Duration;

import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.PageLinks;
import jp.co.velralio.tamago.clicker.support.Scanner;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;
import jp.co.velralio.tamago.clicker.view.fragment.WebDisplayFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * A picture of a web link's page saved: a long press on it makes the page's script hand the element to the app,
 * which offers Download in the web view's context menu; after Yes and the storage permission, the DownloadManager
 * gets the picture's URL, saved under its name in the public Downloads folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkMediaDownloadTest {

    @Test
    public void longPressedPictureIsDownloadedThroughTheDownloadManager() throws Exception {
        ClickerRun.server();
        ClickerRun run = new ClickerRun();
        PageLinks.installOtherApps();
        PageDisplayActivity page = Scanner.scan(run, Paths.get("stubs/server/data/clickerdemo/page1.png"));
        PageLinks.tapLink(page, "Web page");
        run.follow(() -> run.isTop(WebDisplayActivity.class));
        WebDisplayActivity browser = (WebDisplayActivity) run.top();
        WebView web = ((WebDisplayFragment) browser.getSupportFragmentManager().findFragmentById(
                ClickerRun.id("zclicker_fragment_webdisplay"))).webView;

        // a finger held on the page's picture: the app asks the page for the element under it
        long now = SystemClock.uptimeMillis();
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        String js = shadowOf(web).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:") && js.contains("HTMLOUT.getHtmlNode(getNodeInPosition("));
        // the page's script answers with the picture, as htmlNodeToJson describes <img src="frame.png">, on the
        // web view's bridge thread
        Object bridge = shadowOf(web).getJavascriptInterface("HTMLOUT");
        Method getHtmlNode = bridge.getClass().getMethod("getHtmlNode", String.class);
        getHtmlNode.setAccessible(true);
        Throwable[] thrown = new Throwable[1];
        Thread bridgeThread = new Thread(() -> {
            try {
                getHtmlNode.invoke(bridge, "{\"tag\":\"IMG\",\"urls\":[{\"url\":\"https://rvs.example/static/frame.png\"}]}");
            } catch (ReflectiveOperationException e) {
                thrown[0] = e.getCause();
            }
        }, "JavaBridge");
        bridgeThread.start();
        bridgeThread.join();
        assertNull(thrown[0]);
        ClickerRun.idle();

        AlertDialog menu = (AlertDialog) Scanner.shownDialog();
        assertEquals("Download", String.valueOf(menu.getListView().getAdapter().getItem(0)));
        shadowOf(menu).clickOnItem(0);
        ClickerRun.idle();
        AlertDialog confirm = (AlertDialog) Scanner.shownDialog();
        DownloadManager manager = (DownloadManager) browser.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(manager);
        // Yes asks for the storage permission, which the user grants
        shadowOf(ClickerRun.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ClickerRun.tap(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        ClickerRun.idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(browser).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        assertEquals(0, downloads.getRequestCount());
        shadowOf(ClickerRun.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        browser.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // the app polls the DownloadManager without pause and posts each progress to the main looper, so the
        // looper runs again only once the download is done
        for (long end = System.currentTimeMillis() + 10000; downloads.getRequestCount() == 0
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(1);
        }
        assertEquals(1, downloads.getRequestCount());
        Cursor queued = manager.query(new DownloadManager.Query());
        queued.moveToFirst();
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(
                queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID))));
        assertEquals("https://rvs.example/static/frame.png", request.getUri().toString());
        assertTrue(String.valueOf(request.getDestination()),
                request.getDestination().getPath().endsWith("/Download/frame.png"));
        assertEquals("frame.png", request.getTitle());
        assertEquals("frame.png", request.getDescription());
        assertEquals("image/png", request.getMimeType());
        assertTrue(Scanner.shownDialog() instanceof ProgressDialog);
        // the download ends: the app stops following it and its progress dialog goes
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        run.follow(() -> Scanner.shownDialog() == null);
    }
}
