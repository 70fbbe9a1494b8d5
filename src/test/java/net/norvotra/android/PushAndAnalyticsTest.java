/*
 * Checks, against the test server from WithServer, the push-notification question and the
 * analytics hits. Each test launches the app through Host, then waits with Host.idleUntil for a
 * dialog, toast or server state, because replies arrive while the main looper runs. Results are
 * checked in two places: on the server (server.token, server.pushFlag) and in the stored
 * preference. That preference reads -1 before any answer, 1 after yes and 0 after no. The helper
 * question waits for the PushNotificationModeSetDialog and hands back its AlertDialog, so a test
 * can read its message or press a button.
 */
package net.norvotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;

import net.norvotra.android.analytics.Analytics;
import net.norvotra.android.fragment.PushNotificationModeSetDialog;
import net.norvotra.android.host.Host;
import net.norvotra.android.host.WithServer;
import net.norvotra.android.util.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The push notification setting, analytics hits and Stetho. */
@RunWith(RobolectricTestRunner.class)
public class PushAndAnalyticsTest extends WithServer {


    @Test
    public void yesRegistersTheDeviceAndTheNextStartDoesNotAskUntilTheSettingsItem() {
        // No choice is stored yet, so the question opens by itself on the first start.
        MainActivity main = Host.launch(null);
        AlertDialog ask = question(main);
        // The message ends with the current setting, here "未設定" (unset).
        assertTrue(String.valueOf(shadowOf(ask).getMessage()).endsWith("現在の設定：未設定"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast only confirms the answer, so the token is awaited separately below.
        Host.idleUntil("the done toast", () -> ShadowToast.showedToast(app.getString(R.string.INFOMSG_COMPLETE_SET_PUSH_NOTIFICATION)));
        String uuid = PreferencesUtil.getUuid(app);
        Host.idleUntil("the token", () -> server.token(uuid) != null);
        assertTrue(server.token(uuid).startsWith("gcm-"));
        assertEquals("true", server.pushFlag(uuid));
        // 1 is what the preference holds after yes.
        assertEquals(1, PreferencesUtil.isEnablePushNotification(app));

        // Host.launch ends the earlier activities and resets static state, but preferences
        // survive, so the stored 1 keeps the question from opening by itself.
        MainActivity next = Host.launch(null);
        // The question is expected not to appear, so the looper runs a fixed time instead of
        // waiting for a condition.
        Host.settle(200);
        assertNull(Host.dialog(next, PushNotificationModeSetDialog.class));
        shadowOf(next).clickMenuItem(R.id.action_settings);
        // The settings item reopens the question, which now reports "受け取る" (receive).
        assertTrue(String.valueOf(shadowOf(question(next)).getMessage()).endsWith("現在の設定：受け取る"));
    }

    @Test
    public void noClearsTheFlagAndAFailingServerLeavesTheSetting() {
        // The flag update fails from the first answer on, before the app starts.
        server.failPushFlag(true);
        MainActivity main = Host.launch(null);
        question(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idleUntil("the failure toast", () -> ShadowToast.showedToast(app.getString(R.string.ERRMSG_FAILD_TO_SET_PUSH_NOTIFICATION)));
        // A failed update stores nothing, so the preference keeps -1.
        assertEquals(-1, PreferencesUtil.isEnablePushNotification(app));

        server.failPushFlag(false);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        question(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idleUntil("the done toast", () -> ShadowToast.showedToast(app.getString(R.string.INFOMSG_COMPLETE_SET_PUSH_NOTIFICATION)));
        // Once the server answers again, no sets the server flag to "false" and the preference to
        // 0.
        assertEquals("false", server.pushFlag(PreferencesUtil.getUuid(app)));
        assertEquals(0, PreferencesUtil.isEnablePushNotification(app));
    }

    @Test
    public void screensAndEventsReachTheTrackerAndAFailingEventIsDropped() {
        MainActivity main = Host.launch(null);
        // Analytics.onCreate started Stetho (its listener fails to bind under Robolectric) and launch went on.
        assertTrue(app instanceof Analytics);
        ((ViewGroup) main.findViewById(R.id.inc_category)).getChildAt(1).performClick();
        Host.idleUntil("world headlines", () -> Host.headlines(main).contains("難民支援の現場から"));
        ReadTest.tapRow(main, 0);
        ReadTest.page(main, "欧州の電力市場が揺れる理由");

        // Each hit is a map of parameter keys to values, and Map.of equality needs the exact key
        // set, so a hit with an extra or missing key does not match.
        List<Map<String, String>> hits = ((Analytics) app).getTracker(Analytics.TrackerName.GLOBAL_TRACKER).getHits();
        assertTrue(hits.contains(Map.of("&t", "screenview", "&cd", "トップ画面")));
        // The category tap carries the tab name as action and an empty label.
        assertTrue(hits.contains(Map.of("&t", "event", "&ec", "カテゴリ", "&ea", "ワールド", "&el", "", "&cd", "トップ画面")));
        assertTrue(hits.contains(Map.of("&t", "event", "&ec", "記事タップ", "&ea", "欧州の電力市場が揺れる理由", "&el", "独自記事",
                "&cd", "トップ画面")));
        assertTrue(hits.contains(Map.of("&t", "screenview", "&cd", "独自記事画面")));

        // A null context makes the event fail; the test shows that it throws nothing out and adds
        // no hit.
        Analytics.sendEventData(app, null, "x", "y");
        assertEquals(hits.size(), ((Analytics) app).getTracker(Analytics.TrackerName.GLOBAL_TRACKER).getHits().size());
    }

    /**
     * Waits for the showing PushNotificationModeSetDialog and returns the AlertDialog it holds.
     */
    private static AlertDialog question(MainActivity main) {
        Host.idleUntil("the push question", () -> Host.dialog(main, PushNotificationModeSetDialog.class) != null);
        return (AlertDialog) Host.dialog(main, PushNotificationModeSetDialog.class).getDialog();
    }
}
