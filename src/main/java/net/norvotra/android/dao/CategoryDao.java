/*
 * DAO for the category master. It looks up one category by its slug and writes icon bytes for the
 * categories named by slug.
 */
package net.norvotra.android.dao;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import net.norvotra.android.dao.base.BaseDao;
import net.norvotra.android.entity.Category;

/**
 * カテゴリマスター
 */
public class CategoryDao extends BaseDao<Category> {

	public CategoryDao(Context ctx) {
		super(ctx);
	}

	/**
	 * 指定スラッグのカテゴリ取得
	 *
	 * @param slug スラッグ
	 * @return カテゴリ
	 */
	public Category findBySlug(String slug) {
		// Returns whatever select yields for the slug match, or null after any exception, which is
		// logged.
		try {
			QueryBuilder<Category, Integer> queryBuilder = this.getQueryBuilder();
			Where<Category, Integer> where = queryBuilder.where();
			where.eq("slug", slug);
			return this.select(queryBuilder.prepare());
		} catch (Exception e) {
			Log.e("norvotra-log","例外が発生しました",e);
		}
		return null;
	}

	/**
	 * Each key is a slug and its value is written to icon_image of every row with that slug; one
	 * builder is reused, and an SQLException stops the loop, leaving earlier updates in place.
	 */
	public void imageUpdate(HashMap<String,byte[]> slugImge){
		try {
			String slug;
			byte[] imge;
			UpdateBuilder<Category, Integer> queryBuilder = this.getUpdateBuilder();
			//update
			for(Map.Entry<String,byte[]> e : slugImge.entrySet()){
				slug = e.getKey();
				imge = e.getValue();
				queryBuilder.updateColumnValue("icon_image",imge);
				queryBuilder.where().eq("slug",slug);
				this.update(queryBuilder.prepare());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}


}
