/*
 * DAO for article detail rows. It reads one row by id, writes photo bytes per id in a loop and
 * removes rows dated more than seven days before today. SQL errors are printed and swallowed, so
 * callers get no signal of failure.
 */
package net.norvotra.android.dao;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import net.norvotra.android.dao.base.BaseDao;
import net.norvotra.android.entity.ArticleDetail;

/**
 * トップ記事以外の詳細なデータ
 */
public class ArticleDetailDao extends BaseDao<ArticleDetail> {

	public ArticleDetailDao(Context ctx) {
		super(ctx);
	}

	/**
	 * 指定IDの記事を取得
	 *
	 * @param article_id 記事ID
	 * @return 記事
	 */
	public ArticleDetail selectListByArticleId(int article_id) {
		return selectById(article_id);
	}

	/**
	 * 画像更新
	 * @param imageMap 記事に紐づく画像クラスのMap
	 */
	public void imageUpdate(HashMap<Integer,byte[]> imageMap){
		try{
			int id;
			byte[] imageBytes;
			// One builder is reused for every entry, setting photo_img and the id condition again
			// before each prepare; a failure ends the loop, leaving earlier entries already
			// written.
			UpdateBuilder<ArticleDetail, Integer> queryBuilder = this.getUpdateBuilder();
			//update
			for(Map.Entry<Integer,byte[]> e : imageMap.entrySet()){
				id = e.getKey();
				imageBytes = e.getValue();
				queryBuilder.updateColumnValue("photo_img", imageBytes);
				queryBuilder.where().eq("id", id);
				this.update(queryBuilder.prepare());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 現在の日付から７日経過した過去データをdbから削除
	 */
	public void deleteOldDetail() {
		//今日時刻
		try{
			Calendar cal = Calendar.getInstance();
			// The cutoff is the calendar day seven days back from now.
			cal.add(Calendar.DAY_OF_MONTH, -7);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String dateString = sdf.format(cal.getTime());

			//テーブルから古いデータの削除
			DeleteBuilder<ArticleDetail, Integer> queryBuilder = this.getDeleteBuilder();
			// The date column is compared as "yyyy-MM-dd" text, so this matches day order only
			// when the stored values use the same format; rows on the cutoff day itself are kept.
			queryBuilder.where().lt("date", dateString);
			this.delete(queryBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
