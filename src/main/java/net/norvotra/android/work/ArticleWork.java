/*
 * Pairs an article headline with an optional detail in public mutable fields. The single-argument
 * constructor leaves detail null.
 */
package net.norvotra.android.work;

import net.norvotra.android.entity.ArticleDetail;
import net.norvotra.android.entity.ArticleHeadline;

public class ArticleWork {
    public ArticleHeadline headline;
    public ArticleDetail detail;

    public ArticleWork(ArticleHeadline headline) {
        init(headline, null);
    }

    public ArticleWork(ArticleHeadline headline, ArticleDetail detail) {
        init(headline, detail);
    }

    private void init(ArticleHeadline headline, ArticleDetail detail) {
        this.headline = headline;
        this.detail = detail;
    }
}
