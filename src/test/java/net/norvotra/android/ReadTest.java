/*
 * Covers opening articles. An original article's page is built from its fetched detail and given
 * to the WebView with loadDataWithBaseURL. Paid originals go through the login and purchase
 * dialogs. An aggregation article's URL is loaded directly. The file also covers question and
 * error dialogs, deep links that enter through SplashActivity, and links in a row's comment. The
 * static helpers tapRow, page and question are also used by PushAndAnalyticsTest. page counts an
 * article as open only when the pager adapter has exactly one page and the WebView's last loaded
 * data contains the given text. question returns a showing AlertDialog whose custom view is a
 * TextView with exactly the given message.
 */
package net.norvotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import net.norvotra.android.fragment.LoginDialogFragment;
import net.norvotra.android.fragment.PurchaseItemDialogFragment;
import net.norvotra.android.host.Host;
import net.norvotra.android.host.LoadingWebViewShadow;
import net.norvotra.android.host.WithServer;
import net.norvotra.android.tool.NorvotraProperties;
import net.norvotra.android.util.MessageUtil;
import net.norvotra.server.NewsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** Original and aggregation articles, and deep links. */
@RunWith(RobolectricTestRunner.class)
public class ReadTest extends WithServer {

    /**
     * Account used for logins, always with the password "password1".
     */
    static final String READER = "reader@example.com";


    @Test
    public void aFreeOriginalShowsThePageBuiltFromItsDetailAndARelatedLinkOpensThatArticle() {
        MainActivity main = Host.launch(null);
        tapRow(main, 0);
        // Returns the full HTML, so the checks below look at markup fragments.
        String page = page(main, "欧州の電力市場が揺れる理由");

        assertTrue(page.contains("検証</h1>"));
        assertTrue(page.contains("公開日:"));
        assertTrue(page.contains("(ワールド)"));
        // The thumbnail points to the local server at NewsServer.PORT, for article 101 (row 0).
        assertTrue(page.contains("<img src=http://127.0.0.1:" + NewsServer.PORT + "/thumb/101.png>"));
        assertTrue(page.contains("本紙編集部"));
        assertTrue(page.contains("欧州の電力市場が揺れる理由についての記事本文です。"));
        assertTrue(page.contains("長期金利の上昇が続く背景</a>"));
        assertTrue(page.contains("https://newsportal.example/archives/108/postID=108"));
        // LoadingWebViewShadow records whether remote WebView debugging was turned on; it must
        // stay off.
        assertFalse("remote WebView debugging in a release", LoadingWebViewShadow.contentsDebugging);

        WebView web = main.findViewById(R.id.webView);
        // Calling the WebView client directly stands for a tap on the related link; its postID=108
        // opens article 108 as an original, checked by its body text below.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://newsportal.example/archives/108/postID=108");
        page(main, "AI規制の行方を読むについての記事本文です。");
    }

    @Test
    public void aTapOnAnOriginalWhoseDetailFailedOpensItOnceTheServerAnswers() throws Exception {
        MainActivity main = Host.launch(null);
        // With the server down, fetching the detail on the tap fails.
        server.stop();
        tapRow(main, 0);
        Host.idleUntil("the error", () -> Host.errorShown("ネットワーク"));
        // The error is closed before the second tap, so the same dialog cannot answer a later
        // check.
        Host.dismissErrors();

        // The new instance is assigned to the field, so later uses of server reach the running
        // one.
        server = NewsServer.launch();
        tapRow(main, 0);
        page(main, "欧州の電力市場が揺れる理由");
    }

    @Test
    public void aPaidOriginalAsksForLoginThenOffersThePurchaseToAFreeMember() {
        MainActivity main = Host.launch(null);
        // Row 1 is a paid original; with nobody logged in, the tap asks for a login.
        tapRow(main, 1);
        Host.idleUntil("the login dialog", () -> Host.dialog(main, LoginDialogFragment.class) != null);

        Dialog login = Host.dialog(main, LoginDialogFragment.class).getDialog();
        ((TextView) login.findViewById(R.id.loginId)).setText(READER);
        ((TextView) login.findViewById(R.id.password)).setText("password1");
        login.findViewById(R.id.sendButton).performClick();
        // After the login, a free member is offered the purchase instead of the article.
        Host.idleUntil("the purchase dialog", () -> Host.dialog(main, PurchaseItemDialogFragment.class) != null);
        Dialog purchase = Host.dialog(main, PurchaseItemDialogFragment.class).getDialog();
        assertTrue(((TextView) purchase.findViewById(R.id.planePurchase)).getText().toString().contains("税込1本100円"));
        // Login status "1" is the free-member state; the paid test below expects "2".
        Host.idleUntil("the free member state", () -> "1".equals(NorvotraProperties.getLoginStatus()));
    }

    @Test
    public void aPaidMemberOpensAPaidOriginal() {
        // The account is made paid before launch, so the login yields status "2".
        server.makePaid(READER);
        MainActivity main = Host.launch(null);
        Host.logIn(main, READER, "password1");
        assertEquals("2", NorvotraProperties.getLoginStatus());

        tapRow(main, 1);
        // A paid member reaches the page with no dialog in between.
        page(main, "国境の町で何が起きているか");
    }

    @Test
    public void anAggregationArticleLoadsItsLinkAsksBeforeLeavingTheSiteAndCloses() {
        MainActivity main = Host.launch(null);
        // The pager is kept so the end of the test can check that the news list returns.
        ViewPager pager = main.findViewById(R.id.newslist);
        // Row 2 is an aggregation article, loaded by URL, so getLastLoadedUrl is checked rather
        // than loaded data.
        tapRow(main, 2);
        Host.idleUntil("the aggregation page", () -> main.findViewById(R.id.webView) != null
                && "https://news.example.org/world/103".equals(shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl()));
        WebView web = main.findViewById(R.id.webView);
        // Sets the hit-test result to SRC_ANCHOR_TYPE, as a tap on a link reports it, for the
        // overrides below.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, null));

        // A URL on the same site as the article.
        web.loadUrl("https://news.example.org/world/119");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://news.example.org/world/119");
        Host.settle(100);
        // No question may open for a link on the same site.
        assertTrue(question("外部サイトへ進みますか？") == null);
        // A link to another host returns true, so the WebView does not load it until the user
        // answers.
        assertTrue("the other site waits for the answer",
                shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://markets.example.com/105"));
        Host.idleUntil("the question", () -> question("外部サイトへ進みますか？") != null);
        question("外部サイトへ進みますか？").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idleUntil("the answer", () -> question("外部サイトへ進みますか？") == null);
        // After no, the WebView stays on the same-site page.
        assertEquals("https://news.example.org/world/119", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://markets.example.com/105");
        Host.idleUntil("the question", () -> question("外部サイトへ進みますか？") != null);
        question("外部サイトへ進みますか？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After yes, the other site is loaded.
        Host.idleUntil("the other site", () -> "https://markets.example.com/105".equals(shadowOf(web).getLastLoadedUrl()));

        // With canGoBack set, the back button (R.id.revers) calls goBack once.
        shadowOf(web).setCanGoBack(true);
        main.findViewById(R.id.revers).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // R.id.reverse is the close button, labelled "<閉じる".
        TextView close = main.findViewById(R.id.reverse);
        assertEquals("<閉じる", close.getText().toString());
        close.performClick();
        // Closing returns to the category pager with 9 pages and headlines on the current one.
        Host.idleUntil("the news list", () -> pager.getAdapter().getCount() == 9 && !Host.headlines(main).isEmpty());
    }

    @Test
    public void theBackKeyOnAQuestionAnswersNoOnceAndADialogOfATurnedScreenSilencesNoOther() {
        // A plain Activity is used, so the MessageUtil dialogs are tested away from the app's
        // screens.
        org.robolectric.android.controller.ActivityController<android.app.Activity> screen =
                org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup();
        android.app.Activity activity = screen.get();
        // A one-element array lets the anonymous callback count its calls.
        int[] no = new int[1];
        MessageUtil.openQuestionDialog(activity, "外部サイトへ進みますか？", "進みます", "いいえ", new MessageUtil.MessageCall() {
            public void positive() {
            }

            public void negative() {
                no[0]++;
            }
        });
        android.app.AlertDialog asked = question("外部サイトへ進みますか？");
        // Back is sent as both a down and an up event; the count below proves that no runs once,
        // not once per event.
        asked.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        asked.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.settle(50);
        assertEquals(1, no[0]);

        // The first error is left open while the screen is recreated as on a rotation. MessageUtil
        // keeps a static alertDialogAlready field, which Host.freshProcess resets. The second
        // error must still show on the new activity.
        MessageUtil.openError(activity, "一つ目");
        screen.recreate();
        MessageUtil.openError(screen.get(), "二つ目");
        assertTrue(Host.errorShown("二つ目"));
    }

    @Test
    public void aDeepLinkToAnArticleOpensThatOriginal() {
        // A deep link naming article 108 goes through SplashActivity, which starts MainActivity
        // and opens that original.
        Host.startSplash(new Intent(Intent.ACTION_VIEW, Uri.parse("norvotra://norvotra.net/108")));
        MainActivity main = Host.follow(MainActivity.class);
        page(main, "AI規制の行方を読む");
    }

    @Test
    public void anyOtherDeepLinkOpensAsAnAggregationPage() {
        // A deep link that carries an https URL after the scheme is loaded as an aggregation page.
        Host.startSplash(new Intent(Intent.ACTION_VIEW, Uri.parse("norvotra:https://news.example.org/world/122")));
        MainActivity main = Host.follow(MainActivity.class);
        Host.idleUntil("the linked page", () -> main.findViewById(R.id.webView) != null
                && "https://news.example.org/world/122".equals(shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl()));
    }

    @Test
    public void aLinkInARowsCommentOpensThatLink() {
        MainActivity main = Host.launch(null);
        // shownRow takes the laid-out child, whose text has link spans, rather than a freshly
        // built view.
        TextView comment = Host.shownRow(main, 0).findViewById(R.id.TextComment);
        assertEquals("識者のコメントを読む", comment.getText().toString());

        // A down and an up 50 ms later at (8,8) make a tap near the start of the comment text. The
        // resulting ACTION_VIEW intent is recorded by the application shadow.
        long now = SystemClock.uptimeMillis();
        comment.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 8, 8, 0));
        comment.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 8, 8, 0));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://commentary.example.net/101", opened.getDataString());
    }

    /** A tap on the headline row at this index of the list. */
    static void tapRow(MainActivity main, int index) {
        ListView list = Host.newsList(main);
        // Header views come first in the list, so with one header, index 0 maps to position 1.
        int position = list.getHeaderViewsCount() + index;
        // performItemClick runs the list's item-click listener as a real tap would, with a freshly
        // made row view.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** The article page the WebView shows, once it holds this title. */
    static String page(MainActivity main, String title) {
        ViewPager pager = main.findViewById(R.id.newslist);
        // Holds the data seen by the last check, so it can be returned after the wait.
        String[] data = new String[1];
        Host.idleUntil("the article " + title, () -> {
            WebView web = main.findViewById(R.id.webView);
            // While the WebView is missing or the pager has any other number of pages than one,
            // such as 9 on the news list, the article counts as not shown yet.
            ShadowWebView.LoadDataWithBaseURL loaded = web == null || pager.getAdapter().getCount() != 1
                    ? null : shadowOf(web).getLastLoadDataWithBaseURL();
            data[0] = loaded == null ? null : loaded.data;
            return data[0] != null && data[0].contains(title);
        });
        return data[0];
    }

    static android.app.AlertDialog question(String message) {
        // getShownDialogs also holds dialogs that were dismissed, so only the ones still showing
        // count.
        for (Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof android.app.AlertDialog) {
                View view = ((ShadowAlertDialog) shadowOf(dialog)).getView();
                // The match uses equals on the whole text, unlike Host.errorShown, which uses
                // contains.
                if (view instanceof TextView && ((TextView) view).getText().toString().equals(message)) {
                    return (android.app.AlertDialog) dialog;
                }
            }
        }
        // Null when nothing matches; tests use this to check that no question is showing.
        return null;
    }
}
