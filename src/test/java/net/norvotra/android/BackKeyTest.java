/*
 * Robolectric tests of the back key. Back closes open menus innermost first and then asks before
 * exiting. From an article or from search results it returns to the category pages.
 */
package net.norvotra.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import net.norvotra.android.host.Host;
import net.norvotra.android.host.WithServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The back key. */
@RunWith(RobolectricTestRunner.class)
public class BackKeyTest extends WithServer {


    @Test
    public void backClosesTheMenusThenAsksBeforeExiting() {
        MainActivity main = Host.launch(null);
        FragmentManager fm = main.getSupportFragmentManager();
        // Scrolling down brings up the footer menu (tag "menu"), and the static menu opens from
        // it.
        Host.scrollDown(main);
        Host.idleUntil("the footer menu", () -> fm.findFragmentByTag("menu") != null);
        main.findViewById(R.id.staticText).performClick();
        Host.idleUntil("the static menu", () -> fm.findFragmentByTag("staticMenu") != null);

        // Back closes only the static menu and leaves the footer menu; the next back closes the
        // footer menu.
        main.onBackPressed();
        Host.idleUntil("the static menu to close", () -> fm.findFragmentByTag("staticMenu") == null);
        assertNotNull(fm.findFragmentByTag("menu"));
        main.onBackPressed();
        Host.idleUntil("the footer menu to close", () -> fm.findFragmentByTag("menu") == null);

        main.onBackPressed();
        Host.idleUntil("the exit question", () -> Host.exitQuestion(main) != null);
        // The negative answer must leave the activity running with its headlines.
        Host.exitQuestion(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle(200);
        assertFalse(main.isFinishing());
        assertFalse(Host.headlines(main).isEmpty());
    }

    @Test
    public void backReturnsFromAnArticleAndFromSearchResults() {
        MainActivity main = Host.launch(null);
        ViewPager pager = main.findViewById(R.id.newslist);
        ListView list = Host.newsList(main);
        // Item positions count the list's header views, so the third article row is the header
        // count plus 2.
        int row = list.getHeaderViewsCount() + 2;
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        // An open article replaces the pager's pages with a single one; back restores all 9.
        Host.idleUntil("the article", () -> pager.getAdapter().getCount() == 1 && main.findViewById(R.id.webView) != null);

        main.onBackPressed();
        Host.idleUntil("the news list", () -> pager.getAdapter().getCount() == 9 && !Host.headlines(main).isEmpty());

        main.findViewById(R.id.searchButton).performClick();
        Host.idleUntil("the search field", () -> main.findViewById(R.id.searchForm) != null);
        EditText field = main.findViewById(R.id.searchForm);
        field.setText("規制");
        // A key-down Enter submits the search.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Host.idleUntil("search results", () -> Host.headlines(main).size() == 2);

        main.onBackPressed();
        // Back from the results brings back the tab header and the 8 headlines, and removes the
        // search field.
        Host.idleUntil("the categories", () -> pager.getAdapter().getCount() == 9 && main.findViewById(R.id.inc_category) != null
                && Host.headlines(main).size() == 8);
        assertNull(main.findViewById(R.id.searchForm));
    }
}
