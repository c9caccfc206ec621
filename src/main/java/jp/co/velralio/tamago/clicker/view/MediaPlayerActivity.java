/*
 * Plays media in the fragment with id "zclicker_fragment_mediaplayer" beneath a title bar, and
 * switches between windowed and full-screen display. Clicks on the enter and exit full-screen
 * buttons go through onClick to setFullScreen. setFullScreen changes the title bar, the exit
 * button, the window flags and the fragment's state together, so all four stay consistent. The
 * back key sets a BookmarkClicker flag that onDestroy clears again. On Lollipop devices with push
 * enabled, onStop also cancels a push notification.
 */
package jp.co.velralio.tamago.clicker.view;

import android.app.NotificationManager;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.view.base.BaseActivity;
import jp.co.velralio.tamago.clicker.view.fragment.MediaPlayerFragment;

public final class MediaPlayerActivity extends BaseActivity {

    static final String TAG = "MediaPlayerActivity";

    @Override
    public void onClick(final View view) {
        boolean enterFullScreen = false;
        if (view.getId() == ResourceUtils.getResourceId(this, "zclicker_imageButtonFullscreen", ResourceType.VIEW)) {
            enterFullScreen = true;
        } else if (view.getId() != ResourceUtils.getResourceId(this, "zclicker_imageButtonUnfullscreen", ResourceType.VIEW)) {
            super.onClick(view);
            return;
        }
        this.setFullScreen(enterFullScreen);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The window starts with the same flag pair as the windowed branch of setFullScreen, so
        // the first toggle finds a consistent state.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        // Set before super.onCreate so the flag already reads false while the base class's
        // onCreate runs.
        customTitleSupported = false;
        super.onCreate(savedInstanceState);

        // The title bar and its buttons may be absent from the layout, so each lookup is
        // null-checked and missing views are skipped.
        View titleBarLayout = this.findViewById(ResourceUtils.getResourceId(this,
                "zclicker_mediaTitleBarLayout", ResourceType.VIEW));
        if (titleBarLayout != null) {
            Button previousButton = (Button) titleBarLayout.findViewById(ResourceUtils.getResourceId(this,
                    "zclicker_returnButton", ResourceType.VIEW));
            if (previousButton != null) {
                previousButton.setOnClickListener(this);
            }

            ImageButton enterFullscreenButton = (ImageButton) titleBarLayout.findViewById(ResourceUtils.getResourceId(this,
                    "zclicker_imageButtonFullscreen", ResourceType.VIEW));
            if (enterFullscreenButton != null) {
                enterFullscreenButton.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onCreateContent(final Bundle savedInstanceState) {
        // Lets the video follow the device sensor into any orientation.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        this.setTheme(ResourceUtils.getResourceId(this, "zclicker_NoTitleBarActivityTheme", ResourceType.STYLE));
        // This has to be done after setTheme above
        this.setContentView(ResourceUtils.getResourceId(this, "zclicker_activity_mediaplayer", ResourceType.LAYOUT));
    }

    @Override
    public void onDestroy() {
        // Resets the flag that the back key set, so it does not outlive this activity.
        BookmarkClicker.setShouldNotCheckValidity(false);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Sets the flag before the default back handling finishes the activity; other keys
            // pass through unchanged.
            BookmarkClicker.setShouldNotCheckValidity(true);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (AppUtils.isDeviceRunningLollipop()) {
            // Dismiss the push notification when the activity is stopped.
            if (BookmarkClicker.isPushEnabled(getApplicationContext())) {
                NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // A notification is cancelled only when both the tag and the id match the ones it
                // was posted with.
                nManager.cancel("GrowthPush" + getPackageName(), 999);
            }
        }
    }

    /**
     * Call with true to hide the title bar and show the exit button, or with false for the
     * reverse. The window flags and the media fragment are updated to match in the same call.
     */
    public void setFullScreen(final boolean enterFullScreen) {
        FragmentManager fManager = this.getSupportFragmentManager();
        Fragment f = fManager.findFragmentById(ResourceUtils.getResourceId(this, "zclicker_fragment_mediaplayer", ResourceType.VIEW));

        View titleBarLayout = this.findViewById(ResourceUtils.getResourceId(this,
                "zclicker_mediaTitleBarLayout", ResourceType.VIEW));
        View exitFullScreenButton = this.findViewById(ResourceUtils.getResourceId(this,
                "zclicker_imageButtonUnfullscreen", ResourceType.VIEW));

        // On Pie and later, content may extend into the display cutout on the short edges; this
        // setting applies in both modes.
        if (AppUtils.isDeviceRunningPieAndAbove()) {
            final WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            this.getWindow().setAttributes(layoutParams);
        }

        if (enterFullScreen) {
            if (titleBarLayout != null) {
                titleBarLayout.setVisibility(View.GONE);
            }

            if (exitFullScreenButton != null) {
                exitFullScreenButton.setVisibility(View.VISIBLE);
                // The listener is attached each time full screen is entered, so a tap on the exit
                // button returns through onClick with false.
                exitFullScreenButton.setOnClickListener(this);
            }

            // Only one flag of the pair is set at a time, so the two full-screen flags never
            // contradict each other.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            if (titleBarLayout != null) {
                titleBarLayout.setVisibility(View.VISIBLE);
            }

            if (exitFullScreenButton != null) {
                exitFullScreenButton.setVisibility(View.GONE);
            }

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }

        if (f != null) {
            // Requires the fragment in that container to be a MediaPlayerFragment; it redraws
            // after its full-screen state changes.
            MediaPlayerFragment mpf = (MediaPlayerFragment) f;
            mpf.setIsFullScreen(enterFullScreen);
            mpf.updateView();
        }
    }

    /**
     * Does nothing when the title bar or its text view is missing from the layout.
     */
    public void setMediaDisplayTitle(final String displayTitle) {
        View titleBarLayout = this.findViewById(ResourceUtils.getResourceId(this,
                "zclicker_mediaTitleBarLayout", ResourceType.VIEW));

        if (titleBarLayout == null) {
            return;
        }

        TextView title = (TextView) titleBarLayout.findViewById(ResourceUtils.getResourceId(this,
                "zclicker_titleText", ResourceType.VIEW));

        if (title == null) {
            return;
        }

        title.setText(displayTitle);
    }
}
