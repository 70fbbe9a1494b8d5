/*
 * Shows a pull-to-refresh list of article headlines for one category, the top page or a search.
 * The list is fetched through requests queued on a NorvotraApiTool. Each list response is passed
 * to setArticleDetailList, merged into sortHeadlines by sortArticleListView, and drawn by
 * setArticleListView, with a redraw once every thumbnail has settled. Tapping an own article
 * queues a detail request and then runs the charge check. Tapping any other article opens the
 * aggregation view instead. Static BundleWork fields carry state between instances: the cached
 * list and expanded position per category, the api tool, and the pending action and article id.
 */
package net.norvotra.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.norvotra.android.R;
import net.norvotra.android.adapter.HeadlineAdapter;
import net.norvotra.android.analytics.Analytics;
import net.norvotra.android.api.GetArticleDetailApi;
import net.norvotra.android.api.GetArticleListApi;
import net.norvotra.android.api.base.ApiBase;
import net.norvotra.android.dao.ArticleDetailDao;
import net.norvotra.android.dao.ArticleHeadlineDao;
import net.norvotra.android.entity.ArticleDetail;
import net.norvotra.android.entity.ArticleHeadline;
import net.norvotra.android.tool.NorvotraApiTool;
import net.norvotra.android.tool.NorvotraProperties;
import net.norvotra.android.util.CollectionUtil;
import net.norvotra.android.util.CommentUtil;
import net.norvotra.android.util.DisplayUtil;
import net.norvotra.android.util.MessageUtil;
import net.norvotra.android.work.BundleWork;
import net.norvotra.android.work.ChargeWork;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing OnRefreshListener2 makes the list call onPullUpToRefresh and onPullDownToRefresh on
 * this fragment, since setOnRefreshListener(this) is called in onCreateView.
 */
public class NewsListFragment extends Fragment implements PullToRefreshBase.OnRefreshListener2 {
    /**
     * Static, so it is shared by every instance. The first load and pull-up set it to "under"
     * (keep order, append), pull-down sets it to "over" (put the response at the top).
     * sortArticleListView reads it to choose how to merge.
     */
    public static String order = "";
    private NorvotraApiTool api;
    private PullToRefreshListView headlineList;
    private ProgressDialog waitDialog;
    /**
     * Copied into adapter.hide on each draw, and saved per category in BundleWork when the view is
     * destroyed.
     */
    private int lastExpandedPosition = 0;
    /**
     * Row passed to setSelection on each draw. It is -1 until the scroll listener sees the last
     * row.
     */
    private int lastPosition = -1;
    private String listCategory;
    /**
     * Page requested by the next pull-up. It starts at 1 and is only ever raised, by the scroll
     * listener.
     */
    private int pageNo = 1;
    private CommentUtil commentUtil;
    /**
     * Y of the previous touch event, compared with the next one to tell drag direction.
     */
    private float positionY = 0;
    /**
     * Tap lock: while true, row taps start nothing new.
     */
    private boolean isDuplicateTouch = false;

    private HeadlineAdapter adapter = null;
    /**
     * Rows handed to the adapter. It is set to null in onDestroyView, so any callback that arrives
     * later fails here.
     */
    private List<ArticleHeadline> sortHeadlines = new ArrayList<>();

    private ArticleHeadlineDao articleHeadlineDao;

    /**
     * Count of items in the current response whose thumbnail is settled. It is reset at the start
     * of each sortArticleListView call.
     */
    private int imageCount;

    /**
     * Static flag: true after a draw, false while a pull refresh runs. Only while it is true can a
     * downward drag set InspectionScroll.
     */
    public static boolean onTouchCheck;

    /**
     * Once set, it suppresses further showMenu and removeFooter calls until a move event changes Y
     * by 20 px or less.
     */
    private boolean InspectionScroll = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Detail callback for an article opened from a pending "original" action. Unlike the tap
        // callback in onCreateView, any exception here is only logged.
        GetArticleDetailApi articleDetailAPI = new GetArticleDetailApi(getActivity(), new ApiBase.CallBack<NewsListFragment>(this) {
            @Override
            public <PARAM> void success(PARAM object) throws JSONException {
                JSONObject jsonObject = (JSONObject) object;

                try {
                    // JSONフォーマット変換
                    api.setJsonAccessSingle(jsonObject, "article",
                            ArticleDetailDao.class, ArticleDetail.class);

                    waitDialog.dismiss();

                    // 課金処理
                    ChargeWork chargeWork = new ChargeWork();
                    chargeWork.setCharge(jsonObject);
                    chargeWork.checkArticleDetail();
                    isDuplicateTouch = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void fail(VolleyError error) {
                // The tap lock is not released here, unlike the tap callback's fail.
                checkListEmptyShowMessage();
                waitDialog.dismiss();
            }
        }, true);

        // A pending "original" action with an id opens that own article as soon as the fragment is
        // created. The action is cleared, so this runs only once.
        if(BundleWork.id != null && BundleWork.action.equals("original")) {
            BundleWork.action = "";
            BundleWork.aggregation = "false";
            NorvotraProperties.setTapOriginalArticle(true);
            Map<String, String> postData = new HashMap<>();
            postData.put("ID", BundleWork.id);
            // The detail request carries the article id under the key "ID", the same as a tap in
            // the list.
            api.addRequestToQueue(articleDetailAPI.makeRequestParams(postData));

            // プログレスバー表示
            waitDialog = new ProgressDialog(getActivity());
            waitDialog.setMessage("記事情報取得中");
            waitDialog.setCanceledOnTouchOutside(false);
            waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            waitDialog.show();
        } else if (BundleWork.action.equals("aggregation")){
            BundleWork.aggregation = "true";
            BundleWork.action = "";
            // The pager is still adding this page, so its adapter is swapped once that is done.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    showAggregation();
                }
            });
        }
        // The superclass call comes after the pending action has been handled.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        View view = inflater.inflate(R.layout.fragment_newslist, container, false);

        Bundle args = getArguments();
        if (args != null) {
            // The category drives both the request parameters and the BundleWork cache key.
            listCategory = args.getString("pageCategory");
        }

        // Reuses the api tool saved by onDestroyView, so requests keep going through the same tool
        // when the view is recreated.
        if (BundleWork.api == null) {
            api = new NorvotraApiTool(getActivity());
        } else {
            api = BundleWork.api;
        }

        headlineList = (PullToRefreshListView) view.findViewById(R.id.listView1);
        // BOTH turns on pull-down (reload page 1) and pull-up (next page).
        headlineList.setMode(PullToRefreshBase.Mode.BOTH);
        headlineList.setOnRefreshListener(this);

        // 一覧取得
        GetArticleListApi articleListAPI = new GetArticleListApi(getActivity(), new ApiBase.CallBack<NewsListFragment>(this) {
            // The list callback dismisses the search dialog if one exists, stores the response
            // through setArticleDetailList, and merges it in "under" mode.
            @Override
            public <PARAM> void success(PARAM object) throws JSONException {
                JSONObject jsonObject = (JSONObject) object;

                if (waitDialog != null) {
                    waitDialog.dismiss();
                }

                // The merge looks each ID up in ArticleHeadlineDao.findMapAll, so the response
                // goes to setArticleDetailList with ArticleHeadlineDao first.
                api.setArticleDetailList((JSONObject) object, "list",
                        ArticleHeadlineDao.class, ArticleHeadline.class);
                order = "under";
                sortArticleListView(jsonObject);
            }

            @Override
            public void fail(VolleyError error) {
                if (waitDialog != null) {
                    waitDialog.dismiss();
                }

                checkListEmptyShowMessage();

            }
        }, true);

        // Detail callback for taps. Exceptions are not caught here, and a failure also releases
        // the tap lock.
        GetArticleDetailApi articleDetailAPI = new GetArticleDetailApi(getActivity(), new ApiBase.CallBack<NewsListFragment>(this) {
            @Override
            public <PARAM> void success(PARAM object) throws JSONException {
                JSONObject jsonObject = (JSONObject) object;

                // JSONフォーマット変換
                api.setJsonAccessSingle(jsonObject, "article",
                        ArticleDetailDao.class, ArticleDetail.class);

                waitDialog.dismiss();

                // 課金処理
                ChargeWork chargeWork = new ChargeWork();
                Log.d(NewsListFragment.class.getName(), "chargeWork");
                chargeWork.setCharge(jsonObject);
                Log.d(NewsListFragment.class.getName(), "setCharge");
                chargeWork.checkArticleDetail();
                Log.d(NewsListFragment.class.getName(), "checkArticleDetail");
                isDuplicateTouch = false;
            }

            @Override
            public void fail(VolleyError error) {
                checkListEmptyShowMessage();
                waitDialog.dismiss();
                // Releasing the lock on failure lets the user tap again.
                isDuplicateTouch = false;
            }
        }, true);

        headlineList.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // menu表示でタップしたときreturn
                if (Ex_FragmentManager.getManager().getStaticMenuFragment(getActivity()) != null) {
                    // While the static menu fragment is shown, taps on rows whose top lies in the
                    // lower third are ignored. For example, with a display height of 1800 the
                    // limit is 1800*2/3 = 1200, so a row at y = 1300 does nothing.
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    if (location[1] >= DisplayUtil.getDisplayHeight() * 2 / 3) {
                        return;
                    }
                }

                ArticleHeadline articleHeadline = (ArticleHeadline) adapterView.getItemAtPosition(i);

                // A new CommentUtil is made on every tap and parses the tapped headline.
                commentUtil = new CommentUtil();
                commentUtil.parseComment(articleHeadline);

                // isDuplicateTouch blocks further taps until the detail request answers or
                // showAggregation resets it.
                if (articleHeadline.getAggregation().equals("false")
                        && !isDuplicateTouch) {
                    // 独自記事のタップ
                    // 「GA」記事タップイベントログ記載
                    Analytics.sendEventData(getActivity().getApplication(),
                            "記事タップ", articleHeadline.getTitle(), "独自記事");

                    // The lock is set before the request is queued, so a second tap during the
                    // request is dropped.
                    isDuplicateTouch = true;
                    // These static fields carry the chosen article to code outside this class. The
                    // URL is empty for own articles.
                    BundleWork.id = String.valueOf(articleHeadline.getId());
                    BundleWork.url = "";
                    BundleWork.aggregation = "false";
                    NorvotraProperties.setTapOriginalArticle(true);

                    Map<String, String> postData = new HashMap<>();
                    postData.put("ID", BundleWork.id);
                    api.addRequestToQueue(articleDetailAPI.makeRequestParams(postData));

                    // プログレスバー表示
                    waitDialog = new ProgressDialog(getActivity());
                    waitDialog.setMessage("記事情報取得中");
                    waitDialog.setCanceledOnTouchOutside(false);
                    waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    waitDialog.show();

                } else if (!isDuplicateTouch) {
                    // アグリゲーション記事のタップ
                    // 「GA」記事タップイベントログ記載
                    Analytics.sendEventData(getActivity().getApplication(),
                            "記事タップ", articleHeadline.getTitle(), "アグリゲーション");

                    // For aggregation no request is made. showAggregation swaps the view and
                    // clears the lock at once.
                    isDuplicateTouch = true;
                    BundleWork.id = String.valueOf(articleHeadline.getId());
                    BundleWork.url = articleHeadline.getUrl();
                    BundleWork.aggregation = "true";
                    showAggregation();
                }
            }
        });

        headlineList.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning false leaves the event to the list, so scrolling and row clicks still
                // work.
                newsListScroll(event);
                return false;
            }
        });

        headlineList.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
            private int replaceCount = 0;
            private boolean scrollUp = true;
            private int firstVisibleItem = 0;
            private int scrollState = 0;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int newState) {
                scrollState = newState;
            }

            @Override
            public void onScroll(AbsListView absListView
                    , int _firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Acts only when the last row is visible, i.e. first visible row + visible count =
                // total. An empty list is ignored.
                if (totalItemCount == 0 || totalItemCount != _firstVisibleItem + visibleItemCount) {
                    return;
                }

                // Treats 8 rows as one page. For example, with total = 16, a pageNo of 2 or less
                // becomes 16/8 + 1 = 3. A larger pageNo is left as it is.
                if (pageNo <= totalItemCount / 8) {
                    pageNo = totalItemCount / 8 + 1;
                }
                // The next draw scrolls to seven rows above the end. For example, with total = 24,
                // the selection becomes 17.
                lastPosition = totalItemCount - 7;
            }
        });

        // The cached list is used only when BundleWork has one for this category and slug is set
        // and is not "search".
        if (BundleWork.sortArticleLists.containsKey(listCategory) && BundleWork.slug != null
                && !BundleWork.slug.equals("search")) {
            // キャッシュを使う
            sortHeadlines = BundleWork.getArticleList(listCategory);
            lastExpandedPosition = BundleWork.getParentHide(listCategory);
            // Reads as (list not null and empty) or comeBack. Either case re-requests pageNo, and
            // the response is merged into the cached list in "under" mode. comeBack is cleared so
            // the reload happens once.
            if (sortHeadlines != null && sortHeadlines.size() == 0 || BundleWork.comeBack) {
                BundleWork.comeBack = false;
                Map<String, String> postData = new HashMap<>();
                postData.put("cat", listCategory);
                postData.put("page", String.valueOf(pageNo));
                api.addRequestToQueue(articleListAPI.makeRequestParams(postData));
            } else {
                setArticleListView();
            }

        } else if (!listCategory.equals("top") && !listCategory.equals("search")) {

            Map<String, String> postData = new HashMap<>();
            postData.put("cat", listCategory);
            postData.put("page", String.valueOf(pageNo));
            api.addRequestToQueue(articleListAPI.makeRequestParams(postData));

        } else if (listCategory.equals("search")) {

            // Search sends the term under "s", always for page 1, and shows a spinner that the
            // list callback dismisses.
            Map<String, String> postData = new HashMap<>();
            postData.put("s", BundleWork.search);
            postData.put("page", String.valueOf(1));
            api.addRequestToQueue(articleListAPI.makeRequestParams(postData));

            // プログレスバー表示
            waitDialog = new ProgressDialog(getActivity());
            waitDialog.setMessage("検索中...");
            waitDialog.setCanceledOnTouchOutside(false);
            waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            waitDialog.show();

        } else if (listCategory.equals("top")){

            // The top list is requested with no parameters.
            api.addRequestToQueue(articleListAPI.makeRequest());

        }

        return view;
    }

    /**
     * Wraps each headline in its own one-element list, keeping the order. An input that
     * CollectionUtil.isNotEmpty rejects gives an empty outer list.
     */
    private List<List<ArticleHeadline>> createList(List<ArticleHeadline> lah) {

        List<List<ArticleHeadline>> addList = new ArrayList<>();

        if (CollectionUtil.isNotEmpty(lah)) {

            for (ArticleHeadline ah : lah) {

                ArrayList<ArticleHeadline> temp = new ArrayList<>();
                temp.add(ah);
                addList.add(temp);
            }
        }
        return addList;
    }

    /**
     * 記事をタップしてアグリゲーションが表示されるメソッド
     */
    private void showAggregation() {

        // Releasing the lock after the swap lets the next tap through.
        Ex_FragmentManager.getManager().replaceNewsDetail();
        isDuplicateTouch = false;
    }

    /**
     * Merges one list response into sortHeadlines. IDs already listed are refreshed with their row
     * from ArticleHeadlineDao; new IDs are appended ("under") or inserted near the top ("over").
     * Missing thumbnails are then queued, with a redraw when all have settled. Callers must store
     * the response through setArticleDetailList and set order first.
     */
    private void sortArticleListView(JSONObject jsonObject) throws JSONException {
        imageCount = 0;
        Boolean sortArticleCheck = true;
        boolean add = true;
        // A missing "list" key throws JSONException to the calling callback.
        JSONArray list = jsonObject.getJSONArray("list");
        // An empty response shows the message but goes on. All the loops below then do nothing, so
        // no draw happens.
        if (list.length() == 0) {
            checkListEmptyShowMessage();
        }

        // "over" walks the response backwards, so repeated inserts at the same index leave the
        // response order intact. For example, with an empty list and response [A,B,C], C, B and A
        // are each inserted at 0, giving [A,B,C].
        if (order.equals("over")) {
            JSONArray temp = new JSONArray();
            for (int i = list.length() - 1; i >= 0; i--) {
                temp.put(list.get(i));
            }
            list = temp;
        }
        // Kept final for the image callbacks. It equals the number of response items that each
        // have to be counted.
        final int pageLength = list.length();

        // The field is replaced on every call, and the image callbacks read it when they arrive.
        articleHeadlineDao = new ArticleHeadlineDao(getActivity());
        Map<Integer, ArticleHeadline> articleHeadlineMap = articleHeadlineDao.findMapAll();

        for (int i = 0; i < list.length(); i++) {

            // The ID comes as a string. A non-numeric value throws NumberFormatException out of
            // this method.
            final int jsonId = Integer.parseInt(((JSONObject) list.get(i)).getString("ID"));
            final ArticleHeadline dbArticle = articleHeadlineMap.get(jsonId);
            add = true;
            // While the list is shorter than the page, its last row stands in for later positions.
            int to = Math.min(list.length() - i - 1, sortHeadlines.size() - 1);

            for (int j = 0; j < sortHeadlines.size(); j++) {
                if (sortHeadlines.get(j).getId() == jsonId) {
                    // "under" always refreshes the row in place. For "over", a row that is not at
                    // its target index is swapped there. For example, with [A,B,C,D] and response
                    // [B,A] (walked as A then B): A at 0 has target 1, so it swaps with B, giving
                    // [B,A,C,D]. B is then at its target 0 and is refreshed in place.
                    if (j == to || !order.equals("over")) {
                        sortHeadlines.remove(j);
                        sortHeadlines.add(j, dbArticle);
                        sortArticleCheck = false;
                        add = false;
                        break;
                    } else {
                        ArticleHeadline temp = sortHeadlines.get(to);
                        sortHeadlines.remove(to);
                        sortHeadlines.add(to, dbArticle);
                        sortHeadlines.remove(j);
                        sortHeadlines.add(j, temp);
                        sortArticleCheck = false;
                        add = false;
                        break;
                    }
                }
            }
            if (order.equals("over") && add) {
                // For "over", an ID not yet listed is inserted at size - list.length() (the top
                // while the list is shorter than the page) instead of being appended.
                sortHeadlines.add(Math.max(0, sortHeadlines.size() - list.length()), dbArticle);
            }
            // sortArticleCheck starts true and turns false at the first ID already in the list.
            // After that, unmatched items in this response are no longer appended at the end.
            // For "over" the insert above has placed them already.
            if (sortArticleCheck && !order.equals("over")) {
                sortHeadlines.add(dbArticle);
            }
            // The list is drawn once after the last item, before any thumbnail arrives. It is
            // redrawn when the image counter below reaches the page's item count.
            if (i == list.length() - 1) {
                setArticleListView();
            }

            // A thumbnail is fetched only when the row exists, has no stored image bytes and has a
            // non-empty URL. Any other row counts as settled at once.
            if (dbArticle != null && dbArticle.getThumbnail_img() == null && !dbArticle.getThumbnail().equals("")) {

                // The retry policy allows a 10000 ms timeout, one retry and a backoff multiplier
                // of 1.
                api.addRequestToQueue(api.getByteAccessHeadline(dbArticle.getThumbnail(), new Response.Listener<byte[]>() {

                    @Override
                    public void onResponse(byte[] bytes) {
                        try {
                            if (articleHeadlineDao != null) {
                                // After storing the bytes, the row is reloaded by ID and replaces
                                // every list entry with that ID, so the next draw shows the image.
                                articleHeadlineDao.imageUpdate(dbArticle, bytes);
                                for (int j = 0; j < sortHeadlines.size(); j++) {
                                    if (sortHeadlines.get(j).getId() == jsonId) {
                                        sortHeadlines.remove(j);
                                        sortHeadlines.add(j, articleHeadlineDao.selectById(jsonId));
                                    }
                                }
                            }
                            // imageCount counts items whose thumbnail is settled: present already,
                            // fetched, or failed. The redraw fires when every item of the page is.
                            imageCount++;
                            if (imageCount == pageLength) {
                                setArticleListView();
                                // With 8 or fewer rows, the redraw's selection of lastPosition is
                                // overridden and the list goes back to the top.
                                if (sortHeadlines != null && sortHeadlines.size() <= 8) {
                                    headlineList.getRefreshableView().setSelection(0);
                                }
                            }
                        } catch (Exception e) {
                            // If the exception comes before the increment, this item is not
                            // counted and the page's final redraw does not fire.
                            Toast.makeText(Ex_FragmentManager.get_class(), "画像取得に失敗しました", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A failed fetch is counted too, so the redraw still fires once every item
                        // has settled.
                        imageCount++;
                        if (imageCount == pageLength) setArticleListView();
                    }
                }).setRetryPolicy(new DefaultRetryPolicy(10000, 1, (float)1)));
            } else {
                imageCount++;
            }
        }
        // add is left from the last item walked, which is the response's first. When that item was
        // new in "over" mode, a second pass puts each ID at its index in the original response.
        // For example, [X,Y] with response [N,X] becomes [Y,X], then [N,Y,X], and this pass gives
        // [N,X,Y]. The first loop has already drawn once, so this order appears on the next
        // redraw.
        if (add && order.equals("over")) {
            for (int i = 0; i < list.length(); i++) {
                final int jsonId = Integer.parseInt(((JSONObject) list.get(i)).getString("ID"));
                final ArticleHeadline dbArticle = articleHeadlineMap.get(jsonId);

                for (int j = 0; j < sortHeadlines.size(); j++) {
                    if (sortHeadlines.get(j).getId() == jsonId) {
                        if (j == list.length() - i - 1 || !order.equals("over")) {
                            sortHeadlines.remove(j);
                            sortHeadlines.add(j, dbArticle);
                            break;
                        } else {
                            ArticleHeadline temp = sortHeadlines.get(list.length() - i - 1);
                            sortHeadlines.remove(list.length() - i - 1);
                            sortHeadlines.add(list.length() - i - 1, dbArticle);
                            sortHeadlines.remove(j);
                            sortHeadlines.add(j, temp);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a new adapter over sortHeadlines on each call. It is attached only when there are
     * rows, so an empty result leaves the previous adapter in place.
     */
    private void setArticleListView() {

        try {
            adapter = new HeadlineAdapter(
                    getActivity(),
                    sortHeadlines,
                    listCategory
            );

            if (sortHeadlines.size() > 0) {
                adapter.hide = lastExpandedPosition;
                headlineList.getRefreshableView().setAdapter(adapter);
                headlineList.getRefreshableView().setSelection(lastPosition);
            }


            checkListEmptyShowMessage();

            // 「GA」画面計測イベントログ記載
            Analytics.sendScreenData(getActivity().getApplication(), "トップ画面");
            // Set after each draw, so a downward drag may again latch InspectionScroll.
            onTouchCheck = true;

        } catch (NullPointerException e) {
            // Reached, for example, when a late response arrives after onDestroyView has set
            // headlineList or sortHeadlines to null.
            e.printStackTrace();
        }
    }

    private void checkListEmptyShowMessage() {
        try {
            // The error shows whenever the list view reports no rows. An NPE, as after
            // onDestroyView, is swallowed.
            if (headlineList.getRefreshableView().getCount() == 0) {
                MessageUtil.openError(getActivity(), "記事が見つかりませんでした");
            }
        } catch (NullPointerException e) {

        }
    }

    /**
     * Y grows downward. A move more than 20 px down since the last event calls showMenu, and a
     * move more than 20 px up calls removeFooter. For example, 300 then 330 shows the menu, while
     * 300 then 310 resets InspectionScroll.
     */
    private void newsListScroll(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (positionY < event.getY() - 20 && !InspectionScroll) {

                if (onTouchCheck) {
                    InspectionScroll = true;
                }
                Ex_FragmentManager manager = Ex_FragmentManager.getManager();
                manager.showMenu();

            } else if (positionY > event.getY() + 20 && !InspectionScroll) {
                Ex_FragmentManager manager = Ex_FragmentManager.getManager();
                manager.removeFooter();

            } else {
                InspectionScroll = false;
            }
        }
        // Updated on every event, including ACTION_DOWN, so the first move is compared with the
        // press point.
        positionY = event.getY();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The list, expanded position and api tool are saved for onCreateView to restore. The
        // fields are cleared only after saving.
        BundleWork.putArticleList(listCategory, sortHeadlines);
        BundleWork.putParentHide(listCategory, lastExpandedPosition);
        BundleWork.api = api;
        headlineList = null;
        sortHeadlines = null;
        adapter = null;
        api = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    // 上方向へPullScroll
    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Asks for pageNo, as raised by the scroll listener, and appends in "under" mode.
        // onTouchCheck stays false until the next draw. Both outcomes end the pull indicator.
        onTouchCheck = false;
        GetArticleListApi articleListAPI = new GetArticleListApi(getActivity(), new ApiBase.CallBack<NewsListFragment>(this) {
            @Override
            public <PARAM> void success(PARAM object) throws JSONException {
                JSONObject jsonObject = (JSONObject) object;
                api.setArticleDetailList((JSONObject) object, "list",
                        ArticleHeadlineDao.class, ArticleHeadline.class);
                order = "under";
                sortArticleListView(jsonObject);
                headlineList.onRefreshComplete();
            }

            @Override
            public void fail(VolleyError error) {
                checkListEmptyShowMessage();
                headlineList.onRefreshComplete();
            }
        }, true);

        if (!listCategory.equals("search")) {
            Map<String, String> postData = new HashMap<>();
            postData.put("cat", listCategory);
            postData.put("page", String.valueOf(pageNo));
            api.addRequestToQueue(articleListAPI.makeRequestParams(postData));

        } else {
            Map<String, String> postData = new HashMap<>();
            postData.put("s", BundleWork.search);
            postData.put("page", String.valueOf(pageNo));
            api.addRequestToQueue(articleListAPI.makeRequestParams(postData));
        }
    }

    // 下方向へPullScroll
    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Always asks for page 1 and merges in "over" mode, so new articles go to the top and rows
        // already listed are refreshed in place.
        onTouchCheck = false;
        GetArticleListApi articleListAPI = new GetArticleListApi(getActivity(), new ApiBase.CallBack<NewsListFragment>(this) {
            @Override
            public <PARAM> void success(PARAM object) throws JSONException {
                JSONObject jsonObject = (JSONObject) object;

                api.setArticleDetailList((JSONObject) object, "list",
                        ArticleHeadlineDao.class, ArticleHeadline.class);
                order = "over";
                sortArticleListView(jsonObject);
                headlineList.onRefreshComplete();
            }

            @Override
            public void fail(VolleyError error) {
                checkListEmptyShowMessage();
                headlineList.onRefreshComplete();
            }
        }, true);

        if (!listCategory.equals("search")) {
            Map<String, String> postData = new HashMap<>();
            postData.put("cat", listCategory);
            postData.put("page", String.valueOf(1));
            api.addRequestToQueue(articleListAPI.makeRequestParams(postData));

        } else {
            Map<String, String> postData = new HashMap<>();
            postData.put("s", BundleWork.search);
            postData.put("page", String.valueOf(1));
            api.addRequestToQueue(articleListAPI.makeRequestParams(postData));
        }
    }
}
