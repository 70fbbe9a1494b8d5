/*
 * Posts to the article-detail endpoint through NorvotraApiTool.getJsonAccessPost and hands the
 * whole JSON reply to the callback without inspecting it. The endpoint URL, the request parameters
 * and each reply are also written to the debug log under the class name.
 */
package net.norvotra.android.api;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import net.norvotra.android.api.access.JsonAccess;
import net.norvotra.android.api.base.ApiBase;
import net.norvotra.android.tool.NorvotraApiTool;
import net.norvotra.android.tool.NorvotraProperties;

import org.json.JSONException;
import org.json.JSONObject;

public class GetArticleDetailApi extends ApiBase<JsonAccess, JSONObject> {

    public GetArticleDetailApi(Activity _activity, CallBack<?> _callback, boolean repeatFlg) {
        super(_activity, _callback, repeatFlg);
    }

    @Override
    public String getApiErrorMessage() {
        return "記事情報の取得ができませんでした。";
    }

    @Override
    public JsonAccess makeRequest() {
        // Without caller parameters the post body is an empty map; makeRequestParams passes the
        // caller's map instead.
        return NorvotraApiTool.getJsonAccessPost(activity, api_url, new HashMap(), this, this);
    }

    @Override
    public JsonAccess makeRequestParams(Map<String, String> params) {
        // params is dereferenced here for logging, so a null map throws before any request object
        // is built.
        Log.d("GetArticleDetailApi",params.toString());
        return NorvotraApiTool.getJsonAccessPost(activity, api_url, params, this, this);
    }

    @Override
    protected String makeApiUrl() {
        Log.d("GetArticleDetailApi",getApiBaseUrl()+ NorvotraProperties.getApi_articleDetail());
        return getApiBaseUrl()+ NorvotraProperties.getApi_articleDetail();
    }

    @Override
    public void onResponse(JSONObject res) {
        try {
            Log.d("GetArticleDetailApi",res.toString());
            // success receives the JSONObject unchanged; a JSONException it throws is printed and
            // not rethrown.
            callback.success(res);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
