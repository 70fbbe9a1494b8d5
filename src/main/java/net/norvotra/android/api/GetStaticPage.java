/*
 * Fetches a page as plain text through NorvotraApiTool.getStringAccess and forwards the String
 * reply to the callback. Only makeRequestParams builds a request. Its address is the "url" entry
 * of the parameter map, not a value from makeApiUrl.
 */
package net.norvotra.android.api;

import android.app.Activity;

import java.util.Map;

import net.norvotra.android.api.access.StringAccess;
import net.norvotra.android.api.base.ApiBase;
import net.norvotra.android.tool.NorvotraApiTool;

import org.json.JSONException;

public class GetStaticPage extends ApiBase<StringAccess, String> {

    public GetStaticPage(Activity _activity, CallBack<?> _callback) {
        super(_activity, _callback);
    }

    @Override
    public String getApiErrorMessage() {
        return "静的記事の取得ができませんでした。";
    }

    @Override
    public StringAccess makeRequest() {
        return null;
    }

    @Override
    public StringAccess makeRequestParams(Map<String, String> params) {
        // params must be non-null since get is called on it; a map without a "url" key gives a
        // null address.
        return NorvotraApiTool.getStringAccess(activity, params.get("url"), this, this);
    }

    @Override
    protected String makeApiUrl() {
        return null;
    }

    @Override
    public void onResponse(String res) {
        try {
            callback.success(res);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
