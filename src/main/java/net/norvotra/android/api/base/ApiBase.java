/*
 * Base class for one API call that acts as both the success and the error listener of the Volley
 * request it builds. Subclasses supply the URL, build the request with or without parameters,
 * handle the parsed response in onResponse and give the prefix for error messages. On failure,
 * onErrorResponse first shows an error dialog on the stored activity, chosen by HTTP status, and
 * then passes the error to the CallBack's fail.
 */
package net.norvotra.android.api.base;

import android.app.Activity;
import android.os.Handler;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.norvotra.android.R;
import net.norvotra.android.tool.NorvotraProperties;
import net.norvotra.android.util.MessageUtil;

import org.json.JSONException;

/**
 * 基本的なAPIクラス
 */
public abstract class ApiBase<REQUEST, RESPONSE> implements  Response.Listener<RESPONSE>, Response.ErrorListener {
	
	/**
	 * Receiver of the call's outcome, holding the activity it was made for so that success and
	 * fail can act on it.
	 */
	public static abstract class CallBack<ACTIVITY> {

		protected ACTIVITY act;

		public CallBack(ACTIVITY _activity) {
			act = _activity;
		}
		
		public abstract void fail(VolleyError error);

		/**
		 * PARAM is inferred at each call site, so the data type is not checked against RESPONSE;
		 * an implementation may throw JSONException while reading the data.
		 */
		public abstract <PARAM> void success(PARAM data) throws JSONException;
	}
	
	protected final Activity activity;
	protected final String api_url;
	protected final CallBack<?> callback;

	protected final boolean repeatFlg;
	private Handler handler;
	private int repeatCount = 1;
	private Timer mTimer = null;

	private class MyThread extends Thread {
		public void run() {
			handler.post(
					new Runnable() {
						@Override
						public void run() {
						}
					}
			);
		}
	}

	private class MyTimer extends TimerTask {
		@Override
		public void run() {
		}
	}


	public ApiBase(final Activity _activity, final CallBack<?> _callback) {
		activity = _activity;
		callback = _callback;
		// makeApiUrl runs inside the superclass constructor, before subclass field initializers
		// run, so an override can only rely on static state such as getApiBaseUrl.
		api_url = makeApiUrl();
		repeatFlg = false;
	}

	public ApiBase(final Activity _activity, final CallBack<?> _callback, final boolean repeat) {
		activity = _activity;
		callback = _callback;
		api_url = makeApiUrl();
		repeatFlg = repeat;
	}

	public abstract REQUEST makeRequest();

	public abstract REQUEST makeRequestParams(Map<String, String> params);
	
	protected abstract String makeApiUrl();

	@Override
	public abstract void onResponse(RESPONSE response);
	
	public abstract String getApiErrorMessage();
	
	protected final String getApiBaseUrl() {
		// The version is appended with no separator, so any slash between the two parts must
		// already be in the properties.
		return NorvotraProperties.getApi_url() + NorvotraProperties.getApi_version();
	}

	// 通信エラー処理
	@Override
	public void onErrorResponse(VolleyError error) {
		// The dialog is opened before fail is called, so the callback runs with the message
		// already showing.
		execHttpError(error);
		callback.fail(error);
	}
	
	protected void execHttpError(VolleyError error) {
		// A null error opens no dialog, but onErrorResponse still passes it on to fail.
		if (error != null) {
			// ネットワークに接続ができない場合
			if (error.networkResponse == null) {
				// No networkResponse means no HTTP status was received, as with a connection
				// failure or timeout.
				execNetworkNoResponse();
			} else {
				// Only 400, 404, 500 and 503 get their own cause text; any other status, for
				// example 401, falls to exeDefaultError.
				switch (error.networkResponse.statusCode) {
					case 400:
						execBadRequest();
						break;
					case 404:
						execNotFoundError();
						break;
					case 500:
						execInternalServerError();
						break;
					case 503:
						execServiceUnavailable();
						break;
					default:
						exeDefaultError();
				}
			}
		}
	}
	
	protected void execNetworkNoResponse() {
		// The text is the subclass's message, then a new line, then the cause taken from string
		// resources.
		MessageUtil.openError(activity, getApiErrorMessage() +
				"\n 原因 : " + MessageUtil.getMessageStr(activity, R.string.ERRMSG_NETWORK_CONNECTION_ERROR));
	}
	
	protected void execNotFoundError() {
		MessageUtil.openError(activity, getApiErrorMessage() +
				"\n 原因 : " + MessageUtil.getMessageStr(activity, R.string.ERRMSG_NOT_FOUND));
	}
	
	protected void execBadRequest() {
		MessageUtil.openError(activity, getApiErrorMessage() +
				"\n 原因 : " + MessageUtil.getMessageStr(activity, R.string.ERRMSG_BAD_REQUEST));
	}
	
	protected void execInternalServerError() {
		MessageUtil.openError(activity, getApiErrorMessage() +
				"\n 原因 : " + MessageUtil.getMessageStr(activity, R.string.ERRMSG_INTERNAL_ERROR));
	}
	
	protected void execServiceUnavailable() {
		MessageUtil.openError(activity, getApiErrorMessage() +
				"\n 原因 : " + MessageUtil.getMessageStr(activity, R.string.ERRMSG_SEARVER_ERROR));
	}
	
	protected void exeDefaultError() {
		// Unlike the other handlers, this text leaves out the getApiErrorMessage prefix.
		MessageUtil.openError(activity, "アクセスできませんでした");
	}
}
