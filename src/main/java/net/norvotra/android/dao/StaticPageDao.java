/*
 * DAO for static pages that adds no queries of its own; it uses only what BaseDao provides, built
 * from the given context.
 */
package net.norvotra.android.dao;

import android.content.Context;

import net.norvotra.android.dao.base.BaseDao;
import net.norvotra.android.entity.StaticPage;

/**
 * 各静的ページ
 */
public class StaticPageDao extends BaseDao<StaticPage> {

	public StaticPageDao(Context ctx) {
		super(ctx);
	}
}
