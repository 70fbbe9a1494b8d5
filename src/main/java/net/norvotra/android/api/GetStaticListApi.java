/*
 * Reads the static-page list endpoint and passes the reply JSONObject to the callback. The two
 * request builders differ: makeRequest uses getJsonAccess with no parameters, while
 * makeRequestParams posts the caller's map through getJsonAccessPost.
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

public class GetStaticListApi extends ApiBase<JsonAccess, JSONObject> {

    /**
     * Uses the two-argument base constructor, with no repeat flag, unlike the three-argument
     * constructors of the other list requests.
     */
    public GetStaticListApi(Activity _activity, CallBack<?> _callback) {
        super(_activity, _callback);
    }

    @Override
    public String getApiErrorMessage() {
        return "静的記事一覧の取得ができませんでした。";
    }

    @Override
    public JsonAccess makeRequest() {
        return NorvotraApiTool.getJsonAccess(activity, api_url, this, this);
    }

    /**
     * This is the only builder here that posts, and it passes params unchanged.
     */
    @Override
    public JsonAccess makeRequestParams(Map<String, String> params) {
        return NorvotraApiTool.getJsonAccessPost(activity, api_url, params, this, this);
    }

    @Override
    protected String makeApiUrl() {
        return getApiBaseUrl()+ NorvotraProperties.getApi_staticpage();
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
