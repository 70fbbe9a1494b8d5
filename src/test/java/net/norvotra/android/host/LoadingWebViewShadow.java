package net.norvotra.android.host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part of WebView.loadUrl, which loads nothing under Robolectric: a page on this
 * machine's server is requested as a WebView would (with the CookieManager's cookies), then the
 * client's onPageFinished runs on the main thread. Pages elsewhere are not requested. It also
 * keeps what the app sets for remote debugging of its WebViews.
 */
@Implements(WebView.class)
public class LoadingWebViewShadow extends ShadowWebView {

    /** What the app last set for remote debugging of its WebViews. */
    public static boolean contentsDebugging;

    @RealObject
    private WebView webView;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        contentsDebugging = enabled;
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (!url.startsWith("http://127.0.0.1:")) {
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        final String cookie = CookieManager.getInstance().getCookie(url);
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (cookie != null) {
                    connection.setRequestProperty("Cookie", cookie);
                }
                try (InputStream in = connection.getInputStream()) {
                    in.readAllBytes();
                }
            } catch (IOException e) {
                // a page that fails still finishes, as in a WebView
            }
            main.post(() -> {
                WebViewClient client = getWebViewClient();
                if (client != null) {
                    client.onPageFinished(webView, url);
                }
            });
        }).start();
    }
}
