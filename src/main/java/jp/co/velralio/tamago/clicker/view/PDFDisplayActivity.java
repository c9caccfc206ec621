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
import jp.co.velralio.tamago.clicker.view.fragment.PDFDisplayFragment;

/**
 * Shows PDFDisplayFragment under a title bar. The fragment reads the PDF file and its link from
 * this activity's intent and sets the result of this activity. The title bar is hidden in full
 * screen, and the unfullscreen button is then the way back.
 */
public final class PDFDisplayActivity extends BaseActivity {

    static final String TAG = "PDFDisplayActivity";

    @Override
    public void onClick(final View view) {
        // The full-screen button enters full screen and the unfullscreen button leaves it. Any
        // other view is passed to BaseActivity.
        boolean enterFullScreen = false;
        if (view.getId() == ResourceUtils.getResourceId(this, "zclicker_imageButtonFullscreen", ResourceType.VIEW)) {
            enterFullScreen = true;
        } else if (view.getId() != ResourceUtils.getResourceId(this, "zclicker_imageButtonUnfullscreen", ResourceType.VIEW)) {
            super.onClick(view);
            return;
        }

        // The page view keeps its zoom and position across the size change.
        PDFDisplayFragment fragment = getPDFDisplayFragment();
        if (fragment != null) {
            fragment.changeScreen();
        }
        this.setFullScreen(enterFullScreen);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The window starts out of full screen, and FLAG_FORCE_NOT_FULLSCREEN keeps it that way.
        // setFullScreen always swaps these two flags as a pair.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        customTitleSupported = false;
        super.onCreate(savedInstanceState);

        View titleBarLayout = this.findViewById(ResourceUtils.getResourceId(this,
                "zclicker_pdfTitleBarLayout", ResourceType.VIEW));
        if (titleBarLayout != null) {
            Button returnButton = (Button) titleBarLayout.findViewById(ResourceUtils.getResourceId(this,
                    "zclicker_returnButton", ResourceType.VIEW));
            if (returnButton != null) {
                returnButton.setOnClickListener(this);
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
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        // The theme must be applied before setContentView inflates the layout.
        this.setTheme(ResourceUtils.getResourceId(this, "zclicker_NoTitleBarActivityTheme", ResourceType.STYLE));
        // The layout holds the PDFDisplayFragment
        this.setContentView(ResourceUtils.getResourceId(this, "zclicker_activity_pdfdisplay", ResourceType.LAYOUT));
    }

    @Override
    public void onDestroy() {
        // Clears the flag that Back sets, so it does not outlive this activity.
        BookmarkClicker.setShouldNotCheckValidity(false);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Set on Back and cleared in onDestroy.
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
                nManager.cancel("GrowthPush" + getPackageName(), 999);
            }
        }
    }

    /**
     * Enters or leaves full screen: the title bar is hidden in full screen and the unfullscreen
     * button is shown instead.
     *
     * @param enterFullScreen true to enter full screen
     */
    public void setFullScreen(final boolean enterFullScreen) {
        View titleBarLayout = this.findViewById(ResourceUtils.getResourceId(this,
                "zclicker_pdfTitleBarLayout", ResourceType.VIEW));
        View exitFullScreenButton = this.findViewById(ResourceUtils.getResourceId(this,
                "zclicker_imageButtonUnfullscreen", ResourceType.VIEW));

        // On Pie and above, content may extend into short-edge display cutouts.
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
                exitFullScreenButton.setOnClickListener(this);
            }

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
    }

    /**
     * Sets the title text. Does nothing when the layout has no title bar or no title text view.
     *
     * @param displayTitle the title
     */
    public void setPDFDisplayTitle(final String displayTitle) {
        View titleBarLayout = this.findViewById(ResourceUtils.getResourceId(this,
                "zclicker_pdfTitleBarLayout", ResourceType.VIEW));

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

    /**
     * Gets the PDF display fragment of the layout.
     *
     * @return the fragment, or null when it is not found
     */
    private PDFDisplayFragment getPDFDisplayFragment() {
        FragmentManager fManager = this.getSupportFragmentManager();
        Fragment f = fManager.findFragmentById(ResourceUtils.getResourceId(this, "zclicker_fragment_pdfdisplay", ResourceType.VIEW));
        return (PDFDisplayFragment) f;
    }
}
