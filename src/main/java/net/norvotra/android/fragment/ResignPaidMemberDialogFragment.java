/*
 * Shows one reused dialog where a monthly member can go on to change member details or cancel the
 * monthly membership, and it sends the cancellation to the server. showDialog puts the two keys on
 * a static instance and shows it only while the static alreadyShown flag is false. onDestroy
 * clears that flag. The cancel-membership button dismisses the dialog and runs resignedPaidMember.
 * That method shows a spinner and posts both keys to the resign endpoint with no retry. When the
 * result is "1", it refreshes the my-page and the news list, then queues a member lookup whose
 * success stores the login status.
 */
package net.norvotra.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import net.norvotra.android.R;
import net.norvotra.android.api.GetMemberApi;
import net.norvotra.android.api.access.JsonAccess;
import net.norvotra.android.api.base.ApiBase;
import net.norvotra.android.tool.NorvotraApiTool;
import net.norvotra.android.tool.NorvotraProperties;
import net.norvotra.android.util.MessageUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ResignPaidMemberDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener {
	protected static final String TAG = "norvotra-log";
	/**
	 * One instance is created by the first showDialog call and reused by every later call.
	 */
	private static ResignPaidMemberDialogFragment resignPaidMemberDialogFragment;
	/**
	 * Built once when the class loads, from the base URL, the API version and the resign path.
	 */
	private static final String resignCardPaymentURL = NorvotraProperties.getApi_url() + NorvotraProperties.getApi_version() + NorvotraProperties.getApi_resignCardPayment();
	
	// ダイアログのリクエストコード
	public static final int REQUEST_CODE = 5;

	// 退会APIに送るキー（showDialogでセット）
	private String check_key, resign_key;

	// アラートダイアログがすでに表示中がの判断
	public static boolean alreadyShown = false;

	// プログレスダイアログ
	private ProgressDialog waitDialog;

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Only the search key returns true, which consumes it. Every other key is left to the
		// dialog's default handling.
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			result = true;
			break;
		}
		return result;
	}

	@Override
	public void onDestroy(){
		// alreadyShown is cleared only here, so without this reset showDialog would ignore every
		// call after the first dialog.
		super.onDestroy();
		
		// 安全の為にリダイアログ表示済み（trueの時に表示しないようにする）のフラグをリセットする
		alreadyShown = false;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// layout/purchase_dialog.xmlのレイアウトを展開
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is shared with the purchase dialog, so its label and three buttons are
		// relabeled below.
		View notFreeLayout = inflater.inflate(R.layout.purchase_dialog, (ViewGroup)getActivity().findViewById(R.id.notFreeDialog));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        // 作成したレイアウトをダイアログビューとしてセット
        builder.setView(notFreeLayout);
        
        Button cancel = (Button)notFreeLayout.findViewById(R.id.cancel);
        Button change = (Button)notFreeLayout.findViewById(R.id.puchase);
        TextView tv = (TextView)notFreeLayout.findViewById(R.id.planePurchase);
        Button resign = (Button)notFreeLayout.findViewById(R.id.registerPaidMember);
		// Here the puchase button becomes the change-info entry and the registerPaidMember button
		// becomes the resign entry.
		tv.setText("「月額会員情報の変更」・「月額会員の退会」を行います。\n 以下から進んでください。");
		change.setText("月額会員情報の変更はこちらから");
    	cancel.setText("キャンセル");
    	resign.setText("月額会員の退会はこちらから");
        change.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the member-info change flow with item "-1" on the activity held by
				// Ex_FragmentManager, then closes this dialog.
				ChangeMemberInfoDialogFragment.changeEntry("-1", Ex_FragmentManager.get_class());
				getDialog().dismiss();
			}
		});
        cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});
        resign.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes this dialog before the progress spinner from resignedPaidMember appears.
				getDialog().dismiss();

				// 月額会員の退会を行う
				resignedPaidMember();
			}
		});
        
        // キー押下のリスナーをセット
        builder.setOnKeyListener(this);
        Dialog purchaseDialog = builder.create();
        
        // ダイアログ以外を触ってもダイアログが消えないようにする
        purchaseDialog.setCanceledOnTouchOutside(false);
        
		return purchaseDialog;
	}

	public static void showDialog(String check_key, String resign_key) {
		// While alreadyShown is true every call is ignored, so a second tap cannot stack another
		// copy. The flag is set just before show.
		if(!alreadyShown){
			if(resignPaidMemberDialogFragment == null){
				resignPaidMemberDialogFragment = new ResignPaidMemberDialogFragment();
				resignPaidMemberDialogFragment.check_key=check_key;
				resignPaidMemberDialogFragment.resign_key=resign_key;
			}
			
	        // The target fragment is null. Request code 5 is stored only while the fragment is
	        // neither visible nor hidden.
	        if(!resignPaidMemberDialogFragment.isVisible() && !resignPaidMemberDialogFragment.isHidden()){
	        	resignPaidMemberDialogFragment.setTargetFragment(null, REQUEST_CODE);
	        }
	        // The keys are written on every accepted call, not only at creation, so a reused
	        // instance sends the latest pair.
	        resignPaidMemberDialogFragment.check_key=check_key;
	        resignPaidMemberDialogFragment.resign_key=resign_key;
	        
	        alreadyShown = true;
	        resignPaidMemberDialogFragment.show(Ex_FragmentManager.getFragment(), "norvotra-log");
		}
	}
	
	public static void resignEntry(Activity activity){
		// A separate entry that starts the card access flow of RegisterPaidMemberDialogFragment
		// with item "-1" and mode "resign".
		RegisterPaidMemberDialogFragment.prepareCardAccess("-1", activity, "resign");
	}

	/**
	 * 月額会員の解約を行う
	 */
	private void resignedPaidMember() {

		// プログレストダイアログの作成
		waitDialog = new ProgressDialog(Ex_FragmentManager.get_class());
		waitDialog.setMessage("処理中...");
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitDialog.show();
		// The member lookup is built now but is queued only after a successful resign response. If
		// it fails, it only closes the spinner.
		GetMemberApi getMemberApi = new GetMemberApi(getActivity(), new ApiBase.CallBack<ResignPaidMemberDialogFragment>(this) {
			@Override
			public <PARAM> void success(PARAM param) {
				// The member API's value is cast to String and stored as the login status.
				NorvotraProperties.setLoginStatus((String) param);
			}

			@Override
			public void fail(VolleyError error) {
				ResignPaidMemberDialogFragment.this.waitDialog.dismiss();
			}
		}, true);
		
		Map<String, String> res = new HashMap<String, String>();
		// Both keys come from showDialog.
		res.put("check_key", check_key);
		res.put("resign_key", resign_key);
		JsonAccess json2 = NorvotraApiTool.getJsonAccessPost(Ex_FragmentManager.get_class(), resignCardPaymentURL, res,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.d(TAG, "register : " + response.toString());
						try {
							// Only a result of exactly "1" counts as success. Any other value
							// shows the server's message field as the reason. A missing field
							// throws JSONException, which is only logged.
							if (response.getString("result").equals("1")) {
								Toast.makeText(Ex_FragmentManager.get_class(), R.string.INFOMSG_COMPLETE_RESIGN_PAID_MEMBER, Toast.LENGTH_SHORT).show();
								
								// マイページを更新する
				    			Ex_FragmentManager.getManager().refreshMyPageAdapter();

								// ニュースリストを再表示する
								Ex_FragmentManager.getManager().replaceNewsList();
								
								// Refreshes the member state after cancellation. The spinner
								// closes below without waiting for this lookup.
								NorvotraApiTool.addRequestToQueue(getMemberApi.makeRequest());
							} else {
								String error = response.getString("message");
								String str = "退会の受付ができませんでした。\n 理由 : " + error;
								MessageUtil.openError(Ex_FragmentManager.get_class(), str);
							}
						} catch (JSONException e) {
							Log.d(TAG, "registerPayment : " + e.getMessage());
						}
						// Reached after success, a server refusal or a JSON error alike.
						waitDialog.dismiss();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (error != null) {
							String message = "";
							// A null networkResponse means no HTTP reply arrived, for example no
							// connection or the 30 second timeout, and it is shown as "not
							// connected". Any HTTP error status gets the generic could-not-accept
							// message.
							if (error.networkResponse == null) {
								message = "ネットワークに接続されていません。";
							} else {
								message = "退会の受付ができませんでした。";
							}
							waitDialog.dismiss();
							MessageUtil.openError(Ex_FragmentManager.get_class(), message);
						}
					}
				});
		// タイムアウトを30秒にセット（リトライなし）
		json2.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0F));

		NorvotraApiTool.addRequestToQueue(json2);
	}
}
