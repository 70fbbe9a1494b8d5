/*
 * Checks for an active, connected network and, when there is none, shows the connection error
 * dialog through MessageUtil and returns false.
 */
package net.norvotra.android.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.norvotra.android.R;

public final class NetworkUtil {

	public static boolean checkNetworkCondition(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
 
        boolean ret;
        // A missing network and an active but unconnected one are treated the same; if another
        // MessageUtil dialog is already showing, no new dialog appears but false is still
        // returned.
        if (info != null) {
            if (info.isConnected()) {
            	ret = true;
            } else {
                String err_msg = MessageUtil.getMessageStr(activity, R.string.ERRMSG_NETWORK_CONNECTION_ERROR);
            	MessageUtil.openError(activity, err_msg);
            	ret = false;
            }
        } else {
            String err_msg = MessageUtil.getMessageStr(activity, R.string.ERRMSG_NETWORK_CONNECTION_ERROR);
        	MessageUtil.openError(activity, err_msg);
        	ret = false;
        }
        return ret;
	}
}
