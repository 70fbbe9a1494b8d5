/*
 * Posts this device's uuid from PreferencesUtil, together with the token given to the constructor,
 * to the register-token endpoint, and forwards the JSON reply to the callback. execHttpError is
 * overridden with an empty body, and the error message is an empty string. Only makeRequest builds
 * a request; makeRequestParams returns null.
 */
package net.norvotra.android.api;

import android.app.Activity;

import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import net.norvotra.android.api.access.JsonAccess;
import net.norvotra.android.api.base.ApiBase;
import net.norvotra.android.tool.NorvotraApiTool;
import net.norvotra.android.tool.NorvotraProperties;
import net.norvotra.android.util.PreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterTokenApi extends ApiBase<JsonAccess, JSONObject> {

    /**
     * Stored at construction and sent unchanged as the "token" field; a null value goes into the
     * map as null.
     */
    private String registration_id;

    public RegisterTokenApi(Activity _activity, String _registration_id, CallBack<?> _callback) {
        super(_activity, _callback);
        registration_id = _registration_id;
    }

    @Override
    public String getApiErrorMessage() {
        return "";
    }

    @Override
    public JsonAccess makeRequest() {
        // A fresh map is built on each call, and the uuid is read from preferences when the
        // request is built, not at construction.
        HashMap<String, String> _params = new HashMap<String, String>();
        _params.put("uuid", PreferencesUtil.getUuid(activity));
        _params.put("token", registration_id);
        return NorvotraApiTool.getJsonAccessPost(activity, api_url, _params, this, this);
    }

    @Override
    public JsonAccess makeRequestParams(Map<String, String> params) {
        return null;
    }

    @Override
    protected String makeApiUrl() {
        return getApiBaseUrl()+ NorvotraProperties.getApi_registerToken();
    }

    /**
     * The empty body replaces the base class's handling of HTTP errors for this request.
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
