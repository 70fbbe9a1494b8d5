/*
 * Provides generic data access for one ORMLite entity type, whose class the constructor reads from
 * the subclass's type argument. Each operation opens its own DatabaseHelper through
 * getDatabaseHelper, looks up the Dao for entityClass, makes one call and closes the helper in
 * finally, so no helper outlives a call. Most ORM errors are caught inside the method, logged or
 * shown as a Toast, and turned into a fallback result of 0, null or nothing. The builder getters
 * hand out statement builders that callers fill and prepare, then pass back to select, selectList,
 * update or delete to run.
 */
package net.norvotra.android.dao.base;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.norvotra.android.util.CollectionUtil;

/**
 * DB操作基底DAO.
 *
 * @param <T> エンティティの型
 */
public class BaseDao<T> {

    /**
     * Log tag for every error log in this class; it is protected, so subclasses can use it too.
     */
    protected static final String TAG = "norvotra-log";

    /**
     * エンティティのクラス.
     */
    protected Class<T> entityClass;

    /**
     * Used to create a new DatabaseHelper on each call and as the host for error Toasts.
     */
    private Context _context;


    /**
     * コンストラクタ.
     *
     * @param context コンテキスト
     */
    public BaseDao(Context context) {
        this._context = context;
        //BaseDaoを直接継承したクラスの型引数からエンティティクラスを取得.
        // Starts at the runtime subclass and climbs until its parent is BaseDao. Built directly or
        // through a raw subclass, entityClass stays null.
        Class<?> clazz = getClass();
        while (clazz != Object.class) {
            if (clazz.getSuperclass() != BaseDao.class) {
                clazz = clazz.getSuperclass();
            } else {
                // Example: for FooDao extends BaseDao<Category>, the loop sees that FooDao's
                // parent is BaseDao and takes Category.class; for BarDao extends FooDao, it first
                // climbs from BarDao to FooDao.
                Type superType = clazz.getGenericSuperclass();
                if (superType instanceof ParameterizedType) {
                    Type[] paramTypes = ((ParameterizedType) superType).getActualTypeArguments();
                    // Only the first type argument is read, and every later getDao call in this
                    // class passes this value.
                    this.entityClass = (Class) paramTypes[0];
                }
                break;
            }
        }
    }
    public Context getContext() {
        return this._context;
    }

    /**
     * DatabaseHelperの取得.
     *
     * @return DatabaseHelper
     */
    public DatabaseHelper getDatabaseHelper() {
        // A new helper on every call; the caller owns it and must close it, as each method here
        // does in finally.
        DatabaseHelper helper = new DatabaseHelper(getContext());
        // Opening the writable database runs onCreate or onUpgrade when the file is new or older
        // than DATABASE_VERSION, before any Dao is used.
        helper.getWritableDatabase();
        return helper;
    }

    /**
     * 保存 or 更新.
     *
     * @param info エンティティ情報
     */
    public void save(T info) {
        DatabaseHelper helper = getDatabaseHelper();
        try {
            Dao<T, Integer> dao = helper.getDao(this.entityClass);
            // createOrUpdate inserts when no row with the entity's id exists and updates that row
            // otherwise.
            dao.createOrUpdate(info);
        } catch (SQLException e) {
            // Only SQL errors get the Toast; other exceptions go to the log branch below, and save
            // reports neither to its caller.
            Toast.makeText(this._context, "致命的なエラーが発生しました.\nアプリをアンインストールし再度インストールを行ってください.",
                    Toast.LENGTH_LONG)
                    .show();
        } catch (Exception e) {
            Log.e(TAG, "例外が発生しました", e);
        } finally {
            helper.close();
        }
    }

    /**
     * 削除.
     *
     * @param info エンティティ情報
     * @return 削除されたデータの数
     */
    public int delete(T info) {
        DatabaseHelper helper = getDatabaseHelper();
        try {
            Dao<T, Integer> dao = helper.getDao(this.entityClass);
            // Returns how many rows were removed by matching the entity's id; a failed call also
            // yields the fallback 0 below, so the two cannot be told apart.
            return dao.delete(info);
        } catch (Exception e) {
            Log.e(TAG, "例外が発生しました", e);
        } finally {
            helper.close();
        }
        return 0;
    }

    /**
     * 削除.
     *
     * @param info 削除条件
     * @return 削除した件数
     */
    public int delete(PreparedDelete<T> info) {
        DatabaseHelper helper = getDatabaseHelper();
        try {
            Dao<T, Integer> dao = helper.getDao(this.entityClass);
            // Runs a statement prepared from getDeleteBuilder, which may remove any number of
            // rows; a failure again yields 0.
            return dao.delete(info);
        } catch (Exception e) {
            Log.e(TAG, "例外が発生しました", e);
        } finally {
            helper.close();
        }
        return 0;
    }

    /**
     * 更新.
     *
     * @param obj 更新条件
     */
    public void update(PreparedUpdate<T> obj) {
        DatabaseHelper helper = getDatabaseHelper();
        try {
            Dao<T, Integer> dao = helper.getDao(this.entityClass);
            // Runs a statement prepared from getUpdateBuilder, and its row count is discarded.
            dao.update(obj);
        } catch (Exception e) {
            Log.e(TAG, "例外が発生しました", e);
            // Unlike save, every exception type here both logs and shows the Toast.
            Toast.makeText(this._context, "致命的なエラーが発生しました.\nアプリをアンインストールし再度インストールを行ってください.",
                    Toast.LENGTH_LONG)
                    .show();

        } finally {
            helper.close();
        }
    }

    /**
     * 対象データ全取得.
     *
     * @return 対象データ
     */
    public List<T> findAll() {
        DatabaseHelper helper = getDatabaseHelper();
        List<T> list = null;
        try {
            Dao<T, Integer> dao = helper.getDao(this.entityClass);
            list = dao.queryForAll();
            // An empty result is replaced with a fresh ArrayList, so an empty table gives an empty
            // list while the failure branches below give null.
            if (CollectionUtil.isEmpty(list)) {
                list = new ArrayList<>();
            }
        } catch (IllegalStateException e) {
            Toast.makeText(this._context, "データが破損しているため破損データを削除します.\nアプリを再起動します", Toast.LENGTH_LONG).show();
            try {
                // On IllegalStateException, every row of the table is deleted through a new delete
                // builder on the helper that is still open here, and null is returned; a failure
                // of that cleanup is only printed.
                DeleteBuilder<T, Integer> deleteBuilder = helper.<Dao<T, Integer>, T>getDao(entityClass).deleteBuilder();
                deleteBuilder.delete();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            return null;

        } catch (Exception e) {
            Log.e(TAG, "例外が発生しました", e);
            return null;
        } finally {
            helper.close();
        }
        return list;
    }
    /**
     * 対象データ全削除.
     *
     * @return 削除した件数
     */
    public int deleteAll() {
        DatabaseHelper helper = getDatabaseHelper();
        try {
            Dao<T, Integer> dao = helper.getDao(this.entityClass);
            // Passes the entities read by findAll to a batch delete; findAll opens and closes its
            // own helper while this one stays open.
            return dao.delete(findAll());
        } catch (Exception e) {
            Log.e(TAG, "例外が発生しました", e);
        } finally {
            helper.close();
        }
        return 0;
    }
    /**
     * レコード検索.
     *
     * @param info 条件
     * @return 検索結果
     */
    public T select(PreparedQuery<T> info) {
        DatabaseHelper helper = getDatabaseHelper();
        try {
            Dao<T, Integer> dao = helper.getDao(this.entityClass);
            // queryForFirst gives the first matching row, or null when none match; null is also
            // the failure result.
            return dao.queryForFirst(info);
        } catch (Exception e) {
            Log.e(TAG, "例外が発生しました", e);
        } finally {
            helper.close();
        }
        return null;
    }

    /**
     * レコード検索.
     *
     * @param info 条件
     * @return レコードリスト
     */
    public List<T> selectList(PreparedQuery<T> info) {
        DatabaseHelper helper = getDatabaseHelper();
        try {
            Dao<T, Integer> dao = helper.getDao(this.entityClass);
            // Returns every matching row; null, not an empty list, means the query failed.
            return dao.query(info);
        } catch (Exception e) {
            Log.e(TAG, "例外が発生しました", e);
        } finally {
            helper.close();
        }
        return null;
    }


    /**
     * IDによるエンティティ情報取得.
     *
     * @param id ID
     * @return エンティティ情報
     */
    public T selectById(Integer id) {
        T dtxt = null;
        QueryBuilder<T, Integer> query = getQueryBuilder();
        try {
            // Filters on a column named exactly id, so the entity must map its key to that column
            // name.
            Where<T, Integer> where = query.where();
            where.eq("id", id);
            // select runs the prepared query on its own helper, so a missing id and an error both
            // give null.
            dtxt = this.select(query.prepare());
        } catch (SQLException e) {
            Log.e(TAG, "例外が発生しました", e);
        }
        return dtxt;
    }

    /**
     * QueryBuilderの取得.
     *
     * @return QueryBuilder
     */
    public QueryBuilder<T, Integer> getQueryBuilder() {
        // Stays null if the Dao lookup throws; the update and delete builder getters behave the
        // same way.
        QueryBuilder<T, Integer> builder = null;
        DatabaseHelper helper = getDatabaseHelper();
        try {
            builder = helper.<Dao<T, Integer>, T>getDao(this.entityClass).queryBuilder();
        } catch (SQLException e) {
            Log.e(TAG, "例外が発生しました", e);
        } finally {
            // The builder only prepares statements; select and selectList run them on their own
            // helper.
            helper.close();
        }
        return builder;
    }

    /**
     * UpdateBuilderの取得.
     *
     * @return UpdateBuilder
     */
    public UpdateBuilder<T, Integer> getUpdateBuilder() {
        UpdateBuilder<T, Integer> builder = null;
        DatabaseHelper helper = getDatabaseHelper();
        try {
            builder = helper.<Dao<T, Integer>, T>getDao(this.entityClass).updateBuilder();
        } catch (SQLException e) {
            Log.e(TAG, "例外が発生しました", e);
        } finally {
            // Its prepared statements run through update, on their own helper.
            helper.close();
        }
        return builder;
    }

    /**
     * DeleteBuilderの取得.
     *
     * @return DeleteBuilder
     */
    public DeleteBuilder<T, Integer> getDeleteBuilder() {
        DeleteBuilder<T, Integer> builder = null;
        DatabaseHelper helper = getDatabaseHelper();
        try {
            builder = helper.<Dao<T, Integer>, T>getDao(this.entityClass).deleteBuilder();
        } catch (SQLException e) {
            Log.e(TAG, "例外が発生しました", e);
        } finally {
            // Its prepared statements run through delete, on their own helper.
            helper.close();
        }
        return builder;
    }

}
