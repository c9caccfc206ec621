/*
 * Persists the server-check result and the server's push flag in one private SharedPreferences
 * file, and builds the ping URL the check requests. The single instance from sharedInstance()
 * holds no state of its own, so every read and write goes straight to preferences. Each accessor
 * does nothing, or returns its default, when the context is null.
 */
package jp.co.velralio.tamago.clicker.controller.rvs.servercheck;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.velralio.tamago.clicker.controller.util.StringUtils;

public class RVSCheckManager {

	/**
	 * Stored in preferences by name(), so renaming a constant makes values already stored
	 * unreadable by valueOf.
	 */
	public enum RVSCheckStatus {
		RVS_OK,
		RVS_NG,
		IN_PROGRESS,
		NOT_SET};
	
	private static RVSCheckManager sRVSCheckManager;    
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static RVSCheckManager sharedInstance() {
		if (sRVSCheckManager == null) {
			sRVSCheckManager = new RVSCheckManager();
		}
		return sRVSCheckManager;
	}
	
	/**
	 * When StringUtils.isValidString accepts moduleId it goes into a query parameter; for moduleId
	 * abc the ping path gets ?Clicker-ModuleID=abc appended, otherwise the bare ping path is
	 * returned.
	 */
	public String buildCpServerUrl(String moduleId) {
		String serverNamePath = "api.service.example/v2/public";
		String rvsCpServerUrl;
		if (StringUtils.isValidString(moduleId)) {
			rvsCpServerUrl = String.format("https://%s/ping?Clicker-ModuleID=%s", serverNamePath, moduleId);
		} else {
			rvsCpServerUrl = String.format("https://%s/ping", serverNamePath);
		}
		
		return rvsCpServerUrl;
	}
	
	public RVSCheckStatus getRVSCheckStatus(Context context) {
		
		RVSCheckStatus status = RVSCheckStatus.NOT_SET;
		
		if (context != null) {
			SharedPreferences preferences = context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", Context.MODE_PRIVATE);
			// A missing key yields NOT_SET; a stored string that is not a constant name makes
			// valueOf throw IllegalArgumentException.
			String prefValue = preferences.getString("pref_rvs_server_checking_status", RVSCheckStatus.NOT_SET.name());
			if (prefValue != null) {
				status = RVSCheckStatus.valueOf(prefValue);
			}
		}
		
		return status;
	}
	
	public boolean isCpServerPushEnabled(Context context) {
		
		boolean isPushEnabled = false;
		
		if (context != null) {
			SharedPreferences preferences = context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", Context.MODE_PRIVATE);
			isPushEnabled = preferences.getBoolean("pref_rvs_server_push_enabled_status", false);
		}
		
		return isPushEnabled;
	}

	/**
	 * Writes NOT_SET rather than removing the key, which getRVSCheckStatus reads back the same
	 * way.
	 */
	public void resetRVSCheckStatus(Context context) {
		setRVSCheckStatus(RVSCheckStatus.NOT_SET, context);
	}
	
	public void setCpServerPushEnabled(boolean isPushEnabled, Context context) {

		if(context == null) {
			return;
		}
		
    	SharedPreferences preferences = context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = preferences.edit();

    	editor.putBoolean("pref_rvs_server_push_enabled_status", isPushEnabled);

    	// commit() writes to disk synchronously on the calling thread.
    	editor.commit();
	}
	
    public void setRVSCheckStatus(RVSCheckStatus status, Context context) {
		
    	if (context != null && status != null) {
    		
	    	SharedPreferences preferences = context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", Context.MODE_PRIVATE);
	    	SharedPreferences.Editor editor = preferences.edit();
	
	    	editor.putString("pref_rvs_server_checking_status", status.name());
	    	editor.commit();
    	} 
    }	
}
