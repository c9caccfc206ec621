package jp.co.velralio.tamago.clicker.controller.util.appirater;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ViewGroup;

import jp.co.velralio.tamago.clicker.controller.util.NetworkUtil;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;

/**
 * Decides when to show the rating prompt. Counters, thresholds and user choices are stored through
 * AppiraterUtil under the keys below, and init resets the counters and choices whenever the app
 * version changes.
 */
public class Appirater {
    private static final String TAG = Appirater.class.getSimpleName();
    protected static final String KEY_CURR_VERSION = "CurrVersion";
    protected static final String KEY_FIRST_LAUNCH_DATE = "FirstLaunchDate";
    protected static final String KEY_USES_COUNT = "UsesCount";
    protected static final String KEY_IMPT_EVENT_COUNT = "SignificantEventCount";
    protected static final String KEY_USES_UNTIL_PROMPT = "UsesUntilPrompt";
    protected static final String KEY_IMPT_EVENTS_UNTIL_PROMPT = "SignificantEventsUntilPrompt";
    protected static final String KEY_DAYS_UNTIL_PROMPT = "DaysUntilPrompt";
    protected static final String KEY_RATE_CURR_VERSION = "CurrVersionRated";
    protected static final String KEY_DAYS_BEFORE_REMINDING = "DaysBeforeReminding";
    protected static final String KEY_RATE_NEVER = "RateNever";
    protected static final String KEY_RATE_LATER = "RateLater";
    protected static final String KEY_RATE_LATER_DATE = "RateLaterDate";

    /**
     * Constant value: days
     */
    public static final float DEFAULT_DAYS_UNTIL_PROMPT = 0f;
    /**
     * Constant value: uses
     */
    public static final int DEFAULT_USES_UNTIL_PROMPT = 0;
    /**
     * Constant value: significant events
     */
    public static final int DEFAULT_IMPT_EVENTS_UNTIL_PROMPT = 3;
    /**
     * Constant value: days
     */
    public static final float DEFAULT_DAYS_BEFORE_REMINDING = 1f;

    private static Appirater sAppirater = null;

    /**
     * Only one dialog is tracked; showing a new one dismisses this one first.
     */
    private AlertDialog mDialog = null;

    /****************************
     * Public
     ****************************/
    /**
     * Initializes the settings if the app version changed, counts the launch and
     * shows the rating dialog if appropriate.
     */
    public void appLaunched(Context context, boolean  showImmediately) {
        if (context == null) {
            return;
        }

        Logger.log(getClass(), "appLaunched()");
        // init runs before counting, so after a version change the count restarts at 0 and this
        // launch becomes the first.
        init(context);
        // increment and save the launch count
        int usageCount = AppiraterUtil.getIntSetting(context, KEY_USES_COUNT, 0);
        new StringBuilder("[AppRater] usageCount:").append(String.valueOf(usageCount));

        usageCount++;
        // The launch is counted even when showImmediately is false.
        AppiraterUtil.saveSetting(context, KEY_USES_COUNT, usageCount);
        showAppRaterDialog(context, showImmediately);
    }

    /**
     * Configures the prompt with the default values
     */
    public void configure(Context context) {
        // Overwrites the stored thresholds with the defaults. Until they are set,
        // shouldDisplayRatingsDialog falls back to the same defaults.
        setDaysUntilPrompt(context, DEFAULT_DAYS_UNTIL_PROMPT);
        setUsesUntilPrompt(context, DEFAULT_USES_UNTIL_PROMPT);
        setSignificantEventsUntilPrompt(context, DEFAULT_IMPT_EVENTS_UNTIL_PROMPT);
        setDaysBeforeReminding(context, DEFAULT_DAYS_BEFORE_REMINDING);
    }

    /**
     * Dismisses the shared prompt if it shows.
     */
    public void dismissAppRaterDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Sets how many days to wait after "remind me later" before prompting again.
     */
    public void setDaysBeforeReminding(Context context, float daysBeforeReminding) {
        AppiraterUtil.saveSetting(context, KEY_DAYS_BEFORE_REMINDING, daysBeforeReminding);
    }

    /**
     * Sets how many days after the first launch of this version must pass before prompting.
     */
    public void setDaysUntilPrompt(Context  context, float daysUntilPrompt) {
        AppiraterUtil.saveSetting(context, KEY_DAYS_UNTIL_PROMPT, daysUntilPrompt);
    }

    /**
     * Sets how many significant events must be counted (see
     * {@link #userDidSignificantEvent(Context, boolean)}) before prompting.
     */
    public void setSignificantEventsUntilPrompt(Context context, int significantEventsUntilPrompt) {
        AppiraterUtil.saveSetting(context, KEY_IMPT_EVENTS_UNTIL_PROMPT,
                significantEventsUntilPrompt);
    }

    /**
     * Sets how many launches must be counted (see {@link #appLaunched(Context, boolean)})
     * before prompting.
     */
    public void setUsesUntilPrompt(Context context, int usesUntilPrompt) {
        AppiraterUtil.saveSetting(context, KEY_USES_UNTIL_PROMPT, usesUntilPrompt);
    }

    /**
     * Checks the rating state, the first launch date, the launch count and the significant
     * event count to decide whether the rating dialog should be shown.
     */
    public boolean shouldDisplayRatingsDialog(Context context) {
        if (context == null) {
            return false;
        }

        // The user does not want to be reminded again
        if (AppiraterUtil.getBoolSetting(context, KEY_RATE_NEVER, false)) {
            return false;
        } else if (AppiraterUtil.getBoolSetting(context, KEY_RATE_CURR_VERSION, false)) {
            return false;
        }

        // The user may want to rate later
        boolean remindLater = AppiraterUtil.getBoolSetting(context, KEY_RATE_LATER, false);
        long now = System.currentTimeMillis();
        long timeLaunched;

        // Once remind-later is set, only its delay is checked, and the day, use and event
        // thresholds below are skipped. A missing date defaults to now, which gives a difference
        // of 0 and no prompt.
        if (remindLater) {
            timeLaunched = AppiraterUtil.getLongSetting(context, KEY_RATE_LATER_DATE, now);
            // The comparison is strict. With the default of 1 day, the prompt comes back only
            // after more than a day since remindMeLater.
            return now - timeLaunched > AppiraterUtil.convertDaysToMillis(AppiraterUtil.getFloatSetting(
                    context, KEY_DAYS_BEFORE_REMINDING, DEFAULT_DAYS_BEFORE_REMINDING));
        }

        // the first time the user need to wait a few days before showing the alert
        timeLaunched = AppiraterUtil.getLongSetting(context, KEY_FIRST_LAUNCH_DATE, 0L);

        // With the default of 0 days, this check blocks only if the clock has gone back before the
        // stored first launch date.
        if (now - timeLaunched < AppiraterUtil.convertDaysToMillis(
                AppiraterUtil.getFloatSetting(context, KEY_DAYS_UNTIL_PROMPT, DEFAULT_DAYS_UNTIL_PROMPT))) {
            return false;
        }

        // the launch count must exceed the minimum
        if (AppiraterUtil.getIntSetting(context, KEY_USES_COUNT, 0) <=
                AppiraterUtil.getIntSetting(context, KEY_USES_UNTIL_PROMPT, DEFAULT_USES_UNTIL_PROMPT)) {
            return false;
        }

        // the significant event count must exceed the minimum
        int sigEventsCnt = AppiraterUtil.getIntSetting(context, KEY_IMPT_EVENTS_UNTIL_PROMPT,
                DEFAULT_IMPT_EVENTS_UNTIL_PROMPT);
        // Both counts must exceed their thresholds, not just reach them. With the defaults, the
        // prompt needs at least 1 launch and at least 4 significant events since the last version
        // change.
        if (AppiraterUtil.getIntSetting(context, KEY_IMPT_EVENT_COUNT, 0) <= sigEventsCnt) {
            return false;
        }

        return true;
    }

    /**
     * Shows the rating dialog if requested, the conditions are met and the network is available.
     *
     * @param showImmediately true to show the dialog now if the conditions are met
     */
    public void showAppRaterDialog( final Context context, boolean showImmediately) {
        // The dialog appears only when the caller allows it, the conditions hold and the network
        // is available. Nothing is saved when it is skipped.
        boolean shouldShowDialog = shouldDisplayRatingsDialog(context);
        String.format("[AppRater] shouldDisplayRatingsDialog:%s, showImmediately:%s",
                String.valueOf(shouldShowDialog),
                String.valueOf(showImmediately));
        if (showImmediately && shouldShowDialog) {
            if (NetworkUtil.isNetworkAvailable(context)) {
                showAppRaterDialog(context);
            }
        }
    }

    /**
     * Counts a significant event and shows the rating dialog if appropriate.
     */
    public void userDidSignificantEvent(Context context, boolean canPromptForRating) {
        if (context == null) {
            return;
        }

        Logger.log(getClass(), "userDidSignificantEvent()");
        init(context);
        int sigEventCount = AppiraterUtil.getIntSetting(context, KEY_IMPT_EVENT_COUNT, 0);
        // The event is counted even when canPromptForRating is false, so a later call can show the
        // dialog.
        sigEventCount++;
        AppiraterUtil.saveSetting(context, KEY_IMPT_EVENT_COUNT, sigEventCount);
        showAppRaterDialog(context, canPromptForRating);
    }

    public static Appirater sharedInstance() {
        // Created on the first call and kept for the life of the process.
        if (sAppirater == null) {
            sAppirater = new Appirater();
        }
        return sAppirater;
    }

    /****************************
     * Private APIs
     ****************************/
    private void showAppRaterDialog(Context context) {
        if (context == null) {
            Logger.log(getClass(), "showAppRaterDialog()", "no context");
            return;
        }

        // mDialog is overwritten below, so dismissing first keeps at most one rating dialog on
        // screen.
        dismissAppRaterDialog();
        AlertDialog.Builder dialogBuilder;
        // From API 28 a style resource is applied; older versions use the context's default dialog
        // theme.
        if (AppUtils.isDeviceRunningPieAndAbove()) {
            int alertStyle = ResourceUtils.getResourceId(context,
                    "zclicker_AlertStyle",
                    ResourceType.STYLE);
            dialogBuilder = new AlertDialog.Builder(context, alertStyle);
        } else {
            dialogBuilder = new AlertDialog.Builder(context);
        }

        AppiraterHandler handler = new AppiraterHandler(context);

        // get message content from string resources
        String appName = ResourceUtils.getShortAppName(context);
        String stringRate = context.getString(ResourceUtils.getResourceId(context,
                "zclicker_ids_appirater_rate", ResourceType.STRING));
        // The rate string takes the short app name as its format argument. The same text also
        // labels the positive button.
        String title = String.format(stringRate, appName);

        String stringMessage = context.getString(ResourceUtils.getResourceId(context,
                "zclicker_ids_appirater_message", ResourceType.STRING));
        String msg = String.format(stringMessage, appName);

        String buttonText = context.getString(ResourceUtils.getResourceId(context,
                "zclicker_ids_appirater_later", ResourceType.STRING));
        String negativeButtonText = context.getString(ResourceUtils.getResourceId(context,
                "zclicker_ids_appirater_no", ResourceType.STRING));

        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(msg);
        // All three buttons share one handler, which tells them apart by the which argument.
        dialogBuilder.setPositiveButton(title, handler);
        dialogBuilder.setNeutralButton(buttonText, handler);
        dialogBuilder.setNegativeButton(negativeButtonText, handler);

        mDialog = dialogBuilder.create();
        // Touching outside does not dismiss the dialog. Back still cancels it without calling the
        // handler, which leaves all settings unchanged.
        mDialog.setCanceledOnTouchOutside(false);
        if (AppUtils.isDeviceRunningPieAndAbove()) {
            int width = ViewGroup.LayoutParams.WRAP_CONTENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Applied only on API 28 and up, after create, so the window is sized to its content.
            mDialog.getWindow().setLayout(width, height);
        }
        mDialog.show();
    }

    private void init(Context context) {
        String currentVersion = AppUtils.getAppVersion(context);
        // A version that StringUtils.isValidString rejects is handled as null.
        if (!StringUtils.isValidString(currentVersion)) {
            currentVersion = null;
        }
        String appirateCurrentVersion = AppiraterUtil.getStringSetting(context, KEY_CURR_VERSION, null);
        // A missing stored version or any change in the version name triggers the reset.
        boolean isNeedInit = (appirateCurrentVersion == null) || !appirateCurrentVersion.equals(currentVersion);

        if (isNeedInit) {
            // reset the counters for the new version
            AppiraterUtil.saveSetting(context, KEY_CURR_VERSION, currentVersion);
            // Resetting the first launch date restarts the days-until-prompt wait. The
            // remind-later date is kept, but RATE_LATER is cleared, so the date is ignored.
            AppiraterUtil.saveSetting(context, KEY_FIRST_LAUNCH_DATE, System.currentTimeMillis());
            AppiraterUtil.saveSetting(context, KEY_USES_COUNT, 0);
            AppiraterUtil.saveSetting(context, KEY_IMPT_EVENT_COUNT, 0);
            AppiraterUtil.saveSetting(context, KEY_RATE_CURR_VERSION, false);
            AppiraterUtil.saveSetting(context, KEY_RATE_LATER, false);
            AppiraterUtil.saveSetting(context, KEY_RATE_NEVER, false);
        }
    }

}
