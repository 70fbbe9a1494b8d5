/*
 * Holds process-wide static state passed between screens: selection strings, the shared DAO and
 * API tool, cached article lists per section, parent-hide flags and category lookup tables. Any
 * class can read or write these fields; ShareUtil reads aggregation, and ChargeWork reads url and
 * id and writes price. initCategory fills one category table keyed by slug and another keyed by
 * list position.
 */
package net.norvotra.android.work;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.norvotra.android.dao.ArticleHeadlineDao;
import net.norvotra.android.dao.CategoryDao;
import net.norvotra.android.entity.ArticleHeadline;
import net.norvotra.android.tool.NorvotraApiTool;

/**
 * 引数を渡す為に一時的に使用するクラス
 */
public class BundleWork {

    //================================
    //　ブンドルに突っ込む変数
    //================================
    public static String slug = "";
    public static String action = "";
    public static String search = "";
    public static String cateId = "";
    public static String id = "";

    public static String title = "";
    public static String url = "";

    public static String price = "";
    /**
     * Starting as an empty string rather than null lets ShareUtil call equals on it before any
     * value is assigned.
     */
    public static String aggregation = "";
    public static Boolean comeBack = false;

    //================================
    //　それぞれのfragmentが使用するクラス
    //================================
    public static ArticleHeadlineDao articleHeadlineDao;
    public static NorvotraApiTool api;

    //================================
    //　セクション毎のリストを保存する変数
    //================================
    public static Map<String,List<ArticleHeadline>> sortArticleLists = new HashMap<>();
    public static Map<String,Integer> parentHideList = new HashMap<>();
    public static void putParentHide(String category,int hide){
        parentHideList.put(category,hide);
    }
    /**
     * Only categories already stored with putParentHide may be asked for. Otherwise get returns
     * null and unboxing it to int throws NullPointerException.
     */
    public static int getParentHide(String category){
        return parentHideList.get(category);
    }
    public static void putArticleList(String slug,List<ArticleHeadline>sortList){
        sortArticleLists.put(slug,sortList);
    }
    public static List<ArticleHeadline> getArticleList(String slug){
        return sortArticleLists.get(slug);
    }

    /**
     * カテゴリーのリストを初期化するメソッド
     */
    public static Map<String,Category> categories = new HashMap<>();
    public static Map<Integer, Category> categoriesNo = new HashMap<>();
    /**
     * Entries are added and never cleared, so calling this again overwrites the same slugs and
     * positions. slugNo is the position in findAll order.
     */
    public static void initCategory(Context context){
        List<net.norvotra.android.entity.Category> categoryList = new CategoryDao(context).findAll();
        for(int i = 0; categoryList.size() > i; i++) {
            Category category = new Category();
            category.setSlugNo(i);
            category.setSlug(categoryList.get(i).getSlug());
            category.setName(categoryList.get(i).getName());
            // Drawable resource names cannot contain hyphens, so "sports-art" becomes "sports_art"
            // only for the getIdentifier lookup. It is restored afterward, so the map key and the
            // slug already copied into Category keep the hyphen. getIdentifier returns 0 when no
            // drawable of that name exists.
            if(categoryList.get(i).getSlug().equals("sports-art"))
                categoryList.get(i).setSlug("sports_art");
            category.setResource(context.getResources().getIdentifier(categoryList.get(i).getSlug(),"drawable","net.norvotra.android"));
            if(categoryList.get(i).getSlug().equals("sports_art"))
                categoryList.get(i).setSlug("sports-art");
            // With a duplicate slug, the later category replaces the earlier one here, but both
            // remain in categoriesNo.
            categories.put(categoryList.get(i).getSlug(), category);
            categoriesNo.put(i, category);
        }
    }
}
