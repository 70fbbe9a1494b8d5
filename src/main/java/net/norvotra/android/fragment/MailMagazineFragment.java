/*
 * Opens the mail magazine page by looking up the static page whose label matches "メルマガ" and
 * requesting that page's article detail as soon as the view is built. The page ID goes into the
 * shared BundleWork before the request is queued. On success the "article" object is stored
 * through NorvotraApiTool and the manager switches to the news detail screen. A failed request
 * does nothing, so the inflated layout stays as it is.
 */
package net.norvotra.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;

import java.util.HashMap;

import net.norvotra.android.R;
import net.norvotra.android.api.GetArticleDetailApi;
import net.norvotra.android.api.base.ApiBase;
import net.norvotra.android.dao.ArticleDetailDao;
import net.norvotra.android.entity.ArticleDetail;
import net.norvotra.android.tool.NorvotraApiTool;
import net.norvotra.android.tool.NorvotraProperties;
import net.norvotra.android.work.BundleWork;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * メルマガ閲覧ページ
 */
public class MailMagazineFragment extends Fragment {

    private NorvotraApiTool api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, which runs before onCreateView, so the success callback below always
        // finds the tool in place.
        api = new NorvotraApiTool(Ex_FragmentManager.get_class());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mail_magazine, container, false);

        // IDとURLの設定
        BundleWork.id = String.valueOf(MenuFragment.getIDFromWord("メルマガ"));
        // BundleWork is shared static state, so both fields are overwritten here rather than
        // keeping values left by an earlier screen.
        BundleWork.url = "";

        // メルマガ詳細の設定
        GetArticleDetailApi articleDetailAPI = new GetArticleDetailApi(getActivity(), new ApiBase.CallBack<MailMagazineFragment>(this){
            @Override public <PARAM> void success(PARAM jsonObject) throws JSONException {
                api.setJsonAccessSingle((JSONObject) jsonObject, "article", ArticleDetailDao.class, ArticleDetail.class);
                Ex_FragmentManager.getManager().replaceNewsDetail();
            }
            // Errors are ignored: no message is shown and the screen does not change.
            @Override public void fail(VolleyError error) {}
        }, true);

        // 元記事タップのフラグをセット
        NorvotraProperties.setTapOriginalArticle(true);

        // パラメータの設定
        HashMap<String, String> postData = new HashMap<String, String>();
        // When no static page label matched, getIDFromWord returned -1, so the string "-1" is sent
        // as the ID.
        postData.put("ID", BundleWork.id);

        // メルマガ詳細リクエストの実行
        NorvotraApiTool.addRequestToQueue(articleDetailAPI.makeRequestParams(postData));

        return view;
    }
}
