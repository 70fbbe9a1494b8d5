/*
 * Drives paid-membership registration by card. prepareCardAccess posts to the prepare-card
 * endpoint. Depending on its where argument ("register", "resign" or "change") and the keys in the
 * reply, it either shows an error or opens one of three dialogs. For registration, showDialog
 * loads one shared instance with the saved cards, item number and keys, and onCreateDialog builds
 * a form that lists saved cards and accepts a new card. A tapped saved card sends its index
 * straight to registerCardPayment. A typed card is first exchanged for a token by veritransAccess,
 * whose success callback then calls registerCardPayment with that token.
 */
package net.norvotra.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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

import java.util.HashMap;
import java.util.Map;

import net.norvotra.android.R;
import net.norvotra.android.api.GetMemberApi;
import net.norvotra.android.api.access.JsonAccess;
import net.norvotra.android.api.base.ApiBase;
import net.norvotra.android.tool.NorvotraApiTool;
import net.norvotra.android.tool.NorvotraProperties;
import net.norvotra.android.util.MessageUtil;
import net.norvotra.android.util.StringUtil;
import net.norvotra.android.work.BundleWork;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPaidMemberDialogFragment extends DialogFragment implements
		DialogInterface.OnKeyListener, Response.Listener<JSONObject>, Response.ErrorListener {

	protected static final String TAG = "norvotra-log";

	/**
	 * Passed to setTargetFragment together with a null target, so only the request code is kept.
	 */
	public static final int REQUEST_CODE = 4;

	/**
	 * One shared instance. cards, itemNo and the keys are refreshed on every showDialog call.
	 */
	private static RegisterPaidMemberDialogFragment registerPaidMemberDialogFragment = null;

	/**
	 * The base already ends in '?', so veritransAccess appends the query parameters directly,
	 * starting with card_number.
	 */
	private static final String veritransTokenURL = "https://air.veritrans.co.jp/vtdirect/v1/tokens?";

	/**
	 * Both URLs are concatenated once, when the class is initialized, from the values
	 * NorvotraProperties returns at that moment.
	 */
	private static final String prepareCardURL = NorvotraProperties.getApi_url() 
            + NorvotraProperties.getApi_version() 
            + NorvotraProperties.getApi_prepareCard();

	private static final String registerCardPaymentURL = NorvotraProperties.getApi_url() 
            + NorvotraProperties.getApi_version() 
            + NorvotraProperties.getApi_registerCardPayment();

	private EditText edit_number = null;
	private EditText edit_year = null;
	private EditText edit_month = null;
	private EditText edit_cvv = null;

	/**
	 * check_key goes into every registerCardPayment post, and client_key goes into the token
	 * request; showDialog overwrites both.
	 */
	private String check_key = null;
	private String client_key = null;

	/**
	 * Created only in registerCardPayment, so it stays null until the first payment attempt; the
	 * other users check it for null first.
	 */
	private ProgressDialog waitDialog;

	/**
	 * Array from the prepare-card reply; onCreateDialog reads "index" (an integer held as a
	 * string) and "last4" from each element, so it must be set before the dialog is created.
	 */
	private JSONArray cards;

	/**
	 * Parsed as an integer after a successful registration: -1 leads to the news list, and any
	 * other value to that item's detail.
	 */
	private String itemNo;

	NorvotraApiTool api;

	private static void showDialog(JSONArray cards, String itemNo,
			String client_key, String check_key) {

		// The static field keeps a single instance for the whole process, and later calls reuse
		// it.
		if (registerPaidMemberDialogFragment == null) {
			registerPaidMemberDialogFragment = new RegisterPaidMemberDialogFragment();
			registerPaidMemberDialogFragment.client_key = client_key;
			registerPaidMemberDialogFragment.check_key = check_key;
		}

		// The target is reset only while the fragment is neither visible nor hidden, so an
		// instance already on screen keeps its current target.
		if (!registerPaidMemberDialogFragment.isVisible()
				&& !registerPaidMemberDialogFragment.isHidden()) {
			registerPaidMemberDialogFragment
					.setTargetFragment(null, REQUEST_CODE);
		}

		// Cards, item and keys are overwritten even on a reused instance, so each registration uses
		// those of the latest prepare-card response.
		registerPaidMemberDialogFragment.cards = cards;
		registerPaidMemberDialogFragment.itemNo = itemNo;
		registerPaidMemberDialogFragment.check_key = check_key;
		registerPaidMemberDialogFragment.client_key = client_key;

		// A dialog already shown (a second answer to a double tap) is not shown twice.
		if (!registerPaidMemberDialogFragment.isAdded()) {
			registerPaidMemberDialogFragment.show(Ex_FragmentManager.getFragment(),
					"norvotra-log");
		}
	}

	/**
	 * Equivalent to prepareCardAccess with "register", so the form opens only when the server
	 * reports an empty resign_key.
	 */
	public static void registerEntry(String itemNo, Activity activity) {

		prepareCardAccess(itemNo, activity, "register");
	}

	/**
	 * Callers pass exactly one non-null argument: a token for a typed card, or an index for a
	 * tapped saved card. The null one is left out of the posted map. The spinner is shown before
	 * anything is queued.
	 */
	private void registerCardPayment(String token, String index) {

		waitDialog = new ProgressDialog(Ex_FragmentManager.get_class());
		waitDialog.setMessage("登録中...");
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitDialog.show();

		final Map<String, String> map = new HashMap<String, String>();
		map.put("check_key", check_key);

		if (token != null) {
			map.put("token", token);
		}

		if (index != null) {
			map.put("index", index);
		}

		// Built now but queued only from the register onResponse below, so member data is fetched
		// again after any parsed reply, not after an HTTP error. success stores the returned
		// string as the login status, and fail only closes the wait dialog.
		final GetMemberApi memberAPI = new GetMemberApi(
				this.getActivity(),
				new ApiBase.CallBack<RegisterPaidMemberDialogFragment>(this) {

					@Override
					public <PARAM> void success(PARAM data) {
						NorvotraProperties.setLoginStatus((String) data);
					}

					@Override
					public void fail(VolleyError error) {
						waitDialog.dismiss();
					}
				}, true);

		JsonAccess registerPayment = NorvotraApiTool.getJsonAccessPost(
				Ex_FragmentManager.get_class(),
				registerCardPaymentURL, map, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject json) {
						Log.d("norvotra-log", "register : " + json.toString());

						try {
							// The string "1" means the card was registered. Any other value, for
							// example result "0" with message "X", opens an error dialog whose
							// text ends in "X".
							if (json.getString("result").equals("1")) {

								Toast.makeText(Ex_FragmentManager.get_class(),
										R.string.INFOMSG_COMPLETE_REGISTER_PAID_MEMBER, Toast.LENGTH_SHORT)
										.show();

								Ex_FragmentManager.getManager()
										.refreshMyPageAdapter();

								// For example, itemNo "12" sets BundleWork.id to "12" and opens
								// that news detail, while "-1" opens the news list.
								if (Integer.valueOf(itemNo) != -1) {
									BundleWork.id = String.valueOf(itemNo);
									Ex_FragmentManager.getManager().replaceNewsDetail();
								} else {
									Ex_FragmentManager.getManager().replaceNewsList();
								}

							} else {
								String error = json.getString("message");
								String message = "登録できませんでした。\n \u7406\u7531 : "
										+ error;

								MessageUtil.openError(Ex_FragmentManager
										.get_class(), message);
							}
						} catch (JSONException e) {
							// A missing "result" or "message" is only logged; the member request
							// is still queued and the wait dialog still closed below.
							Log.d("norvotra-log",
									"registerPayment : " + e.getMessage());
						}

						NorvotraApiTool.addRequestToQueue(memberAPI
								.makeRequest());
						waitDialog.dismiss();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

						// No networkResponse yields the not-connected message, status 400 yields
						// the already-registered message, and any other status yields the generic
						// one. The wait dialog is closed only when error is non-null.
						if (error != null) {
							String message = "";
							if (error.networkResponse == null) {
								message = "ネットワークに接続されていません。";
							} else {
								switch (error.networkResponse.statusCode) {
								case 400:
									message = "既に有料会員に登録済みです。";
									break;
								default:
									message = "登録できませんでした。";
								}
							}

							waitDialog.dismiss();
							MessageUtil.openError(Ex_FragmentManager
									.get_class(), message);
						}
					}
				});

		// A 30-second timeout with zero retries, so Volley never re-posts a registration that
		// timed out.
		JsonAccess jsonAcc = (JsonAccess) registerPayment
				.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));

		NorvotraApiTool.addRequestToQueue(jsonAcc);
	}

	/**
	 * Each value goes through Uri.encode so that separators cannot break the query; for example, a
	 * number typed as "12 34" is sent as "12%2034". The GET reply decides whether
	 * registerCardPayment is called.
	 */
	private void veritransAccess(String number, String month, String year,
			String cvv) {

		String url = veritransTokenURL + "card_number=" + Uri.encode(number)
				+ "&card_exp_month=" + Uri.encode(month)
				+ "&card_exp_year=" + Uri.encode(year)
				+ "&card_cvv=" + Uri.encode(cvv)
				+ "&client_key=" + Uri.encode(client_key);

		JsonAccess veritrans = NorvotraApiTool
				.getJsonAccess(Ex_FragmentManager.get_class(), url,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject json) {

						try {
							String status = json.getString("status");
							String code = json.getString("code");

							boolean flg = false;

							Log.d("norvotra-log", "VeritransTokenRegister");

							Log.d("norvotra-log", status);
							Log.d("norvotra-log", code);

							// A token is accepted only when status is "success" and code is
							// "Q000". Every other pair falls to the error branch with the reply's
							// message. A reply lacking "code" or, on failure, "message" throws
							// JSONException and shows nothing.
							if (status.equals("success") && code.equals("Q000")) {

								String data = json.getJSONObject("data")
										.getString("token_id");

								registerCardPayment(data, null);

								flg = true;
							}

							if (!flg) {
								String error = json.getString("message");
								String message = "token\u306e\u53d6\u5f97\u304c\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002\n \u7406\u7531 : "
										+ error;
								MessageUtil.openError(Ex_FragmentManager
										.get_class(), message);
								// no wait dialog exists until a payment has been registered
								if (waitDialog != null) {
									waitDialog.dismiss();
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Network or HTTP failure only shows a message; no wait dialog exists yet
						// at this stage.
						MessageUtil.openError(Ex_FragmentManager.get_class(), "tokenの取得ができませんでした。");
					}
				});

		JsonAccess jsonAcc = (JsonAccess) veritrans
				.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));

		NorvotraApiTool.addRequestToQueue(jsonAcc);
	}

	/**
	 * Posts an empty map, so the server identifies the member on its own. Each key is read with
	 * getString, so a reply missing any of them is only logged. An unrecognised where value does
	 * nothing.
	 */
	public static void prepareCardAccess(final String itemNo,
			final Activity activity, final String where) {

		Map<String, String> map = new HashMap<String, String>();

		JsonAccess prepareCard = NorvotraApiTool
				.getJsonAccessPost(
						activity,
						prepareCardURL,
						map,
						new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject json) {

								final JSONArray cards;
								final String resign_key;
								final String delete_key;
								final String client_key;
								final String check_key;

								try {

									Log.d("norvotra-log", "prepare : "
											+ json.optString("status"));

									String status = json.getString("status");

									// The status must be the string "200"; any other value ends
									// the callback with no message.
									if (status.equals("200")) {
										resign_key = json
												.getString("resign_key");
										delete_key = json
												.getString("delete_key");
										client_key = json
												.getString("client_key");
										check_key = json.getString("check_key");
										cards = json.getJSONArray("cards");

										// 登録するとき
										if (where.equals("register")) {

											// Registration needs an empty resign_key, which is
											// taken to mean the member is not yet paid; otherwise
											// an already-registered error is shown.
											if (resign_key.equals("")) {
												showDialog(cards, itemNo,
														client_key, check_key);
											} else {
												String message = "既に有料会員に、ご登録されております。";
												MessageUtil.openError(activity,
														message);
											}

											// 解約するとき
										} else if (where.equals("resign")) {

											// Resigning and changing the card both need a
											// non-empty resign_key and a non-empty check_key.
											if (resign_key.equals("")
													|| check_key.equals("")) {

												String message = "有料会員にご登録されておりません。";
												MessageUtil.openError(activity,
														message);
											} else {
												ResignPaidMemberDialogFragment.showDialog(check_key, resign_key);
											}

											// クレジットカード情報変更するとき
										} else if (where.equals("change")) {

											if (resign_key.equals("")
													|| check_key.equals("")) {

												String message = "有料会員にご登録されておりません。";
												MessageUtil.openError(activity,
														message);
											} else {
												ChangeMemberInfoDialogFragment.showDialog(cards, itemNo,
														client_key, check_key, delete_key);
											}
										}
									}

								} catch (JSONException e) {
									Log.d("norvotra-log",
											"errorPrepare : " + e.getMessage());
								}
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// Here status 400 produces a please-log-in message rather than an
								// already-registered one.
								if (error != null) {
									String message = "";
									if (error.networkResponse == null) {
										message = "ネットワークに接続されていません。";
									} else {
										switch (error.networkResponse.statusCode) {
										case 400:
											message = "ログインしてください。";
											break;
										default:
											message = "登録できませんでした。";
										}
									}

									MessageUtil.openError(activity, message);
								}
							}
						});

		JsonAccess jsonAcc = (JsonAccess) prepareCard
				.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));

		NorvotraApiTool.addRequestToQueue(jsonAcc);
	}

	/**
	 * Every request in this class uses its own anonymous listeners, so the fragment's own listener
	 * methods stay empty.
	 */
	@Override
	public void onResponse(JSONObject json) {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		api = new NorvotraApiTool(Ex_FragmentManager.get_class());

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// dialog_view
		final View card_register = inflater.inflate(R.layout.card_dialog,
				(ViewGroup) getActivity().findViewById(R.id.cardInfoDialog));

		// dialog_builder
		final AlertDialog.Builder builder = new AlertDialog.Builder(Ex_FragmentManager.get_class());
		// The form layout is the whole dialog; the saved-card list is added into its scroll view
		// further down.
		builder.setView(card_register);

		edit_number = (EditText) card_register
				.findViewById(R.id.cardNumberEditText);
		edit_year = (EditText) card_register
				.findViewById(R.id.cardExpYearEditText);
		edit_month = (EditText) card_register
				.findViewById(R.id.cardExpMonthEditText);
		edit_cvv = (EditText) card_register.findViewById(R.id.cardCvvEditText);

		ScrollView scrollCardInfo = (ScrollView) card_register
				.findViewById(R.id.cardInfoScrollView);

		edit_number.setTextColor(Color.BLACK);
		edit_year.setTextColor(Color.BLACK);
		edit_month.setTextColor(Color.BLACK);
		edit_cvv.setTextColor(Color.BLACK);

		Button lastPurchase = (Button) card_register
				.findViewById(R.id.purchase);
		lastPurchase.setText("登録");
		lastPurchase.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String number = edit_number.getText().toString();
				String year = edit_year.getText().toString();
				String month = edit_month.getText().toString();
				String cvv = edit_cvv.getText().toString();

				// Fields are checked in the order number, expiry, security code, and only the
				// first empty one is reported. Whitespace-only input counts as empty, but the
				// untrimmed text is what gets sent.
				if (StringUtil.isEmpty(number.trim())) {
					MessageUtil
							.openError(getActivity(), "カード番号を入力してください。");
				} else if (StringUtil.isEmpty(year.trim())
						|| StringUtil.isEmpty(month.trim())) {
					MessageUtil
							.openError(getActivity(), "有効期限を入力してください。");
				} else if (StringUtil.isEmpty(cvv.trim())) {
					MessageUtil.openError(getActivity(), "セキュリティ番号を入力してください。");
				} else {

					veritransAccess(number, month, year, cvv);

					// The form closes right after the token request is queued, so any token error
					// appears after the form is gone.
					getDialog().dismiss();
				}
			}
		});

		final Button lastCancel = (Button) card_register
				.findViewById(R.id.cancel);
		lastCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				getDialog().dismiss();

			}
		});

		builder.setOnKeyListener(this);

		// DialogにCard情報のViewを貼り付け
		LinearLayout linearLayout = new LinearLayout(Ex_FragmentManager
				.get_class());
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		// One label per saved card, positioned by its index. For example,
		// {"index":"0","last4":"1234"} shows "1 : 1234" and gets view id 0.
		for (int i = 0; i < cards.length(); i++) {

			try {
				JSONObject temp = cards.getJSONObject(i);

				int index = Integer.parseInt(temp.getString("index"));
				String out = String.valueOf(index + 1) + " : "
						+ temp.getString("last4");

				TextView tv = new TextView(Ex_FragmentManager.get_class());
				tv.setTextColor(Color.BLACK);
				tv.setTextSize(25);
				tv.setText(out);
				tv.setId(index);
				tv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The view id carries the server index back, and registerCardPayment is
						// then called with no token.
						int id = v.getId();
						v.setBackgroundColor(Color.CYAN);
						getDialog().dismiss();

						registerCardPayment(null, String.valueOf(id));
					}
				});

				linearLayout.addView(tv, index);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		scrollCardInfo.addView(linearLayout);

		return builder.create();
	}

	/**
	 * The search key is consumed by returning true. Back closes any wait dialog but returns false,
	 * so the dialog still handles back as usual.
	 */
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

		boolean flg = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			flg = true;
			break;
		case KeyEvent.KEYCODE_BACK:
			if (waitDialog != null) {
				waitDialog.dismiss();
			}
			break;
		}

		return flg;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
	}
}
