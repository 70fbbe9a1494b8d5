/*
 * Manages the member's stored payment cards in a dialog. It lists the cards, lets the user make an
 * unused card the active one or delete it, and adds a new card. showDialog stores the card list
 * and keys on one static instance, and onCreateDialog builds its rows from them, so those fields
 * must be set before the dialog is created. Adding a card takes two chained requests:
 * veritransAccess gets a token from the external card service, and only a successful token reply
 * calls addCard to post it to the server. All requests share the waitDialog field, which their
 * callbacks dismiss when each request ends.
 */
package net.norvotra.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import net.norvotra.android.api.access.JsonAccess;
import net.norvotra.android.tool.NorvotraApiTool;
import net.norvotra.android.tool.NorvotraProperties;
import net.norvotra.android.util.MessageUtil;
import net.norvotra.android.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnKeyListener so that onCreateDialog can pass this fragment to the dialog builder as
 * its key handler.
 */
public class ChangeMemberInfoDialogFragment extends DialogFragment implements OnKeyListener {
    protected static final String TAG = "norvotra-log";
    /**
     * Used only as the request code given to setTargetFragment, together with a null target.
     */
    public static final int REQUEST_CODE = 6;

    /**
     * One instance is created lazily and reused by every showDialog call, so cards and keys from
     * the latest call replace earlier ones.
     */
    private static ChangeMemberInfoDialogFragment changeMemberInfoDialogFragment;
    private EditText edit_number = null;
    private EditText edit_year = null;
    private EditText edit_month = null;
    private EditText edit_cvv = null;
    /**
     * Each of deleteCard, veritransAccess and selectCard replaces this with a new spinner, while
     * addCard dismisses the one that veritransAccess left open.
     */
    private ProgressDialog waitDialog;
    /**
     * Each element is read as an object with the string fields index, last4, brand and using.
     */
    private JSONArray cards;
    /**
     * client_key is sent only to the token service, check_key goes with every server request, and
     * delete_key is sent only by deleteCard.
     */
    private String client_key;
    private String check_key;
    private String delete_key;

    /**
     * ベリトランスに登録処理URL
     */
    private static final String veritransTokenURL = "https://air.veritrans.co.jp/vtdirect/v1/tokens?";

    /**
     * These URLs are built once, when the class is initialized. Later changes to NorvotraProperties
     * do not affect them.
     */
    private static final String deleteCardURL = NorvotraProperties.getApi_url() + NorvotraProperties.getApi_version() + NorvotraProperties.getApi_deleteCard();

    private static final String addCardURL = NorvotraProperties.getApi_url() + NorvotraProperties.getApi_version() + NorvotraProperties.getApi_addCard();

    private static final String selectCardURL = NorvotraProperties.getApi_url() + NorvotraProperties.getApi_version() + NorvotraProperties.getApi_selectCard();


    /**
     * Returns true for the search key so the dialog ignores it. For back, it dismisses any open
     * wait dialog and still returns false, so the dialog's normal back handling also runs.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                ret = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                if (waitDialog != null) waitDialog.dismiss();
            default:
                break;
        }
        return ret;
    }

    /**
     * itemNo is accepted here, but only cards and the three keys are stored.
     */
    public static void showDialog(JSONArray cards, String itemNo, String client_key, String check_key, String delete_key) {
        if (changeMemberInfoDialogFragment == null) {
            changeMemberInfoDialogFragment = new ChangeMemberInfoDialogFragment();
            changeMemberInfoDialogFragment.cards = cards;
            changeMemberInfoDialogFragment.client_key = client_key;
            changeMemberInfoDialogFragment.check_key = check_key;
            changeMemberInfoDialogFragment.delete_key = delete_key;
        }
        // When the fragment is neither visible nor hidden, its target is cleared before showing,
        // so no caller fragment receives results from it.
        if (!changeMemberInfoDialogFragment.isVisible()) {
            if (!changeMemberInfoDialogFragment.isHidden()) {
                changeMemberInfoDialogFragment.setTargetFragment(null, REQUEST_CODE);
            }
        }

        // These fields are assigned again after the first-creation block so that a reused instance
        // shows the card list and keys passed in this call.
        changeMemberInfoDialogFragment.cards = cards;
        changeMemberInfoDialogFragment.client_key = client_key;
        changeMemberInfoDialogFragment.check_key = check_key;
        changeMemberInfoDialogFragment.delete_key = delete_key;

        // TAG doubles as the fragment tag for the show transaction.
        changeMemberInfoDialogFragment.show(Ex_FragmentManager.getFragment(), TAG);
    }

    /**
     * Hands the work to RegisterPaidMemberDialogFragment.prepareCardAccess with the mode string
     * "change".
     */
    public static void changeEntry(String itemNo, Activity activity) {

        RegisterPaidMemberDialogFragment.prepareCardAccess(itemNo, activity, "change");
    }

    /**
     * Builds the dialog from card_dialog. The input fields and buttons at the top add a new card,
     * and the scroll view gets one row per entry in cards. Any tap that starts a request also
     * dismisses this dialog, and the progress spinner then stands alone while the request runs.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cardRegister = inflater.inflate(R.layout.card_dialog, (ViewGroup) getActivity().findViewById(R.id.cardInfoDialog));

        final AlertDialog.Builder cardDialog = new AlertDialog.Builder(Ex_FragmentManager.get_class());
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

        final Button addCardButton = (Button) cardRegister.findViewById(R.id.purchase);
        // The layout's purchase button is relabelled to mean "add" and used to add a card here.
        addCardButton.setText("追加");

        addCardButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                String number = edit_number.getText().toString();
                String year = edit_year.getText().toString();
                String month = edit_month.getText().toString();
                String cvv = edit_cvv.getText().toString();
                // The checks run in the order number, expiry, then CVV, and only the first empty
                // field is reported. Text that is only whitespace counts as empty, but the
                // untrimmed text is what gets sent.
                if (StringUtil.isEmpty(number.trim())) {
                    MessageUtil.openError(getActivity(), "カード番号を入力してください。");
                } else if (StringUtil.isEmpty(year.trim()) || StringUtil.isEmpty(month.trim())) {
                    MessageUtil.openError(getActivity(), "有効期限を入力してください。");
                } else if (StringUtil.isEmpty(cvv.trim())) {
                    MessageUtil.openError(getActivity(), "セキュリティ番号を入力してください。");
                } else {
                    veritransAccess(number, month, year, cvv);
                    // The card dialog closes as soon as the token request is queued. Results
                    // appear later through the wait dialog, a toast or an error dialog.
                    getDialog().dismiss();
                }
            }

        });

        final Button lastCancel = (Button) cardRegister.findViewById(R.id.cancel);
        lastCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                getDialog().dismiss();

            }

        });

        cardDialog.setOnKeyListener(this);

        LinearLayout linearLayout = new LinearLayout(Ex_FragmentManager.get_class());
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // An empty array produces an empty list, and only the add form stays usable.
        for (int i = 0; i < cards.length(); i++) {
            try {
                LinearLayout linearLayoutChild = new LinearLayout(Ex_FragmentManager.get_class());
                JSONObject temp = cards.getJSONObject(i);
                // The server sends index as a string and it is parsed here, so a non-numeric value
                // throws NumberFormatException, which the JSONException catch below does not
                // handle. The label shows the index plus one: index "2" with last4 "4242" becomes
                // "3 : 4242（brand） ".
                int index = Integer.parseInt(temp.getString("index"));

                String out = String.valueOf(index + 1) + " : " + temp.getString("last4") + "（" + temp.getString("brand") + "） ";

                linearLayoutChild.setTag("scrollChild" + String.valueOf(index));
                TextView tv = new TextView(Ex_FragmentManager.get_class());
                tv.setTextColor(Color.BLACK);
                tv.setTextSize(25);
                tv.setText(out);
                // The card's index is stored as the view id, so the click handlers read it back
                // with getId instead of capturing the loop variable.
                tv.setId(index);
                linearLayoutChild.addView(tv);

                // Only a card whose using value is exactly "0" is tappable and gets a delete
                // button. Any other value marks it as the card in use, which can be neither
                // selected nor deleted.
                if(temp.getString("using").equals("0")){
                    tv.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int id = v.getId();
                            Log.d(TAG, "index : " + String.valueOf(id));
                            // The highlight is briefly visible, because the dialog is dismissed
                            // right after selectCard queues its request.
                            v.setBackgroundColor(Color.CYAN);
                            selectCard(String.valueOf(id));
                            getDialog().dismiss();
                        }
                    });

                    final Button bt = new Button(Ex_FragmentManager.get_class());
                    bt.setText("削除");
                    bt.setTextColor(Color.BLACK);
                    bt.setTextSize(25);
                    bt.setId(index);
                    bt.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int id = v.getId();
                            deleteCard(String.valueOf(id));
                            getDialog().dismiss();
                        }
                    });
                    bt.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    linearLayoutChild.addView(bt);
                }else{
                    // The in-use label also gets the index as its id but has no click handler.
                    TextView using = new TextView(Ex_FragmentManager.get_class());
                    using.setTextColor(Color.BLACK);
                    using.setTextSize(25);
                    using.setText("（使用中）");
                    using.setId(index);
                    linearLayoutChild.addView(using);
                }

                linearLayout.addView(linearLayoutChild);

            } catch (JSONException e) {
                // A card whose index, last4, brand or using field is missing is skipped, and the
                // remaining rows are still built.
                e.printStackTrace();
            }
        }

        scrollCardInfo.addView(linearLayout);

        Dialog dialog = cardDialog.create();
        // The user can close the dialog only through cancel, back, or an action that starts a
        // request, not by tapping outside it.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * Posts check_key, delete_key and the card index to the delete endpoint. On success it only
     * shows a toast, and the list is not rebuilt.
     */
    private void deleteCard(String index) {
        waitDialog = new ProgressDialog(Ex_FragmentManager.get_class());
        waitDialog.setMessage("処理中...");
        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        waitDialog.show();

        Map<String, String> map = new HashMap<String, String>();
        map.put("check_key", check_key);
        map.put("delete_key", delete_key);
        map.put("index", index);

        // JSONオブジェクトの取得
        JsonAccess deleteCard = NorvotraApiTool.getJsonAccessPost(Ex_FragmentManager.get_class(), deleteCardURL, map,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        waitDialog.dismiss();
                        Log.d(TAG, "delete : " + jsonObject.toString());
                        try {
                            // Success is the string "1" in result. Any other value shows the
                            // server's message field as the reason.
                            if (jsonObject.getString("result").equals("1")) {
                                Toast.makeText(Ex_FragmentManager.get_class(), R.string.INFOMSG_COMPLETE_DELETE_CARD, Toast.LENGTH_SHORT).show();
                            } else {
                                String err = "削除できませんでした。\n 理由 : " + jsonObject.getString("message");
                                MessageUtil.openError(Ex_FragmentManager.get_class(), err);
                            }

                        } catch (JSONException e) {
                            Log.d(TAG, "deleteCard : " + e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        waitDialog.dismiss();

                        if (error != null) {
                            String msg;
                            // With no network response, the error is reported as having no
                            // connection. Any HTTP error response gets the generic "could not
                            // delete" message, whatever its status code.
                            if (error.networkResponse == null) {
                                msg = "ネットワークに接続されていません。";
                            } else {
                                int status = error.networkResponse.statusCode;
                                msg = "削除できませんでした。";
                            }
                            MessageUtil.openError(Ex_FragmentManager.get_class(), msg);
                        }
                    }
                }
        );

        // A 30000 ms timeout with zero retries means a timeout is reported once, and the delete is
        // never sent a second time. With no retries, the 1.0 backoff multiplier has no effect.
        deleteCard.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0F));
        NorvotraApiTool.addRequestToQueue(deleteCard);
    }

    /**
     * Sends the card number, expiry month and year, CVV and client_key to the token service as a
     * GET query. Its wait dialog stays open on success so that addCard can close it when the
     * server replies.
     */
    private void veritransAccess(String number, String month, String year, String cvv) {

        waitDialog = new ProgressDialog(Ex_FragmentManager.get_class());
        waitDialog.setMessage("登録中...");
        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        waitDialog.show();

        // The base URL already ends in "?", so the first parameter follows it directly and the
        // rest are joined with "&". Each value is URL-encoded first.
        String url = veritransTokenURL +
                "card_number=" + encodeQueryValue(number) +
                "&card_exp_month=" + encodeQueryValue(month) +
                "&card_exp_year=" + encodeQueryValue(year) +
                "&card_cvv=" + encodeQueryValue(cvv) +
                "&client_key=" + encodeQueryValue(client_key);

        // JSONオブジェクトの取得
        JsonAccess veritrans = NorvotraApiTool.getJsonAccess(Ex_FragmentManager.get_class(), url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {

                            String status = jsonObject.getString("status");
                            String code = jsonObject.getString("code");
                            boolean flg = false;
                            Log.d(TAG, "VeritransTokenRegister");
                            Log.d(TAG, jsonObject.toString());
                            Log.d(TAG, status);
                            Log.d(TAG, code);

                            // A token is taken only when status is "success" and code is "Q000".
                            // For any other pair, the wait dialog is dismissed and the service's
                            // message field is shown as the reason.
                            if(status.equals("success")){
                                if(code.equals("Q000")){
                                    String token_id = jsonObject.getJSONObject("data").getString("token_id");
                                    // addCard is called here with the wait dialog still showing,
                                    // and its own callbacks dismiss it.
                                    addCard(token_id);
                                    flg = true;
                                }
                            }

                            if(!flg){
                                String err = "tokenの取得ができませんでした。\n 理由 : " + jsonObject.getString("message");
                                waitDialog.dismiss();
                                MessageUtil.openError(Ex_FragmentManager.get_class(), err);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The null check protects the dismiss. This listener always shows the same message
                // and ignores the error's details.
                if(waitDialog != null) {
                    waitDialog.dismiss();
                }
                MessageUtil.openError(Ex_FragmentManager.get_class(), "tokenの取得ができませんでした。");
            }
        });

        // The timeout is 30000 ms and a failed token request is not retried. The error listener
        // removes the wait dialog and says that no token came.
        veritrans.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0F));
        NorvotraApiTool.addRequestToQueue(veritrans);
    }

    /**
     * Encodes as application/x-www-form-urlencoded in UTF-8, so "12 34" becomes "12+34".
     * String.valueOf turns a null argument into the text "null". Because UTF-8 support is required
     * on the Java platform, the IllegalStateException wrap is needed only to satisfy the checked
     * exception.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }


    /**
     * Posts check_key and the token to the add endpoint. It creates no wait dialog of its own, so
     * it must be called only after veritransAccess has shown one.
     */
    private void addCard(String token) {

        Map<String, String> map = new HashMap<String, String>();
        map.put("check_key", check_key);
        map.put("token", token);

        // JSONオブジェクトの取得
        JsonAccess addCard = NorvotraApiTool.getJsonAccessPost(Ex_FragmentManager.get_class(), addCardURL, map,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // This closes the spinner that veritransAccess opened.
                        waitDialog.dismiss();
                        Log.d(TAG, "addCard : " + jsonObject.toString());
                        try {
                            if (jsonObject.getString("result").equals("1")) {
                                Toast.makeText(Ex_FragmentManager.get_class(), R.string.INFOMSG_COMPLETE_ADD_CARD, Toast.LENGTH_SHORT).show();
                                // After a card is added, the stored login status is set to "2".
                                // selectCard does the same after a successful change.
                                NorvotraProperties.setLoginStatus("2");
                            } else {
                                String err = "追加できませんでした。\n 理由 : " + jsonObject.getString("message");
                                MessageUtil.openError(Ex_FragmentManager.get_class(), err);
                            }
                        } catch (JSONException e) {
                            Log.d(TAG, "addCard : " + e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        waitDialog.dismiss();

                        if (error != null) {
                            String msg;
                            // As in deleteCard, a missing network response is reported as no
                            // connection, and any HTTP error gets the generic "could not add"
                            // message.
                            if (error.networkResponse == null) {
                                msg = "ネットワークに接続されていません。";
                            } else {
                                int status = error.networkResponse.statusCode;
                                msg = "追加できませんでした。";
                            }

                            MessageUtil.openError(Ex_FragmentManager.get_class(), msg);
                        }
                    }
                }
        );

        // Sent once with a 30000 ms timeout. A timeout after the token was issued reports failure
        // without trying again.
        addCard.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0F));
        NorvotraApiTool.addRequestToQueue(addCard);
    }

    /**
     * Posts check_key and the chosen card's index to make that card the active one. It is reached
     * only from rows whose using value is "0".
     */
    private void selectCard(String index) {

        waitDialog = new ProgressDialog(Ex_FragmentManager.get_class());
        waitDialog.setMessage("変更中...");
        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        waitDialog.show();

        Map<String, String> map = new HashMap<String, String>();
        map.put("check_key", check_key);
        map.put("index", index);

        // JSONオブジェクトの取得
        JsonAccess selectCard = NorvotraApiTool.getJsonAccessPost(Ex_FragmentManager.get_class(), selectCardURL, map,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        waitDialog.dismiss();
                        Log.d(TAG, "selectCard : " + jsonObject.toString());
                        try {
                            // As with the other server calls, only result "1" counts as success,
                            // and any other value shows the message field.
                            if (jsonObject.getString("result").equals("1")) {
                                Toast.makeText(Ex_FragmentManager.get_class(), R.string.INFOMSG_COMPLETE_SELECT_CARD, Toast.LENGTH_SHORT).show();
                                NorvotraProperties.setLoginStatus("2");
                            } else {
                                String err = "変更できませんでした。\n 理由 : " + jsonObject.getString("message");
                                MessageUtil.openError(Ex_FragmentManager.get_class(), err);
                            }
                        } catch (JSONException e) {
                            Log.d(TAG, "selectCard : " + e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        waitDialog.dismiss();

                        if (error != null) {
                            String msg;
                            // Same error mapping as the other requests: no response means no
                            // connection, and any HTTP status gets the generic "could not change"
                            // text.
                            if (error.networkResponse == null) {
                                msg = "ネットワークに接続されていません。";
                            } else {
                                int status = error.networkResponse.statusCode;
                                msg = "変更できませんでした。";
                            }

                            MessageUtil.openError(Ex_FragmentManager.get_class(), msg);
                        }
                    }
                }
        );

        // Same single attempt with a 30000 ms timeout as the other requests, so the user must
        // repeat the tap after a failure.
        selectCard.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0F));
        NorvotraApiTool.addRequestToQueue(selectCard);
    }
}
