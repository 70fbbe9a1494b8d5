package net.norvotra.android.api.access;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.Map;

import net.norvotra.android.api.base.AuthBasic;
import net.norvotra.android.def.AppDef;
import net.norvotra.android.util.CookieUtil;

/**
 * Volleyを使ったAPI実行クラス
 * 　Stringを返すAPI実行
 *  AuthBasicでBasic内容の書き込み
 *  CookieUtilでCookieの取得
 */
public class StringAccess extends Request<String> {
    //ヘッダー情報マップ
    private Map<String, String> headers = null;
    //パラメータ情報マップ
    private Map<String, String> mParams=null;
    //コールバック
    private final Response.Listener<String> listener;

    /**
     * コンストラクタ
     * @param method リクエストメソッド
     * @param url リクエスト先URL
     * @param context コンテキスト
     * @param listener リスナーアクセス時
     * @param   errorListener   エラーリスナー
     */
    public StringAccess(int method,String url,Context context,Response.Listener listener, Response.ErrorListener errorListener) {
        // The retry policy allows one retry after a 10000 ms timeout. With the default multiplier
        // of 1, the retry waits up to 20000 ms.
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
        // The auth map is built once per request. Cookie and User-Agent are set again on every
        // call.
        return headers;
    }

    /**
     * パラメータセット
     * @param _params 入力パラメータのMap
     */
    public void setParams(Map<String, String> _params) {
        // The map is kept by reference, not copied.
        this.mParams = _params;
    }

    @Override
    protected Map<String, String> getParams() {
        // A null or empty map means Volley sends no form body.
        return mParams;
    }

    /**
     * String文字型で値を受け取る
     * @param response
     * @return parseRes String形式に変換した値
     */
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        //レスポンスから受け取った値をStringに
        String parseRes = new String(response.data);
        //Cookieをセット
        CookieUtil.setCookie(response);
        // This always succeeds: an empty body gives "". The bytes are decoded with the platform
        // default charset.
        return Response.success(parseRes, getCacheEntry());
    }

    /**
     * onResponseを返す処理
     * リスナー処理
     * String形式で受け取った値をそのままにする（paseNetworkResponseの結果を帰す）
     * @param response String形式のレスポンス値
     */
    @Override
    protected void deliverResponse(String response) {
        // Volley calls this on its delivery thread, which is the main thread by default.
        listener.onResponse(response);
    }

}
