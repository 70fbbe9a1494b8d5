/*
 * Robolectric tests of browsing: category tabs and the pager, the headline rows, pull-to-refresh
 * paging and search, all run through MainActivity against the WithServer server. Tests read state
 * back from the views through Host, from BundleWork.slug and from ArticleHeadlineDao.
 * Pull-to-refresh is started by calling the list's refresh listener directly. The helpers find
 * tabs, the refresh listener and row texts, and check which tab is drawn selected.
 */
package net.norvotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.Arrays;
import java.util.List;

import net.norvotra.android.dao.ArticleHeadlineDao;
import net.norvotra.android.host.Host;
import net.norvotra.android.host.WithServer;
import net.norvotra.android.util.FontUtil;
import net.norvotra.android.work.BundleWork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Categories, the news list and search. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends WithServer {

    /**
     * Expected headlines of tab 1, the "world" category, in the order they are shown.
     */
    private static final List<String> WORLD = Arrays.asList("検証", "国境の町で何が起きているか",
            "国際会議が閉幕、共同声明を採択", "港湾都市の再開発を歩く", "各地で記録的な暑さ", "難民支援の現場から",
            "首脳会談の日程が固まる", "国際貿易の新しいルール");


    @Test
    public void aTabShowsItsCategoryAndIsDrawnSelected() {
        MainActivity main = Host.launch(null);

        tab(main, 1).performClick();
        // The tab click must both load the category and set BundleWork.slug to its slug.
        Host.idleUntil("world headlines", () -> WORLD.equals(Host.headlines(main)));
        assertEquals("world", BundleWork.slug);
        assertSelected(main, 1);
    }

    @Test
    public void swipingAndTheTopButtonChangeTheCategory() {
        MainActivity main = Host.launch(null);
        ViewPager pager = main.findViewById(R.id.newslist);

        // Setting the pager page alone switches the category; page 2 holds three market headlines.
        pager.setCurrentItem(2);
        Host.idleUntil("market headlines", () -> Host.headlines(main).equals(Arrays.asList(
                "長期金利の上昇が続く背景", "株価指数が続伸、半導体株が主導", "為替が一時円高に振れる")));
        assertSelected(main, 2);

        // The top button returns to page 0 with slug "top".
        main.findViewById(R.id.norvotra_button).performClick();
        Host.idleUntil("the top page", () -> pager.getCurrentItem() == 0);
        assertEquals("top", BundleWork.slug);
        assertSelected(main, 0);
    }

    @Test
    public void theCategoryOfAConfirmedExitOpensTheNextStart() {
        MainActivity main = Host.launch(null);
        tab(main, 1).performClick();
        Host.idleUntil("world headlines", () -> WORLD.equals(Host.headlines(main)));

        main.onBackPressed();
        Host.idleUntil("the exit question", () -> Host.exitQuestion(main) != null);
        // Confirming the exit finishes the activity; the next launch must reopen on page 1 with
        // the same headlines, so the category outlives the activity.
        Host.exitQuestion(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil("the app to finish", main::isFinishing);

        MainActivity next = Host.launch(null);
        assertEquals(1, ((ViewPager) next.findViewById(R.id.newslist)).getCurrentItem());
        assertEquals(WORLD, Host.headlines(next));
    }

    @Test
    public void rowsShowRubricSourceLockCommentAndTheFetchedThumbnail() {
        MainActivity main = Host.launch(null);
        // Waits for the thumbnail to be stored in the database, so the row has its image when
        // inspected.
        Host.idleUntil("thumbnails stored", () -> new ArticleHeadlineDao(app).selectById(101).getThumbnail_img() != null);

        List<View> rows = Host.rows(main);
        View free = rows.get(0);
        assertEquals("検証", text(free, R.id.topText));
        // Titles use the app font from FontUtil, the very same Typeface instance.
        assertSame(FontUtil.GetFont(), ((TextView) free.findViewById(R.id.topText)).getTypeface());
        assertEquals("本紙編集部", text(free, R.id.media));
        assertEquals(View.VISIBLE, free.findViewById(R.id.unlock).getVisibility());
        assertEquals(View.GONE, free.findViewById(R.id.lock).getVisibility());
        assertEquals("識者のコメントを読む", text(free, R.id.TextComment));
        assertEquals(View.VISIBLE, free.findViewById(R.id.TextComment).getVisibility());
        assertNotNull(((ImageView) free.findViewById(R.id.imageView)).getDrawable());

        View paid = rows.get(1);
        assertEquals(View.VISIBLE, paid.findViewById(R.id.lock).getVisibility());
        // A paid row has no comment view at all, not just a hidden one.
        assertNull(paid.findViewById(R.id.TextComment));

        // Row 2 is an aggregation row, with no lock, unlock or red mark.
        View aggregation = rows.get(2);
        assertEquals("国際会議が閉幕、共同声明を採択", text(aggregation, R.id.topText));
        assertEquals(View.GONE, aggregation.findViewById(R.id.lock).getVisibility());
        assertEquals(View.GONE, aggregation.findViewById(R.id.unlock).getVisibility());
        assertEquals(View.GONE, aggregation.findViewById(R.id.NorvotraRed).getVisibility());
    }

    @Test
    public void pullingUpAppendsTheNextPageAndPullingDownReloadsTheFirst() {
        MainActivity main = Host.launch(null);
        ListView list = Host.newsList(main);
        // Article 108 is the last of page 1; once its thumbnail is stored, page 1 has finished
        // loading.
        Host.idleUntil("thumbnails stored", () -> new ArticleHeadlineDao(app).selectById(108).getThumbnail_img() != null);
        Host.settle(100);
        // Selects the last article row before the footer views, so the list stands at its end
        // before pulling up.
        list.setSelection(list.getCount() - list.getFooterViewsCount() - 1);
        Host.settle(100);
        // Pulling up adds page 2 after page 1, so 8 rows become 16.
        refresher(main).onPullUpToRefresh(null);
        Host.idleUntil("page 2", () -> Host.headlines(main).size() == 16);
        assertEquals("大雪で交通に乱れ", Host.headlines(main).get(15));

        // The adapter kept here shows the reload by identity, since the texts stay the same.
        Object shown = Host.newsList(main).getAdapter();
        refresher(main).onPullDownToRefresh(null);
        Host.idleUntil("page 1 reloaded", () -> Host.newsList(main).getAdapter() != shown);
        // After the reload the list keeps all 16 rows and starts again with the first headline.
        assertEquals(16, Host.headlines(main).size());
        assertEquals("検証", Host.headlines(main).get(0));
    }

    @Test
    public void aSearchWordListsTheMatchingTitlesWithTheirThumbnailsAndPullingDownAddsNewOnes() throws Exception {
        MainActivity main = Host.launch(null);

        main.findViewById(R.id.searchButton).performClick();
        Host.idleUntil("the search field", () -> main.findViewById(R.id.searchForm) != null);
        search(main, "規制");
        Host.idleUntil("search results", () -> Host.headlines(main).equals(Arrays.asList("AI規制の行方を読む", "通信規制と表現の自由")));
        // More than two children means the rows are laid out, and row 1 must show its fetched
        // thumbnail.
        Host.idleUntil("the fetched thumbnails shown", () -> Host.newsList(main).getChildCount() > 2
                && ((ImageView) Host.shownRow(main, 1).findViewById(R.id.imageView)).getDrawable() != null);

        // A match from 30 hours ago is appended after the existing results.
        server.addArticle(article(125, 30, "規制の歴史をたどる"));
        refresher(main).onPullDownToRefresh(null);
        Host.idleUntil("the older match", () -> Host.headlines(main).contains("規制の歴史をたどる"));
        assertEquals(Arrays.asList("AI規制の行方を読む", "通信規制と表現の自由", "規制の歴史をたどる"), Host.headlines(main));

        // A match published now goes first, so the results stay newest first.
        server.addArticle(article(126, 0, "規制改革の最前線"));
        refresher(main).onPullDownToRefresh(null);
        Host.idleUntil("the newer match", () -> Host.headlines(main).contains("規制改革の最前線"));
        assertEquals(Arrays.asList("規制改革の最前線", "AI規制の行方を読む", "通信規制と表現の自由", "規制の歴史をたどる"), Host.headlines(main));
    }

    @Test
    public void leavingTheSearchFieldUnusedKeepsTheCategory() {
        MainActivity main = Host.launch(null);
        tab(main, 1).performClick();
        Host.idleUntil("world headlines", () -> WORLD.equals(Host.headlines(main)));

        main.findViewById(R.id.searchButton).performClick();
        Host.idleUntil("the search field", () -> main.findViewById(R.id.searchForm) != null);
        // Leaving the search field unused and opening the aggregation row at 2 must not change the
        // category; its reverse button returns to the world list.
        ReadTest.tapRow(main, 2);
        Host.idleUntil("the aggregation page", () -> main.findViewById(R.id.reverse) != null);
        main.findViewById(R.id.reverse).performClick();
        Host.idleUntil("world headlines", () -> WORLD.equals(Host.headlines(main)));
        assertEquals("world", BundleWork.slug);
        assertSelected(main, 1);
    }

    @Test
    public void aSearchWithoutMatchSaysSoAndAnEmptyWordReturnsToTheCategories() {
        MainActivity main = Host.launch(null);

        main.findViewById(R.id.searchButton).performClick();
        Host.idleUntil("the search field", () -> main.findViewById(R.id.searchForm) != null);
        search(main, "存在しない言葉");
        Host.idleUntil("the no-match message", () -> Host.errorShown("記事が見つかりませんでした"));

        // An empty word ends the search and brings back the tab header.
        search(main, "");
        Host.idleUntil("the category header", () -> main.findViewById(R.id.inc_category) != null);
        assertNull(main.findViewById(R.id.searchForm));
    }

    @Test
    public void theSearchButtonReturnsToTheCategories() {
        MainActivity main = Host.launch(null);

        main.findViewById(R.id.searchButton).performClick();
        Host.idleUntil("the search field", () -> main.findViewById(R.id.searchForm) != null);
        // A second tap on the search button closes the field and shows the tabs again.
        main.findViewById(R.id.searchButton).performClick();
        Host.idleUntil("the category header", () -> main.findViewById(R.id.inc_category) != null);
        assertFalse(Host.tabs(main).isEmpty());
    }

    /** A headline-only article of the technology category, published hoursAgo hours ago. */
    private static org.json.JSONObject article(int id, int hoursAgo, String title) throws Exception {
        // thumbnail false and price 0 make a free article with no image in the technology
        // category; hours_ago sets its age.
        return new org.json.JSONObject().put("ID", id).put("hours_ago", hoursAgo).put("thumbnail", false).put("price", 0)
                .put("cat", new org.json.JSONArray().put("technology")).put("title", title).put("rubric", "")
                .put("source", "テック通信").put("url", "https://news.example.org/technology/" + id).put("comment", "");
    }

    private static void search(MainActivity main, String word) {
        EditText field = main.findViewById(R.id.searchForm);
        field.setText(word);
        // Only a key-down Enter is dispatched, and that alone submits the search.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static PullToRefreshBase.OnRefreshListener2<?> refresher(MainActivity main) {
        View view = Host.newsList(main);
        while (!(view instanceof PullToRefreshBase)) {
            view = (View) view.getParent();
        }
        // Reads the private listener field by reflection, so tests call onPullUpToRefresh and
        // onPullDownToRefresh with no touch gesture, passing null as the view.
        return ReflectionHelpers.getField(view, "mOnRefreshListener2");
    }

    private static View tab(MainActivity main, int index) {
        // The tab index is the child index in the tab header, which matches the pager page.
        return ((ViewGroup) main.findViewById(R.id.inc_category)).getChildAt(index);
    }

    /** The selected tab is drawn taller than the others. */
    private static void assertSelected(MainActivity main, int index) {
        ViewGroup tabs = main.findViewById(R.id.inc_category);
        // Selection is checked by layout height: every other tab must be strictly lower than the
        // selected one.
        int selected = tabs.getChildAt(index).getLayoutParams().height;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (i != index) {
                assertTrue("tab " + i + " lower than " + index, tabs.getChildAt(i).getLayoutParams().height < selected);
            }
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
