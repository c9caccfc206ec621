package jp.co.velralio.tamago.clicker.support;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import jp.co.velralio.tamago.clicker.hostapp.activities.LauncherActivity;
import jp.co.velralio.tamago.clicker.hostapp.activities.URLSchemeHandlerActivity;
import jp.co.velralio.tamago.clicker.view.CameraCaptureActivity;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * A user scanning a printed page with the app: on the Scan tab, holds the phone's camera ({@link FileCamera}) over
 * the page (an image file), waits for the preview and taps the screen as the tap guide says; the run is then followed
 * until the screen the caller waits for, e.g. the recognised page in {@link PageDisplayActivity}.
 * <p/>
 * Tests that scan need native graphics ({@code @GraphicsMode(GraphicsMode.Mode.NATIVE)}): the app decodes the
 * camera's JPEG and encodes the picture it sends, and the recognition server compares the pixels.
 * Under Robolectric a SurfaceView's surface is never made; this class makes it for the camera view whenever the
 * preview is not running, as the window system does when the view is shown.
 * <p/>
 * The app keeps per-process state in statics, and a test class runs in one JVM: a test that starts the app must be
 * the only test of its class (a second first start stops at the launcher, "Clicker is already started"; after any
 * earlier test the SDK counts as initialised and its INI values are missing from the new test's preferences).
 */
public final class Scanner {

    /** Surface holders whose surface this class made, so that a new one follows a destroyed one. */
    private static final Map<SurfaceHolder, Boolean> surfaces = Collections.synchronizedMap(new WeakHashMap<>());

    private Scanner() {
    }

    /**
     * A new user's first start (as in StartTest) on a phone with a camera: the camera is installed, permissions
     * are granted, and the run is followed until the main tabs show the Scan tab.
     */
    public static MainTabsActivity start(ClickerRun run) {
        FileCamera.install();
        run.grantPermissions().user(ClickerRun::firstStartUser);
        run.start(LauncherActivity.class, new Intent(Intent.ACTION_MAIN), () -> run.isTop(MainTabsActivity.class));
        return (MainTabsActivity) run.top();
    }

    /**
     * A host app opens the app's URL scheme while the app runs, e.g.
     * {@code tamagoclicker://rvs.example/<db>/custom?screen=scan} (the recognition server and database to use from
     * now on); the run is followed back to the main tabs.
     */
    public static void openUrl(ClickerRun run, String url) {
        run.start(URLSchemeHandlerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                () -> run.isTop(MainTabsActivity.class));
    }

    /**
     * Scans the page in {@code image} (see {@link #capture}) and follows the run until the recognised page shows.
     * Starts the app first (see {@link #start}) when the run has not started it.
     */
    public static PageDisplayActivity scan(ClickerRun run, Path image) {
        capture(run, image, () -> run.isTop(PageDisplayActivity.class));
        ClickerRun.idle();
        return (PageDisplayActivity) run.top();
    }

    /**
     * On the Scan tab (starting the app or tapping the tab first if needed), points the camera at {@code image},
     * waits for the preview, taps the screen once and follows the run until {@code until} holds.
     *
     * @return the scan screen
     */
    public static CameraCaptureActivity capture(ClickerRun run, Path image, BooleanSupplier until) {
        CameraCaptureActivity scanScreen = scanTab(run);
        FileCamera.pointAt(image);
        showPreview(run, scanScreen);
        tapScreen(scanScreen);
        run.follow(until);
        return scanScreen;
    }

    /**
     * The Scan tab's screen, after starting the app, going back to the main tabs (Back key) or tapping the tab
     * as needed.
     */
    public static CameraCaptureActivity scanTab(ClickerRun run) {
        if (run.top() == null) {
            start(run);
        } else if (!FileCamera.isInstalled()) {
            // started by the caller: the camera comes late, so its autofocus is not known to the scan screen
            FileCamera.install();
        }
        for (int i = 0; i < 5 && run.top() != null && !(run.top() instanceof MainTabsActivity); i++) {
            run.top().onBackPressed();
            run.follow(() -> true);
        }
        if (!(run.top() instanceof MainTabsActivity)) {
            throw new AssertionError("not on the main tabs: " + run.top());
        }
        MainTabsActivity tabs = (MainTabsActivity) run.top();
        for (int i = 0; i < tabs.getTabWidget().getTabCount()
                && !(tabs.getCurrentActivity() instanceof CameraCaptureActivity); i++) {
            ClickerRun.tap(tabs.getTabWidget().getChildTabViewAt(i).findViewById(ClickerRun.id("zclicker_imageButton")));
            ClickerRun.idle();
        }
        if (!(tabs.getCurrentActivity() instanceof CameraCaptureActivity)) {
            throw new AssertionError("no Scan tab among the tabs");
        }
        return (CameraCaptureActivity) tabs.getCurrentActivity();
    }

    /** The dialog showing now (the newest one made), or null. */
    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Makes the camera view's surface if the preview is not running, then waits until it runs. */
    private static void showPreview(ClickerRun run, Activity scanScreen) {
        if (FileCamera.isPreviewing()) {
            return;
        }
        SurfaceView view = (SurfaceView) ClickerRun.find(scanScreen, "zclicker_surfaceView");
        if (!view.isShown()) {
            throw new AssertionError("the camera view is not shown");
        }
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        int width = view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            if (surfaces.containsKey(holder)) {
                callback.surfaceDestroyed(holder);
            }
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.OPAQUE, width, height);
        }
        surfaces.put(holder, Boolean.TRUE);
        run.follow(FileCamera::isPreviewing);
    }

    /** A finger's tap in the middle of the scan screen. */
    private static void tapScreen(Activity scanScreen) {
        View screen = scanScreen.getWindow().getDecorView();
        ClickerRun.tap(screen);
    }
}
