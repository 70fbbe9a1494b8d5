/*
 * Shows purchase history as a list of titles and opens the article behind a tapped entry. When the
 * view is created, history pages are requested one at a time with a rising page number. Each
 * response appends entries that have a non-empty title to contentArrayList and requests the next
 * page, until an empty page or a parse error calls setListData. A tap copies the entry's id and
 * title into the static BundleWork fields, and getPageDetail fetches the article by that id, then
 * asks the fragment manager to show the news detail.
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
import net.norvotra.android.util.StringUtil;
import net.norvotra.android.work.BundleWork;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentHistFragment extends Fragment {

    /**
     * Built once when the class is initialised, so every instance uses the property values read at
     * that moment.
     */
    private static final String getPaymentURL = NorvotraProperties.getApi_url() + NorvotraProperties.getApi_version() + NorvotraProperties.getApi_getPaymentHistory();

    private NorvotraApiTool api;

    private ListView lv_history = null;		//購入一覧用リスト

    //購入記事タイトル配列
    private ArrayList<String> list = new ArrayList<String>();

    /**
     * Sent with each history request. It starts at 0, rises after each non-empty page and keeps
     * its value for the life of this fragment instance.
     */
    private int page = 0;

    /**
     * Holds entries in response order, so a row position in lv_history is also an index into this
     * list.
     */
    private ArrayList<PaymentHistoryContent> contentArrayList = new ArrayList<PaymentHistoryContent>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = new NorvotraApiTool(Ex_FragmentManager.get_class());
        //アナリティクスへ画面情報送信
        Analytics.sendScreenData(getActivity().getApplication(), "購入履歴");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_payment_history, container, false);

        //購入一覧用リスト
        lv_history = (ListView)v.findViewById(R.id.lv_history);

        // The ListView gets no adapter until the last page has been handled, so it stays empty
        // while pages are loading.
        getPaymentHistory();

        return v;
    }

    //リストデータセット
    public void setListData() {

        //リスト情報設定
        list.clear();
        // The list is rebuilt from contentArrayList in the same order, which keeps the click
        // lookup by position aligned.
        for(PaymentHistoryContent elm :contentArrayList) {
            list.add(elm.getTitle());
        }

        ArrayAdapter<String> adp = new ArrayAdapter<String>(Ex_FragmentManager.get_class(), android.R.layout.simple_list_item_1, list);
        lv_history.setAdapter(adp);
        lv_history.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // position indexes contentArrayList directly. This holds only because list was
                // filled from it one title per entry.
                BundleWork.id = contentArrayList.get(position).getId();
                BundleWork.title = contentArrayList.get(position).getTitle();
                // These shared fields are set before getPageDetail, which reads BundleWork.id for
                // its request.
                BundleWork.url = "";
                BundleWork.action = "paymentHistory";
                getPageDetail();
            }

        });
    }

    public void getPaymentHistory() {
            getHistoryData();
    }

    //ページ単位で取得し、空のページが返るまで次ページを取得
    public void getHistoryData() {

        Map<String, String> map = new HashMap<String, String>();
        // The page goes as a decimal string: "0" on the first call, then "1", "2" and so on.
        map.put("page", String.valueOf(page));

        JsonAccess jsonAccess = NorvotraApiTool.getJsonAccessPost(
                Ex_FragmentManager.get_class(),
                getPaymentURL,
                map,
                //Response.Listener
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("norvotra-log5", "payment : " + response.toString());
                        JSONArray list = null;
                        try {
                            list = response.getJSONArray("data");
                            for(int i=0;i<list.length();i++) {
                                JSONObject jobj = (JSONObject) list.get(i);
                                PaymentHistoryContent phc = new PaymentHistoryContent(jobj);
                                // Entries whose title is missing or an empty string are dropped
                                // here, so they never reach the list or the click lookup.
                                if (StringUtil.isNotEmpty(phc.getTitle())) {
                                    contentArrayList.add(phc);
                                }
                            }
                            // The stop test uses the raw array length, so a page whose entries
                            // were all dropped for lacking a title still leads to another request.
                            // For example, if pages 0 and 1 hold data and page 2 returns an empty
                            // "data" array, setListData runs on page 2's response and page stays
                            // at 2.
                            if (list.length() > 0) {
                                page++;
                                getPaymentHistory();
                            } else {
                                setListData();
                            }
                        } catch (JSONException e) {
                            // A response without a "data" array, or with a non-object element,
                            // ends the paging here.
                            e.getMessage();
                            // The pages read so far are still listed.
                            setListData();
                        }
                    }
                },
                //Response.ErrorListener
                new Response.ErrorListener() {
                    // On a request error nothing further happens: no further page is requested and
                    // setListData is not called.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );
        NorvotraApiTool.addRequestToQueue(jsonAccess);
    }

    //購入済みの記事を表示
    public void getPageDetail() {

        GetArticleDetailApi api = new GetArticleDetailApi(getActivity(), new ApiBase.CallBack<PaymentHistFragment>(this) {
            @Override
            public <PARAM> void success(PARAM json) throws JSONException {
                JSONObject jsonObj = (JSONObject) json;

                // The response's "article" object is handed to NorvotraApiTool with the DAO and
                // entity classes before the screen switch.
                NorvotraApiTool.setJsonAccessSingle(jsonObj, "article", ArticleDetailDao.class, ArticleDetail.class);

                // These shared fields are set before replaceNewsDetail is called.
                BundleWork.aggregation = "false";
                BundleWork.url = "";
                Ex_FragmentManager.getManager().replaceNewsDetail();
            }

            @Override
            public void fail(VolleyError e) {
            }
        }, true);

        HashMap<String, String> postData = new HashMap<>();
        // The ID comes from the entry tapped in setListData.
        postData.put("ID", BundleWork.id);

        NorvotraApiTool.addRequestToQueue(api.makeRequestParams(postData));
    }

    //PaymentHistoryContent class
    class PaymentHistoryContent {
        private String date;
        private String price;
        private String id;
        private String title;
        private String url;

        /**
         * Keys are read in order, and a missing key throws and stops the remaining assignments.
         * For example, a missing "price" leaves price, id, title and url null, so getHistoryData
         * then drops the entry because its title is empty.
         */
        PaymentHistoryContent(JSONObject jobj) {
            try {
                this.date = jobj.getString("created_at");
                this.price = jobj.getString("price");
                this.id = jobj.getString("post_id");
                this.title = jobj.getString("post_title");
                this.url = jobj.getString("url");
            } catch (JSONException e) {
                e.getMessage();
            }
        }

        public String getDate() {
            return date;
        }

        public String getPrice() {
            return price;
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
