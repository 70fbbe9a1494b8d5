/*
 * Opens the app's SQLite database through ORMLite and keeps its schema at the version this class
 * declares. A fresh install creates the four entity tables. An older file is brought forward by
 * ALTER statements chosen by its old version, and any failure there drops and rebuilds all four
 * tables.
 */
package net.norvotra.android.dao.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import net.norvotra.android.entity.ArticleDetail;
import net.norvotra.android.entity.ArticleHeadline;
import net.norvotra.android.entity.Category;
import net.norvotra.android.entity.StaticPage;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "norvotra.db";
    /**
     * Raising this number makes the platform call onUpgrade with the file's stored version; for
     * example, a version 1 file runs both ALTERs below and a version 3 file runs only the second.
     */
    private static final int DATABASE_VERSION = 4;


    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource conn) {
        try {
            TableUtils.createTable(conn, ArticleHeadline.class);
            TableUtils.createTable(conn, ArticleDetail.class);
            TableUtils.createTable(conn, StaticPage.class);
            TableUtils.createTable(conn, Category.class);
        } catch (SQLException e) {
            // Tables after the one that failed are skipped, and the error is only printed.
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            /**前のバージョンのデータベースがあった場合移行を更新します**/
            /**バージョン1→バージョン2に移行**/
            if (oldVersion < 2) {
                database.execSQL("ALTER TABLE `articleheadline` ADD COLUMN aggregation VARCHAR;");
            }
            /**バージョン3以下→バージョン4に移行**/
            if (oldVersion <= 3) {
                database.execSQL("ALTER TABLE `articleheadline` ADD COLUMN comment VARCHAR;");
            }
        } catch (Exception e) {
            //移行に失敗した場合、データは消えるがテーブルを作り直す
            try {
                // The true flag ignores errors for tables that do not exist, so the rebuild also
                // works on a partly migrated file; all stored data is lost.
                TableUtils.dropTable(connectionSource, ArticleHeadline.class, true);
                TableUtils.dropTable(connectionSource, ArticleDetail.class, true);
                TableUtils.dropTable(connectionSource, StaticPage.class, true);
                TableUtils.dropTable(connectionSource, Category.class, true);
                TableUtils.createTable(connectionSource, ArticleHeadline.class);
                TableUtils.createTable(connectionSource, ArticleDetail.class);
                TableUtils.createTable(connectionSource, StaticPage.class);
                TableUtils.createTable(connectionSource, Category.class);
            } catch (SQLException sqlException) {
                Log.d("Database Error", e.getMessage());
                Log.d("Database Error", sqlException.getMessage());
            }
        }
    }

}
