package jp.co.velralio.tamago.clicker.controller.util.appirater;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.sql.Date;

/**
 * This handler handles all the actions taken by user on the dialog.
 */
public class AppiraterHandler implements DialogInterface.OnClickListener {

    private static final String PREFIX_MARKET_BROWSER_URI = "http://play.google.com/store/apps/details?id=";
    private static final String PREFIX_MARKET_PLAYSTORE_URI = "market://details?id=";

    private static final String TAG = AppiraterHandler.class.getSimpleName();

    private Context mContext;

    /**
     * Keeps the dialog's context, which is used both to start the store activity and to save
     * settings.
     */
    public AppiraterHandler(Context context) {
        mContext = context;
    }

    /**
     * Rate to Android Market in browser.
     * @param context current context
     * @param packageName package name of app (com.example.myapp)
     */
    private void rateViaBrowser(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String str = PREFIX_MARKET_BROWSER_URI + packageName;
        intent.setData(Uri.parse(str));
        context.startActivity(intent);
        Logger.log(getClass(), "rateViaBrowser()", str);
    }

    /**
     * Rate to Android Market in playstore.
     * @param context current context
     * @param packageName package name of app (com.example.myapp)
     */
    private void rateViaPlayStore(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String str = PREFIX_MARKET_PLAYSTORE_URI + packageName;
        intent.setData(Uri.parse(str));
        context.startActivity(intent);
        Logger.log(getClass(), "rateViaPlayStore()", str);
    }

    /**
     * Disables rate in future.
     */
    public void disableRate() {
        if (mContext == null) {
            return;
        }
        // Appirater.init clears this on the next version change, so declining lasts for the
        // current version only.
        AppiraterUtil.saveSetting(mContext, Appirater.KEY_RATE_NEVER, true);
        Logger.log(getClass(), "disableRate()", "true");
    }

    /**
     * This method handles the actions taken by user on the dialog.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is one of the DialogInterface button constants; any other value does nothing.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                rateApp();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                disableRate();
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                remindMeLater();
                break;
            default:
                break;
        }
    }

    /**
     * Rates the app. If playstore is not available, then we will use browser to market.
     */
    public void rateApp() {
        if (mContext == null) {
            return;
        }
        final String appPackageName = mContext.getApplicationInfo().packageName;

        // The market scheme opens the Play Store app. If no activity handles it,
        // ActivityNotFoundException switches to the web page.
        try {
            rateViaPlayStore(mContext, appPackageName);
        } catch (ActivityNotFoundException anfe) {
            rateViaBrowser(mContext, appPackageName);
        }

        // Reached only after a store activity was started. init clears this flag on a version
        // change.
        AppiraterUtil.saveSetting(mContext, Appirater.KEY_RATE_CURR_VERSION, true);
    }

    /**
     * Remind user later to rate this version.
     */
    public void remindMeLater() {
        if (mContext == null) {
            return;
        }
        // Both the flag and the time are needed, because shouldDisplayRatingsDialog measures the
        // reminder delay from the time saved below.
        AppiraterUtil.saveSetting(mContext, Appirater.KEY_RATE_LATER, true);

        // save the current time
        long millis = System.currentTimeMillis();
        AppiraterUtil.saveSetting(mContext, Appirater.KEY_RATE_LATER_DATE, millis);
        Logger.log(getClass(), "remindMeLater()", new Date(millis).toString());
    }
}
