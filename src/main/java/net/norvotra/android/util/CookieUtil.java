/*
 * Keeps the server's cookies in Android's shared WebView CookieManager under the API base URL with
 * "api/" removed, so cookies taken from Volley responses and those used by WebView pages share one
 * store.
 */
package net.norvotra.android.util;

import android.webkit.CookieManager;

import com.android.volley.NetworkResponse;

import net.norvotra.android.tool.NorvotraProperties;

public class CookieUtil {

	public static String getCookie()
	{
		CookieManager cm = CookieManager.getInstance();
		cm.setAcceptCookie(true);
		String cookie = cm.getCookie(NorvotraProperties.getApi_url().replace("api/", ""));
		return cookie;
	}
	
	public static void setCookie(NetworkResponse networkResponse)
	{
		CookieManager cm = CookieManager.getInstance();
		cm.setAcceptCookie(true);
		// Every Set-Cookie header is stored separately, so a response that sets several cookies
		// keeps them all.
		for(int i = 0; networkResponse.allHeaders.size()>i; i++) {
		    if ("Set-Cookie".equals(networkResponse.allHeaders.get(i).getName())) {
		        cm.setCookie(NorvotraProperties.getApi_url().replace("api/", ""), networkResponse.allHeaders.get(i).getValue());
		    }
		}
	}
	
	public static void deleteCookie()
	{
		CookieManager cm = CookieManager.getInstance();
		cm.setAcceptCookie(true);
		// Only expired cookies are removed; session and unexpired cookies stay.
		cm.removeExpiredCookie();
	}
}
