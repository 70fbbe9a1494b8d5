/*
 * Posts the device uuid and the receive choice given at construction to the
 * set-push-notification-flag endpoint, and forwards the JSON reply to the callback. Unlike the two
 * registration requests, its error message comes from a string resource through MessageUtil. Its
 * execHttpError is still overridden with an empty body.
 */
package net.norvotra.android.api;

import android.app.Activity;

import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import net.norvotra.android.R;
import net.norvotra.android.api.access.JsonAccess;
import net.norvotra.android.api.base.ApiBase;
import net.norvotra.android.tool.NorvotraApiTool;
import net.norvotra.android.tool.NorvotraProperties;
import net.norvotra.android.util.MessageUtil;
import net.norvotra.android.util.PreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPushNotificationFlagApi extends ApiBase<JsonAccess, JSONObject> {

    /**
     * Fixed at construction; each makeRequest call sends it as text.
     */
    private boolean is_recieve;

    public SetPushNotificationFlagApi(Activity _activity, boolean _is_recieve, CallBack<?> _callback) {
        super(_activity, _callback);
        is_recieve = _is_recieve;
    }

    @Override
    public String getApiErrorMessage() {
        // The message is resolved on each call from R.string.ERRMSG_FAILD_TO_SET_PUSH_NOTIFICATION
        // against the current activity.
        return MessageUtil.getMessageStr(activity, R.string.ERRMSG_FAILD_TO_SET_PUSH_NOTIFICATION);
    }

    @Override
    public JsonAccess makeRequest() {
        HashMap<String, String> _params = new HashMap<String, String>();
        _params.put("uuid", PreferencesUtil.getUuid(activity));
        // The boolean is sent as text: is_recieve true gives "true", false gives "false".
        _params.put("flag", is_recieve?"true":"false");
        return NorvotraApiTool.getJsonAccessPost(activity, api_url, _params, this, this);
    }

    /**
     * Caller parameters are not used; only makeRequest builds a request object for this class.
     */
    @Override
    public JsonAccess makeRequestParams(Map<String, String> params) {
        return null;
    }

    @Override
    protected String makeApiUrl() {
        return getApiBaseUrl()+ NorvotraProperties.getApi_setPushNotificationFlag();
    }

    /**
     * The empty body replaces the base class's handling of HTTP errors, even though
     * getApiErrorMessage supplies a message.
     */
    @Override
    public void execHttpError(VolleyError err) {
        //何もしない
    }

    @Override
    public void onResponse(JSONObject res) {
        try {
            callback.success(res);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
