/*
 * Holds one process-wide set of values taken from an incoming custom URL, namely server URL,
 * target screen, caller URL and back button title, plus flags telling later code whether to act on
 * them. applyUrlScheme parses the URL through UrlSchemeParser, copies the fields in through the
 * setters, then decides whether the scheme applies from the standalone preference, whether clicker
 * screens are shown, the upgrade state and the RVS check status. While BookmarkClicker reports an
 * upgrade, the string setters and setShouldShowError leave stored values untouched.
 * resetUrlSchemeValues restores the empty defaults and also runs in the constructor.
 */
package jp.co.velralio.tamago.clicker.controller.urlscheme;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.rvs.servercheck.RVSCheckManager;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.debug.DebugKey;
import jp.co.velralio.tamago.clicker.debug.DebugTrace;

public class UrlSchemeManager {

    private final static String TAG = UrlSchemeManager.class.getSimpleName();

    /**
     * Created lazily by getInstance, so every caller shares the same fields.
     */
    private static UrlSchemeManager sUrlSchemeManager;

    private String mCallerUrl;
    private String mRVSUrl;
    private String mReturnButtonTitle;
    private String mScreenName;

    /**
     * Set to true by every applyUrlScheme call that gets a parsed map, even if the server URL did
     * not change.
     */
    private boolean mDidChangeRVSUrl;
    private boolean mDidForceUrlScheme;
    /**
     * Holds the result of the last applyUrlScheme call that got a parsed map; calls with a null
     * map leave it unchanged.
     */
    private boolean mShouldApplyUrlScheme;
    private boolean mShouldShowError;

    private UrlSchemeManager() {
        resetUrlSchemeValues();
    }

    public static UrlSchemeManager getInstance() {
        if (sUrlSchemeManager == null) {
            sUrlSchemeManager = new UrlSchemeManager();
        }
        return sUrlSchemeManager;
    }

    public boolean applyUrlScheme(final Context context, final String customUrl, final boolean force) {

        DebugTrace.logEventWithLabel(context, DebugKey.URL_SCHEME_HANDLER, "Apply URL Scheme");
        String.format("applyUrlScheme, url='%s'", customUrl);

        SharedPreferences preferences = context.getSharedPreferences(
                "jp.co.velralio.tamago.clicker_preferences", Context.MODE_PRIVATE);

        // Recorded before the early return below, so even a rejected call updates
        // didForceUrlScheme.
        setDidForceUrlScheme(force);

        /// If forced do not care what current preferences state is
        if (!force) {
            // Defaults to true when the preference was never written, so a missing preference
            // passes this gate.
            boolean isStandalone = preferences.getBoolean("pref_is_standalone", true);
            boolean isClickerScreenDisplayed = AppUtils.areClickerScreensDisplayed();
            // Rejected only when the app is not standalone and no clicker screen is shown;
            // returning here leaves every stored value as it was.
            if (!isStandalone && !isClickerScreenDisplayed) {
                return false;
            }
        }

        // Null only when context or customUrl is null; then no field changes and false is
        // returned.
        Map<String, String> urlSchemeMap = UrlSchemeParser.splitCustomUrl(context, customUrl);
        boolean urlSchemeExists = false;

        if (urlSchemeMap != null) {

            String rvsServerUrl = urlSchemeMap.get(UrlSchemeConstants.RVS_SERVER_URL);
            String screen = urlSchemeMap.get(UrlSchemeConstants.SCREEN);
            String caller = urlSchemeMap.get(UrlSchemeConstants.CALLER);
            String backButtonTitle = urlSchemeMap.get(UrlSchemeConstants.BACK_BUTTON_TITLE);
            // Boolean.valueOf(null) is false, so a map without the marker means no error; the
            // parser only ever stores "true".
            boolean invalidScheme = Boolean.valueOf(urlSchemeMap.get
                    (UrlSchemeConstants.IS_INVALID_SCHEME));

            // The setters ignore null, so a key missing from the map keeps its earlier value. The
            // parser fills caller, screen and backButtonTitle with "" whenever the URL has a
            // "/custom?" part, which clears them; a URL without that part carries only the server
            // URL.
            setScreenName(screen);
            setCallerUrl(caller);
            setReturnButtonTitle(backButtonTitle);
            setShouldShowError(invalidScheme);
            setRVSUrl(rvsServerUrl);
            setDidChangeRVSUrl(true);

            /// Indicate we should apply new RVS URL if we have a new screen name or valid caller URL
            if (!isScreenNameValid() && !isCallerUrlValid() ||
                    BookmarkClicker.isUpgrading()) {
                // Reached when neither a screen nor a caller is stored, or during an upgrade; &&
                // binds tighter than ||, so an upgrade alone lands here.
                urlSchemeExists = false;
            }
            /// Only apply while the RVS check status is not set yet.
            else if (RVSCheckManager.RVSCheckStatus.NOT_SET != RVSCheckManager.sharedInstance()
                    .getRVSCheckStatus(context)) {
                // Reached when a screen or caller is present but the RVS check status is already
                // set; for example "…/custom?screen=scan" after a finished check still returns
                // false.
                urlSchemeExists = false;
            } else {
                // Only case that returns true: a screen or caller is present, no upgrade, and the
                // RVS check status is still NOT_SET.
                urlSchemeExists = true;
            }
            // Inside the null check, so a null map leaves the previous apply decision in place.
            setShouldApplyUrlScheme(urlSchemeExists);
        }

        boolean isAppiraterFirstLaunch = false;
        // Uses the opposite test to the branch above: true whenever the RVS check status is
        // anything but NOT_SET. It runs even for a null map, but not after the early return.
        if (RVSCheckManager.RVSCheckStatus.NOT_SET != RVSCheckManager.sharedInstance()
                .getRVSCheckStatus(context)) {
            isAppiraterFirstLaunch = true;
        }
        BookmarkClicker.setIsAppiraterFirstLaunch(isAppiraterFirstLaunch);

        return urlSchemeExists;
    }

    public boolean didChangeRVSUrl() {
        return mDidChangeRVSUrl;
    }

    public boolean didForceUrlScheme() {
        return mDidForceUrlScheme;
    }

    public String getCallerUrl() {
        return mCallerUrl;
    }

    public String getRVSUrl() {
        return mRVSUrl;
    }

    public String getReturnButtonTitle() {
        return mReturnButtonTitle;
    }

    public String getScreenName() {
        return mScreenName;
    }

    /**
     * An empty string counts as invalid, so the "" the parser stores for a missing caller makes
     * this false.
     */
    public boolean isCallerUrlValid() {
        return mCallerUrl != null && !mCallerUrl.isEmpty();
    }

    public boolean isScreenNameValid() {
        return mScreenName != null && !mScreenName.isEmpty();
    }

    /**
     * Strings reset to "" rather than null; as the setters skip null, the getters never return
     * null.
     */
    public void resetUrlSchemeValues() {
        mRVSUrl = "";
        mScreenName = "";
        mCallerUrl = "";
        mReturnButtonTitle = "";
        mDidChangeRVSUrl = false;
        mShouldApplyUrlScheme = false;
        mDidForceUrlScheme = false;
        mShouldShowError = false;
    }

    /**
     * Skipped during an upgrade; null is skipped so a missing field keeps its previous value. The
     * other string setters below follow the same rules.
     */
    public void setCallerUrl(String callerUrl) {
        if (BookmarkClicker.isUpgrading()) {
            return;
        }
        if (null != callerUrl) {
            mCallerUrl = callerUrl;
        }
    }

    public void setDidChangeRVSUrl(boolean didChangeRVSUrl) {
        mDidChangeRVSUrl = didChangeRVSUrl;
    }

    public void setDidForceUrlScheme(boolean didForceUrlScheme) {
        mDidForceUrlScheme = didForceUrlScheme;
    }

    public void setRVSUrl(String rvsUrl) {
        if (BookmarkClicker.isUpgrading()) {
            return;
        }
        if (null != rvsUrl) {
            mRVSUrl = rvsUrl;
        }
    }

    public void setReturnButtonTitle(String returnButtonTitle) {
        if (BookmarkClicker.isUpgrading()) {
            return;
        }
        if (null != returnButtonTitle) {
            mReturnButtonTitle = returnButtonTitle;
        }
    }

    public void setScreenName(String screenName) {
        if (BookmarkClicker.isUpgrading()) {
            return;
        }
        if (null != screenName) {
            mScreenName = screenName;
        }
    }

    /**
     * Unlike the string setters, this one has no upgrade guard.
     */
    public void setShouldApplyUrlScheme(boolean shouldApplyUrlScheme) {
        mShouldApplyUrlScheme = shouldApplyUrlScheme;
    }

    /**
     * Guarded by the upgrade check like the string setters, but takes any boolean value.
     */
    public void setShouldShowError(boolean shouldShowError) {
        if (BookmarkClicker.isUpgrading()) {
            return;
        }
        mShouldShowError = shouldShowError;
    }

    public boolean shouldApplyUrlScheme() {
        return mShouldApplyUrlScheme;
    }

    public boolean shouldShowError() {
        return mShouldShowError;
    }
}
