/*
 * Reacts to the package-replaced broadcast for this app's own package by setting the boolean
 * preference pref_key_version_up to true in the app's shared preferences, leaving a flag that the
 * upgrade happened.
 */
package jp.co.velralio.tamago.clicker.controller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;

/**
 * ClickerSDK upgradeそ検出するためのリシーバ
 */
public class OnUpgradeReceiver extends BroadcastReceiver {

	private static final String TAG = "OnUpgradeReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Uri data=intent.getData();

		// The data URI must equal "package:" followed by this app's package name, so replacements
		// of other packages change nothing.
		if((intent.getAction().compareTo(Intent.ACTION_PACKAGE_REPLACED) == 0) && data != null
				&& ("package:" + context.getPackageName()).equals(data.toString())) {
			SharedPreferences.Editor editor =
					SharedPreferencesUtils.getSharedPref(context).edit();
			editor.putBoolean("pref_key_version_up", true);
			editor.apply();
		}
	}
}
