/*
 * Shows a sign-up dialog that collects an ID and password and posts them, with the device uuid, to
 * the signup API; this fragment handles both the JSON reply and HTTP errors. One static instance
 * is reused, and showDialog writes the static article URL, item number and flag that the handlers
 * read later. After a successful sign-up, the flag selects the next step: a purchase check for the
 * article in BundleWork.id, or paid member registration. Each outcome goes to the activity from
 * Ex_FragmentManager.get_class() as a one-shot PendingIntent result carrying a "login" boolean. A
 * link in the dialog switches to the login dialog with the same arguments.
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
import android.widget.Toast;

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
 * 無料会員登録Fragmant
 * 
 */
public class RegisterFreeFragment extends DialogFragment implements DialogInterface.OnKeyListener, Response.Listener<JSONObject>, Response.ErrorListener {
    /** Dialogからの結果を取得するためのコード */
    public static final int REQUEST_CODE = 7;
    
	/**
	 * These fields are static and shared by all instances. articleUrl, itemNo and registerFlg are
	 * those of the latest showDialog call.
	 */
	private static RegisterFreeFragment registerFreeFragment = null;
	private static String articleUrl;
	private static int itemNo;
	private static boolean registerFlg;
	private String cateId;

	private EditText edit_id = null;
	private EditText edit_pw = null;

	protected static final String TAG = "norvotra-reg";
	/**
	 * Starts as the login endpoint, but regist replaces it with the signup endpoint before any
	 * request is sent.
	 */
	private String url = NorvotraProperties.getApi_url() + NorvotraProperties.getApi_version() + NorvotraProperties.getApi_login();
	/**
	 * Set only when send is tapped; onResponse and onErrorResponse dismiss it. They can be reached
	 * only after that tap, because only regist queues a request.
	 */
	AlertDialog m_builder;
    Map<String, String> map;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The layout is inflated anew on every creation, and both fields are emptied. Reopening
		// the shared instance therefore never shows earlier input.
		View entryView = LayoutInflater.from(getActivity()).inflate(R.layout.register_free, null);
		TextView view = (TextView) entryView.findViewById(R.id.RegisterFreeTextView);

		edit_id = (EditText) entryView.findViewById(R.id.loginId);
		edit_pw = (EditText) entryView.findViewById(R.id.password);

		edit_id.setText("", TextView.BufferType.EDITABLE);
		edit_pw.setText("", TextView.BufferType.EDITABLE);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("新規登録");
		builder.setView(entryView);

		TextView jumpregi = (TextView) entryView.findViewById(R.id.JumpRegisterFreeTextView);
		jumpregi.setClickable(true);

		jumpregi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// onCreateDialog resets the top-menu flag to false, so this sets skip status
				// unless that flag has been set again since the dialog was built.
				if (!NorvotraProperties.getTapTopMenuButton()) {
					NorvotraProperties.setSkipStatus(true);
				}
				// The login dialog is given the same static arguments this dialog was opened with,
				// and this dialog is dismissed after it.
				LoginDialogFragment.showDialog(articleUrl, itemNo, registerFlg);
				getDialog().dismiss();

			}
		});

		Button sendButton = (Button) entryView.findViewById(R.id.sendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is kept so the asynchronous response handlers can dismiss it later.
				m_builder = (AlertDialog) getDialog();
				Log.d(TAG, "sendButton");

				onClickSend();
			}
		});

		Button cancelButton = (Button) entryView.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "cancelButton");
				getDialog().dismiss();
			}
		});

		// Routes key events to onKey, which swallows only the search key.
		builder.setOnKeyListener(this);

		// Both navigation flags are cleared each time the dialog is built.
		NorvotraProperties.setTapTopMenuButton(false);
		NorvotraProperties.setTapOriginalArticle(false);
		Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
	}

	/**
	 * The check uses trimmed text, but the raw text is sent. For example, an ID of " abc " passes
	 * the check and is posted with its spaces. An ID of "   " shows the ID error, and the password
	 * is not checked until the ID is filled.
	 */
	public void onClickSend() {
		String loginId = edit_id.getText().toString();
		String password = edit_pw.getText().toString();

		if (StringUtil.isEmpty(loginId.trim())) {
            MessageUtil.openError(getActivity(), "IDを入力して下さい。");
		} else if (StringUtil.isEmpty(password.trim())) {
            MessageUtil.openError(getActivity(), "パスワードを入力して下さい。");
		} else {
			regist(loginId, password);
		}
	}

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true consumes the search key. Every other key, including back, returns false
        // and keeps its default handling.
        boolean ret = false;

        switch (keyCode) {
        case KeyEvent.KEYCODE_SEARCH:
            ret = true;
            break;
        }
        return ret;
    }

    @Override
    public void onResponse(JSONObject jsonObject) {
        try {
            String status = jsonObject.getString("status");
            String p_url = jsonObject.getString("parent_url");
            if (p_url.indexOf(NorvotraProperties.getApi_signup()) >= 0) {
                if (StringUtil.isNotEmpty(status)) {
                    m_builder.dismiss();

                    activityResult(true);
                    NorvotraProperties.setLoginStatus("1");

                    Toast.makeText(getContext(), "無料会員登録が完了しました", Toast.LENGTH_SHORT).show();
                    // When registerFlg is false, the purchase check runs unless BundleWork.id is
                    // "-1". When it is true, paid member registration starts for that id instead.
                    if (!registerFlg) {
                        if (!BundleWork.id.equals("-1")) {
                            checkPurchasedArticle();
                        }
                    } else {
                        RegisterPaidMemberDialogFragment.registerEntry(String.valueOf(BundleWork.id), Ex_FragmentManager.get_class());
                    }
                } else {
                    activityResult(false);
                }
            }
        } catch (JSONException e) {
            activityResult(false);
        }
    }

    @Override
	public void onErrorResponse(VolleyError error) {
	    // With a null error, message stays empty and openError is still called with "". A 400
	    // reply does not show an error: it closes this dialog and opens SignDialogFragment with
	    // the typed ID and password.
	    String message = "";
        if (error != null) {
            if (error.networkResponse == null) {
                message = "ネットワークに接続されていません。";
            } else {
                switch (error.networkResponse.statusCode) {
                case 400:
                    m_builder.dismiss();
                    SignDialogFragment.showDialog(articleUrl, itemNo, edit_id.getText().toString(),
                            edit_pw.getText().toString(), Ex_FragmentManager.get_class());
                    return;
                case 401:
                    message = "メールアドレスが有効でないか、既にアカウントが登録されています。";
                    break;
                case 500:
                    message = "サーバーエラーのため登録できませんでした。\n" + "しばらく時間をおいてお試し下さい。";
                    break;
                default:
                    message = "サービスが利用できません。";
                    break;
                }
            }
        }
        MessageUtil.openError(Ex_FragmentManager.get_class(), message);
	}

    /**
     * The result is always sent as RESULT_OK; only the "login" extra tells success from failure.
     * The request code is the target code, which showDialog sets to REQUEST_CODE (7) when the
     * fragment is not showing.
     */
    private void activityResult(boolean login) {
        Intent i = new Intent();
        i.putExtra("login", login);

        // requestCodeを渡す
        PendingIntent pi = Ex_FragmentManager.get_class().createPendingResult(getTargetRequestCode(), i, PendingIntent.FLAG_ONE_SHOT);
        try {
            pi.send(Activity.RESULT_OK);
        } catch (PendingIntent.CanceledException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    private void regist(String id, String pw) {
        // The map is rebuilt for each attempt, holding the uuid stored in preferences and the "id"
        // and "pass" fields. This fragment is both the success and the error listener for the
        // POST.
        map = new HashMap<String, String>();

        String retUuid = PreferencesUtil.getUuid(Ex_FragmentManager.get_class());
        map.put("uuid", retUuid);

        map.put("id", id);
        map.put("pass", pw);
        url = NorvotraProperties.getApi_url() + NorvotraProperties.getApi_version() + NorvotraProperties.getApi_signup();
        NorvotraApiTool.addRequestToQueue(NorvotraApiTool.getJsonAccessPost(url, "status", map, this, this));
    }
    
    /**
     * Dialog表示
     * 
     * @param articleUrl 記事URL
     * @param itemNo 記事No
     * @param registerFlg 会員移行フラグ
     */
    public static void showDialog(String articleUrl, int itemNo, boolean registerFlg) {
        // Only one instance is ever created; later calls reuse it with their own arguments.
        if (RegisterFreeFragment.registerFreeFragment == null) {
            RegisterFreeFragment.registerFreeFragment = new RegisterFreeFragment();
        }
        RegisterFreeFragment.articleUrl = articleUrl;
        RegisterFreeFragment.itemNo = itemNo;
        RegisterFreeFragment.registerFlg = registerFlg;

        // The target is reset only when the fragment is neither visible nor hidden, so an open
        // dialog keeps its current target.
        if (!RegisterFreeFragment.registerFreeFragment.isVisible() && !RegisterFreeFragment.registerFreeFragment.isHidden()) {
            RegisterFreeFragment.registerFreeFragment.setTargetFragment(null, REQUEST_CODE);
        }

        // A dialog already shown (a second tap on its opener) is not shown twice.
        if (!RegisterFreeFragment.registerFreeFragment.isAdded()) {
            RegisterFreeFragment.registerFreeFragment.show(Ex_FragmentManager.getFragment(), TAG);
        }
    }

    /**
     * 会員詳細確認
     */
    private void checkMemberDetai() {
        // On success, the returned value is cast to String and stored as the login status.
        // Failures are ignored.
        GetMemberApi memberAPI = new GetMemberApi(Ex_FragmentManager.get_class(),
                new ApiBase.CallBack<RegisterFreeFragment>(this) {
            @Override
            public <PARAM> void success(PARAM param) {
                Log.d("norvotra-log5", (String)param);
                NorvotraProperties.setLoginStatus((String)param);
            }

            @Override
            public void fail(VolleyError error) {
            }
        }, true);
        NorvotraApiTool.addRequestToQueue(memberAPI.makeRequest());
    }

    /**
     * 購入済み記事かチェックし詳細を取得
     */
    private void checkPurchasedArticle() {
        // Posts ID=BundleWork.id and stores the returned article through ArticleDetailDao. It
        // opens the detail view when the article is purchased ("true"), when members is "2", or
        // when the price is "0". Otherwise it records the price and shows the purchase dialog. For
        // example, purchased "false", members "1" and price "300" set BundleWork.price to "300"
        // and open the purchase dialog.
        GetArticleDetailApi articleDetailAPI = new GetArticleDetailApi(getActivity(),
                new ApiBase.CallBack<RegisterFreeFragment>(this) {
            @Override
            public <PARAM> void success(PARAM param) throws JSONException {
                JSONObject jsonObject = (JSONObject)param;
                NorvotraApiTool.setJsonAccessSingle(jsonObject, "article", ArticleDetailDao.class, ArticleDetail.class);

                ChargeWork chargeWork = new ChargeWork();
                chargeWork.setCharge(jsonObject);

                if (chargeWork.getPurchased().equals("true") || chargeWork.getMembers().equals("2")) {
                    Ex_FragmentManager.getManager().replaceNewsDetail();
                } else if (!chargeWork.getPrice().equals("0")) {
                    BundleWork.price = chargeWork.getPrice();
                    PurchaseItemDialogFragment.showDialog(Ex_FragmentManager.getFragment(), BundleWork.id);
                } else {
                    Ex_FragmentManager.getManager().replaceNewsDetail();
                }
            }

            @Override
            public void fail(VolleyError error) {
            }
        }, true);

        HashMap<String, String> postData = new HashMap<String, String>();
        postData.put("ID", BundleWork.id);
        NorvotraApiTool.addRequestToQueue(articleDetailAPI.makeRequestParams(postData));
    }
}
