/*
 * Wraps Volley for the app's API. Static factory methods build JsonAccess, StringAccess and
 * ByteAccess requests, addRequestToQueue sends them on one shared queue, and the set methods turn
 * a JSON response into entities saved through DAOs. The queue and context are static fields that
 * each constructor call replaces, so an instance (or init) must exist before addRequestToQueue or
 * any method using the stored context. Conversion works by reflection: getJsonEntity makes a
 * Jsonable from its no-argument constructor, setJsonData fills it from one JSON object, and getDao
 * builds a BaseDao through its Context constructor to save it.
 */
package net.norvotra.android.tool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import net.norvotra.android.api.access.ByteAccess;
import net.norvotra.android.api.access.JsonAccess;
import net.norvotra.android.api.access.StringAccess;
import net.norvotra.android.dao.ArticleHeadlineDao;
import net.norvotra.android.dao.base.BaseDao;
import net.norvotra.android.entity.ArticleHeadline;
import net.norvotra.android.fragment.Ex_FragmentManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ソクラAPIと、リクエストキュー管理は、ここですべて行います。
 * <p>
 * インスタンス生成して使うも構いません。 ただし、有効なContextが必要なことをお忘れなく。
 * </p>
 *
 * アクセス後のデータ変換（JSON→Entity変換）、保存までを一括して行えます。
 *
 */
public final class NorvotraApiTool {

    /**
     * ログにフィルタを効かせるキーワード
     */
    protected static final String TAG = "norvotra-log";

    // インスタンス
    private static NorvotraApiTool instance;

    // リクエストキュー
    private static RequestQueue req_que;

    // Context
    private static Context _context;

    /**
     * リクエストキュー初期化
     *
     * @param context
     *            アプリケーションコンテキスト
     */
    public static void init(Context context) {
        // The instance is kept in a static field, but the rest of the class relies only on the
        // static context and queue the constructor sets.
        instance = new NorvotraApiTool(context);
    }

    /**
     * インスタンス生成 有効なContextを必要とします。 ViewのContextでも破棄された後にアクセスすると例外が起こります
     * >> null pointerが多発するようなら、この Contextを疑ってみましょう。
     */
    public NorvotraApiTool(Context context) {
        // Every construction overwrites the shared context and replaces the shared queue, so
        // earlier requests stay on the old queue while later adds go to the new one;
        // Volley.newRequestQueue starts the queue it returns.
        _context = context;
        // リクエストキューの初期化
        req_que = Volley.newRequestQueue(_context);
    }

    /**
     * リクエストキューに追加します。 req は別途生成したものでも構いません。
     *
     * @param req
     *            追加するリクエスト
     */
    public static void addRequestToQueue(Request<?> req) {
        // req_que is set only in the constructor, so this throws NullPointerException if no
        // instance was ever built.
        req_que.add(req);
    }

    /**
     * リクエストを送信します。
     */
    public static void startQueue() {
        // The queue from Volley.newRequestQueue is already started, so queued requests go out
        // without this call.
        req_que.start();
    }

    /**
     * 新しいリクエストキューを生成して返します。
     *
     * @return リクエストキュー
     */
    public static RequestQueue getRequestQueue() {
        // Returns a separate, newly started queue on each call rather than req_que, so requests on
        // it are outside addRequestToQueue and startQueue.
        return Volley.newRequestQueue(_context);
    }

    /**
     * Veritransトークン取得用GETリクエスト
     * @param url
     * @param listener
     * @param errorListener
     * @return
     */
    public static JsonAccess getJsonAccesVeritransToken(String url, Listener<JSONObject> listener,
                                                        ErrorListener errorListener){
        // A GET request built with the stored context and no parameters.
        JsonAccess ar = new JsonAccess(Request.Method.GET, url, _context, listener, errorListener);
        return ar;
    }


    /**
     * JSONリストのデータを、指定の Entity・Daoに移します。
     *
     * @param res
     *            指定したクラスに変換したいJSONレスポンス
     * @param title
     *            ArticleHeadline などの Stringタイトル
     * @param daoCls 対応するDAOクラス
     * @param entityCls 対応するEntityクラス
     */
    public static void setJsonAccessList(JSONObject res, String title, Class<?> daoCls, Class<?> entityCls) {
        try {
            JSONArray json = res.getJSONArray(title);
            // A single entity is created once and refilled for each element, while a new DAO is
            // built per element, so each save must store the field values at the time of the call.
            // An empty array saves nothing, and a missing title key throws JSONException, which is
            // only printed.
            Jsonable entity = getJsonEntity(entityCls);

            // jsonデータを１件ずつDBに入れる
            for (int i = 0; json.length() > i; i++) {
                JSONObject obj = (JSONObject) json.get(i);
                entity.setJsonData(obj);
                BaseDao<Jsonable> dao = getDao(daoCls);
                dao.save(entity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * ArticleDetail向けに、JSONリストのデータを指定の Entity・Daoに移します。
     * @param res
     * @param title
     * @param daoCls
     * @param entityCls
     */
    public static void setArticleDetailList(JSONObject res, String title, Class<?> daoCls, Class<?> entityCls) {
        // Same steps as setJsonAccessList: one refilled entity, a new DAO per element, and JSON
        // errors only printed.
        try {
            JSONArray json = res.getJSONArray(title);
            Jsonable entity = getJsonEntity(entityCls);

            // jsonデータを１件ずつDBに入れる
            for (int i = 0; json.length() > i; i++) {
                JSONObject obj = (JSONObject) json.get(i);
                entity.setJsonData(obj);
                BaseDao<Jsonable> dao = getDao(daoCls);
                dao.save(entity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 単体のデータを、指定の Entity・Daoに移します。
     *
     * @param res
     *            指定したクラスに変換したいJSONレスポンス
     * @param title
     *            ArticleDetail などの Stringタイトル
     * @param daoCls 対応するDAOクラス
     * @param entityCls 対応するEntityクラス
     */
    public static void setJsonAccessSingle(JSONObject res, String title, Class<?> daoCls, Class<?> entityCls) {
        try {
            // A missing title key throws before any entity is created, so nothing is saved and the
            // exception is only printed.
            JSONObject json = res.getJSONObject(title);
            Jsonable entity = getJsonEntity(entityCls);
            entity.setJsonData(json);

            BaseDao<Jsonable> dao = getDao(daoCls);
            dao.save(entity);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * JSONリクエスト受信用クラス
     * @param context 呼び出し元コンテキスト
     * @param url URL
     * @param listener 成功時受信ロジック
     * @param errorListener エラー受信ロジック
     * @return JSONアクセス用クラス
     */
    public static JsonAccess getJsonAccess(Context context, String url, Listener<JSONObject> listener, ErrorListener errorListener) {
        // Uses the caller's context instead of the stored one.
        JsonAccess ar = new JsonAccess(Request.Method.GET, url, context, listener, errorListener);
        return ar;
    }

    /**
     * JSONリクエスト送信クラス（パラメータつき）
     * POST
     * @param context 呼び出し先
     * @param url URL
     * @param params パラメータ
     * @param listener 成功時コールバック
     * @param errorListener エラーコールバック
     * @return JSONアクセスクラス
     */
    public static JsonAccess getJsonAccessPost(Context context, String url, Map<String, String> params,
                                               Listener<JSONObject> listener, ErrorListener errorListener) {
        // The params map is attached with setParams before the request is returned, so the caller
        // only needs to queue it.
        JsonAccess ar = new JsonAccess(Request.Method.POST, url, context, listener, errorListener);
        ar.setParams(params);
        return ar;

    }

    /**
     * JSONリクエスト送信クラス（パラメータなし）
     *
     * POST
     * @param url URL
     * @param listener 成功時コールバック
     * @param errorListener エラーコールバック
     * @return JSONアクセスクラス
     */
    public static JsonAccess getJsonAccessPost(String url,
                                               Listener<JSONObject> listener, ErrorListener errorListener) {
        // Uses the stored context and sets no parameters; StaticMenuFragment, for one, puts its
        // data in the query string.
        JsonAccess ar = new JsonAccess(Request.Method.POST, url, _context, listener, errorListener);
        return ar;

    }

    /**
     * String型の取得リクエスト
     * デフォルト汎用
     * @param context 呼び出し先
     * @param url URL
     * @param listener 成功時コールバック
     * @param errorListener エラーコールバック
     * @return String型リクエスト
     */
    public static StringAccess getStringAccess(Context context, String url,
                                               Listener<String> listener, ErrorListener errorListener) {
        // A GET string request built with the caller's context.
        StringAccess sa = new StringAccess(Request.Method.GET, url, context, listener, errorListener);
        return sa;
    }
    /**
     * JSONリクエスト（POST）
     *
     * <p>
     * 成功時はレスポンスの指定キーの値をログに出力します。
     * </p>
     *
     * @param url
     *            url
     * @param param
     *            ログに出力するレスポンスのキー
     * @param params
     *            パラメータ
     * @return JSONアクセスクラス
     */
    public static JsonAccess getJsonAccessPost(String url, final String param, Map<String, String> params) {
        // The built-in listeners only log and save nothing. On success they log the string under
        // key param, so param "status" logs that field's value; a missing key is printed as
        // JSONException. On failure they log the error's toString.
        JsonAccess ar = new JsonAccess(Request.Method.POST, url, _context, new Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject res) {
                try {
                    String status = res.getString(param);

                    Log.d(NorvotraApiTool.TAG, status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                Log.d(NorvotraApiTool.TAG, err.toString());
            }
        });
        // リクエスト送信時にパラメータをセット
        ar.setParams(params);

        return ar;

    }


    /**
     * JSONリクエスト（POST）
     *
     * @param url
     *            url
     * @param params
     *            パラメータ
     * @param listener 成功時コールバック
     * @param errorListener エラーコールバック
     * @return JSONアクセスクラス
     */
    public static JsonAccess getJsonAccessPost(String url, final String param, Map<String, String> params,
                                               Listener<JSONObject> listener, ErrorListener errorListener) {
        // Same as the logging overload, but with caller-supplied listeners; params are attached
        // the same way.
        JsonAccess ar = new JsonAccess(Request.Method.POST, url, _context, listener, errorListener);
        // リクエスト送信時にパラメータをセット
        ar.setParams(params);

        return ar;
    }

    /**
     * staticをjsonデータとして取得します。
     *
     * @param url
     *            url
     * @param daoCls 対応するDAOクラス
     * @param entityCls 対応するEntityクラス
     * @return JSONリクエスト
     */
    public static JsonAccess getJsonAccessStatic(String url, final Class<?> daoCls, final Class<?> entityCls) {

        // Records are saved only when Volley delivers the response, one per key named by the
        // entity's getStaticList.
        JsonAccess ar = new JsonAccess(Request.Method.GET, url, _context, new Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // JSONデータを生成
                    // 保存するデータ量を指定
                    Jsonable entity = getJsonEntity(entityCls);

                    // getStaticList names the top-level keys to read, so two keys read two objects
                    // and save two records through the same refilled entity. A missing key throws
                    // JSONException and stops the loop, and keys saved before it stay saved.
                    List<String> staticList = entity.getStaticList();

                    for (int i = 0; staticList.size() > i; i++) {
                        JSONObject staticJson = response.getJSONObject(staticList.get(i));
                        entity.setJsonData(staticJson);
                        BaseDao<Jsonable> dao = getDao(daoCls);
                        dao.save(entity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // String.valueOf turns a null message into the text "null" before logging.
                Log.d(TAG, String.valueOf(error.getMessage()));
            }
        });

        return ar;
    }

    /**
     * 取得済みのstaticなJSONデータを、指定の Entity・Daoに移します。
     *
     * @param daoCls 対応するDAOクラス
     * @param entityCls 対応するEntityクラス
     */
    public static void setJsonAccessStatic(JSONObject response, final Class<?> daoCls, final Class<?> entityCls) {
        // The same per-key loop as getJsonAccessStatic's listener, for a response already in hand,
        // run on the caller's thread.
        try {
            // JSONデータを生成
            // 保存するデータ量を指定
            Jsonable entity = getJsonEntity(entityCls);

            List<String> staticList = entity.getStaticList();

            for (int i = 0; staticList.size() > i; i++) {
                JSONObject staticJson = response.getJSONObject(staticList.get(i));
                entity.setJsonData(staticJson);
                BaseDao<Jsonable> dao = getDao(daoCls);
                dao.save(entity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * （ArticleHeadline）画像リクエスト
     *
     * @param url
     * @return 画像取得アクセスクラス
     */
    public static ByteAccess getByteAccessHeadline(String url, Listener<byte[]> res, ErrorListener err) {
        // No context is used here; the caller supplies both listeners.
        ByteAccess br = new ByteAccess(Request.Method.GET, url, res, err);

        return br;
    }
    /**
     * ヘッドライン記事画像取得。
     * @param url 画像のURL
     * @param id 記事ID
     * @return ByteAccess
     */
    public static ByteAccess getByteAccessHeadline(String url, final int id) {
        ByteAccess br = new ByteAccess(Request.Method.GET, url, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] bytes) {
                // On success, the headline for this article ID is looked up and its image updated
                // with the received bytes; the DAO takes its context from
                // Ex_FragmentManager.get_class(), not the stored one.
                ArticleHeadlineDao dao = new ArticleHeadlineDao(Ex_FragmentManager.get_class());
                ArticleHeadline headline = dao.selectListByArticleId(id);
                dao.imageUpdate(headline, bytes);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d(TAG, String.valueOf(volleyError.getMessage()));
            }
        });
        return br;
    }

    /**
     * @return ベースとなるURL
     */
    public static String getBaseUrl() {
        // Joins the API URL and version with nothing added between them, so any separator must
        // already be in those values.
        return NorvotraProperties.getApi_url() + NorvotraProperties.getApi_version();
    }

    /**
     * Entityクラスのインスタンスを生成します。
     *
     * @param entityCls Entityクラス
     * @return Entity Jsonableを実装したクラスのインスタンス
     */
    @SuppressLint("NewApi")
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Jsonable getJsonEntity(Class entityCls) {
        Jsonable entity = null;
        try {
            // newInstance needs an accessible no-argument constructor; on failure the message is
            // logged and null is returned.
            entity = (Jsonable) entityCls.newInstance();
        } catch (InstantiationException | IllegalAccessException e1) {
            Log.d(TAG, e1.getMessage());
        }
        return entity;
    }

    /**
     * Daoクラスのインスタンスを生成します。
     *
     * @param daoCls Daoクラス
     * @return Dao BaseDaoを実装したクラスのインスタンス
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static BaseDao<Jsonable> getDao(Class daoCls) {

        Constructor<?> c;
        BaseDao<Jsonable> dao = null;
        try {
            // Daoのコンストラクタにcontextがあるので、これを呼び出して生成
            c = daoCls.getConstructor(Context.class);
            // The DAO is built with the static context, which follows whichever NorvotraApiTool
            // was constructed last; any reflection failure is logged and null is returned.
            dao = (BaseDao<Jsonable>) c.newInstance(_context);

        } catch (NoSuchMethodException | InstantiationException
                | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            Log.d(TAG, e.getMessage());
        }

        return dao;
    }
}
