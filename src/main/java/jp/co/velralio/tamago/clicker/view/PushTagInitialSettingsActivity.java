package jp.co.velralio.tamago.clicker.view;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.push.PushTagManager;
import jp.co.velralio.tamago.clicker.controller.push.PushTagTask;
import jp.co.velralio.tamago.clicker.controller.rvs.RVSLogCaptureManager;
import jp.co.velralio.tamago.clicker.controller.util.NetworkUtil;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.model.PushTag;
import jp.co.velralio.tamago.clicker.view.base.BaseInitialActivity;
import jp.co.velralio.tamago.clicker.view.fragment.PushTagInitialSettingsFragment;

/**
 * <CODE>PushTagInitialSettingsActivity</CODE> contains the contents of
 * {@link PushTagInitialSettingsFragment} which allows user to set push tag list.
 */
public class PushTagInitialSettingsActivity extends BaseInitialActivity
        implements DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener, View.OnClickListener,
        PushTagTask.PushTagTaskCompletedListener,
        PushTagInitialSettingsFragment.PushTagInitialSettingsFragmentCallback {

    /**
     * TAG to identify the class
     */
    private static final String TAG = PushTagInitialSettingsActivity.class
            .getSimpleName();

    /**
     * <CODE>PUSHTAGINITIALSETTINGS_ACTIVITY_LAYOUT_ID</CODE> is the layout id
     * of PushTagInitialSettingsActivity
     */
    private static final String PUSHTAGINITIALSETTINGS_ACTIVITY_LAYOUT_ID = "zclicker_activity_pushtaginitialsettings";

    /**
     * <CODE>PUSHTAGINITIALSETTINGS_ACTIVITY_MAINLAYOUT_ID</CODE> is the layout
     * id of the main layout of PushTagInitialSettingsActivity
     */
    private static final String PUSHTAGINITIALSETTINGS_ACTIVITY_MAINLAYOUT_ID = "zclicker_pushtaginitialsettings_mainlayout";

    /**
     * <CODE>PUSHTAGINITIALSETTINGS_SKIPBUTTON_ID</CODE> is the button id
     * of the Skip button in PushTagInitialSettingsActivity
     */
    private static final String PUSHTAGINITIALSETTINGS_SKIPBUTTON_ID = "zclicker_pushtaginitialsettings_skipbutton";

    /**
     * <CODE>DEFAULT_THEME_ID</CODE> is the theme id of
     * PushTagInitialSettingsActivity
     */
    private static final String DEFAULT_THEME_ID = "zclicker_DefaultTheme";

    /**
     * True from onResume until onDestroy. Public and static so code outside this activity can tell
     * whether the screen is showing.
     */
    public static boolean isPushTagInitialSettingsDisplayed = false;
    private Button skipButton;

    /**
     * Counts finished tasks, both successes and failures. The batch ends when this equals the size
     * of pushTagList.
     */
    private int pushTagsSent = 0;
    private List<PushTag> pushTagList;
    private Map<String, String> unsentList = new HashMap<String, String>();
    private boolean shouldShowPushTagError = false;
    /**
     * Raised when onPause cancels running tasks. onResume clears it and moves on to the main tabs.
     */
    private boolean isCancelledFromBg = false;

    /**
     * Activity's close process.
     * <p/>
     * This method is called to close Activity.
     * <p/>
     */
    @Override
    public void closeActivity() {
        cancelPushTagTasks();
        super.closeActivity();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Back cancels any running tasks and turns off the clicker-started flag and log capture
        // mode.
        if (PushTagManager.sharedInstance().isThereOngoingPushTagTasks()) {
            cancelPushTagTasks();
        }
        BookmarkClicker.setIsClickerStarted(false);
        RVSLogCaptureManager.sharedInstance().setLogCapturemode(false);
    }

    /**
     * Dialog cancel process.
     * <p/>
     * This method is called when the dialog is cancelled.
     * <p/>
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the progress dialog cancels every running task.
        cancelPushTagTasks();
    }

    /**
     * Dialog cancel process.
     * <p/>
     * This method is called when a button on the dialog is tapped.
     * <p/>
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any dialog button cancels every running task, whichever button it is.
        cancelPushTagTasks();
    }

    /**
     * Skip button process.
     * <p/>
     * This method is called when skip button is tapped. Here, set the push tag
     * list to default, save and launch main activity if push is disabled. If
     * push is enabled, try to send the new list and launch main activity
     * when done. The necessary preferences is set too.
     */
    @Override
    public void onClick(View v) {
        if (v == skipButton) {
            // If the tags are being sent, this returns before the tasks finish. The preference
            // below is also set again in launchMainTabsActivity.
            setPushTagListToDefault();

            // Set necessary preferences
            PushTagManager.setPushTagInitialSettingsAlreadySet(this, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(ResourceUtils.getResourceId(this, DEFAULT_THEME_ID, ResourceType.STYLE));

        // Only portrait mode is allowed
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Remove default title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(ResourceUtils.getResourceId(this, PUSHTAGINITIALSETTINGS_ACTIVITY_LAYOUT_ID, ResourceType.LAYOUT));

        skipButton = (Button) findViewById(ResourceUtils.getResourceId(this,
                PUSHTAGINITIALSETTINGS_SKIPBUTTON_ID,
                ResourceType.VIEW));

        skipButton.setOnClickListener(this);

        // Fragment
        if (savedInstanceState == null) {

            // Created only on a fresh start. After a restore, the fragment manager brings the
            // fragment back itself, so adding it again would duplicate it.
            Fragment f = new PushTagInitialSettingsFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(ResourceUtils.getResourceId(this, PUSHTAGINITIALSETTINGS_ACTIVITY_MAINLAYOUT_ID, ResourceType.VIEW), f);
            transaction.commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isPushTagInitialSettingsDisplayed = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancel PushTag requests
        if (PushTagManager.sharedInstance().isThereOngoingPushTagTasks()) {
            // The flag is raised before cancelling. That way launchMainTabsActivity does nothing
            // until onResume clears the flag.
            isCancelledFromBg = true;
            cancelPushTagTasks();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isPushTagInitialSettingsDisplayed = true;

        // Launch main tabs activity if PushTag requests were cancelled in onPause
        if (isCancelledFromBg) {
            // Cleared first, because launchMainTabsActivity does nothing while the flag is set.
            isCancelledFromBg = false;
            launchMainTabsActivity();
        }
    }

    /**
     * When a PushTag request is completed successfully. Here, launch main
     * activity on completion. Store all PushTags that are not sent.
     */
    @Override
    public void onTaskCompleted(String key, String value, int index) {
        // Example: with 3 tags, 2 successes and 1 failure, the third callback saves the list,
        // stores the unsent entry and launches the main tabs.
        pushTagsSent++;

        // Only update the list when the index is within its bounds.
        if (index < pushTagList.size()) {
            pushTagList.get(index).setIsUnset(false);
        }

        if (pushTagsSent == pushTagList.size()) {
            PushTagManager.updateSavedPushTagList(this, pushTagList, null);

            PushTagManager.sharedInstance().hideProgressDialog();

            // Failures from earlier in the batch are still stored when the last task to finish is
            // a success.
            if (shouldShowPushTagError) {
                PushTagManager.addToUnsentList(this, unsentList);
            }

            launchMainTabsActivity();
        }
    }

    /**
     * When a PushTag request fails. Here, remember the unsent PushTag and
     * launch main activity on completion.
     */
    @Override
    public void onTaskError(String key, String value, int index) {
        pushTagsSent++;
        shouldShowPushTagError = true;

        unsentList.put(key, value);

        // Only update the list when the index is within its bounds.
        if (index < pushTagList.size()) {
            pushTagList.get(index).setIsUnset(true);
        }

        if (pushTagsSent == pushTagList.size()) {
            PushTagManager.updateSavedPushTagList(this, pushTagList, null);

            PushTagManager.sharedInstance().hideProgressDialog();

            PushTagManager.addToUnsentList(this, unsentList);

            launchMainTabsActivity();
        }
    }

    /**
     * Send the given PushTags.
     *
     * @param pushTagList - list containing the PushTags to be sent
     */
    @Override
    public void sendPushTagList(List<PushTag> pushTagList) {
        // A null or empty list has nothing to send, so the main tabs open at once.
        if (pushTagList == null || pushTagList.isEmpty()) {
            launchMainTabsActivity();
        } else {
            PushTagManager.sharedInstance().showProgressDialog(this, this, this);

            // Counters are reset before the tasks start, so callbacks are counted against this
            // list.
            this.pushTagList = pushTagList;

            pushTagsSent = 0;
            shouldShowPushTagError = false;
            PushTagManager.sharedInstance().setPushTags(this, this, this.pushTagList);
        }
    }

    @Override
    public void showNextActivity() {
        launchMainTabsActivity();
    }

    /**
     * Cancel ongoing PushTag tasks.
     * <p/>
     * This method is called when the process to cancel PushTag tasks executed
     * from this activity.
     * <p/>
     */
    private void cancelPushTagTasks() {
        final Map<String, String> unsentPushTags = new HashMap<String, String>();
        PushTagManager.sharedInstance().cancelOngoingPushTagTasks(unsentPushTags);
        PushTagManager.sharedInstance().hideProgressDialog();
    }

    /**
     * Marks the initial settings as done and launches the main tabs activity,
     * unless the tasks were cancelled because the activity went to background.
     */
    private void launchMainTabsActivity() {
        // Does nothing while tasks were cancelled by going to background. The settings are not
        // marked done, and the activity stays open.
        if (!isCancelledFromBg) {
            PushTagManager.setPushTagInitialSettingsAlreadySet(this, true);
            PushTagManager.sharedInstance().setIsUnsentPushTagsSynced(true);
            AppUtils.launchMainTabsActivity(this, null, null);
            finish();
        }
    }

    /**
     * Set the current PushTag list to default.
     * <p/>
     * This method is called when setting the current PushTag list is set to
     * default.
     * <p/>
     */
    private void setPushTagListToDefault() {
        List<PushTag> pushTagList = PushTagManager.sharedInstance().getPushTagList();
        PushTagManager.setToDefault(pushTagList);

        // Push on and online: send the tags, and launch later, when the last task finishes. Push
        // on and offline: save the list and queue all of it as unsent. Push off: only save the
        // list.
        if (BookmarkClicker.isPushEnabled(this)) {
            if (NetworkUtil.isNetworkAvailable(this)) {
                sendPushTagList(pushTagList);
                return;
            } else {
                // Store pushtaglist
                PushTagManager.updateSavedPushTagList(this, pushTagList, null);

                // Add to unsent list
                PushTagManager.addToUnsentList(this, pushTagList);
            }
        } else {
            // While push is disabled, only store the push tag settings
            PushTagManager.updateSavedPushTagList(this, pushTagList, null);
        }

        launchMainTabsActivity();
    }

}
