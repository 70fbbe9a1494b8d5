/*
 * Holds app-wide string constants: a store page target, a package name, fixed share text, share
 * format strings, preference and bundle keys, and an HTTP user agent.
 */
package net.norvotra.android.def;

public final class AppDef {
    public static final String GOOGLE_PLAY_URL = "market://details?id=net.norvotra.android";
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    public static final String FIXED_FORM = "この記事はNewsNorvotra(https://news.example)が選択しました。 ";

    /**
     * String.format fills its three %s slots in order, and the hashtag sits between the second and
     * third.
     */
    public static final String TWEET_CONTENT_FORMAT = "%s%s #newssocra %s";

    public static final String TWITTER_URL_FORMAT = "http://twitter.com/share?text=%s";

    public static final String PREFERENCE_FORCUS_CATEGORY = "top";


    public static final String PREFERENCE_NAME_UUID = "UUID";

    public static final String BUNDLE_PARAM_ARTICLE_ID = "article_id";

    public static final String USERAGENT = "Android Mobile /NewsNorvotra";

    //マイリスト通知アラート設定名
    public static final String PREFERENCE_NAME_MY_LIST_ALERT = "MY_LIST_ALERT";
    public static final String PREFERENCE_NAME_ENABLE_PUSH_NOTIFICATION = "ENABLE_PUSH_NOTIFICATION";
}
