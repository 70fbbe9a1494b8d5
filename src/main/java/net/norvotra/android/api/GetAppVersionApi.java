/*
 * Fetches the latest version information from the application-version endpoint through
 * NorvotraApiTool.getJsonAccess. It combines the reply with the installed package's versionName.
 * onResponse reads "status" and "version", fills a VersionWork with them plus the current version,
 * and passes that object to the callback. Any value that cannot be read stays an empty string, and
 * the callback is still made.
 */
package net.norvotra.android.api;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Map;

import net.norvotra.android.api.access.JsonAccess;
import net.norvotra.android.api.base.ApiBase;
import net.norvotra.android.tool.NorvotraApiTool;
import net.norvotra.android.tool.NorvotraProperties;
import net.norvotra.android.work.VersionWork;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAppVersionApi extends ApiBase<JsonAccess, JSONObject> {

    public GetAppVersionApi(Activity _activity, CallBack<?> _callback, boolean repeatFlg) {
        super(_activity, _callback, repeatFlg);
    }

    @Override
    protected String makeApiUrl() {
        return getApiBaseUrl()+NorvotraProperties.getApi_applicationVersion();
    }

    @Override
    public JsonAccess makeRequest() {
        return NorvotraApiTool.getJsonAccess(activity, api_url, this, this);
    }

    /**
     * The params map is never read, so this builds the same request as makeRequest, even when
     * params is null.
     */
    @Override
    public JsonAccess makeRequestParams(Map<String, String> params) {
        return NorvotraApiTool.getJsonAccess(activity, api_url, this, this);
    }

    @Override
    public void onResponse(JSONObject res) {
        String current_app_version = "";
        // The current version comes from this package's versionName; if the package lookup fails
        // it stays empty and the response is still delivered.
        PackageManager packageManager = activity.getPackageManager();
        String packageName = activity.getPackageName();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            current_app_version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Each field is read in its own try, so a reply missing "status" still yields its
        // "version", and the other way round.
        String status = "";
        try {
            status = res.getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String latest_app_version = "";
        try {
            latest_app_version = res.getString("version");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The callback receives this VersionWork rather than the raw JSON. No comparison of
        // latest_version with current_version is made here.
        VersionWork result_wk = new VersionWork();
        result_wk.status = status;
        result_wk.latest_version = latest_app_version;
        result_wk.current_version = current_app_version;

        try {
            callback.success(result_wk);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getApiErrorMessage() {
        return "最新のバージョン情報の取得ができませんでした。";
    }

}
