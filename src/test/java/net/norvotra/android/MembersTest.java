/*
 * Robolectric tests that drive MainActivity's footer and static menus, login, sign-up, free and
 * paid registration, and my page against the WithServer test server. Each test checks both what
 * the screen shows (toasts, error messages, open dialog fragments, list rows) and what the server
 * records (isLoggedIn, myList). The server is changed partway through some tests with makePaid,
 * addPurchase, endSessions or stop, to reach states the UI cannot produce by itself. The helpers
 * at the end open a menu or dialog and wait for a view that shows it is ready. footer() reads the
 * footer and closes it again with back, so a test can call it between steps.
 */
package net.norvotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.norvotra.android.fragment.LoginDialogFragment;
import net.norvotra.android.fragment.PurchaseItemDialogFragment;
import net.norvotra.android.fragment.RegisterFreeFragment;
import net.norvotra.android.fragment.RegisterPaidMemberDialogFragment;
import net.norvotra.android.fragment.SignDialogFragment;
import net.norvotra.android.host.Host;
import net.norvotra.android.host.WithServer;
import net.norvotra.android.tool.NorvotraProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Menus and static pages, login and sign-up, registration, my page. */
@RunWith(RobolectricTestRunner.class)
public class MembersTest extends WithServer {

    /**
     * Uses the same account as ReadTest; every login with it here uses "password1".
     */
    private static final String READER = ReadTest.READER;


    @Test
    public void theFooterMenuFollowsTheMemberState() {
        MainActivity main = Host.launch(null);
        // A visitor who has not logged in sees register and login in the footer.
        assertEquals(List.of("会員登録", "ログイン"), footer(main));

        Host.logIn(main, READER, "password1");
        Host.idleUntil("the login toast", () -> ShadowToast.showedToast(app.getString(R.string.INFOMSG_COMPLETE_LOGIN)));
        // Once logged in, the footer shows my page and register instead.
        assertEquals(List.of("マイページ", "会員登録"), footer(main));

        // The paid status set on the server shows up after a fresh launch: the footer shows only
        // my page, and the static menu shows the paid section.
        server.makePaid(READER);
        MainActivity next = Host.launch(null);
        assertEquals(List.of("マイページ"), footer(next));
        openStaticMenu(next);
        assertEquals(View.VISIBLE, next.findViewById(R.id.paidLinear).getVisibility());
    }

    @Test
    public void theStaticMenuOpensEachPageAsAnArticle() {
        MainActivity main = Host.launch(null);
        // Each pair holds a view id name in the static menu and the text the page it opens must
        // contain.
        String[][] entries = {{"faq", "FAQのページです。"}, {"guideNorvotra", "利用案内のページです。"},
                {"aboutRight", "著作権についてのページです。"}, {"privacyPolicy", "プライバシーポリシーのページです。"},
                {"guideAgree", "利用規約のページです。"}, {"contact", "お問い合わせのページです。"},
                {"tokusho", "特定商取引法に基づく表記のページです。"}};
        for (String[] entry : entries) {
            openStaticMenu(main);
            // The paid section stays hidden for a visitor who has not logged in.
            assertEquals(View.GONE, main.findViewById(R.id.paidLinear).getVisibility());
            // Looks up the id from its resource name at run time, so the table above can list
            // names.
            main.findViewById(main.getResources().getIdentifier(entry[0], "id", main.getPackageName())).performClick();
            String page = ReadTest.page(main, entry[1]);
            // The shown page must not contain the site footer or the web-only notice text.
            assertFalse(page.contains("サイトのフッター"));
            assertFalse(page.contains("ウェブ版だけの案内"));
            // Back returns to the news list before the next entry; openStaticMenu waits for
            // headlines again.
            main.onBackPressed();
        }
        openStaticMenu(main);
        // This entry has no page, so the not-found error is expected in place of an article.
        main.findViewById(R.id.aboutNorvotra).performClick();
        Host.idleUntil("the not-found error", () -> Host.errorShown("記事が見つかりませんでした。"));
    }

    @Test
    public void loginRefusesAWrongPasswordAndSaysWhichFieldIsEmpty() {
        MainActivity main = Host.launch(null);
        Dialog login = loginDialog(main);
        // The empty ID is reported first. The password message appears only after the ID is filled
        // in, and errors are dismissed between attempts.
        login.findViewById(R.id.sendButton).performClick();
        Host.idleUntil("the id message", () -> Host.errorShown("ログインIDを入力して下さい。"));
        Host.dismissErrors();
        ((TextView) login.findViewById(R.id.loginId)).setText(READER);
        login.findViewById(R.id.sendButton).performClick();
        Host.idleUntil("the password message", () -> Host.errorShown("パスワードを入力して下さい。"));
        Host.dismissErrors();

        ((TextView) login.findViewById(R.id.password)).setText("wrong");
        login.findViewById(R.id.sendButton).performClick();
        // A wrong password leaves the local login status at "0" and creates no session on the
        // server.
        Host.idleUntil("the wrong password message", () -> Host.errorShown("パスワードが間違っています。"));
        assertEquals("0", NorvotraProperties.getLoginStatus());
        assertFalse(server.isLoggedIn(READER));
    }

    @Test
    public void anUnknownIdSignsUpOnceThePasswordIsConfirmed() {
        MainActivity main = Host.launch(null);
        Dialog first = loginDialog(main);
        ((TextView) first.findViewById(R.id.loginId)).setText("other@example.com");
        ((TextView) first.findViewById(R.id.password)).setText("secret7");
        // An ID the server does not know opens the sign-up confirmation instead of logging in.
        first.findViewById(R.id.sendButton).performClick();
        Host.idleUntil("the confirmation", () -> Host.dialog(main, SignDialogFragment.class) != null);
        Host.dialog(main, SignDialogFragment.class).getDialog().findViewById(R.id.cancelButton_sign).performClick();
        Host.idleUntil("the confirmation to close", () -> Host.dialog(main, SignDialogFragment.class) == null);

        Dialog login = loginDialog(main);
        ((TextView) login.findViewById(R.id.loginId)).setText("new@example.com");
        ((TextView) login.findViewById(R.id.password)).setText("secret9");
        login.findViewById(R.id.sendButton).performClick();
        Host.idleUntil("the confirmation", () -> Host.dialog(main, SignDialogFragment.class) != null);

        Dialog sign = Host.dialog(main, SignDialogFragment.class).getDialog();
        ((TextView) sign.findViewById(R.id.sign_password)).setText("secret8");
        sign.findViewById(R.id.sendButton_sign).performClick();
        assertEquals("パスワードが一致しません。", ShadowToast.getTextOfLatestToast());
        ((TextView) sign.findViewById(R.id.sign_password)).setText("secret9");
        sign.findViewById(R.id.sendButton_sign).performClick();
        Host.idleUntil("the login toast", () -> ShadowToast.showedToast(app.getString(R.string.INFOMSG_COMPLETE_LOGIN)));
        assertEquals("1", NorvotraProperties.getLoginStatus());
        assertTrue(server.isLoggedIn("new@example.com"));
        assertFalse(server.isLoggedIn("other@example.com"));
    }

    @Test
    public void theRegistrationLinkAndTheMenuRegisterAFreeMemberAndRefuseATakenAddress() {
        MainActivity main = Host.launch(null);
        Dialog login = loginDialog(main);
        // The registration link in the login dialog opens the free registration dialog.
        login.findViewById(R.id.JumpRegisterFreeTextView).performClick();
        Host.idleUntil("the registration", () -> Host.dialog(main, RegisterFreeFragment.class) != null);
        Dialog register = Host.dialog(main, RegisterFreeFragment.class).getDialog();
        ((TextView) register.findViewById(R.id.loginId)).setText(READER);
        ((TextView) register.findViewById(R.id.password)).setText("password2");
        // READER is already registered, so the server refuses it.
        register.findViewById(R.id.sendButton).performClick();
        Host.idleUntil("the refusal", () -> Host.errorShown("既にアカウントが登録されています。"));
        Host.dismissErrors();

        ((TextView) register.findViewById(R.id.loginId)).setText("fresh@example.com");
        register.findViewById(R.id.sendButton).performClick();
        Host.idleUntil("the registration toast", () -> ShadowToast.showedToast("無料会員登録が完了しました"));
        assertEquals("1", NorvotraProperties.getLoginStatus());
        assertTrue(server.isLoggedIn("fresh@example.com"));
    }

    @Test
    public void registeringFromTheMenuGoesOnToThePaidMembershipOffer() {
        MainActivity main = Host.launch(null);
        // The footer menu opens after scrolling down; its register entry is tapped once and the
        // registration dialog awaited.
        Host.scrollDown(main);
        Host.idleUntil("the footer menu", () -> main.findViewById(R.id.registerPaidMember) != null);
        View entry = main.findViewById(R.id.registerPaidMember);
        entry.performClick();
        Host.idleUntil("the registration", () -> Host.dialog(main, RegisterFreeFragment.class) != null);
        // A second tap while the dialog is open must still leave a registration dialog that can be
        // filled in and sent.
        entry.performClick();
        Host.settle(100);
        Dialog register = Host.dialog(main, RegisterFreeFragment.class).getDialog();
        ((TextView) register.findViewById(R.id.loginId)).setText("fresh@example.com");
        ((TextView) register.findViewById(R.id.password)).setText("password2");
        register.findViewById(R.id.sendButton).performClick();
        // Registering from the menu goes straight on to the paid membership card dialog.
        Host.idleUntil("the card dialog", () -> Host.dialog(main, RegisterPaidMemberDialogFragment.class) != null);
        assertTrue(server.isLoggedIn("fresh@example.com"));
    }

    @Test
    public void loggingInFromTheMenuRegistrationGoesOnToThePaidMembershipOffer() {
        MainActivity main = Host.launch(null);
        // Opening row 1 while logged out asks for a login; that dialog is cancelled, so the login
        // below starts from the menu path.
        ReadTest.tapRow(main, 1);
        Host.idleUntil("the login dialog", () -> Host.dialog(main, LoginDialogFragment.class) != null);
        Host.dialog(main, LoginDialogFragment.class).getDialog().findViewById(R.id.cancelButton).performClick();
        Host.idleUntil("the login dialog to close", () -> Host.dialog(main, LoginDialogFragment.class) == null);

        Host.tapFooter(main, R.id.registerPaidMember);
        Host.idleUntil("the registration", () -> Host.dialog(main, RegisterFreeFragment.class) != null);
        // From the registration dialog opened by the menu, this link leads to the login dialog.
        Host.dialog(main, RegisterFreeFragment.class).getDialog().findViewById(R.id.JumpRegisterFreeTextView).performClick();
        Host.idleUntil("the login dialog", () -> Host.dialog(main, LoginDialogFragment.class) != null);
        Dialog login = Host.dialog(main, LoginDialogFragment.class).getDialog();
        ((TextView) login.findViewById(R.id.loginId)).setText(READER);
        ((TextView) login.findViewById(R.id.password)).setText("password1");
        login.findViewById(R.id.sendButton).performClick();
        // Logging in through that path also ends at the card dialog.
        Host.idleUntil("the card dialog", () -> Host.dialog(main, RegisterPaidMemberDialogFragment.class) != null);
    }

    @Test
    public void registeringFromAPaidArticleGoesOnToItsPurchase() {
        MainActivity main = Host.launch(null);
        // Registration from the menu is opened and then cancelled before the article path starts.
        Host.tapFooter(main, R.id.registerPaidMember);
        Host.idleUntil("the registration", () -> Host.dialog(main, RegisterFreeFragment.class) != null);
        Host.dialog(main, RegisterFreeFragment.class).getDialog().findViewById(R.id.cancelButton).performClick();
        // Waits until the registration dialog is gone and headlines are shown again.
        Host.idleUntil("the news list", () -> Host.dialog(main, RegisterFreeFragment.class) == null && !Host.headlines(main).isEmpty());

        // Opening the article in row 1 asks for a login; the registration reached from that login
        // dialog is tied to the article.
        ReadTest.tapRow(main, 1);
        Host.idleUntil("the login dialog", () -> Host.dialog(main, LoginDialogFragment.class) != null);
        Host.dialog(main, LoginDialogFragment.class).getDialog().findViewById(R.id.JumpRegisterFreeTextView).performClick();
        Host.idleUntil("the registration", () -> Host.dialog(main, RegisterFreeFragment.class) != null);
        Dialog register = Host.dialog(main, RegisterFreeFragment.class).getDialog();
        ((TextView) register.findViewById(R.id.loginId)).setText("fresh@example.com");
        ((TextView) register.findViewById(R.id.password)).setText("password2");
        register.findViewById(R.id.sendButton).performClick();
        // Registering from an article leads to that article's purchase offer, and the card dialog
        // is not shown.
        Host.idleUntil("the purchase offer", () -> Host.dialog(main, PurchaseItemDialogFragment.class) != null);
        assertNull(Host.dialog(main, RegisterPaidMemberDialogFragment.class));
    }

    @Test
    public void logoutWithoutTheServerSaysSoAndStaysLoggedIn() {
        MainActivity main = Host.launch(null);
        Host.logIn(main, READER, "password1");
        openMyPage(main);
        // Stopping the server after my page is open makes the logout request fail.
        server.stop();
        main.findViewById(R.id.tv_logout).performClick();
        Host.idleUntil("the network message", () -> Host.errorShown("ネットワークに接続されていません。"));
        // After the failed logout, the local login status is still "1".
        assertEquals("1", NorvotraProperties.getLoginStatus());
    }

    @Test
    public void myPageListsHistoryAndMyListOpensEntriesAndLogsOut() throws Exception {
        // Six purchases are recorded on the server; the history below must list all six.
        for (int id : new int[] {102, 106, 111, 120, 104, 108}) {
            server.addPurchase(READER, id);
        }
        MainActivity main = Host.launch(null);
        ViewPager pager = main.findViewById(R.id.newslist);
        Host.logIn(main, READER, "password1");
        // Row 2 opens an aggregation page, which has the reverse view.
        ReadTest.tapRow(main, 2);
        Host.idleUntil("the aggregation page", () -> main.findViewById(R.id.reverse) != null);
        // Adding from that page updates the server's list and then shows the added toast.
        main.findViewById(R.id.buttonPlus).performClick();
        Host.idleUntil("my list", () -> server.myList(READER).size() == 1);
        Host.idleUntil("the added toast", () -> ShadowToast.showedToast("マイリストに追加しました。"));
        main.onBackPressed();
        openMyPage(main);

        // History is listed newest first or in the server's order; the test checks only the count
        // and the first title.
        main.findViewById(R.id.tv_history).performClick();
        Host.idleUntil("the history", () -> items(main, R.id.lv_history).size() == 6);
        assertEquals("国境の町で何が起きているか", items(main, R.id.lv_history).get(0));
        // Opening a history entry shows its article, and back returns to the history with all six
        // rows.
        click(main, R.id.lv_history, 0);
        ReadTest.page(main, "国境の町で何が起きているか");
        main.onBackPressed();
        Host.idleUntil("the history again", () -> items(main, R.id.lv_history).size() == 6);
        // A second back returns to my page, which is recognised by the my-list entry.
        main.onBackPressed();
        Host.idleUntil("my page", () -> main.findViewById(R.id.tv_myList) != null);

        main.findViewById(R.id.tv_myList).performClick();
        // My list holds only the entry added from the aggregation page.
        Host.idleUntil("my list", () -> items(main, R.id.lv_myList).equals(List.of("国際会議が閉幕、共同声明を採択")));
        click(main, R.id.lv_myList, 0);
        // That entry opens in a WebView at its external address, not as a cached article.
        Host.idleUntil("the listed page", () -> main.findViewById(R.id.webView) != null
                && "https://news.example.org/world/103".equals(shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl()));
        main.onBackPressed();
        Host.idleUntil("my list again", () -> items(main, R.id.lv_myList).size() == 1);
        main.onBackPressed();
        Host.idleUntil("my page", () -> main.findViewById(R.id.tv_mail_magazine) != null);

        main.findViewById(R.id.tv_mail_magazine).performClick();
        ReadTest.page(main, "メルマガのページです。");
        main.onBackPressed();
        Host.idleUntil("my page", () -> main.findViewById(R.id.tv_logout) != null);

        // Logout shows its toast, resets the local status to "0" and ends the server session.
        main.findViewById(R.id.tv_logout).performClick();
        Host.idleUntil("the logout toast", () -> ShadowToast.showedToast("ログアウトしました。"));
        assertEquals("0", NorvotraProperties.getLoginStatus());
        assertFalse(server.isLoggedIn(READER));
        // The news list is rebuilt with its 9 tabs, and the footer goes back to the entries of a
        // visitor who has not logged in.
        Host.idleUntil("the news list", () -> pager.getAdapter().getCount() == 9);
        Host.scrollDown(main);
        Host.idleUntil("the footer menu", () -> main.findViewById(R.id.staticText) != null);
        assertEquals(List.of("会員登録", "ログイン"), footer(main));
    }

    @Test
    public void skipWhereTheLoginDialogOffersItOpensTheArticle() {
        MainActivity main = Host.launch(null);
        Host.logIn(main, READER, "password1");
        // The my-list button on a list row adds that article directly.
        Host.shownRow(main, 1).findViewById(R.id.mylistButton).performClick();
        Host.idleUntil("my list", () -> server.myList(READER).size() == 1);
        openMyPage(main);
        main.findViewById(R.id.tv_myList).performClick();
        Host.idleUntil("my list", () -> items(main, R.id.lv_myList).size() == 1);

        // The server ends READER's sessions while the app still counts as logged in.
        server.endSessions(READER);
        click(main, R.id.lv_myList, 0);
        // Opening the my-list entry now asks for a login, and this login dialog shows a visible
        // skip button.
        Host.idleUntil("the login dialog", () -> Host.dialog(main, LoginDialogFragment.class) != null);
        View skip = Host.dialog(main, LoginDialogFragment.class).getDialog().findViewById(R.id.skipButton);
        assertEquals(View.VISIBLE, skip.getVisibility());
        // Skip opens the article without logging in.
        skip.performClick();
        ReadTest.page(main, "国境の町で何が起きているか");
    }

    @Test
    public void backOnMyPageReturnsToTheNewsList() {
        MainActivity main = Host.launch(null);
        Host.logIn(main, READER, "password1");
        openMyPage(main);
        // The back entry on my page returns to the news list with all 9 tabs and loaded headlines.
        main.findViewById(R.id.tv_back).performClick();
        Host.idleUntil("the news list", () -> ((ViewPager) main.findViewById(R.id.newslist)).getAdapter().getCount() == 9
                && !Host.headlines(main).isEmpty());
    }

    /**
     * Opens my page from the footer; the history entry appearing marks it as ready.
     */
    private static void openMyPage(MainActivity main) {
        Host.tapFooter(main, R.id.myPage);
        Host.idleUntil("my page", () -> main.findViewById(R.id.tv_history) != null);
    }

    /**
     * Waits for headlines before tapping the footer. paidLinear appearing marks the static menu as
     * open, and its visibility is what the tests check.
     */
    private static void openStaticMenu(MainActivity main) {
        Host.idleUntil("the news list", () -> !Host.headlines(main).isEmpty());
        Host.tapFooter(main, R.id.staticText);
        Host.idleUntil("the static menu", () -> main.findViewById(R.id.paidLinear) != null);
    }

    /**
     * Opens the login dialog from the footer and returns the dialog of the LoginDialogFragment.
     */
    private static Dialog loginDialog(MainActivity main) {
        Host.tapFooter(main, R.id.loginText);
        Host.idleUntil("the login dialog", () -> Host.dialog(main, LoginDialogFragment.class) != null);
        return Host.dialog(main, LoginDialogFragment.class).getDialog();
    }

    /**
     * Returns the footer labels in display order, each child being read as a TextView. Back then
     * closes the footer, and the helper waits until it is gone, so the screen is as it was before
     * the call.
     */
    private static List<String> footer(MainActivity main) {
        Host.scrollDown(main);
        Host.idleUntil("the footer menu", () -> main.findViewById(R.id.footLinear) != null);
        List<String> entries = new ArrayList<>();
        android.view.ViewGroup foot = main.findViewById(R.id.footLinear);
        for (int i = 0; i < foot.getChildCount(); i++) {
            entries.add(((TextView) foot.getChildAt(i)).getText().toString());
        }
        main.onBackPressed();
        Host.idleUntil("the footer menu to close", () -> main.findViewById(R.id.footLinear) == null);
        return entries;
    }

    /**
     * Returns the text of each adapter item in the list. It returns an empty list while the list
     * view or its adapter is missing, so idleUntil conditions can call it before the page is
     * built.
     */
    private static List<String> items(MainActivity main, int listId) {
        List<String> items = new ArrayList<>();
        ListView list = main.findViewById(listId);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            items.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return items;
    }

    /**
     * Builds the row view from the adapter and clicks it with its position as both position and
     * id; the list must already be on screen.
     */
    private static void click(MainActivity main, int listId, int position) {
        ListView list = main.findViewById(listId);
        assertNotNull(list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
