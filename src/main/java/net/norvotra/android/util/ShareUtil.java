/*
 * Opens a share action for an article headline, either as a Twitter web URL or as a text send to
 * the Facebook app. When no Facebook activity resolves, the user is sent to the app market listing
 * instead. share chooses the path from SHARE_TYPE. The Twitter path builds its text through
 * formatTweetContent, which reads the shared BundleWork.aggregation flag. share starts at most one
 * intent itself; the market fallback is started inside shareAppDownload.
 */
package net.norvotra.android.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import net.norvotra.android.def.AppDef;
import net.norvotra.android.entity.ArticleHeadline;
import net.norvotra.android.work.BundleWork;

public final class ShareUtil {
    public static enum SHARE_TYPE {
        TWITTER,
        FACEBOOK}


    /**
     * シェアメソッド
     */
    public static void share(Context context, SHARE_TYPE type, ArticleHeadline article_headline) {
        // Stays null when encoding fails or the Facebook fallback runs, so the startActivity at
        // the end is skipped in those cases.
        Intent intent = null;
        switch (type) {
            case TWITTER:
                try {
                    String tweet_str = formatTweetContent(article_headline);
                    // The text is already percent-encoded when it goes into
                    // AppDef.TWITTER_URL_FORMAT, so spaces and Japanese characters survive
                    // Uri.parse.
                    String url = String.format(AppDef.TWITTER_URL_FORMAT, tweet_str);
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                } catch (UnsupportedEncodingException e) {
                    // On an encoding failure nothing is opened, because intent is still null.
                    e.printStackTrace();
                }
                break;

            case FACEBOOK:
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.setPackage(AppDef.FACEBOOK_PACKAGE);
                // Setting the package before the query limits the results to that app.
                // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which
                // are the ones an implicit startActivity could reach.
                List<ResolveInfo> resolves = context.getPackageManager().
                        queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                // An empty list means the app is not installed or exposes no matching send
                // activity.
                if (resolves.size() > 0) {
                    String activityName = null;
                    // Takes the first activity whose package matches. The query was already
                    // limited to that package, so this is normally the first entry.
                    for (ResolveInfo info : resolves) {
                        ActivityInfo activityinfo = info.activityInfo;
                        if (activityinfo.packageName.equals(AppDef.FACEBOOK_PACKAGE)) {
                            activityName = activityinfo.name;
                            break;
                        }
                    }

                    intent.setPackage(AppDef.FACEBOOK_PACKAGE);
                    // An explicit component sends the intent straight to that activity with no
                    // chooser. Only the article URL is passed as EXTRA_TEXT.
                    ComponentName componentName = new ComponentName(AppDef.FACEBOOK_PACKAGE, activityName);
                    intent.setComponent(componentName).putExtra(Intent.EXTRA_TEXT, article_headline.getUrl());
                } else {
                    // Clearing intent keeps the unresolvable ACTION_SEND intent from being started
                    // below.
                    intent = null;
                    shareAppDownload(context, AppDef.FACEBOOK_PACKAGE);
                }
                break;
        }

        if (intent != null) {
            context.startActivity(intent);
        }
    }

    private static void shareAppDownload(Context context, String package_name) {
        // A market details URI names the app by its package id.
        Uri uri = Uri.parse("market://details?id="+package_name);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    /**
     * Builds title, a fixed hashtag and the URL, separated by spaces. When BundleWork.aggregation
     * is exactly "true", a fixed sentence is prepended. The whole string is then URL-encoded as
     * UTF-8.
     */
    private static String formatTweetContent(ArticleHeadline article_headline) throws UnsupportedEncodingException {
        String content_str = "";

        //セレクトの記事かどうかで判定
        if(BundleWork.aggregation.equals("true")) {
            content_str = String.format("%s%s #examplemedia %s", "この記事はExampleMedia(https://media.example)が選択しました。 ", article_headline.getTitle(), article_headline.getUrl());
        }

        else {
            content_str = String.format("%s%s #examplemedia %s", "", article_headline.getTitle(), article_headline.getUrl());
        }
        // URLEncoder uses form encoding, so spaces become '+' rather than %20.
        String result_str = URLEncoder.encode(content_str, "UTF-8");
        return result_str;
    }
}
