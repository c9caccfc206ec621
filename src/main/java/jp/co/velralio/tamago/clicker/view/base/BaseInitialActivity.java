package jp.co.velralio.tamago.clicker.view.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.receiver.ApiBroadcastManager;
import jp.co.velralio.tamago.clicker.controller.rvs.RVSLogCaptureManager;
import jp.co.velralio.tamago.clicker.sdk.HostApplicationDialogManager;
import jp.co.velralio.tamago.clicker.sdk.ProgressDialogManager;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;

/**
 * This class is the base class of Clicker Initial Activities which is used by the Host Application Plug-In API's
 * directly launch the Clicker's desired activity
 */
public abstract class BaseInitialActivity extends FragmentActivity implements ApiBroadcastManager.ApiBroadcastListener {

    /** The Constant CLOSE_CLICKER_BROADCAST_ID. */
    public static final String CLOSE_CLICKER_BROADCAST_ID = "close_clicker";

    /** The Constant TAG. */
    static final String TAG = "BaseInitialActivity";

    /** The api broadcast manager. */
    private ApiBroadcastManager apiBroadcastManager;

    /** The host application alert dialog dismiss listener. */
    protected DialogInterface.OnDismissListener hostApplicationAlertDialogDismissListener = null;

    /**
     * This variable stores whether the activity is being closed.
     */
    protected boolean shouldClose = false;

    /**
     * Called when the activity stops. Moves the Clicker into the background state and notifies the resume listener.
     */
    private void onEnterBackground() {
        // All state changes here, including clearing isFromOnPause, happen only when a resume
        // listener is registered. Without one the flags stay as they are.
        if (null != BookmarkClicker.getOnClickerResumeListener()) {
            if (BookmarkClicker.isFromOnPause()) {
                // A flagged back press or shouldNotCheckValidity keeps this stop from counting as
                // entering the background. isFromBG makes onClickerPaused fire once per
                // transition.
                if (!BookmarkClicker.isBackPressed() && !BookmarkClicker.shouldNotCheckValidity()) {
                    if (!BookmarkClicker.isFromBG()) {
                        BookmarkClicker.getOnClickerResumeListener()
                                .onClickerPaused();
                    }
                    BookmarkClicker.setIsFromBG(true);
                }
                BookmarkClicker.setShouldNotCheckValidity(false);
            }
            BookmarkClicker.setIsFromOnPause(false);
        }
    }

    /**
     * Called when the activity resumes. Moves the Clicker out of the background state and notifies the resume listener.
     */
    private void onEnterForeground() {
        BookmarkClicker.setIsFromOnPause(false);
        // Resume is reported only after a recorded background transition, and only when a listener
        // exists.
        if (null != BookmarkClicker.getOnClickerResumeListener()) {
            if (BookmarkClicker.isFromBG() && !BookmarkClicker.shouldNotCheckValidity()) {
                BookmarkClicker.setIsFromBG(false);
                BookmarkClicker.getOnClickerResumeListener()
                        .onClickerResume();
            }
        }
    }

    /**
     * This method closes the activity and invokes the {@link BookmarkClicker#uninitializeSDK()} to disable the Clicker by clearing
     * the static reference objects.
     */
    protected void closeActivity() {
        // The flags are set before the SDK is uninitialized. shouldClose is set before finish so
        // subclasses can read it while finishing.
        BookmarkClicker.setIsClickerStarted(false);
        BookmarkClicker.setIsClosing(true);
        BookmarkClicker.uninitializeSDK();
        RVSLogCaptureManager.sharedInstance()
                .setLogCapturemode(false);
        shouldClose = true;
        finish();
    }

    @Override
    public void finish() {
        HostApplicationDialogManager.hideAlertDialog();
        super.finish();
    }

    /*
     * (non-Javadoc)
     * 
     * @see jp.co.velralio.tamago.clicker.controller.receiver.ApiBroadcastManager.ApiBroadcastListener#onApiBroadcastReceive(android.content.Intent)
     */
    @Override
    public void onApiBroadcastReceive(Intent intent) {

        new StringBuilder("[onApiBroadcastReceive] Intent Action: ").append(intent.getAction()).append(" on ")
                .append(getLocalClassName());

        // No progress dialog is shown while finishing.
        if ("ACTION_SHOW_PROGRESS_DIALOG".equals(intent.getAction()) && !isFinishing()) {
            showProgressDialog(intent.getStringExtra("extra_progress_dialog_title"), intent.getStringExtra(
                    "extra_progress_dialog_msg"), intent.getStringExtra("extra_progress_dialog_btn"));
        } else if (intent.getAction().equals("ACTION_SHOW_ALERT_DIALOG_BROADCAST_ID")) {
            // This passes the subclass-supplied dismiss listener, which is null by default.
            HostApplicationDialogManager.showAlertDialog(this, hostApplicationAlertDialogDismissListener);
        } else if (CLOSE_CLICKER_BROADCAST_ID.equals(intent.getAction())) {
            // The close broadcast uninitializes the SDK and finishes this activity.
            closeActivity();
        } else if (intent.getAction().equals("ACTION_SHOW_ALERT_DIALOG_BROADCAST_ID")) {
            showAlertDialog();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // The flag is set only when getBackStackEntryCount() on the fragment manager returns a positive value.
        // onWindowFocusChanged clears it on focus loss.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            BookmarkClicker.setIsBackPressed(true);
        }
        super.onBackPressed();
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Creating an initial activity marks the main tabs activity as not started.
        MainTabsActivity.isMainTabsActivityStarted = false;

        if (savedInstanceState == null) {
            BookmarkClicker.setIsFromBG(false);
        } else {
            // Every restore marks the Clicker as returning from background. BaseActivity does this
            // only on the first restore in the process.
            BookmarkClicker.setIsFromBG(true);
            BookmarkClicker.setShouldNotCheckValidity(false);
        }

        apiBroadcastManager = new ApiBroadcastManager();
        apiBroadcastManager.setApiBroadcastListener(BaseInitialActivity.this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.FragmentActivity#onDestroy()
     */
    @Override
    public void onDestroy() {
        HostApplicationDialogManager.hideAlertDialog();
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        // onEnterBackground in onStop consumes this flag, or onEnterForeground clears it when the
        // activity resumes without stopping.
        BookmarkClicker.setIsFromOnPause(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        onEnterForeground();

        if (HostApplicationDialogManager.shouldShowDialog()) {
            HostApplicationDialogManager.showAlertDialog(this, null);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.FragmentActivity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered in onStart and removed in onStop, so these broadcasts reach
        // only a started activity.
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("ACTION_SHOW_PROGRESS_DIALOG");
        intentfilter.addAction("ACTION_SHOW_ALERT_DIALOG_BROADCAST_ID");
        intentfilter.addAction(CLOSE_CLICKER_BROADCAST_ID);
        apiBroadcastManager.registerReceiver(this, intentfilter);
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.FragmentActivity#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
        onEnterBackground();
        apiBroadcastManager.unregisterReceiver(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (BookmarkClicker.isBackPressed() && (hasFocus == false)) {
            BookmarkClicker.setIsBackPressed(false);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Shows the Alert Dialog
     */
    public void showAlertDialog() {
        HostApplicationDialogManager.showAlertDialog(this, hostApplicationAlertDialogDismissListener);
    }

    /**
     * Shows the Progress Dialog
     */
    public void showProgressDialog(String title, String message, String buttonText) {
        ProgressDialogManager.showProgressDialog(this, title, message, buttonText);
    }
}
