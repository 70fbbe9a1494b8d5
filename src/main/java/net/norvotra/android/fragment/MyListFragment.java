/*
 * Shows the user's my list as a list of titles and opens the article of a tapped entry. Each time
 * the view is created, the my-list request is posted. Its answer is parsed into MyListContent
 * entries, and then setListData binds their titles and a click listener to the ListView. A tap
 * copies the entry's id, title and url into shared BundleWork, records the action "myList" and
 * requests the article detail. On success the article is stored and ChargeWork is given the same
 * JSON. Failures of either request are ignored.
 */
package net.norvotra.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.norvotra.android.R;
import net.norvotra.android.analytics.Analytics;
import net.norvotra.android.api.GetArticleDetailApi;
import net.norvotra.android.api.access.JsonAccess;
import net.norvotra.android.api.base.ApiBase;
import net.norvotra.android.dao.ArticleDetailDao;
import net.norvotra.android.entity.ArticleDetail;
import net.norvotra.android.tool.NorvotraApiTool;
import net.norvotra.android.tool.NorvotraProperties;
import net.norvotra.android.work.BundleWork;
import net.norvotra.android.work.ChargeWork;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief マイリスト
 */
public class MyListFragment extends Fragment{

    private ListView lv_myList = null;
    /**
     * Parallel to contentArrayList: title i belongs to entry i, which lets the click position
     * index contentArrayList directly.
     */
    private ArrayList<String> list;
    private ArrayList<MyListContent> contentArrayList = new ArrayList<MyListContent>();
    /**
     * Static, so the URL is built once when the class loads and shared by all instances.
     */
    private static final String getMyListURL = NorvotraProperties.getApi_url() + NorvotraProperties.getApi_version() + NorvotraProperties.getApi_getMyList();
    private NorvotraApiTool api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        list = new ArrayList<String>();
        // Used in the success callback of getPageDetail to store the fetched article.
        api = new NorvotraApiTool(Ex_FragmentManager.get_class());

        Analytics.sendScreenData(getActivity().getApplication(), "マイリスト");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mylist, container, false);

        lv_myList = (ListView) view.findViewById(R.id.lv_myList);

        // The request is posted on every view creation, so the list is reloaded each time the page
        // is shown.
        getMyList();

        return view;
    }

    /**
     * The titles are listed anew; the adapter shows them in contentArrayList order.
     */
    public void setListData() {

        list.clear();
        for (MyListContent elm : contentArrayList) {
            list.add(elm.getTitle());
        }

        // A new adapter is built on every call, so each response replaces what the list showed
        // before.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(Ex_FragmentManager.get_class(), android.R.layout.simple_list_item_1, list);

        lv_myList.setAdapter(adapter);
        lv_myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // These values are written before getPageDetail, whose request reads
                // BundleWork.id.
                BundleWork.id = contentArrayList.get(position).getId();
                BundleWork.title = contentArrayList.get(position).getTitle();
                BundleWork.url = contentArrayList.get(position).getUrl();

                // A url containing "portal.example" is stored as an empty string rather than kept.
                if (BundleWork.url.indexOf("portal.example") >= 0) {
                    BundleWork.url = "";
                }

                BundleWork.action = "myList";

                getPageDetail();
            }
        });

    }

    public void getMyList() {
        // No parameters are added, so the request posts an empty map.
        Map<String, String> map = new HashMap<String, String>();

        JsonAccess getMyListAccess = NorvotraApiTool.getJsonAccessPost(Ex_FragmentManager.get_class(), getMyListURL, map, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                Log.d("norvotra-log5", "myList : " + json.toString());
                try {
                    // A missing "mylists" key or a bad element stops parsing at that point.
                    // Entries already added are kept, and setListData still runs. Each answer
                    // holds the whole list, so it replaces the entries of an earlier one.
                    contentArrayList.clear();
                    JSONArray list = json.getJSONArray("mylists");
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject element = (JSONObject) list.get(i);
                        // Missing fields do not throw here; they are left empty.
                        MyListContent mlc = new MyListContent(element);

                        contentArrayList.add(mlc);
                    }

                } catch (JSONException e) {
                    e.getMessage();
                }

                setListData();

            }
        }, new Response.ErrorListener() {
            // On a failed request the list keeps whatever it showed before, or stays empty on the
            // first load.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        NorvotraApiTool.addRequestToQueue(getMyListAccess);
    }

    public void getPageDetail() {
        GetArticleDetailApi articleDetailAPI = new GetArticleDetailApi(getActivity(), new ApiBase.CallBack<MyListFragment>(this){
            @Override public <PARAM> void success(PARAM jsonObject) throws JSONException {
                api.setJsonAccessSingle((JSONObject) jsonObject, "article", ArticleDetailDao.class, ArticleDetail.class);
                ChargeWork chargeWork = new ChargeWork();
                // ChargeWork gets the whole response, not only the "article" object, and it runs
                // after the article has been stored.
                chargeWork.setCharge((JSONObject) jsonObject);
                chargeWork.checkArticleDetail();
            }
            @Override public void fail(VolleyError error) {}
        }, true);

        // パラメータの設定
        HashMap<String, String> postData = new HashMap<String, String>();
        // The ID comes from the entry tapped in setListData.
        postData.put("ID", BundleWork.id);

        NorvotraApiTool.addRequestToQueue(articleDetailAPI.makeRequestParams(postData));
    }

    /**
     * One my-list entry, read from a single element of the "mylists" array.
     */
    class MyListContent {

        private String date;
        private String id;
        private String title;
        private String url;

        /**
         * A missing key leaves its field empty.
         */
        MyListContent(JSONObject element) {
            this.date = element.optString("created_at");
            this.id = element.optString("post_id");
            this.title = element.optString("post_title");
            this.url = element.optString("url");
        }

        public String getDate() {
            return date;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

    }
}
