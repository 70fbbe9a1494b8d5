/*
 * Builds a new header map on each call, holding only an Authorization entry with the configured
 * Basic user and password. JsonAccess and StringAccess then add Cookie and User-Agent to it.
 */
package net.norvotra.android.api.base;

import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

import net.norvotra.android.tool.NorvotraProperties;

/**
 * BasicAuthを設定するクラス
 * ID,PWはSocraPropertiesから取得
 */
public class AuthBasic {
    public static Map<String,String> getBasicAuth(){

        //リクエストパラメータ保存用
        Map<String, String> requestParams = new HashMap<>();

        //BasicAuth設定
        //ユーザ名とパスワードを":"で連結してBase64エンコード
        String creds = String.format("%s:%s", NorvotraProperties.getBasic_user(), NorvotraProperties.getBasic_pass());
        // NO_WRAP keeps the Base64 text on one line with no trailing newline, as a header value
        // needs.
        String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
        requestParams.put("Authorization", auth);

        return requestParams;
    }
}
