/*
 * An activity locked to portrait that hosts one camera capture fragment and passes hardware keys,
 * touches, tab lifecycle calls and download requests on to it. The fragment is looked up again by
 * its resource id in every method, and no reference to it is kept. When the fragment reports zoom
 * support, the volume keys become zoom controls: key-down steps the zoom and then calls
 * handleBeforeZoom, and key-up calls handleAfterZoom. The app-rating prompt is allowed only when
 * UrlSchemeManager has no error to show and the fragment agrees.
 */
package jp.co.velralio.tamago.clicker.view;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.co.velralio.tamago.clicker.controller.urlscheme.UrlSchemeManager;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.view.base.BaseActivity;
import jp.co.velralio.tamago.clicker.view.fragment.CameraCaptureFragment;

public final class CameraCaptureActivity extends BaseActivity {
    @Override
    public final void onCreateContent(Bundle bundle) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(ResourceUtils.getResourceId(this, "zclicker_activity_cameracapture", ResourceType.LAYOUT));
    }

    /**
     * The volume keys are consumed (true is returned) only when the fragment exists and supports
     * zoom, so the key does not reach default handling. Any other key, a missing fragment or no
     * zoom support falls through to the superclass.
     */
    public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        final CameraCaptureFragment cameraCaptureFragment = (CameraCaptureFragment) getSupportFragmentManager().findFragmentById(ResourceUtils.getResourceId(this, "zclicker_fragment_cameracapture", ResourceType.VIEW));
        if (cameraCaptureFragment != null && cameraCaptureFragment.isZoomSupported()) {
            // Volume up / volume down keys control the camera zoom
            switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                cameraCaptureFragment.zoomIn();
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                cameraCaptureFragment.zoomOut();
                break;
            default:
                return super.onKeyDown(keyCode, keyEvent);
            }
            // This runs after the zoom step on every key-down, including auto-repeats while a
            // volume key is held. Its pair, handleAfterZoom, runs once on key-up.
            cameraCaptureFragment.handleBeforeZoom();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * The same condition as onKeyDown applies here, so each zooming volume press is closed by
     * exactly one handleAfterZoom call.
     */
    public final boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        final CameraCaptureFragment cameraCaptureFragment = (CameraCaptureFragment) getSupportFragmentManager().findFragmentById(ResourceUtils.getResourceId(this, "zclicker_fragment_cameracapture", ResourceType.VIEW));
        if (cameraCaptureFragment != null && cameraCaptureFragment.isZoomSupported()) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                cameraCaptureFragment.handleAfterZoom();
                return true;
            default:
                return super.onKeyUp(keyCode, keyEvent);
            }
        }
        return super.onKeyUp(keyCode, keyEvent);
    }

    /**
     * The fragment gets the first chance at each touch. The activity's default handling runs only
     * when the fragment returns false.
     */
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        CameraCaptureFragment cameraCaptureFragment = (CameraCaptureFragment) getSupportFragmentManager().findFragmentById(ResourceUtils.getResourceId(this, "zclicker_fragment_cameracapture", ResourceType.VIEW));
        boolean onTouchEvent = cameraCaptureFragment.onTouchEvent(motionEvent);
        return !onTouchEvent ? super.onTouchEvent(motionEvent) : onTouchEvent;
    }

    /**
     * The prompt is refused while UrlSchemeManager reports an error to show, or when the fragment
     * is not attached. Otherwise the fragment decides.
     */
    public final boolean shouldDisplayAppirater() {
        if (UrlSchemeManager.getInstance().shouldShowError()) {
            return false;
        }
        final CameraCaptureFragment cameraCaptureFragment = (CameraCaptureFragment) getSupportFragmentManager().findFragmentById(ResourceUtils.getResourceId(this, "zclicker_fragment_cameracapture", ResourceType.VIEW));
        if (cameraCaptureFragment == null) {
            return false;
        }
        return cameraCaptureFragment.shouldDisplayAppirater();
    }

    /**
     * If no fragment is attached, nothing happens and the request is dropped.
     */
    public final void startCameraDownloadTask() {
        CameraCaptureFragment cameraCaptureFragment = (CameraCaptureFragment) getSupportFragmentManager().findFragmentById(ResourceUtils.getResourceId(this, "zclicker_fragment_cameracapture", ResourceType.VIEW));
        if (cameraCaptureFragment != null) {
            cameraCaptureFragment.startDownloadTask();
        }
    }

    /**
     * Tab lifecycle notifications go straight to the fragment found in the capture container.
     */
    public final void tabDidResume() {
        ((CameraCaptureFragment) getSupportFragmentManager().findFragmentById(ResourceUtils.getResourceId(this, "zclicker_fragment_cameracapture", ResourceType.VIEW))).tabDidResume();
    }

    public final void tabWillPause() {
        ((CameraCaptureFragment) getSupportFragmentManager().findFragmentById(ResourceUtils.getResourceId(this, "zclicker_fragment_cameracapture", ResourceType.VIEW))).tabWillPause();
    }
}
