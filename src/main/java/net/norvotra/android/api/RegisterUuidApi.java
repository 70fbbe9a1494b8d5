/*
 * Registers the device uuid with the register-uuid endpoint, posting it with the fixed "os" value,
 * and forwards the JSON reply to the callback. The constructor always passes true as the base
 * class flag. HTTP errors go to an empty override, and the error message is an empty string.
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

public class RegisterUuidApi extends ApiBase<JsonAccess, JSONObject> {

    public RegisterUuidApi(Activity _activity, CallBack<?> _callback) {
        super(_activity, _callback, true);
    }

    @Override
    public String getApiErrorMessage() {
        return "";
    }

    @Override
    public JsonAccess makeRequest() {
        // A fresh map is built per call, so the uuid is read from preferences each time a request
        // is built.
        HashMap<String, String> _params = new HashMap<String, String>();
        _params.put("uuid", PreferencesUtil.getUuid(activity));
        _params.put("os", "android");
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
        return getApiBaseUrl()+NorvotraProperties.getApi_registerUuid();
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
