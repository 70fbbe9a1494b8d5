package net.norvotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import net.norvotra.android.dao.ArticleDetailDao;
import net.norvotra.android.dao.CategoryDao;
import net.norvotra.android.entity.ArticleDetail;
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

/** What the API replies become in the database, through NorvotraApiTool and the DAOs. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private Context context;

    @Before
    public void setUp() {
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
        NorvotraApiTool.setJsonAccessList(reply, "list", CategoryDao.class, Category.class);
        BundleWork.initCategory(context);

        assertEquals(3, BundleWork.categoriesNo.size());
        assertEquals("top", BundleWork.categoriesNo.get(0).getSlug());
        assertEquals("world", BundleWork.categoriesNo.get(1).getSlug());
        assertEquals("スポーツ/芸術", BundleWork.categoriesNo.get(2).getName());
        assertEquals(2, BundleWork.categories.get("sports-art").getSlugNo());
        assertEquals("ワールド", new CategoryDao(context).findBySlug("world").getName());
    }

    @Test
    public void anArticleKeepsItsCategoryTextAndRelatedLinks() throws Exception {
        JSONObject reply = new JSONObject("{\"status\":\"200\",\"article\":{\"ID\":42,\"title\":\"T\","
                + "\"date\":\"2026-12-01 10:00:00\",\"cat\":[\"world\",\"market\"],\"content\":\"<p>x</p>\","
                + "\"relationship\":[{\"post_id\":\"7\",\"url\":\"https://newsportal.example/7\",\"title\":\"R7\"},"
                + "{\"post_id\":\"0\",\"url\":\"https://other.example/a\",\"title\":\"RA\"}]}}");
        NorvotraApiTool.setJsonAccessSingle(reply, "article", ArticleDetailDao.class, ArticleDetail.class);

        ArticleDetail detail = new ArticleDetailDao(context).selectListByArticleId(42);
        ArticleFragment page = new ArticleFragment();
        assertEquals("ワールド", page.getCateUniName(page.OutPutStringArray(detail.getCategory())));
        assertEquals(2, detail.getRelationship().length());
        assertEquals("R7", detail.getRelationship().getJSONObject(0).getString("title"));
        assertNull(detail.getPhoto());
    }

    @Test
    public void anArticleWithoutRelatedLinksHasNone() throws Exception {
        JSONObject reply = new JSONObject("{\"article\":{\"ID\":43,\"title\":\"T\",\"relationship\":[]}}");
        NorvotraApiTool.setJsonAccessSingle(reply, "article", ArticleDetailDao.class, ArticleDetail.class);

        assertNull(new ArticleDetailDao(context).selectListByArticleId(43).getRelationship());
    }
}
