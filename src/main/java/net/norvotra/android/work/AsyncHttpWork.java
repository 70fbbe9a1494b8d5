/*
 * Fetches a page in the background with Jsoup and strips the header, footer, category and web-only
 * blocks. It replaces the viewport meta tag and remembers a link containing "wp-login" as the
 * logout URL. onPostExecute then either loads the cleaned HTML into the given WebView, or, when
 * the WebView is null, loads the logout URL in a new WebView. When that load finishes it resets
 * the login status and rebuilds the fragments through Ex_FragmentManager. doInBackground fills
 * htmlSource and logoutURL, and AsyncTask runs onPostExecute only afterward, so it sees both. A
 * null result shows a network error instead.
 */
package net.norvotra.android.work;

import android.app.Activity;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.IOException;

import net.norvotra.android.fragment.Ex_FragmentManager;
import net.norvotra.android.tool.NorvotraProperties;
import net.norvotra.android.util.CookieUtil;
import net.norvotra.android.util.MessageUtil;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * WebViewに表示するhtmlの中身を取得して加工する
 */
public class AsyncHttpWork extends AsyncTask<String, String, String> {

    private Activity mainActivity;
    private WebView mWebView;
    /**
     * Set by doInBackground and returned as its result, so it holds the same value onPostExecute
     * receives.
     */
    private String htmlSource;
    /**
     * Stays null when the page has no matching link, in which case the logout branch does nothing.
     */
    private String logoutURL = null;

    public AsyncHttpWork(Activity activity, WebView mWebView) {
        this.mainActivity = activity;
        this.mWebView = mWebView;
    }

    @Override
    protected String doInBackground(String... url) {
        // Reset first so a failed fetch returns null and takes the error path.
        htmlSource = null;

        try {
            // Only the first argument passed to execute is used.
            Connection connection = Jsoup.connect(url[0]);
            // A reader who has not logged in has no cookie, and Jsoup refuses a null value.
            if (CookieUtil.getCookie() != null) {
                connection.cookie("Cookie", CookieUtil.getCookie());
            }
            // Network and HTTP errors surface as IOException, caught below, leaving htmlSource
            // null.
            Document document = connection.get();
            Element elem = null;

            /**
             * WebView内のフッター部分を取り除く
             */
            elem = document.getElementById("footer");
            //　footerがあった場合
            if(elem != null) {
                //　footerの中身を全て取り除く
                elem.remove();
            }

            /**
             * WebView内の記事一覧の最新トピック等の記事部分取り除く
             */
            elem = document.getElementById("footerPC");
            //　footerがあった場合
            if(elem != null) {
                //　footerPC内のDivを取得
                Elements elemsDiv = elem.getAllElements();
                //　footerPC内にDivがあった場合
                if (elemsDiv.size() != 0){
                    // getAllElements includes footerPC itself and all its descendants. className
                    // returns the whole class attribute, so only a div with exactly "menuAll
                    // clearfix", in that order, is removed.
                    for (Element el : elemsDiv) {
                        if ((el.tagName().equals("div")) && (el.className().equals("menuAll clearfix"))) {
                            el.remove();
                        }
                    }
                }
            }

            /**
             * WebView内のカテゴリ部分取り除く
             */
            elem = document.getElementById("newsCategory");
            if(elem != null) {
                elem.remove();
            }

            /**
             * WebView内のサイトのヘッダ部分取り除く
             */
            elem = document.getElementById("header");
            if(elem != null) {
                elem.remove();
            }

            /**
             * 記事内でWeb限定部分取りのぞく
             */
            elem = document.getElementById("web_only");
            if(elem != null) {
                elem.remove();
            }

            // ログアウト先のurlを取得
            Elements links = document.select("a[href]");
            // abs:href resolves relative links against the page URL. The loop does not break, so
            // the last matching link wins.
            for (Element el : links) {
                // ログイン時のリンクが取れたかの判定
                if (el.attr("abs:href").indexOf("wp-login") >= 0) {
                    logoutURL = el.attr("abs:href");
                }
            }

            Elements viewport = document.getElementsByTag("meta");
            //　meta内のviewportを取り除く
            if (viewport.size() != 0) {
                // Every existing viewport tag is removed before a new one is appended to head.
                // That leaves a single viewport that allows zoom from 1x to 2x.
                for (Element el : viewport) {
                    if (el.attr("name").equals("viewport")) {
                        el.remove();
                    }
                }
            }
            // viewportをheadに作成
            document.head()
                    .appendElement("meta")
                    .attr("name", "viewport")
                    .attr("content", "width=device-width,initial-scale=1.0,minimum-scale=1.0,maximum-scale=2.0,user-scalable=yes");
            //　metaを再取得
            viewport = document.getElementsByTag("meta");
            // タグが存在するかの判定
            if (viewport.size() != 0) {
                // タグが存在した場合、
                for (Element el : viewport) {
                    // タグがviewportかの判定
                    if (el.tagName().equals("viewport")) {
                    }
                }
            }

            // Serialises the modified DOM, so the removals and the new viewport are in the HTML
            // that gets loaded.
            htmlSource = document.html();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return htmlSource;
    }

    @Override
    protected void onPostExecute(String result){
        // The page could not be fetched: nothing to show and no logout link to follow.
        if (result == null) {
            // Returns before touching the WebView or the logout handling.
            MessageUtil.openError(mainActivity, "ネットワークに接続されていません。");
            return;
        }
        // 表示可能な場合
        if (mWebView != null) {
            // Pinch zoom is enabled while the on-screen zoom buttons stay hidden. Wide viewport
            // and overview mode make the page honour the viewport tag. An initial scale of 0
            // leaves the starting zoom to those settings.
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.getSettings().setSupportZoom(true);
            mWebView.getSettings().setDisplayZoomControls(false);
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.setInitialScale(0);
            mWebView.loadDataWithBaseURL(NorvotraProperties.getApi_url().replace("api/", ""), htmlSource, "text/html", "UTF-8", null);
            // ログアウトの処理
        } else {
            // A null WebView marks this task as a logout request, which only proceeds if a
            // wp-login link was found.
            if (logoutURL != null) {
                mWebView = new WebView(mainActivity);
                // ログアウト完了時の処理を設定
                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Runs once the logout page has loaded. It then marks the user as logged
                        // out and switches the UI back to the news list.
                        super.onPageFinished(view, url);
                        // NorvotraPropertiesの「ログインしている、していない」のステータスを0
                        NorvotraProperties.setLoginStatus("0");
                        // categoryをShow
                        Ex_FragmentManager.getManager().showCategory();
                        // headerMenuを消す
                        Ex_FragmentManager.getManager().removeMenu();
                        // 記事一覧に更新
                        Ex_FragmentManager.getManager().replaceNewsList();
                        // ログアウトしたよと表示
                        Toast.makeText(mainActivity, "ログアウトしました。", Toast.LENGTH_SHORT).show();
                    }

                    // サーバ証明書の検証エラーが発生したときに呼ばれる
                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        // On any certificate error the load is cancelled rather than allowed to
                        // proceed.
                        handler.cancel();
                    }
                });
                // 指定されたURLのhtmlを取得
                mWebView.loadUrl(logoutURL);
            }
        }
    }
}
