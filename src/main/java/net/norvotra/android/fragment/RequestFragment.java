/*
 * Shows a follow-up request dialog for one article. showDialog stores the article id in the
 * arguments and sets a request code, and onCreateDialog reads the id back and builds a text field
 * with send and close buttons. Sending posts the id, the stored uuid and the text. The fragment is
 * its own listener: a reply with a non-empty status reports true and any other parsed reply false,
 * delivered to the attached activity as a one-shot pending result. Network and HTTP errors show an
 * error dialog instead and send no result.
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
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import net.norvotra.android.R;
import net.norvotra.android.tool.NorvotraApiTool;
import net.norvotra.android.tool.NorvotraProperties;
import net.norvotra.android.util.MessageUtil;
import net.norvotra.android.util.PreferencesUtil;
import net.norvotra.android.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestFragment extends DialogFragment implements
        DialogInterface.OnClickListener, DialogInterface.OnKeyListener, Response.Listener<JSONObject>,
        Response.ErrorListener {

    protected static final String TAG = "norvotra-log";

    /**
     * Set in showDialog and read back through getTargetRequestCode in activityResult, so the
     * activity receives 990 as the request code.
     */
    public static final int REQUEST_CODE = 990;

    private static final String URL = NorvotraProperties.getApi_url()
            + NorvotraProperties.getApi_version()
            + NorvotraProperties.getApi_addmotto();

    /**
     * Set in onAttach; the uuid lookup, the error dialog and the pending result all go through it.
     */
    private Activity _activity;
    private EditText edit_text = null;
    /**
     * Stays empty when the dialog has no arguments, and is sent as the "ID" value.
     */
    private String articleId = "";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _activity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View entryView = LayoutInflater.from(getActivity()).inflate(R.layout.request_dialog,
                null);

        Bundle bundle = getArguments();
        if (bundle != null) {
            articleId = bundle.getString("id");
        }

        edit_text = (EditText) entryView
                .findViewById(R.id.requestText);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("続報リクエスト");
        builder.setView(entryView);
        builder.setPositiveButton("送信", this);
        builder.setNegativeButton("閉じる", this);

        builder.setOnKeyListener(this);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Any button other than the negative one sends, even an empty text, which is posted as "".
        if ( which != Dialog.BUTTON_NEGATIVE ) {

            String requestText = "";
            if ( edit_text.getText() != null ) {
                requestText = edit_text.getText().toString();
            }
            request(requestText);
        }

    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

        boolean flg = false;

        switch (keyCode) {

        case KeyEvent.KEYCODE_SEARCH:
            flg = true;
            break;
        }

        return flg;
    }

    @Override
    public void onResponse(JSONObject json) {

        try {
            String status = json.getString("status");

            // Only the presence of a status matters. {"status":"ok"} reports true, while an empty
            // status or a missing key, through JSONException, reports false.
            if (StringUtil.isNotEmpty(status)) {
                activityResult(true);
            } else {
                activityResult(false);
            }
        } catch (JSONException e) {
            activityResult(false);
        }
    }
    @Override
    public void onErrorResponse(VolleyError error) {

        // When error is null the message stays empty, but the error dialog is still opened with
        // only its prefix.
        String message = "";
        if ( error != null ) {

            if (error.networkResponse == null) {
                message = "ネットワークに接続されていません。";
            } else {
                switch (error.networkResponse.statusCode) {
                case 400:
                    message = "不正なアクセスです。";
                    break;
                case 404:
                    message = "記事が見つかりませんでした。";
                    break;
                case 500:
                    message = "内部サーバーエラー。\nしばらく時間をおいてお試し下さい。";
                    break;
                case 503:
                    message = "一時的にサーバーにアクセスが」できません。";
                    break;
                default:
                    message = "通信に失敗しました。";
                }
            }
        }

        MessageUtil.openError(_activity, "リクエストに失敗しました。 \n 原因 : " + message);
    }

    private void activityResult(boolean requestResult) {
        Intent intent = new Intent();
        intent.putExtra("request", requestResult);

        // The result code is always RESULT_OK, even when requestResult is false, so the receiver
        // must read the boolean "request" extra. FLAG_ONE_SHOT allows a single send.
        PendingIntent pending = _activity.createPendingResult(getTargetRequestCode(),
                intent, PendingIntent.FLAG_ONE_SHOT);
        try {
            pending.send(Activity.RESULT_OK);
        } catch (PendingIntent.CanceledException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    private void request(String requestText) {

        NorvotraApiTool api = new NorvotraApiTool(this.getActivity());

        Map<String, String> map = new HashMap<String, String>();
        map.put("ID", articleId);
        map.put("uuid", PreferencesUtil.getUuid(_activity));
        map.put("comment", requestText);

        // The fragment is passed as both listeners, so replies arrive in onResponse and
        // onErrorResponse above.
        NorvotraApiTool.addRequestToQueue(api.getJsonAccessPost(URL, "status", map,this, this));
    }

    public static void showDialog(FragmentManager fragmentManager, String articleId) {

        RequestFragment dialog = new RequestFragment();

        Bundle bundle = new Bundle();
        bundle.putString("id", articleId);
        dialog.setArguments(bundle);

        // The target is null and only the request code is kept; activityResult reads that code
        // back.
        dialog.setTargetFragment(null, REQUEST_CODE);
        dialog.show(fragmentManager, TAG);
    }
}
