/*
 * Posts to the article-headline endpoint and passes the reply JSONObject unchanged to the
 * callback. makeRequest posts an empty parameter map, while makeRequestParams posts the caller's
 * map as given.
 */
package net.norvotra.android.api;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import net.norvotra.android.api.access.JsonAccess;
import net.norvotra.android.api.base.ApiBase;
import net.norvotra.android.tool.NorvotraApiTool;
import net.norvotra.android.tool.NorvotraProperties;

import org.json.JSONException;
import org.json.JSONObject;

public class GetArticleListApi extends ApiBase<JsonAccess, JSONObject> {

    public GetArticleListApi(Activity _activity, CallBack<?> _callback, boolean repeatFlg) {
        super(_activity, _callback, repeatFlg);
    }

    @Override
    public String getApiErrorMessage() {
        return "記事一覧の取得ができませんでした。";
    }

    @Override
    public JsonAccess makeRequest() {
        return NorvotraApiTool.getJsonAccessPost(activity, api_url, new HashMap(), this, this);
    }

    @Override
    public JsonAccess makeRequestParams(Map<String, String> params) {
        return NorvotraApiTool.getJsonAccessPost(activity, api_url, params, this, this);
    }

    @Override
    protected String makeApiUrl() {
        return getApiBaseUrl()+ NorvotraProperties.getApi_articleHeadline();
    }

    @Override
    public void onResponse(JSONObject res) {
        // Both a JSONException and a NullPointerException thrown here, including the one from a
        // null callback, are printed and swallowed, so neither reaches the caller of onResponse.
        try {
            callback.success(res);
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }
}
