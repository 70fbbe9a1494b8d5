/*
 * Password-confirmation dialog for sign-up. The user retypes the password, and only if it equals
 * the one given to showDialog are the id and password posted to the sign-up endpoint. The fragment
 * itself is the Volley listener for that request. onResponse dismisses the dialog, reports success
 * or failure to the activity as a one-shot activity result, sets login status "1" and may reload
 * the news list. onErrorResponse shows a message chosen from the HTTP status. One static instance
 * is reused, and showDialog refreshes its fields on every call.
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
import net.norvotra.android.tool.NorvotraApiTool;
import net.norvotra.android.tool.NorvotraProperties;
import net.norvotra.android.util.MessageUtil;
import net.norvotra.android.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SignDialogFragment extends DialogFragment  implements
    DialogInterface.OnKeyListener, Response.Listener<JSONObject>, Response.ErrorListener {

    /**
     * Set when the send button is tapped, and dismissed in onResponse. The request is only sent
     * after that tap, so it is set by then.
     */
    AlertDialog m_builder_sign;
    TextView edit_pw_sign;
    public static final int REQUEST_CODE = 1;
    protected static final String TAG = "norvotra-log";
    private static SignDialogFragment signDialogFragment;
    NorvotraApiTool api;
    /**
     * Starts as the login endpoint and is switched to the sign-up endpoint by regist.
     * onErrorResponse checks it to choose the 401 and 500 messages.
     */
    private String url = NorvotraProperties.getApi_url()+NorvotraProperties.getApi_version()+NorvotraProperties.getApi_login();
    private String articleUrl;
    private String passwd;
    private int itemNo;
    private String id;

    @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Recreated each time the dialog is built, and used by regist to queue the request.
      api = new NorvotraApiTool(getActivity());
      View signView = LayoutInflater.from(Ex_FragmentManager.get_class()).inflate(R.layout.signup_dialog, null);
      this.edit_pw_sign = (EditText) signView.findViewById(R.id.sign_password);
      edit_pw_sign.setText("", TextView.BufferType.EDITABLE);
      AlertDialog.Builder m_alert_builder_sign = new AlertDialog.Builder(Ex_FragmentManager.get_class());

        // タイトル
      m_alert_builder_sign.setTitle("会員登録（パスワード確認）");

        // レイアウトをダイアログにbulid
      m_alert_builder_sign.setView(signView);

        // sendButton_signClick
      Button sendButton_sign = (Button)signView.findViewById(R.id.sendButton_sign);
      sendButton_sign.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
              // Keeps the shown dialog so that onResponse can dismiss it later.
              m_builder_sign = (AlertDialog)getDialog();

              Log.d(TAG,"sendButton_sign");

              onClickSendSign();
          }
      });

      //canselボタン
      Button cancelButton_sign = (Button)signView.findViewById(R.id.cancelButton_sign);
      cancelButton_sign.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v) {
              Log.d(TAG,"cancelButton_sign");

              getDialog().dismiss();
          }
      });

        // キー押下のリスナーをセット
      m_alert_builder_sign.setOnKeyListener(this);

      return m_alert_builder_sign.create();
  }

    //パスワード確認
  public void onClickSendSign(){
      // A blank or whitespace-only entry is rejected. Otherwise the untrimmed text must equal
      // passwd exactly, so extra spaces cause a mismatch.
      String sign_password = edit_pw_sign.getText().toString();
        //パスワードチェックを行う。
      if (StringUtil.isEmpty(sign_password.trim())){
          Toast.makeText(Ex_FragmentManager.get_class(), 
            "パスワードを入力して下さい。", Toast.LENGTH_LONG).show();
      } else if (sign_password.equals(passwd)) {
          regist();
      } else {
          Toast.makeText(Ex_FragmentManager.get_class(), 
            "パスワードが一致しません。", Toast.LENGTH_LONG).show();
      }
  }


    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only the search key is consumed. Other keys keep their default behavior.
        boolean result = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_SEARCH:
            result = true;
            break;
        }
        return result;
    }


    //---------- Response Listener ----------
  @Override
  public void onResponse(JSONObject response) {
      try {
          // Any non-empty status counts as success; its value is not checked. A missing key throws
          // before dismiss, so the dialog stays open and failure is reported.
          String status = response.getString("status");
          m_builder_sign.dismiss();
          if(StringUtil.isNotEmpty(status)){

                // 成功
            activityResult(true);

            NorvotraProperties.setLoginStatus("1");

            // With itemNo -1 the news list is not reloaded.
            if(itemNo != -1){
                Bundle bundle = new Bundle();
                        //リストのフラグメントを呼ぶ
                Ex_FragmentManager.getManager().replaceNewsList();
            }
            return;
        }

            // 失敗
        activityResult(false);
    } catch (JSONException e) {
        activityResult(false);
    }
}
    //---------- Error Listener ----------
@Override
public void onErrorResponse(VolleyError error) {
  // Stays empty if error is null, or on a 401 or 500 while url does not contain the sign-up path.
  String str="";
  if( error != null ){
      if( error.networkResponse == null ){
          str = "ネットワークに接続されていません。";
      }else{
          // Example: after regist, url holds the sign-up path, so a 401 gives the
          // invalid-or-already-registered message. A 503 falls to the service-unavailable default.
          switch( error.networkResponse.statusCode ){
          case 400:
              str = "不正なアクセスです。";
              break;
          case 401:
              if(url.indexOf(NorvotraProperties.getApi_signup())>=0)
                  str="メールアドレスが有効でないか、既にアカウントが登録されています。";
              break;
          case 500:
              if(url.indexOf(NorvotraProperties.getApi_signup())>=0)
                  str="サーバーエラーのため登録できませんでした。\nしばらく時間をおいてお試し下さい。";
              break;
          default:
              str="サービスが利用できません。";
              break;
          }
      }
  }
  MessageUtil.openError(Ex_FragmentManager.get_class(), str);
}
    /**
     * One instance is kept, and each call gives it that call's url, item, id and password.
     */
    public static void showDialog(String articleUrl, int itemNo, String id,String passwd,Activity activity){

      if(signDialogFragment == null){
        signDialogFragment = new SignDialogFragment();
    }
    signDialogFragment.articleUrl = articleUrl;
    signDialogFragment.itemNo = itemNo;
    signDialogFragment.id =id;
    signDialogFragment.passwd = passwd;
    // Stores request code 1 with a null target only while the fragment is neither visible nor
    // hidden. activityResult reads it back with getTargetRequestCode.
    if(!signDialogFragment.isVisible() && !signDialogFragment.isHidden()){
        signDialogFragment.setTargetFragment(null, REQUEST_CODE);
    }
    // A dialog already shown (a second answer to a double tap) is not shown twice.
    if(!signDialogFragment.isAdded()){
        signDialogFragment.show(Ex_FragmentManager.getFragment(),"norvotra-log");
    }
}

    //パスワード確認の処理結果を受け取り元に返す
private void activityResult(boolean result) {
  // The activity from Ex_FragmentManager gets a result with that request code, RESULT_OK and a
  // boolean "login" extra. FLAG_ONE_SHOT lets the PendingIntent be sent once.
  Intent intent = new Intent();
  intent.putExtra("login", result);
  PendingIntent pi = Ex_FragmentManager.get_class().createPendingResult(getTargetRequestCode(), intent,
      PendingIntent.FLAG_ONE_SHOT);
  try {
      pi.send(Activity.RESULT_OK);
  } catch( PendingIntent.CanceledException e ) {
      Log.d( TAG, e.getMessage() );
  }
}

    //会員登録
private void regist(){
  Map<String, String> res = new HashMap<String, String>();
  // Sends the id and password given to showDialog. The typed copy was used only for the check.
  res.put("id", id);
  res.put("pass", passwd);

  // This overwrites url for the reused instance, so its later errors are judged as sign-up errors.
  this.url = NorvotraProperties.getApi_url()+NorvotraProperties.getApi_version()+NorvotraProperties.getApi_signup();

  // The fragment is both the success listener and the error listener. "status" is passed along
  // with the request body.
  api.addRequestToQueue(
    api.getJsonAccessPost(this.url, 
      "status",
      res,
      this, this));
}
}
