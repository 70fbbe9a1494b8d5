/*
 * Volley request that fetches a response body as raw bytes, such as an image, sending Basic auth,
 * Cookie and User-Agent headers. Volley calls getHeaders before sending and parseNetworkResponse
 * on its worker thread, then passes the bytes to the listener through deliverResponse.
 */
package net.norvotra.android.api.access;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.Map;

import net.norvotra.android.api.base.AuthBasic;
import net.norvotra.android.def.AppDef;
import net.norvotra.android.util.CookieUtil;

/**
 * Volleyを使ったAPI実行クラス
 * 画像などのbyte[]を返すAPI実行
 * ヘッダーはJsonAccessと同じ（BasicAuth、Cookie、User-Agent）
 */
public class ByteAccess extends Request<byte[]> {
    //ヘッダー情報マップ
    private Map<String, String> headers = null;
    //コールバック
    private final Response.Listener<byte[]> listener;

    public ByteAccess(int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The map from AuthBasic is fetched once and kept, but Cookie is put again on each call so
        // every send carries the current cookie.
        if (headers == null)
            headers = AuthBasic.getBasicAuth();
        headers.put("Cookie", CookieUtil.getCookie());
        headers.put("User-Agent", AppDef.USERAGENT);
        return headers;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The body goes on unchanged, with the cache entry the request already carries rather than
        // one built from this response's headers.
        return Response.success(response.data, getCacheEntry());
    }

    @Override
    protected void deliverResponse(byte[] bytes) {
        listener.onResponse(bytes);
    }
}
