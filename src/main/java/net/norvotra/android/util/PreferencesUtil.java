/*
 * Stores small settings in the default SharedPreferences: a generated UUID, the push notification
 * choice, a one-time notice marker and the last category slug. Every write uses commit, so the
 * value is saved before the method returns.
 */
package net.norvotra.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import net.norvotra.android.R;
import net.norvotra.android.work.BundleWork;

public final class PreferencesUtil {

	private final static String UUID = "UUID";
	private final static String ENABLE_PUSH_NOTIFICATION = "ENABLE_PUSH_NOTIFICATION";
	private final static String MY_LIST_ALERT = "MY_LIST_ALERT";

	
	/**
	 * Creates a random UUID on first use and stores it, so every later call returns the same value
	 * until the app's data is cleared.
	 */
	public static String getUuid(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String uuid = sharedPreferences.getString(UUID, null);
		if (uuid == null) {
			
			uuid = java.util.UUID.randomUUID().toString();
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(UUID, uuid);
			editor.commit();
		}
		return uuid;
	}
	
	// return -1: 未設定, 1:on , 0:off
	public static int isEnablePushNotification(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getInt(ENABLE_PUSH_NOTIFICATION, -1);
	}

	public static void setEnablePushNotificationConfig(Context context, boolean is_enable) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Stored as 1 or 0 so that -1, the default on read, can mean never set.
		editor.putInt(ENABLE_PUSH_NOTIFICATION, is_enable ? 1 : 0);
		editor.commit();
	}

	public static void notificationMyListAlert(Context context) {
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String my_list_alert = sharedPreferences.getString(MY_LIST_ALERT, null);
		// The toast appears only while the key is absent; once any value is stored, here
		// "already", it is never shown again.
		if (my_list_alert == null) {
			Toast.makeText(context, R.string.INFOMSG_MY_LIST_REF_ALERT, Toast.LENGTH_SHORT).show();
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(MY_LIST_ALERT, "already");
			editor.commit();
		} 
	}
	
	public static void setLastCategory(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Saves BundleWork.slug under the key "top"; getLastCategory returns null until this has
		// run once.
		editor.putString("top", BundleWork.slug);
		editor.commit();
	}

	public static String getLastCategory(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
					
		return sharedPreferences.getString("top", null);
	}
}
