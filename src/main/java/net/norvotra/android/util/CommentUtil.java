/*
 * Turns an article headline's HTML comment into choices for a picker: slot 0 is the headline
 * itself under the fixed label "記事へ", and each <a> element Jsoup finds becomes another
 * ArticleHeadline labelled with its link text.
 */
package net.norvotra.android.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.norvotra.android.entity.ArticleHeadline;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class CommentUtil {
	
	private String comment;
	
	private final String PREFIX = "<html><head></head><body>";
	private final String SUFFIX = "</body></html>";
	
	/**
	 * Keys match positions in title_list: key 0 is the original headline and key n the nth link,
	 * so an index chosen from getTitleList maps straight back to its entry.
	 */
	private HashMap<Integer, ArticleHeadline> commentTagList;
	private List<CharSequence> title_list;
	
	public CommentUtil()
	{
		commentTagList = new HashMap<Integer, ArticleHeadline>();
		title_list = new ArrayList<CharSequence>();
	}
	
	public String getComment() {
	    return comment;
	}
	
	public void setComment(String comment) {
	    this.comment = comment;
	}
	
	public HashMap getCommentTagList() {
	    return commentTagList;
	}
	
	public void setCommentTagList(HashMap commentTagList) {
	    this.commentTagList = commentTagList;
	}
	
	/**
	 * A second call on the same instance appends to title_list again while map keys restart at 0,
	 * so the two stop matching; use one instance per headline.
	 */
	public void parseComment(ArticleHeadline articleHeadline)
	{
		setComment(articleHeadline.getComment());
		commentTagList.put(0, articleHeadline);
		title_list.add("記事へ");
		if (!comment .isEmpty() || !comment.equals("")) {
			// The comment is wrapped in an html/body shell before parsing; each copy keeps the
			// headline's id, takes the anchor's markup as comment and its href as url, and gets
			// aggregation "true".
			Document doc = Jsoup.parse(PREFIX + articleHeadline.getComment() + SUFFIX);
			Elements elements = doc.getElementsByTag("a");
			int i = 0;
			for (; i < elements.size(); i++) {
				ArticleHeadline tempArticleHeadline = new ArticleHeadline();
				tempArticleHeadline.setId(articleHeadline.getId());
				tempArticleHeadline.setComment(elements.get(i).toString());
				tempArticleHeadline.setUrl(elements.get(i).attr("href"));
				tempArticleHeadline.setAggregation("true");
				title_list.add(elements.get(i).text());
				commentTagList.put(i + 1, tempArticleHeadline);
			}
		}
	}
	public CharSequence[] getTitleList()
	{
		return title_list.toArray(new CharSequence[title_list.size()]);
	}
}
