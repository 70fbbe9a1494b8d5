/*
 * Robolectric tests, run against the WithServer test server, of how the app starts and what can
 * halt it. A plain launch must record this install on the server and store the categories, static
 * pages and member state it returns, then show the tabs and headlines. A newer version on the
 * server must keep the app on its update dialog. A notice must be shown first and must continue to
 * MainActivity once OK is pressed. dialogTitled searches Robolectric's list of shown dialogs by
 * title, so each test can find the dialog it expects.
 */
package net.norvotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import java.util.Arrays;

import net.norvotra.android.dao.CategoryDao;
import net.norvotra.android.dao.StaticPageDao;
import net.norvotra.android.fragment.CategoryFragment;
import net.norvotra.android.host.Host;
import net.norvotra.android.host.WithServer;
import net.norvotra.android.tool.NorvotraProperties;
import net.norvotra.android.util.PreferencesUtil;
import net.norvotra.server.NewsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Launch, from SplashActivity to the news list, and what stops it. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends WithServer {


    @Test
    public void launchStoresWhatTheServerSaysAndShowsTheTopHeadlines() {
        MainActivity main = Host.launch(null);

        // Waits until the server has recorded the UUID that PreferencesUtil holds for this
        // install.
        Host.idleUntil("the device", () -> server.devices().contains(PreferencesUtil.getUuid(app)));
        // The server supplies 9 categories, matching the 9 tabs checked below, and 15 static
        // pages.
        assertEquals(9, new CategoryDao(app).findAll().size());
        assertEquals(15, new StaticPageDao(app).findAll().size());
        // The category colour map gains an entry from "red" to 198 during launch.
        assertEquals(Integer.valueOf(198), CategoryFragment.map.get("red"));
        // A fresh install that has not logged in ends with both member detail status and login
        // status set to "0".
        Host.idleUntil("the member state", () -> "0".equals(NorvotraProperties.getMemberDetailStatus()));
        assertEquals("0", NorvotraProperties.getLoginStatus());
        assertEquals(Arrays.asList("トップ", "ワールド", "マーケット", "ビジネス", "ＩＴ/メディア", "政治", "気象/科学",
                "スポーツ/芸術", "ソサエティ"), Host.tabs(main));
        assertEquals(Arrays.asList("検証", "国境の町で何が起きているか", "国際会議が閉幕、共同声明を採択",
                "長期金利の上昇が続く背景", "株価指数が続伸、半導体株が主導", "深層", "物流大手が新拠点を開設",
                "AI規制の行方を読む"), Host.headlines(main));
    }

    @Test
    public void aNewerVersionOnTheServerBlocksTheApp() {
        // The server now reports 1.0.1 as the latest version, so the app under test is older.
        server.setLatestVersion("1.0.1");
        Host.startSplash(null);

        Host.idleUntil("the update dialog", () -> dialogTitled("アプリの更新") != null);
        // After a short wait, no activity has been started and no categories have been stored, so
        // launch has stopped at the update dialog.
        Host.settle(300);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, new CategoryDao(app).findAll().size());
        // This passes if the update dialog has been closed, or if it is still showing and cannot
        // be cancelled.
        assertTrue(!dialogTitled("アプリの更新").isShowing() || !isCancelable(dialogTitled("アプリの更新")));
    }

    @Test
    public void aNoticeIsShownAndOkGoesOnToTheVersionCheck() {
        server.setNotice(true);
        Host.startSplash(null);

        Host.idleUntil("the notice", () -> dialogTitled("NewsNorvotra Notice") != null);
        AlertDialog notice = dialogTitled("NewsNorvotra Notice");
        // The notice body is a WebView, which loads the server's notice page over loopback on
        // NewsServer.PORT.
        WebView page = (WebView) shadowOf(notice).getView();
        assertEquals("http://127.0.0.1:" + NewsServer.PORT + "/page/notice", shadowOf(page).getLastLoadedUrl());
        // Until OK is pressed, no activity is started.
        Host.settle(300);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Pressing OK continues the start-up, which ends in MainActivity.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(Host.follow(MainActivity.class));
    }

    /**
     * Returns the first shown AlertDialog whose title text equals the given title, or null if
     * there is none. String.valueOf turns a missing title into "null" instead of throwing.
     */
    private static AlertDialog dialogTitled(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && title.equals(String.valueOf(((ShadowAlertDialog) shadowOf(dialog)).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static boolean isCancelable(Dialog dialog) {
        return shadowOf(dialog).isCancelable();
    }
}
