/*
 * Robolectric tests of buying a paid article, registering and resigning paid membership, and
 * managing stored cards, driven through MainActivity against the WithServer server. Payments are
 * refused unless a test calls server.acceptPayments, so most flows check both the refusal message
 * and that the server recorded nothing. The helpers at the end open each dialog by its tap path
 * and wait for its fragment. They find card rows by exact text, and that text differs between the
 * dialogs.
 */
package net.norvotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import net.norvotra.android.fragment.ChangeMemberInfoDialogFragment;
import net.norvotra.android.fragment.PurchaseItemDialogFragment;
import net.norvotra.android.fragment.RegisterPaidMemberDialogFragment;
import net.norvotra.android.fragment.ResignPaidMemberDialogFragment;
import net.norvotra.android.host.Host;
import net.norvotra.android.host.WithServer;
import net.norvotra.android.tool.NorvotraProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Buying an article, paid membership, paid member settings. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest extends WithServer {

    /**
     * Shared with ReadTest so that both log in to the same server account.
     */
    private static final String READER = ReadTest.READER;


    /**
     * Every test starts with one stored card ending 4242, listed first, so the card dialogs show
     * it as row 1.
     */
    @Before
    public void setUp() throws Exception {
        server.giveCard(READER, "4242", "VISA");
    }

    @Test
    public void buyingWithAStoredCardIsRefusedUnpaid() {
        MainActivity main = Host.launch(null);
        Host.logIn(main, READER, "password1");
        Dialog card = cardDialogForArticle(main);

        // Choosing the stored card before acceptPayments brings the refusal and records no
        // purchase.
        row(card, "1 : 4242（VISA）").performClick();
        Host.idleUntil("the refusal", () -> Host.errorShown("購入できませんでした。\n 理由 : 決済サービスに接続できません（スタンドイン）"));
        assertTrue(server.purchases(READER).isEmpty());
    }

    @Test
    public void aNewCardBuysTheArticleWhenAcceptedAndABoughtArticleOpensAtOnce() {
        // From here on the server takes payments, so a new card buys the paid row-1 article, which
        // is recorded as 102.
        server.acceptPayments();
        MainActivity main = Host.launch(null);
        Host.logIn(main, READER, "password1");

        enterCard(cardDialogForArticle(main), "4000123412341234");
        Host.idleUntil("the purchase toast", () -> ShadowToast.showedToast(app.getString(R.string.INFOMSG_COMPLETE_PURCHASE_ITEM)));
        ReadTest.page(main, "国境の町で何が起きているか");
        assertEquals(List.of(102), server.purchases(READER));

        // Reopening the bought article goes straight to its page, with no purchase dialog.
        main.onBackPressed();
        Host.idleUntil("the news list", () -> !Host.headlines(main).isEmpty());
        ReadTest.tapRow(main, 1);
        ReadTest.page(main, "国境の町で何が起きているか");
        assertNull(Host.dialog(main, PurchaseItemDialogFragment.class));
    }

    @Test
    public void aNewCardSaysWhichFieldIsEmptyOrWrongAndIsRefusedUnpaid() {
        MainActivity main = Host.launch(null);
        Host.logIn(main, READER, "password1");
        Dialog card = cardDialogForArticle(main);

        // Each press of purchase names the first empty field, in the order number, expiry,
        // security code; filling one field moves the message on to the next.
        expectCardError(card, "カード番号を入力してください。");
        ((TextView) card.findViewById(R.id.cardNumberEditText)).setText("4111111111111111");
        expectCardError(card, "有効期限を入力してください。");
        ((TextView) card.findViewById(R.id.cardExpMonthEditText)).setText("12");
        ((TextView) card.findViewById(R.id.cardExpYearEditText)).setText("30");
        expectCardError(card, "セキュリティ番号を入力してください。");
        ((TextView) card.findViewById(R.id.cardCvvEditText)).setText("123");
        card.findViewById(R.id.purchase).performClick();
        Host.idleUntil("the refusal", () -> Host.errorShown("購入できませんでした。\n 理由 : 決済サービスに接続できません（スタンドイン）"));
        Host.dismissErrors();

        // Letters in the card number fail at the token step with a digits-only reason, before any
        // payment is tried.
        enterCard(cardDialogForArticle(main), "4000abcd12341234");
        Host.idleUntil("the token refusal", () -> Host.errorShown("tokenの取得ができませんでした。\n 理由 : カード番号は数字で入力してください。"));
        assertTrue(server.purchases(READER).isEmpty());
    }

    @Test
    public void paidRegistrationFromTheMenuIsRefusedUnpaidAndGoesThroughWithANewCardWhenAccepted() {
        MainActivity main = Host.launch(null);
        Host.logIn(main, READER, "password1");
        Dialog card = cardDialogForMembership(main);
        // The membership dialog lists stored cards as "1 : 4242", without the brand that the
        // article's card dialog shows.
        row(card, "1 : 4242").performClick();
        Host.idleUntil("the refusal", () -> Host.errorShown("登録できませんでした。\n 理由 : 決済サービスに接続できません（スタンドイン）"));
        assertFalse(server.isPaid(READER));

        server.acceptPayments();
        server.giveCard(READER, "1881", "JCB");
        // After the settle, the reopened dialog reads the cards again and shows the added card as
        // row 2.
        Host.settle(100);
        Dialog again = cardDialogForMembership(main);
        assertNotNull(row(again, "2 : 1881"));
        enterCard(again, "4000123412341234");
        Host.idleUntil("the registration toast", () -> ShadowToast.showedToast(app.getString(R.string.INFOMSG_COMPLETE_REGISTER_PAID_MEMBER)));
        // The test expects login status "2" for a paid member, and "1" again after resigning.
        Host.idleUntil("the paid member state", () -> "2".equals(NorvotraProperties.getLoginStatus()));
        assertTrue(server.isPaid(READER));
        // After registering, the pager is back to its 9 category pages.
        Host.idleUntil("the news list", () -> ((ViewPager) main.findViewById(R.id.newslist)).getAdapter().getCount() == 9);
    }

    @Test
    public void aNewCardWithoutTheTokenHostSaysThatNoTokenCame() {
        MainActivity main = Host.launch(null);
        Host.logIn(main, READER, "password1");
        Dialog card = cardDialogForMembership(main);
        // Stopping the server after the dialog is open makes the token request fail, and the
        // message then carries no reason.
        server.stop();
        enterCard(card, "4000123412341234");
        Host.idleUntil("the token message", () -> Host.errorShown("tokenの取得ができませんでした。"));
        assertFalse(server.isPaid(READER));
    }

    @Test
    public void turningTheDeviceClosesThePurchaseAndCardDialogs() {
        MainActivity main = Host.launch(null);
        Host.logIn(main, READER, "password1");
        ReadTest.tapRow(main, 1);
        showing(main, PurchaseItemDialogFragment.class);
        // Host.rotate gives a new activity; neither the purchase dialog nor, later, the card
        // dialog is recreated on it.
        MainActivity turned = Host.rotate(main);
        Host.idleUntil("the news list", () -> !Host.headlines(turned).isEmpty());
        assertNull(Host.dialog(turned, PurchaseItemDialogFragment.class));

        cardDialogForArticle(turned);
        MainActivity again = Host.rotate(turned);
        Host.idleUntil("the news list", () -> !Host.headlines(again).isEmpty());
        assertNull(Host.dialog(again, PurchaseItemDialogFragment.CardDialogFragment.class));
    }

    @Test
    public void myPageAndThePurchaseDialogOfferPaidMembership() {
        MainActivity main = Host.launch(null);
        Host.logIn(main, READER, "password1");
        Host.tapFooter(main, R.id.myPage);
        Host.idleUntil("my page", () -> main.findViewById(R.id.tv_register_paid_member) != null);
        main.findViewById(R.id.tv_register_paid_member).performClick();
        Dialog offer = showing(main, PurchaseItemDialogFragment.class);
        // Opened from my page, the offer hides the purchase button and leaves only membership.
        assertEquals(View.GONE, offer.findViewById(R.id.puchase).getVisibility());
        offer.findViewById(R.id.cancel).performClick();
        main.findViewById(R.id.tv_back).performClick();

        Host.idleUntil("the news list", () -> !Host.headlines(main).isEmpty());
        ReadTest.tapRow(main, 1);
        // From a paid article, the purchase dialog also leads to registration, which lists the
        // stored card.
        showing(main, PurchaseItemDialogFragment.class).findViewById(R.id.registerPaidMember).performClick();
        assertNotNull(row(showing(main, RegisterPaidMemberDialogFragment.class), "1 : 4242"));
    }

    @Test
    public void aPaidMemberResigns() {
        server.makePaid(READER);
        MainActivity main = Host.launch(null);
        Host.logIn(main, READER, "password1");
        Dialog settings = settings(main);
        // For a paid member the settings dialog's purchase button leads to changing member info,
        // and its registerPaidMember button resigns.
        assertEquals("月額会員情報の変更はこちらから", ((Button) settings.findViewById(R.id.puchase)).getText().toString());

        settings.findViewById(R.id.registerPaidMember).performClick();
        Host.idleUntil("the resign toast", () -> ShadowToast.showedToast(app.getString(R.string.INFOMSG_COMPLETE_RESIGN_PAID_MEMBER)));
        Host.idleUntil("the free member state", () -> "1".equals(NorvotraProperties.getLoginStatus()));
        assertFalse(server.isPaid(READER));
    }

    @Test
    public void aPaidMemberChoosesDeletesAndAddsCardsButDeletesNotTheOneInUse() {
        server.makePaid(READER);
        server.giveCard(READER, "1881", "JCB");
        MainActivity main = Host.launch(null);
        Host.logIn(main, READER, "password1");

        Dialog cards = changeCards(main);
        // The card in use, the first one, has no delete button; rows in this dialog end with a
        // space.
        assertNull(button(row(cards, "1 : 4242（VISA） ")));
        row(cards, "2 : 1881（JCB） ").performClick();
        Host.idleUntil("the select toast", () -> ShadowToast.showedToast(app.getString(R.string.INFOMSG_COMPLETE_SELECT_CARD)));
        // Choosing row 2 makes the server report card index 1, so its index counts from 0.
        assertEquals(1, server.cardInUse(READER));

        cards = changeCards(main);
        // Once another card is in use, the first row gets a delete button.
        button(row(cards, "1 : 4242（VISA） ")).performClick();
        Host.idleUntil("the delete toast", () -> ShadowToast.showedToast(app.getString(R.string.INFOMSG_COMPLETE_DELETE_CARD)));
        assertEquals(List.of("1881"), server.cards(READER));

        server.acceptPayments();
        enterCard(changeCards(main), "4000123412341234");
        // The new card is stored after the remaining one and is known by its last four digits.
        Host.idleUntil("the new card on the server", () -> server.cards(READER).equals(List.of("1881", "1234")));
    }

    /** Tap on the paid article, then the purchase dialog's purchase button: the card dialog. */
    private static Dialog cardDialogForArticle(MainActivity main) {
        ReadTest.tapRow(main, 1);
        Dialog purchase = showing(main, PurchaseItemDialogFragment.class);
        // Row 1 must be the paid article, and the dialog must show its per-article price.
        assertTrue(((TextView) purchase.findViewById(R.id.planePurchase)).getText().toString().contains("税込1本100円"));
        purchase.findViewById(R.id.puchase).performClick();
        return showing(main, PurchaseItemDialogFragment.CardDialogFragment.class);
    }

    /** The footer menu's paid registration, the membership offer, then its card dialog. */
    private static Dialog cardDialogForMembership(MainActivity main) {
        Host.idleUntil("the news list", () -> !Host.headlines(main).isEmpty());
        Host.tapFooter(main, R.id.registerPaidMember);
        Dialog offer = showing(main, PurchaseItemDialogFragment.class);
        // The offer must show the monthly price text before its registerPaidMember button opens
        // the card dialog.
        assertTrue(((TextView) offer.findViewById(R.id.planePurchase)).getText().toString().startsWith("有料会員登録 税込月額540円"));
        offer.findViewById(R.id.registerPaidMember).performClick();
        return showing(main, RegisterPaidMemberDialogFragment.class);
    }

    /** The static menu's paid member settings: the change / resign dialog. */
    private static Dialog settings(MainActivity main) {
        Host.idleUntil("the news list", () -> !Host.headlines(main).isEmpty());
        Host.tapFooter(main, R.id.staticText);
        Host.idleUntil("the static menu", () -> main.findViewById(R.id.configPaidMember) != null);
        main.findViewById(R.id.configPaidMember).performClick();
        return showing(main, ResignPaidMemberDialogFragment.class);
    }

    private static Dialog changeCards(MainActivity main) {
        // Waits until the previous change dialog is gone; otherwise showing could return that old
        // dialog.
        Host.idleUntil("no settings dialog", () -> Host.dialog(main, ChangeMemberInfoDialogFragment.class) == null);
        settings(main).findViewById(R.id.puchase).performClick();
        return showing(main, ChangeMemberInfoDialogFragment.class);
    }

    private static Dialog showing(MainActivity main, Class<? extends DialogFragment> type) {
        // Idles until Host.dialog finds the fragment, then returns its Dialog for view lookups.
        Host.idleUntil(type.getSimpleName(), () -> Host.dialog(main, type) != null);
        return Host.dialog(main, type).getDialog();
    }

    /** The card row (a TextView in the card list) with this text, or null. */
    private static TextView row(Dialog dialog, String text) {
        // Searches only inside the card list's scroll view, so matching text elsewhere in the
        // dialog is never returned.
        return find((ViewGroup) dialog.findViewById(R.id.cardInfoScrollView), text);
    }

    private static TextView find(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Buttons are TextViews too, so they are skipped and only row labels match; the first
            // match in depth-first order wins.
            if (child instanceof TextView && !(child instanceof Button) && text.equals(((TextView) child).getText().toString())) {
                return (TextView) child;
            }
            if (child instanceof ViewGroup && find((ViewGroup) child, text) != null) {
                return find((ViewGroup) child, text);
            }
        }
        return null;
    }

    /** The delete button beside a card row, or null when the row offers none. */
    private static Button button(TextView row) {
        // The row label and its delete button share a parent, and the first Button there is taken.
        ViewGroup line = (ViewGroup) row.getParent();
        for (int i = 0; i < line.getChildCount(); i++) {
            if (line.getChildAt(i) instanceof Button) {
                return (Button) line.getChildAt(i);
            }
        }
        return null;
    }

    /** Fills in a new card with this number and sends it. */
    private static void enterCard(Dialog card, String number) {
        ((TextView) card.findViewById(R.id.cardNumberEditText)).setText(number);
        ((TextView) card.findViewById(R.id.cardExpMonthEditText)).setText("07");
        ((TextView) card.findViewById(R.id.cardExpYearEditText)).setText("29");
        ((TextView) card.findViewById(R.id.cardCvvEditText)).setText("987");
        // Expiry 07/29 and security code 987 are fixed; only the number changes between calls.
        card.findViewById(R.id.purchase).performClick();
    }

    private static void expectCardError(Dialog card, String message) {
        // Presses purchase with the current fields, waits for the message, then dismisses it so
        // the next step starts without it.
        card.findViewById(R.id.purchase).performClick();
        Host.idleUntil(message, () -> Host.errorShown(message));
        Host.dismissErrors();
    }
}
