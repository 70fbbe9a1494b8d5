/*
 * Robolectric tests of the app's local article cache: they seed rows through the DAOs or raw SQL,
 * then either run a full launch against a local NewsServer or open the database through a DAO, and
 * check which rows are left. The first test stores a headline and its detail JSON for two ids, one
 * older and one newer than seven days, before launching. The other two build the database file by
 * hand with ORMLite's TableUtils, mark it with schema version 1 or 3, close it, and then check
 * what a DAO sees when it reopens the same file.
 */
package net.norvotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.norvotra.android.dao.ArticleDetailDao;
import net.norvotra.android.dao.ArticleHeadlineDao;
import net.norvotra.android.entity.ArticleDetail;
import net.norvotra.android.entity.ArticleHeadline;
import net.norvotra.android.entity.Category;
import net.norvotra.android.entity.StaticPage;
import net.norvotra.android.host.Host;
import net.norvotra.android.tool.NorvotraApiTool;
import net.norvotra.server.NewsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cache, cleared of old rows at launch, and the database upgrade. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Application context passed to every DAO and to NorvotraApiTool in these tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launchRemovesRowsOlderThanSevenDaysAndKeepsNewerOnes() throws Exception {
        // Set up before the loop, where setJsonAccessSingle stores each article's detail through
        // the tool.
        NorvotraApiTool.init(app);
        for (int id = 1; id <= 2; id++) {
            // Id 1 is dated 8 days back and id 2 is dated 6 days back, on either side of the
            // seven-day limit; for id 1 that is 8 * 24 * 3,600,000 = 691,200,000 ms before now.
            Date date = new Date(System.currentTimeMillis() - (id == 1 ? 8 : 6) * 24 * 3600_000L);
            new ArticleHeadlineDao(app).save(headline(id, date));
            // The detail JSON carries the same ID and date as the headline, formatted as
            // yyyy-MM-dd HH:mm:ss, so both tables hold an old row for id 1 and a newer one for id
            // 2.
            NorvotraApiTool.setJsonAccessSingle(new JSONObject().put("article", new JSONObject().put("ID", id)
                    .put("title", "T" + id).put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date))),
                    "article", ArticleDetailDao.class, ArticleDetail.class);
        }
        // The server is stopped in finally, so a launch that throws does not leave it running for
        // the next test.
        NewsServer server = NewsServer.launch();
        try {
            Host.launch(null);
        } finally {
            server.stop();
        }

        // After launch, id 1 is gone from both the headline and the detail table, and id 2 is
        // still in both.
        assertNull(new ArticleHeadlineDao(app).selectById(1));
        assertNull(new ArticleDetailDao(app).selectById(1));
        assertNotNull(new ArticleHeadlineDao(app).selectById(2));
        assertNotNull(new ArticleDetailDao(app).selectById(2));
    }

    @Test
    public void aVersionOneDatabaseUpgradesWithItsRowsKept() throws Exception {
        // Uses the same file name the DAOs open later, so the rows written here are the ones the
        // DAO reads; mode 0 is private.
        SQLiteDatabase db = app.openOrCreateDatabase("norvotra.db", 0, null);
        AndroidConnectionSource source = new AndroidConnectionSource(db);
        // The aggregation and comment columns are cut out of the current create statement,
        // together with their trailing comma, so the table has the older column set, for example
        // "`comment` VARCHAR , `next`" becomes "`next`".
        for (String sql : TableUtils.getCreateTableStatements(source, ArticleHeadline.class)) {
            db.execSQL(sql.replaceAll("`(aggregation|comment)` VARCHAR\\s*,\\s*", ""));
        }
        // The other three tables are created in their current form.
        for (Class<?> table : new Class<?>[] {ArticleDetail.class, StaticPage.class, Category.class}) {
            TableUtils.createTable(source, table);
        }
        // Only id and title are set, because the cut-down table has no comment column.
        db.execSQL("INSERT INTO articleheadline (id, title) VALUES (7, 'kept')");
        // Version 1 is written and the connection closed, so the DAO opens the file itself and
        // finds an older schema version.
        db.setVersion(1);
        db.close();

        ArticleHeadlineDao dao = new ArticleHeadlineDao(app);
        // The row written before the upgrade is still there.
        assertEquals("kept", dao.selectById(7).getTitle());
        dao.save(headline(8, new Date()));
        // Saving and reading back a comment works only if the upgrade added the comment column.
        assertEquals("comment", dao.selectById(8).getComment());
    }

    @Test
    public void aFailedUpgradeStepRebuildsTheTables() throws Exception {
        SQLiteDatabase db = app.openOrCreateDatabase("norvotra.db", 0, null);
        AndroidConnectionSource source = new AndroidConnectionSource(db);
        // Every table already has its current form here; only the version number below differs
        // from a fresh database.
        for (Class<?> table : new Class<?>[] {ArticleHeadline.class, ArticleDetail.class, StaticPage.class, Category.class}) {
            TableUtils.createTable(source, table);
        }
        db.execSQL("INSERT INTO articleheadline (id, title) VALUES (7, 'lost')");
        // With version 3 stored, the test expects the DAO to drop row 7 and leave empty tables it
        // can still write to.
        db.setVersion(3);
        db.close();

        ArticleHeadlineDao dao = new ArticleHeadlineDao(app);
        List<ArticleHeadline> rows = dao.findAll();
        assertEquals(0, rows.size());
        dao.save(headline(8, new Date()));
        assertEquals(1, dao.findAll().size());
    }

    /**
     * Builds a headline with the given id and date, title "title" plus the id, and the comment
     * "comment", which the upgrade test reads back.
     */
    private static ArticleHeadline headline(int id, Date date) {
        return new ArticleHeadline("false", id, "world", date, 0, 0, "", "", "source", "", null, "false",
                "title" + id, "https://newsportal.example/" + id, "comment", true);
    }
}
