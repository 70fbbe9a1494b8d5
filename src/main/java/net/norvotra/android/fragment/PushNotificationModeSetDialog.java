/*
 * Shows a yes/no dialog that cannot be dismissed without a choice, listing the push notification
 * setting currently stored in preferences. Either button sends the chosen flag to the server
 * through SetPushNotificationFlagApi. The stored preference is updated only when that request
 * succeeds, and a toast reports success or failure. The "yes" path also starts background
 * registration through PushNotificationTool before its request is queued.
 */
package net.norvotra.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.android.volley.VolleyError;

import net.norvotra.android.R;
import net.norvotra.android.api.SetPushNotificationFlagApi;
import net.norvotra.android.api.base.ApiBase;
import net.norvotra.android.tool.PushNotificationTool;
import net.norvotra.android.tool.NorvotraApiTool;
import net.norvotra.android.util.MessageUtil;
import net.norvotra.android.util.PreferencesUtil;

/**
 * プッシュ通知設定ダイヤログ
 * 
 */
public class PushNotificationModeSetDialog extends DialogFragment {
    /** Dialogからの結果を取得するためのコード */
    public static final int REQUEST_CODE = 3;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String message = MessageUtil.getMessageStr(getActivity(), R.string.INFOMSG_SET_PUSH_NOTIFICATION_DIALOG);
        // The stored status has three known values: -1 (never set), 0 (off) and 1 (on). Any other
        // value leaves tmp_str empty, so the status line shows a blank label.
        int status = PreferencesUtil.isEnablePushNotification(getActivity());
        String tmp_str = "";
        switch (status) {
            case -1:
                tmp_str = "未設定";
                break;
            case 0:
                tmp_str = "受け取らない";
                break;
            case 1:
                tmp_str = "受け取る";
                break;
            default:
                break;
        }
        // The label is inserted into the format resource; for example, a stored 0 yields the
        // format text filled with "受け取らない".
        String status_str = String.format(MessageUtil.getMessageStr(getActivity(), R.string.INFOMSG_FORMAT_PUSH_NOTIFICATION_STATUS), tmp_str);
        // Together with setCanceledOnTouchOutside below, this stops the back key and outside taps
        // from closing the dialog, so the user must choose yes or no. The fragment's own flag is
        // the one that DialogFragment applies to the dialog.
        setCancelable(false);
        builder.setCancelable(false)
               .setMessage(message + "\n" +status_str)
               .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
            
            // 「いいえ」
            public void onClick(DialogInterface dialog, int which) {
                // The callback is built with the activity current at click time, and its success
                // and fail handlers use it as act. The request reaches the server with flag false.
                SetPushNotificationFlagApi api = new SetPushNotificationFlagApi(getActivity()
                                                                               ,false
                                                                               ,new ApiBase.CallBack<Activity>(getActivity()) {
                    // The local preference changes only here, after the server accepts the flag. A
                    // failed request leaves the old value, so the next opening of this dialog
                    // still shows the previous status.
                    public <PARAM> void success(PARAM param) {
                        // 設定：受け取らない
                        PreferencesUtil.setEnablePushNotificationConfig(act, false);

                        MessageUtil.showToastOnHandler(
                            Toast.makeText(act
                                          ,R.string.INFOMSG_COMPLETE_SET_PUSH_NOTIFICATION
                                          ,Toast.LENGTH_SHORT));
                    }
                    public void fail(VolleyError error) {
                        MessageUtil.showToastOnHandler(
                            Toast.makeText(act
                                          ,R.string.ERRMSG_FAILD_TO_SET_PUSH_NOTIFICATION
                                          ,Toast.LENGTH_SHORT));
                    }
                });
                // The request is only queued here; its callbacks run later, after the AlertDialog
                // has closed itself on the button press.
                NorvotraApiTool.addRequestToQueue(api.makeRequest());
            }
        }).setPositiveButton("はい", new DialogInterface.OnClickListener() {

            // 「はい」
            public void onClick(DialogInterface dialog, int which) {
                // Background registration is started and the flag request is queued right after
                // it; the shown code does not wait for registration to finish before telling the
                // server true.
                PushNotificationTool.registInBackGround(getActivity());
                SetPushNotificationFlagApi api = new SetPushNotificationFlagApi(getActivity()
                                                                               ,true
                                                                               ,new ApiBase.CallBack<Activity>(getActivity()) {
                    // The same as the "no" path, but it stores true, and only after the server
                    // call succeeds.
                    public <PARAM> void success(PARAM param) {
                        // 設定：受け取る
                        PreferencesUtil.setEnablePushNotificationConfig(act, true);

                        MessageUtil.showToastOnHandler(
                            Toast.makeText(act
                                          ,R.string.INFOMSG_COMPLETE_SET_PUSH_NOTIFICATION
                                          ,Toast.LENGTH_SHORT));
                    }
                    public void fail(VolleyError error) {
                        MessageUtil.showToastOnHandler(
                            Toast.makeText(act
                                          ,R.string.ERRMSG_FAILD_TO_SET_PUSH_NOTIFICATION
                                          ,Toast.LENGTH_SHORT));
                    }
                });
                // As in the "no" path, the outcome is reported only by the toast from the
                // callback.
                NorvotraApiTool.addRequestToQueue(api.makeRequest());
            }
        });
        
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
