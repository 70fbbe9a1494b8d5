/*
 * Requests the color endpoint through NorvotraApiTool.getJsonAccess and forwards the reply
 * JSONObject unchanged to the callback. A JSONException thrown by the callback is printed and not
 * rethrown.
 */
package net.norvotra.android.api;

import android.app.Activity;

import java.util.Map;

import net.norvotra.android.api.access.JsonAccess;
import net.norvotra.android.api.base.ApiBase;
import net.norvotra.android.tool.NorvotraApiTool;
import net.norvotra.android.tool.NorvotraProperties;

import org.json.JSONException;
import org.json.JSONObject;

public class GetColorApi extends ApiBase<JsonAccess, JSONObject> {

    public GetColorApi(Activity _activity, CallBack<?> _callback, boolean repeatFlg) {
        super(_activity, _callback, repeatFlg);
    }

    @Override
    protected String makeApiUrl() {
        return getApiBaseUrl()+ NorvotraProperties.getApi_getColor();
    }

    @Override
    public JsonAccess makeRequest() {
        return NorvotraApiTool.getJsonAccess(activity, api_url, this, this);
    }

    /**
     * params is never read, so the request is identical to makeRequest's whatever the map holds,
     * including null.
     */
    @Override
    public JsonAccess makeRequestParams(Map<String, String> params) {
        return NorvotraApiTool.getJsonAccess(activity, api_url, this, this);
    }

    @Override
    public void onResponse(JSONObject res) {
        try {
            callback.success(res);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getApiErrorMessage() {
        return "color取得ができませんでした。";
    }

}
