/*
 * Robolectric tests that drive MainActivity against the WithServer test server and check what
 * reaches it: follow-up requests, my list additions and share intents. Each test launches the
 * activity and clicks buttons. It then waits with Host.idleUntil for a toast, dialog or server
 * change, and asserts on the server's records or the next started activity. The send helper fills
 * in and sends every request dialog.
 */
package net.norvotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import net.norvotra.android.fragment.RequestFragment;
import net.norvotra.android.host.Host;
import net.norvotra.android.host.WithServer;
import net.norvotra.android.util.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Follow-up request, my list and sharing, from a row and from an article. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest extends WithServer {


    @Test
    public void aFollowUpRequestFromARowAndFromAnArticleReachesTheServer() {
        // Row 0 is expected to be article 101 and row 3 article 104, as the asserted IDs show.
        MainActivity main = Host.launch(null);
        Host.shownRow(main, 0).findViewById(R.id.requestButton).performClick();
        send(main, "続報をお願いします");
        Host.idleUntil("the request toast", () -> app.getString(R.string.INFOMSG_COMPLETE_ADD_MOTTO).equals(ShadowToast.getTextOfLatestToast()));
        // Waiting for the toast first means the first recorded request is complete; its uuid must
        // be the one kept in preferences.
        Map<String, String> request = server.requests().get(0);
        assertEquals("101", request.get("ID"));
        assertEquals("続報をお願いします", request.get("comment"));
        assertEquals(PreferencesUtil.getUuid(app), request.get("uuid"));

        ReadTest.tapRow(main, 3);
        ReadTest.page(main, "長期金利の上昇が続く背景");
        main.findViewById(R.id.f_requestButton).performClick();
        send(main, "その後を知りたい");
        // The article's request is the second record, at index 1.
        Host.idleUntil("the second request", () -> server.requests().size() == 2);
        assertEquals("104", server.requests().get(1).get("ID"));
    }

    @Test
    public void myListAddsFromARowAndAnArticleAndSaysWhenItIsAlreadyThere() {
        MainActivity main = Host.launch(null);
        // Adding to my list needs a logged-in reader; the logged-out case is the next test.
        Host.logIn(main, ReadTest.READER, "password1");

        Host.shownRow(main, 0).findViewById(R.id.mylistButton).performClick();
        Host.idleUntil("the added toast", () -> !server.myList(ReadTest.READER).isEmpty());
        Host.idleUntil("the added toast", () -> ShadowToast.showedToast(app.getString(R.string.INFOMSG_COMPLETE_ADD_MYLIST)));
        Host.shownRow(main, 0).findViewById(R.id.mylistButton).performClick();
        // A second click on the same row shows the already-added error, and the server list stays
        // [101].
        Host.idleUntil("already there", () -> Host.errorShown(app.getString(R.string.ERRMSG_ALREADY_ADDED_MYLIST)));
        assertEquals(Collections.singletonList(101), server.myList(ReadTest.READER));

        ReadTest.tapRow(main, 3);
        ReadTest.page(main, "長期金利の上昇が続く背景");
        // The added toast was already shown once, so showedToast would pass at once; the count
        // taken here proves that a new toast came.
        int toasts = ShadowToast.shownToastCount();
        main.findViewById(R.id.buttonPlus).performClick();
        Host.idleUntil("the article in my list", () -> server.myList(ReadTest.READER).size() == 2);
        Host.idleUntil("the second added toast", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(Arrays.asList(101, 104), server.myList(ReadTest.READER));
    }

    @Test
    public void myListAsksLoggedOutReadersToLogIn() {
        MainActivity main = Host.launch(null);
        Host.shownRow(main, 0).findViewById(R.id.mylistButton).performClick();
        Host.idleUntil("the login message", () -> Host.errorShown("ログインしてください"));
    }

    @Test
    public void sharingOpensTwitterWithTheTitleAndFacebooksStorePageWithoutItsApp() {
        MainActivity main = Host.launch(null);
        ReadTest.tapRow(main, 3);
        ReadTest.page(main, "長期金利の上昇が続く背景");

        main.findViewById(R.id.f_twButton).performClick();
        Intent tweet = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertTrue(tweet.getDataString().startsWith("http://twitter.com/share?text="));
        assertTrue(tweet.getData().getQueryParameter("text").contains("長期金利の上昇が続く背景"));

        main.findViewById(R.id.f_fbButton).performClick();
        // Without the app, the share button opens its store page through a market URL.
        assertEquals("market://details?id=com.facebook.katana", shadowOf(app).getNextStartedActivity().getDataString());

        // Pausing and stopping must not move the task to the back; restart and resume leave the
        // activity running again.
        Host.controller(main).pause().stop();
        assertFalse("the store page went to the back with the app", shadowOf(main).isTaskMovedToBack());
        Host.controller(main).restart().resume();
    }

    /**
     * Waits for the RequestFragment dialog, types the text and presses the positive button, which
     * sends the request.
     */
    private static void send(MainActivity main, String text) {
        Host.idleUntil("the request dialog", () -> Host.dialog(main, RequestFragment.class) != null);
        AlertDialog dialog = (AlertDialog) Host.dialog(main, RequestFragment.class).getDialog();
        ((EditText) dialog.findViewById(R.id.requestText)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
