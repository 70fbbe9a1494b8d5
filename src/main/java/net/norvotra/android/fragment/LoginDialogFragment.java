/*
 * Shows a login dialog with ID and password fields, posts the credentials with the device UUID to
 * the login API through the Volley queue, and acts on the result. On a response with a non-empty
 * status, it closes the dialog and reports success to the activity through a pending result. It
 * then requests member details and, depending on registerFlg, either checks whether the current
 * article is bought or starts paid-course registration. Errors become messages chosen by HTTP
 * status, except 400, which passes the typed ID and password to the sign-up dialog. showDialog
 * reuses one static instance and stores the article URL, item number and flag from the latest
 * call.
 */
package net.norvotra.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import net.norvotra.android.R;
import net.norvotra.android.api.GetArticleDetailApi;
import net.norvotra.android.api.GetMemberApi;
import net.norvotra.android.api.base.ApiBase;
import net.norvotra.android.dao.ArticleDetailDao;
import net.norvotra.android.entity.ArticleDetail;
import net.norvotra.android.tool.NorvotraApiTool;
import net.norvotra.android.tool.NorvotraProperties;
import net.norvotra.android.util.MessageUtil;
import net.norvotra.android.util.PreferencesUtil;
import net.norvotra.android.util.StringUtil;
import net.norvotra.android.work.BundleWork;
import net.norvotra.android.work.ChargeWork;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ログインダイアログ
 * <p/>
 */
public class LoginDialogFragment extends DialogFragment implements
        DialogInterface.OnKeyListener, Response.Listener<JSONObject>, Response.ErrorListener {

    // ログ用タグ
    protected static final String TAG = "norvotra-log";

    // ログインAPI
    private String url = NorvotraProperties.getApi_url()
            + NorvotraProperties.getApi_version() + NorvotraProperties.getApi_login();

    /**
     * Set from getDialog when send is tapped. onResponse and the 400 branch dismiss the dialog
     * through it, so it stays null until send has been tapped at least once.
     */
    AlertDialog m_builder;

    // ログインID入力
    private EditText edit_id = null;

    // パスワード入力
    private EditText edit_pw = null;

    // QueueにキューイングするRequestと同時に指定するMapデータ
    Map<String, String> map;

    // ログインダイアログ（DialogFragment）
    private static LoginDialogFragment loginDialogFragment;

    // アプリ個別処理要求コード（onActivityResult）
    public static final int REQUEST_CODE = 1;

    /**
     * Set by showDialog and passed on to the register and sign-up dialogs.
     */
    private String articleUrl;
    private String cateId;
    private int itemNo;
    /**
     * When true, a successful login leads to paid-course registration instead of the purchase
     * check.
     */
    private boolean registerFlg;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View entryView = LayoutInflater.from(getActivity()).inflate(
                R.layout.login_dialog, null);
        TextView loginTextView = (TextView) entryView.findViewById(R.id.loginTextView);
        edit_id = (EditText) entryView.findViewById(R.id.loginId);
        edit_pw = (EditText) entryView.findViewById(R.id.password);
        // Both fields are cleared each time the dialog is built, because the same instance is
        // reused.
        edit_id.setText("", TextView.BufferType.EDITABLE);
        edit_pw.setText("", TextView.BufferType.EDITABLE);

        //--------------------- ここからダイアログ設定---------------------------
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("ログイン");
        builder.setView(entryView);


        Button skipButton = (Button) entryView.findViewById(R.id.skipButton);
        // The skip button is only made visible when skip was not chosen before and the dialog was
        // not opened from the top menu or from an original-article tap. The message text changes
        // to match.
        if(NorvotraProperties.getSkipStatus() || NorvotraProperties.getTapTopMenuButton() || NorvotraProperties.getTapOriginalArticle()){
            loginTextView.setText(MessageUtil.getMessageStr(getActivity(),R.string.INFOMSG_LOGIN_DIALOG));
        }
        else{
            skipButton.setVisibility(View.VISIBLE);
            loginTextView.setText(MessageUtil.getMessageStr(getActivity(),R.string.INFOMSG_LOGIN_DIALOG_WITH_SKIP));
        }

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                // Remembers the skip, so dialogs built later show no skip button. The article
                // detail is then shown.
                NorvotraProperties.setSkipStatus(true);
                Log.d(TAG, "skipButton");
                Ex_FragmentManager.getManager().replaceNewsDetail();
            }
        });

        TextView jumpregi = (TextView) entryView.findViewById(R.id.JumpRegisterFreeTextView);
        jumpregi.setClickable(true);
        jumpregi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current article URL, item number and flag are passed on to the
                // free-registration dialog.
                RegisterFreeFragment.showDialog(articleUrl,itemNo,registerFlg);
                getDialog().dismiss();
            }

        });

        // ---------------------ここから送信ボタン---------------------------
        Button sendButton = (Button) entryView.findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kept so the Volley callbacks can dismiss the dialog after the request returns.
                m_builder = (AlertDialog) getDialog();
                Log.d(TAG, "sendButton");
                onClickSend();
            }
        });


        // ---------------------ここからキャンセルボタン---------------------------
        Button cancelButton = (Button) entryView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "cancelButton");
                getDialog().dismiss();
            }
        });

        // ---------------------キー入力ハンドラ---------------------------
        builder.setOnKeyListener(this);
        // These flags only affect the message chosen above. They are cleared so the next dialog
        // offers skip unless one is set again.
        NorvotraProperties.setTapTopMenuButton(false);
        NorvotraProperties.setTapOriginalArticle(false);


        //--------------------- ここからダイアログ生成---------------------------
        AlertDialog alertDialog = builder.create();
        // ダイアログ外のタップで閉じないようにする
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    /**
     * 「送信」ボタン押下 ハンドラ
     */
    public void onClickSend() {

        // ログインID
        String id = edit_id.getText().toString();

        // パスワード
        String pass = edit_pw.getText().toString();

        // ログインIDチェック
        if (StringUtil.isEmpty(id.trim())) {
            // The ID is checked first, so with both fields empty only the ID message appears.
            // Input that is only whitespace counts as empty.
            MessageUtil.openError(getActivity(), "ログインIDを入力して下さい。");
        } else if (StringUtil.isEmpty(pass.trim())) {
            MessageUtil.openError(getActivity(), "パスワードを入力して下さい。");
        } else {
            login(id, pass);
        }
    }

    /**
     * Dialog入力ボタンハンドラ
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean ret = false;

        // キーが押下された場合
        switch (keyCode) {
            // 検索キーを無効化
            case KeyEvent.KEYCODE_SEARCH:
                // Returning true consumes the search key; all other keys pass through to the
                // dialog.
                ret = true;
                break;
            default:
                break;
        }
        return ret;
    }

    /* (非 Javadoc)
     * @see com.android.volley.Response.Listener#onResponse(java.lang.Object)
     */
    @Override
    public void onResponse(JSONObject response) {
        try {
            // ログイン結果を取得する
            String status = response.getString("status");
            // The value is not used, but a missing "parent_url" throws JSONException and leads to
            // the failure result even when status is present.
            response.getString("parent_url");
            // Any non-empty status counts as a successful login.
            if (StringUtil.isNotEmpty(status)) {
                m_builder.dismiss();

                // The success result reaches the activity before the follow-up member and article
                // requests are queued.
                activityResult(true);
                // 会員取得情報確認
                checkMemberDetai();

                if (!registerFlg) {
                    // 「記事購入」
                    if (!BundleWork.id.equals("-1")) {
                        checkPurchasedArticle();
                    }
                } else {
                    // 有料コース登録処理
                    RegisterPaidMemberDialogFragment.registerEntry(String.valueOf(BundleWork.id),Ex_FragmentManager.get_class());

                }
            } else {
                activityResult(false);
            }
        } catch (JSONException e) {
            // エラー進む
            activityResult(false);
        }
    }


    /* (非 Javadoc)
     * @see com.android.volley.Response.ErrorListener#onErrorResponse(com.android.volley.VolleyError)
     */
    @Override
    public void onErrorResponse(VolleyError error) {

        // Stays empty when error is null, so the error dialog opens with an empty message.
        String msg = "";
        if (error != null) {
            // インターネット接続なしの場合
            if (error.networkResponse == null) {
                msg = "ネットワークに接続されていません。";
            } else {
                switch (error.networkResponse.statusCode) {
                    // 400 needs no error message: the dialog closes and the typed credentials go
                    // to the sign-up dialog, then the method returns.
                    case 400:
                        //ログイン画面を閉じる
                        m_builder.dismiss();
                        // IDとパスワードを渡して仮登録画面に飛ばす
                        SignDialogFragment.showDialog(articleUrl, itemNo, edit_id.getText().toString(), edit_pw.getText().toString(), Ex_FragmentManager.get_class());
                        return;
                    case 401:
                        // 登録処理の場合
                        if (url.indexOf(NorvotraProperties.getApi_signup()) >= 0) {
                            msg = "メールアドレスが有効でないか、既にアカウントが登録されています。";
                            // ログイン処理の場合
                        } else {
                            msg = "ログイン出来ませんでした。\n パスワードが間違っています。";
                        }
                        break;
                    case 500:
                        if (url.indexOf(NorvotraProperties.getApi_signup()) >= 0) {
                            msg = "サーバーエラーのため登録できませんでした。\nしばらく時間をおいてお試し下さい。";
                        } else {
                            msg = "サーバーエラーのためログイン出来ませんでした。\nしばらく時間をおいてお試し下さい。";
                        }
                        break;
                    default:
                        msg = "サービスが利用できません。";
                        break;
                }
            }
        }

        // エラー画面を表示
        MessageUtil.openError(Ex_FragmentManager.get_class(), msg);
    }

    /**
     * アクティビティにResultCodeを返す。
     *
     * @param loginStatus ログインステータス
     */
    private void activityResult(boolean loginStatus) {

        Intent intent = new Intent();
        intent.putExtra("login", loginStatus);
        // createPendingResult sends the intent to the stored activity's onActivityResult with
        // getTargetRequestCode, which showDialog sets to REQUEST_CODE. FLAG_ONE_SHOT allows it to
        // be sent only once.
        PendingIntent pe = Ex_FragmentManager.get_class().createPendingResult(
                getTargetRequestCode(), intent,
                PendingIntent.FLAG_ONE_SHOT);
        try {
            // A cancelled pending intent is only logged, so the activity gets no result.
            pe.send(Activity.RESULT_OK);
        } catch (PendingIntent.CanceledException e) {
            Log.d(TAG, e.getMessage());
        }
    }


    /**
     * ログイン処理実行
     */
    private void login(String id, String pass) {

        // A new map each time keeps values from an earlier attempt from carrying over.
        map = new HashMap<String, String>();

        // The UUID from the stored activity's preferences is posted with the ID and password as
        // "uuid", "id" and "pass". This fragment acts as both the success and the error listener.
        String retUuid = PreferencesUtil.getUuid(Ex_FragmentManager.get_class());

        // コレクションにデータセット UUID
        map.put("uuid", retUuid);

        // ログインID
        map.put("id", id);

        // パスワード
        map.put("pass", pass);

        // POST実行
        NorvotraApiTool.addRequestToQueue(NorvotraApiTool.getJsonAccessPost(url, "status", map, this, this));
    }

    /**
     * One instance is kept. URL, item number and register flag are those of the latest call.
     */
    public static void showDialog(String url, int itemNo, boolean registerFlg) {
        if (loginDialogFragment == null) {
            loginDialogFragment = new LoginDialogFragment();
        }
        loginDialogFragment.articleUrl = url;
        loginDialogFragment.itemNo = itemNo;
        loginDialogFragment.registerFlg = registerFlg;
        // The target request code is set only while the dialog is neither visible nor hidden. A
        // null target leaves only REQUEST_CODE, which activityResult uses.
        if (!loginDialogFragment.isVisible() && !loginDialogFragment.isHidden()) {
            loginDialogFragment.setTargetFragment(null, REQUEST_CODE);
        }
        // getFragment returns null unless the current activity is MainActivity. A dialog already
        // shown (a second tap on its opener) is not shown twice.
        if (!loginDialogFragment.isAdded()) {
            loginDialogFragment.show(Ex_FragmentManager.getFragment(), TAG);
        }

    }

    private void checkMemberDetai(){
        // Requests member details. On success the returned string is stored as the login status; a
        // failure is ignored.
        GetMemberApi memberAPI = new GetMemberApi(Ex_FragmentManager.get_class(), new ApiBase.CallBack<LoginDialogFragment>(this){
            @Override
            public <PARAM> void success(PARAM param) {
                Log.d("norvotra-log5", (String)param);
                NorvotraProperties.setLoginStatus((String) param);
            }
            @Override
            public void fail(VolleyError error) {
            }
        }
                , true);
        NorvotraApiTool.addRequestToQueue(memberAPI.makeRequest());
    }

    /**
     * 有料会員が非会員が判定する
     */
    private void checkPurchasedArticle() {
        // Posts "ID" = BundleWork.id and decides from the charge data. Purchased "true" or members
        // "2" opens the detail. Otherwise a price other than "0" opens the purchase dialog, and a
        // price of "0" opens the detail.
        GetArticleDetailApi articleDetailAPI = new GetArticleDetailApi(getActivity(), new ApiBase.CallBack<LoginDialogFragment>(this) {
            @Override
            public <PARAM> void success(PARAM param) throws JSONException {
                JSONObject jsonObject = (JSONObject) param;
                // The article is stored through the DAO before the charge check decides which
                // screen follows.
                NorvotraApiTool.setJsonAccessSingle(jsonObject, "article", ArticleDetailDao.class, ArticleDetail.class);
                ChargeWork chargeWork = new ChargeWork();
                chargeWork.setCharge(jsonObject);
                if (chargeWork.getPurchased().equals("true") || chargeWork.getMembers().equals("2")) { //有料会員の場合or購入済み場合
                    //記事詳細へ切り替え
                    Ex_FragmentManager.getManager().replaceNewsDetail();
                } else {
                    if (!chargeWork.getPrice().equals("0")) {
                        //記事購入切り替え
                        BundleWork.price = chargeWork.getPrice();
                        PurchaseItemDialogFragment.showDialog(Ex_FragmentManager.getFragment(), BundleWork.id);
                    } else {
                        //記事詳細へ切り替え
                        Ex_FragmentManager.getManager().replaceNewsDetail();
                    }
                }
            }

            // A failed request leaves the login dialog closed with no change of screen.
            @Override
            public void fail(VolleyError error) {
            }
        }, true);
        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("ID", BundleWork.id);
        NorvotraApiTool.addRequestToQueue(articleDetailAPI.makeRequestParams(postParams));
    }
}
