/*
 * Feeds hand-written JSON replies to NorvotraApiTool's static storing methods, then reads the rows
 * back through the DAOs, BundleWork and ArticleFragment, with no server involved. Before each
 * test, setUp initialises NorvotraApiTool and NorvotraProperties with the application context, so
 * the storing calls have what they read. Each test stores its own data, then checks values that
 * the storing step could lose or change: list order, category names, related links, quoted words
 * and database handles.
 */
package net.norvotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.robolectric.RuntimeEnvironment;

import net.norvotra.android.dao.ArticleDetailDao;
import net.norvotra.android.dao.ArticleHeadlineDao;
import net.norvotra.android.dao.CategoryDao;
import net.norvotra.android.entity.ArticleDetail;
import net.norvotra.android.entity.ArticleHeadline;
import net.norvotra.android.entity.Category;
import net.norvotra.android.fragment.ArticleFragment;
import net.norvotra.android.tool.NorvotraApiTool;
import net.norvotra.android.tool.NorvotraProperties;
import net.norvotra.android.work.BundleWork;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** What the API replies become in the database, through NorvotraApiTool and the DAOs. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private Context context;

    @Before
    public void setUp() {
        // Robolectric's application stands in as the context for every DAO and tool call below.
        context = RuntimeEnvironment.getApplication();
        NorvotraApiTool.init(context);
        NorvotraProperties.initProperties(context);
    }

    @Test
    public void categoriesKeepTheOrderOfTheList() throws Exception {
        JSONObject reply = new JSONObject("{\"list\":["
                + "{\"id\":1,\"slug\":\"top\",\"name\":\"トップ\"},"
                + "{\"id\":2,\"slug\":\"world\",\"name\":\"ワールド\"},"
                + "{\"id\":3,\"slug\":\"sports-art\",\"name\":\"スポーツ/芸術\"}]}");
        // The array under "list" is stored as Category rows through CategoryDao.
        NorvotraApiTool.setJsonAccessList(reply, "list", CategoryDao.class, Category.class);
        // initCategory loads the stored rows into two maps: categoriesNo, keyed by position from
        // 0, and categories, keyed by slug.
        BundleWork.initCategory(context);

        assertEquals(3, BundleWork.categoriesNo.size());
        assertEquals("top", BundleWork.categoriesNo.get(0).getSlug());
        assertEquals("world", BundleWork.categoriesNo.get(1).getSlug());
        assertEquals("スポーツ/芸術", BundleWork.categoriesNo.get(2).getName());
        // The slug "sports-art", third in the reply, gets number 2, its position. Its hyphen and
        // the "/" in its name are kept.
        assertEquals(2, BundleWork.categories.get("sports-art").getSlugNo());
        assertEquals("ワールド", new CategoryDao(context).findBySlug("world").getName());
    }

    @Test
    public void anArticleKeepsItsCategoryTextAndRelatedLinks() throws Exception {
        // Two categories and two related links; the second link has post_id "0" and points to
        // another site.
        JSONObject reply = new JSONObject("{\"status\":\"200\",\"article\":{\"ID\":42,\"title\":\"T\","
                + "\"date\":\"2026-12-01 10:00:00\",\"cat\":[\"world\",\"market\"],\"content\":\"<p>x</p>\","
                + "\"relationship\":[{\"post_id\":\"7\",\"url\":\"https://newsportal.example/7\",\"title\":\"R7\"},"
                + "{\"post_id\":\"0\",\"url\":\"https://other.example/a\",\"title\":\"RA\"}]}}");
        // The object under "article" is stored as a single ArticleDetail row.
        NorvotraApiTool.setJsonAccessSingle(reply, "article", ArticleDetailDao.class, ArticleDetail.class);

        ArticleDetail detail = new ArticleDetailDao(context).selectListByArticleId(42);
        ArticleFragment page = new ArticleFragment();
        // The stored category is turned back into an array. For ["world", "market"], the display
        // name resolves to "ワールド".
        assertEquals("ワールド", page.getCateUniName(page.OutPutStringArray(detail.getCategory())));
        // Both related links are kept as a JSON array, including the one with post_id "0".
        assertEquals(2, detail.getRelationship().length());
        assertEquals("R7", detail.getRelationship().getJSONObject(0).getString("title"));
        // The reply has no photo key, so the stored photo is null.
        assertNull(detail.getPhoto());
    }

    @Test
    public void headlinesKeepTheirTextWhateverTheRubricFlagAndAreFoundByAQuotedWord() throws Exception {
        // rubric.r is false with empty rubric text, and the title contains a single quote.
        JSONObject reply = new JSONObject("{\"list\":[{\"ID\":44,\"cat\":[\"world\"],\"date\":\"2026-12-01 10:00:00\","
                + "\"price\":0,\"rubric\":{\"r\":false,\"rubric\":\"\",\"uuid\":\"\"},\"source\":\"S\",\"thumbnail\":\"\","
                + "\"hide_thumbnail\":\"false\",\"title\":\"It's a deal\",\"url\":\"https://news.example.org/44\","
                + "\"comment\":\"\",\"hide_app_comment\":false,\"aggregation\":\"false\"}]}");
        NorvotraApiTool.setArticleDetailList(reply, "list", ArticleHeadlineDao.class, ArticleHeadline.class);

        ArticleHeadlineDao dao = new ArticleHeadlineDao(context);
        // The title is stored as given, whatever the rubric flag.
        assertEquals("It's a deal", dao.selectById(44).getTitle());
        // The search word contains a single quote, which is SQL's string delimiter; the search
        // must still find the one row.
        assertEquals(1, dao.selectListByWord("It's").size());
    }

    @Test
    public void lookingUpARowLeavesNoDatabaseOpen() {
        ArticleDetailDao dao = new ArticleDetailDao(context);
        // The baseline is taken after a first lookup, so any handle that is opened once and kept
        // does not count against later calls.
        dao.selectById(1);
        int open = openDatabases();
        dao.selectById(1);
        new ArticleHeadlineDao(context).deleteOldDetail();
        // Further lookups and a delete must leave the number of open databases unchanged.
        assertEquals(open, openDatabases());
    }

    private static int openDatabases() {
        int open = 0;
        // getActiveDatabases is a hidden static method of SQLiteDatabase, reached by reflection;
        // only databases still open are counted.
        for (Object db : ReflectionHelpers.<List<?>>callStaticMethod(SQLiteDatabase.class, "getActiveDatabases")) {
            open += ((SQLiteDatabase) db).isOpen() ? 1 : 0;
        }
        return open;
    }

    @Test
    public void anArticleWithoutRelatedLinksHasNone() throws Exception {
        JSONObject reply = new JSONObject("{\"article\":{\"ID\":43,\"title\":\"T\",\"relationship\":[]}}");
        NorvotraApiTool.setJsonAccessSingle(reply, "article", ArticleDetailDao.class, ArticleDetail.class);

        // An empty relationship array comes back as null, not as an empty array.
        assertNull(new ArticleDetailDao(context).selectListByArticleId(43).getRelationship());
    }
}
