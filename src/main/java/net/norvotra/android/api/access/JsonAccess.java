package net.norvotra.android.api.access;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.Map;

import net.norvotra.android.api.base.AuthBasic;
import net.norvotra.android.def.AppDef;
import net.norvotra.android.util.CookieUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volleyを使ったAPI実行クラス
 * JsonObjectを返すAPI実行
 * AuthBasicでBasic内容の書き込み
 *  CookieUtilでCookieの取得
 */
public class JsonAccess extends Request<JSONObject> {
    //ヘッダー情報マップ
    private Map<String, String> headers = null;
    //パラメータ情報マップ
    private Map<String, String> mParams=null;
    //コールバック
    private final Response.Listener<JSONObject> listener;

    /**
     * コンストラクタ
     * @param method リクエストメソッド
     * @param url リクエスト先URL
     * @param context コンテキスト
     * @param listener リスナーアクセス時
     * @param   errorListener   エラーリスナー
     */
    public JsonAccess(int method,String url,Context context,Response.Listener listener, Response.ErrorListener errorListener) {
        // The retry policy allows one retry after a 10000 ms timeout. With the default multiplier
        // of 1, the retry waits up to 20000 ms before errorListener is called.
        super(method, url, errorListener);
        this.listener = listener;
        //リトライポリシーの設定
        setRetryPolicy(new DefaultRetryPolicy(
                10000,  //タイムアウト時間
                1,  //リトライ回数
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
    }

    /**
     * ヘッダー情報をmapにつめて返す
     * @return  ヘッダー情報マップ
     * @throws AuthFailureError　BasicAuth失敗時
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // headers が null なら AuthBasicから取得
        if (headers == null)
            headers = AuthBasic.getBasicAuth();

        // headersにCookie追加
        headers.put("Cookie", CookieUtil.getCookie());

        //headersにUser-Agent追加
        headers.put("User-Agent", AppDef.USERAGENT);
        // The map from AuthBasic is built once per request and reused. Cookie and User-Agent are
        // written again on every call, so a retry sends the cookie current at that moment.
        return headers;
    }

    /**
     * パラメータセット
     * @param _params 入力パラメータのMap
     */
    public void setParams(Map<String, String> _params) {
        // The map is kept by reference, so changes made to it before the body is built are still
        // sent.
        this.mParams = _params;
    }

    @Override
    protected Map<String, String> getParams() {
        // When this returns null or an empty map, Volley builds no form body.
        return mParams;
    }

    /**
     * JSONObjectにして返す処理（実行後の値をJSONObject形式で返す）
     * @param response
     * @return  JSONObject形式の実行した値（パース失敗時はnull）
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        //レスポンスから受け取った値をStringに
        String jsonString = new String(response.data);
        //Cookieをセット
        CookieUtil.setCookie(response);

        // The cookie was stored above, before parsing, so it is kept even when the body is not a
        // JSON object. In that case the listener's error side gets a ParseError.
        Response<JSONObject> res = null;
        // A "parent_url" key in the body itself is replaced by the request URL.
        try {
            //受け取った値をJsonObjectに
            JSONObject parseRes = new JSONObject(jsonString);
            //親のURLをparent_urlキーでつけておく
            parseRes.put("parent_url", getUrl());
            //JsonObjectを戻す
            res = Response.success(parseRes, getCacheEntry());
        } catch (JSONException e) {
            e.printStackTrace();
            res = Response.error(new ParseError(e));
        }
        return res;
    }

    /**
     * onResponseを返す処理
     * リスナー処理
     * JSON形式で受け取った値をそのままにする（paseNetworkResponseの結果を帰す）
     * @param jsonObject JSONObject形式のレスポンス値
     */
    @Override
    protected void deliverResponse(JSONObject jsonObject) {
        // Volley calls this on its delivery thread, which is the main thread by default.
        listener.onResponse(jsonObject);
    }
}
