/*
 * Shows a purchase prompt for a paid article and runs the single-article card payment from it.
 * showDialog opens the outer dialog, whose purchase button posts a prepare-purchase request;
 * onResponse either opens a returned article directly or, given a client key and saved cards,
 * opens CardDialogFragment. The card dialog either charges a saved card by its index or first gets
 * a card token from Veritrans with the typed card details and then posts the purchase with that
 * token. One ProgressDialog, created in preparePurchaseItem, is handed to the card dialog, and the
 * completion and error paths dismiss it. Both fragments read and write request state in
 * BundleWork's static fields (id, url, price).
 */
package net.norvotra.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.norvotra.android.R;
import net.norvotra.android.dao.ArticleDetailDao;
import net.norvotra.android.entity.ArticleDetail;
import net.norvotra.android.tool.NorvotraApiTool;
import net.norvotra.android.tool.NorvotraProperties;
import net.norvotra.android.util.DisplayUtil;
import net.norvotra.android.util.FontUtil;
import net.norvotra.android.util.MessageUtil;
import net.norvotra.android.util.StringUtil;
import net.norvotra.android.work.BundleWork;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint's ValidFragment check is silenced because the fragment takes its article and manager
 * through a non-public constructor rather than arguments.
 */
@SuppressLint("ValidFragment")
public class PurchaseItemDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener, Response.Listener<JSONObject>, Response.ErrorListener {
    
    /**
     * Used as the fragment tag when either dialog is shown, and as the log tag.
     */
    protected static final String TAG = "norvotra-log";
    /**
     * Passed to setTargetFragment with a null target by both dialogs.
     */
    public static final int REQUEST_CODE = 2;
    
    /**
     * Set in onAttach; used for error dialogs and the wait dialog, and handed on to the card
     * dialog.
     */
    private Activity _activity = null;
    
    /**
     * Filled from data.client_key in the prepare-purchase response and passed to the card dialog
     * for the token request.
     */
    private String client_key = null;
    /**
     * Ends in "?" because veritransAccess appends the card fields directly as query parameters.
     */
    private static final String veritransTokenURL = "https://air.veritrans.co.jp/vtdirect/v1/tokens?";
    
    /**
     * setStaticPageData appends "?ID=" plus the page id to this.
     */
    private String articleDetailUrl = NorvotraProperties.getApi_url() + NorvotraProperties.getApi_version() + NorvotraProperties.getApi_articleDetail();
    /**
     * Endpoints for the two purchase steps: preparing (posts ID) and purchasing (posts token or
     * index).
     */
    private static final String preparePurchaseItemUrl = NorvotraProperties.getApi_url() + NorvotraProperties.getApi_version() + NorvotraProperties.getApi_preparepurchase();
    private static final String purchaseItemUrl = NorvotraProperties.getApi_url() + NorvotraProperties.getApi_version() + NorvotraProperties.getApi_purchase();
    
    /**
     * Created in onCreateDialog; the click handlers and preparePurchaseItem depend on that having
     * run first.
     */
    NorvotraApiTool api;
    /**
     * "-1" hides the single-article option; any other value offers both purchase and membership.
     */
    private String itemNo = null;
    
    /**
     * Stays null until the purchase button is pressed, which is why the back key and error paths
     * check it.
     */
    private ProgressDialog waitDialog;
    /**
     * Kept only so the card dialog can show itself on the same manager.
     */
    private FragmentManager fragmentManager;
    
    /**
     * Used by showDialog; holds the state a re-created instance would lack.
     */
    PurchaseItemDialogFragment(String itemNo, FragmentManager fragmentManager) {
        this.itemNo = itemNo;
        this.fragmentManager = fragmentManager;
    }
    
    /**
     * The system re-creates a shown dialog with this (rotation, a restored process). The article
     * and manager it was opened with are gone, so onCreate closes it again.
     */
    public PurchaseItemDialogFragment() {
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null state means the system rebuilt the fragment; setShowsDialog(false) stops the
        // base class from building a dialog without its data, and dismiss removes the fragment.
        if (savedInstanceState != null) {
            setShowsDialog(false);
            dismiss();
        }
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored before onCreateDialog runs, so the listeners below can use it.
        _activity = activity;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        api = new NorvotraApiTool(getActivity());
        
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View notFreeLayout = inflater.inflate(R.layout.purchase_dialog, (ViewGroup)getActivity().findViewById(R.id.notFreeDialog));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(notFreeLayout);
        
        final Button cancel = (Button)notFreeLayout.findViewById(R.id.cancel);
        final Button purchase = (Button)notFreeLayout.findViewById(R.id.puchase);
        final TextView tv = (TextView)notFreeLayout.findViewById(R.id.planePurchase);
        final Button register = (Button)notFreeLayout.findViewById(R.id.registerPaidMember);
        
        TextView privacyPolicyTv = (TextView)notFreeLayout.findViewById(R.id.privacyLink);
        privacyPolicyTv.setText("プライバシーポリシー");
        FontUtil.setGothicFont2TextView(privacyPolicyTv);
        // Text size is worked out from the label text itself by DisplayUtil.
        privacyPolicyTv.setTextSize(DisplayUtil.getStaticMenuTextSize(privacyPolicyTv.getText().toString()));
        privacyPolicyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("norvotra-log", "privacy");
                // The looked-up page id goes through setStaticPageData; its response lands in
                // onResponse, which opens the page when the reply holds an "article".
                setStaticPageData(MenuFragment.getIDFromWord("プライバシー"));
                getDialog().dismiss();
            }
        });
        
        cancel.setText("キャンセル");
        register.setText("月額会員登録はこちらから");
        
        // "-1" means only the paid membership is offered, not a single-article purchase
        if ("-1".equals(itemNo)) {
            purchase.setVisibility(View.GONE);
            tv.setText("有料会員登録 税込月額540円により、制限なく記事を読むことが出来ます。\n 以下から進んでください。");
        } else {
            // The per-article price comes from BundleWork.price, set elsewhere before this dialog
            // opens.
            tv.setText("この記事は有料です。\n 税込1本" + BundleWork.price + "円でこの記事を購入すること出来ます。\n また、有料会員登録 税込月額540円により、制限なく記事を読むことが出来ます。\n 以下から進んでください。");
            purchase.setText("記事一本購入はこちらから");
            purchase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The request is queued before the dialog closes; this fragment is the
                    // listener, so the responses still arrive here afterwards.
                    preparePurchaseItem();
                    getDialog().dismiss();
                }
            });
        }
        
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts membership registration for the current article id held in BundleWork.
                RegisterPaidMemberDialogFragment.registerEntry(String.valueOf(BundleWork.id), _activity);
                getDialog().dismiss();
            }
        });
        
        // Lets onKey eat the search key and close the wait dialog on back.
        builder.setOnKeyListener(this);
        
        Dialog dialog = builder.create();
        // Only the buttons or the back key close the prompt.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
    
    /**
     * Clears BundleWork.url, marks aggregation "false" and posts an article-detail request for the
     * given id; onResponse handles the reply like a prepare-purchase reply that returned an
     * article.
     */
    public void setStaticPageData(int id) {
        BundleWork.url = "";
        BundleWork.aggregation = "false";
        api.addRequestToQueue(api.getJsonAccessPost(articleDetailUrl + "?ID=" + id, this, this));
        Log.d("norvotra-log", String.valueOf(id));
    }
    
    /**
     * Records the id as a string in BundleWork and clears url before Ex_FragmentManager swaps in
     * the news detail view.
     */
    public void replacePage(int id) {
        BundleWork.id = String.valueOf(id);
        BundleWork.url = "";
        Ex_FragmentManager.getManager().replaceNewsDetail();
    }
    
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
        // Search is consumed by returning true; back closes any wait dialog but returns false, so
        // the dialog still handles back itself.
        switch (keyCode) {
        case KeyEvent.KEYCODE_SEARCH:
            return true;
        case KeyEvent.KEYCODE_BACK:
            if (waitDialog != null) {
                waitDialog.dismiss();
            }
            break;
        default:
            break;
        }
        return false;
    }
    
    @Override
    public void onResponse(JSONObject jsonObject) {
        try {
            String status = jsonObject.getString("status");
            String code = jsonObject.getString("code");
            boolean flg = false;
            Log.d("norvotra-log", "PreparePurchaseItem");
            Log.d("norvotra-log", jsonObject.toString());
            // Both status "200" and code "0" are needed; anything else falls through to the error
            // below with flg still false.
            if (status.equals("200") && code.equals("0")) {
                if (!jsonObject.isNull("article")) {
                    String id = jsonObject.getJSONObject("article").getString("ID");
                    api.setJsonAccessSingle(jsonObject, "article", ArticleDetailDao.class, ArticleDetail.class);
                    replacePage(Integer.valueOf(id));
                    flg = true;
                }else {
                    JSONObject data = jsonObject.getJSONObject("data");
                    client_key = data.getString("client_key");
                    JSONArray cards = data.getJSONArray("cards");
                    Log.d("norvotra-log", cards.toString());
                    Log.d("norvotra-log", client_key);
                    if (client_key != null) {
                        // The card dialog shows itself in its constructor, so the instance is not
                        // kept here; it takes over the same wait dialog.
                        new CardDialogFragment(fragmentManager, cards, BundleWork.id, _activity, waitDialog, client_key);
                        flg = true;
                    }
                }
            }
            // Reached when the status or code was wrong, or no client key was found.
            if (!flg) {
                MessageUtil.openError(_activity, "client_keyの取得ができませんでした。");
                if (waitDialog != null) {
                    waitDialog.dismiss();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onErrorResponse(VolleyError error) {
        String message = "";
        if (error != null) {
            if (error.networkResponse == null) {
                message = "ネットワークに接続されていません。";
            } else {
                switch (error.networkResponse.statusCode) {
                case 400:
                    message = "ログインしてください。";
                    break;
                case 500:
                    message = "サーバーエラーのため処理出来ませんでした。\nしばらく時間をおいてお試し下さい。";
                    break;
                case 503:
                    message = "一時的にサービスが利用できません。";
                    break;
                default:
                    message = "ネットワークに接続されていません。";
                    break;
                }
            }
        }
        MessageUtil.openError(_activity, message);
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }
    
    /**
     * Posts the current article id with a 30 s timeout and zero retries, so one attempt only. The
     * wait dialog is set up after queueing; Volley delivers responses on the main thread, so no
     * reply can run before this method returns and the field is set.
     */
    private void preparePurchaseItem() {
        String url = preparePurchaseItemUrl;
        Map<String, String> map = new HashMap<String, String>();
        map.put("ID", BundleWork.id);
        api.addRequestToQueue(api.getJsonAccessPost(url, "", map, this, this)
                .setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)));
        
        waitDialog = new ProgressDialog(_activity);
        waitDialog.setMessage("購入処理中...");
        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        waitDialog.show();
    }
    /**
     * The only path that passes an item number and manager in.
     */
    public static void showDialog(FragmentManager manager, String itemNo) {
        PurchaseItemDialogFragment dialog = new PurchaseItemDialogFragment(itemNo, manager);
        dialog.setTargetFragment(null, REQUEST_CODE);
        dialog.show(manager, TAG);
    }
    
    /**
     * Asks for card details or a saved card and completes the purchase; selStat decides how each
     * reply is read.
     */
    @SuppressLint("ValidFragment")
    public static class CardDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener, Response.Listener<JSONObject>, Response.ErrorListener {
        
        private EditText edit_number = null;
        private EditText edit_year = null;
        private EditText edit_month = null;
        private EditText edit_cvv = null;
        /**
         * Saved cards from the prepare reply; each entry carries "index", "last4" and "brand".
         */
        private JSONArray jsonArray;
        
        // Which request the next response belongs to: the Veritrans token or the purchase
        private static final int veritrans = 1;
        private static final int purchase = 2;
        /**
         * Starts as the token step; the click handlers and replies switch it between the two
         * values.
         */
        private int selStat = veritrans;
        
        private NorvotraApiTool api;
        
        private Activity _activity = null;
        private ProgressDialog waitDialog;
        
        private String client_key = null;
        private String itemNo = null;
        
        /**
         * show is called before the remaining fields are assigned; this works because show only
         * commits a transaction, and onCreateDialog reads the fields once it runs later.
         */
        public CardDialogFragment(FragmentManager manager, JSONArray jsonArray, String itemNo, Activity activity, ProgressDialog waitDialog, String client_key) {
            this.jsonArray = jsonArray;
            setTargetFragment(null, REQUEST_CODE);
            show(manager, TAG);
            this.itemNo = itemNo;
            _activity = activity;
            this.waitDialog = waitDialog;
            this.client_key = client_key;
        }
        
        /**
         * The system re-creates a shown dialog with this (rotation, a restored process). Its cards,
         * keys and wait dialog are gone, so onCreate closes it again.
         */
        public CardDialogFragment() {
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Same re-creation guard as the outer dialog: without the constructor data the dialog
            // cannot be built.
            if (savedInstanceState != null) {
                setShowsDialog(false);
                dismiss();
            }
        }
        
        @Override
        public void onErrorResponse(VolleyError error) {
            String message = "";
            if (error != null) {
                if (error.networkResponse == null) {
                    message = "ネットワークに接続されていません。";
                } else {
                    switch (error.networkResponse.statusCode) {
                    case 400:
                        if (selStat == veritrans) {
                            message = "不正なアクセスです。";
                        } else {
                            message = "ログインして下さい。";
                        }
                        break;
                    case 500:
                        message = "サーバーエラーのため処理出来ませんでした。\nしばらく時間をおいてお試し下さい。";
                        break;
                    case 503:
                        message = "一時的にサービスが利用できません。";
                        break;
                    default:
                        message = "ネットワークに接続されていません。";
                        break;
                    }
                }
            }
            MessageUtil.openError(_activity, message);
            waitDialog.dismiss();
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Uses the activity from the constructor, since getActivity may differ for a shown
            // dialog.
            api = new NorvotraApiTool(_activity);
            
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View cardRegister = inflater.inflate(R.layout.card_dialog, (ViewGroup) getActivity().findViewById(R.id.cardInfoDialog));
            AlertDialog.Builder cardDialog = new AlertDialog.Builder(_activity);
            cardDialog.setView(cardRegister);
            
            edit_number = (EditText) cardRegister.findViewById(R.id.cardNumberEditText);
            edit_year = (EditText) cardRegister.findViewById(R.id.cardExpYearEditText);
            edit_month = (EditText) cardRegister.findViewById(R.id.cardExpMonthEditText);
            edit_cvv = (EditText) cardRegister.findViewById(R.id.cardCvvEditText);
            ScrollView scrollCardInfo = (ScrollView) cardRegister.findViewById(R.id.cardInfoScrollView);
            
            edit_number.setTextColor(Color.BLACK);
            edit_year.setTextColor(Color.BLACK);
            edit_month.setTextColor(Color.BLACK);
            edit_cvv.setTextColor(Color.BLACK);
            
            Button lastPurchase = (Button) cardRegister.findViewById(R.id.purchase);
            lastPurchase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String number = edit_number.getText().toString();
                    String year = edit_year.getText().toString();
                    String month = edit_month.getText().toString();
                    String cvv = edit_cvv.getText().toString();
                    // Fields are checked in order: number, then both expiry parts, then CVV; only
                    // emptiness after trim is tested, and the first failure keeps the dialog open
                    // with a message.
                    if (StringUtil.isEmpty(number.trim())) {
                        MessageUtil.openError(getActivity(), "カード番号を入力してください。");
                    } else if (StringUtil.isEmpty(year.trim()) || StringUtil.isEmpty(month.trim())) {
                        MessageUtil.openError(getActivity(), "有効期限を入力してください。");
                    } else if (StringUtil.isEmpty(cvv.trim())) {
                        MessageUtil.openError(getActivity(), "セキュリティ番号を入力してください。");
                    } else {
                        // The request is queued before selStat is set; both run on the main
                        // thread, so the reply cannot come in between.
                        veritransAccess(number, month, year, cvv, client_key);
                        selStat = veritrans;
                        getDialog().dismiss();
                    }
                }
            });
            
            Button lastCancel = (Button) cardRegister.findViewById(R.id.cancel);
            lastCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Also closes the spinner the outer dialog left showing, since no purchase
                    // follows.
                    waitDialog.dismiss();
                    getDialog().dismiss();
                }
            });
            
            cardDialog.setOnKeyListener(this);
            LinearLayout linearLayout = new LinearLayout(_activity);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            // Builds one clickable row per saved card. Example: index "0", last4 "4242", brand
            // "VISA" gives "1 : 4242（VISA）" with view id 0.
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject temp = jsonArray.getJSONObject(i);
                    int index = Integer.parseInt(temp.getString("index"));
                    String out = String.valueOf(index + 1) + " : " + temp.getString("last4") + "（" + temp.getString("brand") + "）";
                    TextView tv = new TextView(_activity);
                    tv.setTextColor(Color.BLACK);
                    tv.setTextSize(25);
                    tv.setText(out);
                    tv.setId(index);
                    // Tapping a row charges that saved card by posting its index, skipping the
                    // token step.
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int id = v.getId();
                            Log.d("norvotra-log", "index : " + String.valueOf(id));
                            v.setBackgroundColor(Color.CYAN);
                            purchaseItem("index", String.valueOf(id));
                            selStat = purchase;
                            getDialog().dismiss();
                        }
                    });
                    // Inserting at position index expects the entries to come as 0, 1, 2… in
                    // order; a gap would exceed the current child count.
                    linearLayout.addView(tv, index);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            scrollCardInfo.addView(linearLayout);
            
            Dialog dialog = cardDialog.create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
        
        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                switch (selStat) {
                case veritrans:
                    String status = jsonObject.getString("status");
                    String code = jsonObject.getString("code");
                    boolean flg = false;
                    Log.d("norvotra-log", "VeritransToken");
                    Log.d("norvotra-log", jsonObject.toString());
                    Log.d("norvotra-log", status);
                    Log.d("norvotra-log", code);
                    // A token counts as issued only with status "success" and code "Q000".
                    if (status.equals("success") && code.equals("Q000")) {
                        String token_id = jsonObject.getJSONObject("data").getString("token_id");
                        // The token is posted at once, and selStat moves to purchase so the next
                        // reply is read as the purchase result.
                        purchaseItem("token", token_id);
                        flg = true;
                        selStat = purchase;
                    }
                    // The service's own "message" is shown as the reason, and the flow returns to
                    // the token step.
                    if (!flg) {
                        String error = jsonObject.getString("message");
                        String message = "tokenの取得ができませんでした。\n 理由 : " + error;
                        MessageUtil.openError(_activity, message);
                        waitDialog.dismiss();
                        selStat = veritrans;
                    }
                    break;
                
                case purchase:
                    // "1" means bought: a toast is shown and the news detail view is reloaded; any
                    // other value shows the returned message.
                    String purchaseItemRes = jsonObject.getString("result");
                    if (purchaseItemRes != null) {
                        Log.d("norvotra-log", "PurchaseItem");
                        Log.d("norvotra-log", jsonObject.toString());
                        Log.d("norvotra-log", purchaseItemRes);
                        if (purchaseItemRes.equals("1")) {
                            Toast.makeText(_activity, R.string.INFOMSG_COMPLETE_PURCHASE_ITEM, Toast.LENGTH_SHORT).show();
                            Ex_FragmentManager.getManager().replaceNewsDetail();
                        } else {
                            String error = jsonObject.getString("message");
                            String message = "購入できませんでした。\n 理由 : " + error;
                            MessageUtil.openError(_activity, message);
                        }
                    }
                    // After either outcome the state returns to the token step and the spinner
                    // closes.
                    selStat = veritrans;
                    waitDialog.dismiss();
                    break;
                default:
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
        }
        
        /**
         * Sends the card fields as a GET query with the client key; each value is URL-encoded so
         * spaces or "&" cannot split parameters, e.g. "4111 1111" becomes "4111+1111". Same
         * single-attempt 30 s policy as the other requests.
         */
        private void veritransAccess(String number, String month, String year, String cvv, String client_key) {
            String url = veritransTokenURL + "card_number=" + encodeQueryValue(number) + "&card_exp_month=" + encodeQueryValue(month)
                    + "&card_exp_year=" + encodeQueryValue(year)
                    + "&card_cvv=" + encodeQueryValue(cvv) + "&client_key=" + encodeQueryValue(client_key);
            api.addRequestToQueue(api.getJsonAccesVeritransToken(url, this, this)
                    .setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)));
        }
        
        /**
         * Java guarantees UTF-8 support, so the checked exception is wrapped rather than declared.
         */
        private static String encodeQueryValue(String value) {
            try {
                return URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        
        /**
         * Posts one field: "token" with a Veritrans token id, or "index" with a saved card's
         * index.
         */
        private void purchaseItem(String name, String param) {
            String url = purchaseItemUrl;
            Map<String, String> map = new HashMap<String, String>();
            map.put(name, param);
            api.addRequestToQueue(api.getJsonAccessPost(url, "", map, this, this)
                    .setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)));
        }
        
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                return true;
            case KeyEvent.KEYCODE_BACK:
                if (waitDialog != null) {
                    waitDialog.dismiss();
                }
                break;
            default:
                break;
            }
            return false;
        }
    }
}
