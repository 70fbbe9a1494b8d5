/*
 * DAO for article headline rows. It reads by id, searches by category or title with substring
 * matching, and caps the top-screen list at TOP_MAXROWS rows. It also builds an id-keyed map of
 * all rows, saves thumbnail bytes and deletes rows older than seven days. On SQL errors the
 * searches return an empty list, while selectListByTop returns null.
 */
package net.norvotra.android.dao;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.norvotra.android.dao.base.BaseDao;
import net.norvotra.android.entity.ArticleHeadline;

/**
 * 記事の簡易データ
 */
public class ArticleHeadlineDao extends BaseDao<ArticleHeadline> {

	public ArticleHeadlineDao(Context ctx) {
		super(ctx);
	}

	/**
	 * 指定したarticleIdの記事を取得する
	 *
	 * @param article_id 記事id
	 * @return 記事
	 */
	public ArticleHeadline selectListByArticleId(int article_id) {
		return selectById(article_id);
	}
	/**
	 * 記事IDに対応するサムネイル画像を取得
	 * @param articleId 記事ID
	 * @return 画像byte[]
	 */
	public byte[] selectImageByArticleId(int articleId){
		ArticleHeadline article = selectById(articleId);
		// Null when no row has this id.
		return article == null ? null : article.getThumbnail_img();
	}

	/**
	 * カテゴリ指定での記事検索
	 *
	 * @param category 記事カテゴリ
	 * @return 記事のList
	 */
	public List<ArticleHeadline> selectListByCategory(String category) {
		try {
			QueryBuilder<ArticleHeadline, Integer> queryBuilder = this.getQueryBuilder();
			// LIKE with % on both sides matches the category anywhere in cat; an empty category
			// gives "%%", which matches every non-null value.
			Where<ArticleHeadline, Integer> where = queryBuilder.where();
			where.like("cat", "%" + category + "%");
			return this.selectList(queryBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Reached only after an exception; the caller gets an empty list rather than null.
		return new ArrayList<>();
	}


	/**
	 * 記事検索
	 *
	 * @param searchWord 検索ワード
	 * @return 記事のList
	 */
	public List<ArticleHeadline> selectListByWord(String searchWord) {
		try {
			QueryBuilder<ArticleHeadline, Integer> queryBuilder = this.getQueryBuilder();
			// The pattern is wrapped in a SelectArg so it is sent as a bound argument, matching
			// the word anywhere in the title.
			Where<ArticleHeadline, Integer> where = queryBuilder.where();
			where.like("title", new SelectArg("%" + searchWord + "%"));
			return this.selectList(queryBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return new ArrayList<>();
	}

	/**
	 * 記事画像の更新
	 * @param ah ArticleHeadline記事
	 */
	public void imageUpdate(ArticleHeadline ah,byte[] bytes){
		// The caller's object is changed in place before it is saved.
		ah.setThumbnail_img(bytes);
		this.save(ah);
	}

	/**
	 * Largest number of rows selectListByTop returns.
	 */
	private static final Long TOP_MAXROWS = 8L;

	/**
	 * 記事トップ画面の記事を取得
	 * @return記事のList
	 */
	public List<ArticleHeadline> selectListByTop(){
		List<ArticleHeadline> resultList = null;
		try {
			QueryBuilder<ArticleHeadline, Integer> queryBuilder = this.getQueryBuilder();
			// No ordering is set, so which eight rows come back follows the database's default
			// order.
			queryBuilder.limit(TOP_MAXROWS);
			resultList = this.selectList((queryBuilder.prepare()));
		} catch (SQLException e) {
			Log.e("norvotra-log","例外が発生しました",e);
		}
		// Null when the query threw.
		return resultList;
	}

	/**
	 * ArticleHeadlineの全件取得
	 *
	 * @return MapのArticleHeadlineList
	 */
	public Map<Integer, ArticleHeadline> findMapAll() {
		Map<Integer, ArticleHeadline> map = new HashMap<>();
		//ArticleHeadlineList取得
		List<ArticleHeadline> list = super.findAll();
		// null means the query failed, which gives an empty map.
		if (list == null) {
			return map;
		}
		// Keys are article ids; if two rows shared an id, the later one in the list would win.
		for (ArticleHeadline article : list) {
			//MapにArticleを追加
			map.put(article.getId(), article);
		}
		return map;
	}

	/**
	 * 現在の日付から７日経過した過去データをdbから削除
	 */
	public void deleteOldDetail() {
		//今日時刻
		try{
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -7);
			// The cutoff is a Date that includes the current time of day, so rows are compared to
			// exactly seven days ago rather than to the start of that day.
			Date date = cal.getTime();

			//テーブルから古いデータの削除
			DeleteBuilder<ArticleHeadline, Integer> queryBuilder = this.getDeleteBuilder();
			queryBuilder.where().lt("date", date);
			this.delete(queryBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
