/*
 * Stand-in for the card token host that the app's card dialogs call before they send a card to the
 * news server (the https address of veritransTokenURL), for the tests and the start only; it is not
 * payment. NewsServer starts and stops it. It serves HTTPS on 127.0.0.1 port 443 with the
 * self-signed certificate of stubs/server/token-host.p12, made once with keytool for that host
 * name; the test hosts file points the name here and the test JVM trusts that file.
 *
 * It checks the card fields and the client key and answers a new token ending in the card's last
 * four digits, or a failure with a message saying what is wrong.
 */
package net.norvotra.server;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenHost extends NanoHTTPD {

    public static final Path KEYSTORE = Paths.get("stubs", "server", "token-host.p12");
    private static final char[] PASSWORD = "token-host".toCharArray();

    public TokenHost() throws IOException {
        super("127.0.0.1", 443);
        try (InputStream in = Files.newInputStream(KEYSTORE)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, PASSWORD);
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(managers.getKeyManagers(), null, null);
            makeSecure(tls.getServerSocketFactory(), null);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    @Override
    public Response serve(IHTTPSession http) {
        if (!http.getUri().equals("/vtdirect/v1/tokens")) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found");
        }
        Map<String, List<String>> p = http.getParameters();
        String number = first(p, "card_number");
        try {
            JSONObject answer;
            if (!number.matches("[0-9]+")) {
                answer = failure("MA01", "カード番号は数字で入力してください。");
            } else if (first(p, "card_exp_month").isEmpty() || first(p, "card_exp_year").isEmpty()) {
                answer = failure("MA02", "有効期限がありません。");
            } else if (first(p, "card_cvv").isEmpty()) {
                answer = failure("MA03", "セキュリティコードがありません。");
            } else if (first(p, "client_key").isEmpty()) {
                answer = failure("MA04", "クライアントキーがありません。");
            } else {
                String token = UUID.randomUUID() + "-" + number.substring(Math.max(0, number.length() - 4));
                answer = new JSONObject().put("status", "success").put("code", "Q000")
                        .put("data", new JSONObject().put("token_id", token));
            }
            return newFixedLengthResponse(Response.Status.OK, "application/json; charset=UTF-8", answer.toString());
        } catch (JSONException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", String.valueOf(e));
        }
    }

    private static String first(Map<String, List<String>> p, String name) {
        List<String> values = p.get(name);
        return values == null || values.isEmpty() ? "" : values.get(0).trim();
    }

    private static JSONObject failure(String code, String message) throws JSONException {
        return new JSONObject().put("status", "failure").put("code", code).put("message", message);
    }
}
