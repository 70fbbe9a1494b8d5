/*
 * Posts either an empty map or the caller's parameters to the member-check endpoint. Unlike the
 * other endpoint classes here, onResponse calls success with a String and never with the
 * JSONObject, so a callback used with this class receives a String.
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

/**
 * Posts to the member-check endpoint. It stores detail_status in NorvotraProperties and hands only
 * the "members" string to the callback.
 */
public class GetMemberApi extends ApiBase<JsonAccess, JSONObject> {

    public GetMemberApi(Activity _activity, CallBack<?> _callback, boolean repeatFlg) {
        super(_activity, _callback, repeatFlg);
    }

    @Override
    protected String makeApiUrl() {
        return getApiBaseUrl()+ NorvotraProperties.getApi_memberCheck();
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
    public void onResponse(JSONObject res) {
        // These defaults are used when the reply lacks fields: members stays empty and
        // detail_status stays "0".
        String members = "";
        String detail_status = "0";

        try {
            // members is read first. If it is missing, the JSONException skips the detail_status
            // read and the catch stores the default "0". If members is present but detail_status
            // is missing, the failed getString leaves the variable unchanged, so "0" is stored as
            // well.
            members = res.getString("members");
            detail_status = res.getString("detail_status");
            if(detail_status!=null) {
                NorvotraProperties.setMemberDetailStatus(detail_status);
            }
        } catch (JSONException e) {
            NorvotraProperties.setMemberDetailStatus(detail_status);
            e.printStackTrace();
        }

        try {
            // success is called whether or not parsing succeeded, so a reply without "members"
            // still produces a callback, with an empty string.
            callback.success(members);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getApiErrorMessage() {
        return "会員情報の取得ができませんでした。";
    }

}
