/*
 * Registers the device for push notifications and decides when to ask the user about them.
 * registInBackGround runs regist on AsyncTask's serial executor, since
 * GoogleCloudMessaging.register blocks. regist sends the token with RegisterTokenApi on
 * NorvotraApiTool's shared queue and records success in preferences. setRecieveNotificationMode
 * shows the mode dialog only when the preference is unset or the caller forces it.
 */
package net.norvotra.android.tool;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import net.norvotra.android.api.RegisterTokenApi;
import net.norvotra.android.api.base.ApiBase;
import net.norvotra.android.fragment.Ex_FragmentManager;
import net.norvotra.android.fragment.PushNotificationModeSetDialog;
import net.norvotra.android.util.PreferencesUtil;

import org.json.JSONException;

/**
 * プッシュ通知の登録や解除などを行います。
 *
 */
public final class PushNotificationTool {

	/** GCM ライブラリのオブジェクト */
	private static GoogleCloudMessaging gcm;

	/**
	 * プッシュ通知に登録します。
	 * 登録、送信処理はバックグラウンド処理のため、すぐに返します。
	 * 完了通知はしません。
	 * @param activity 呼び出し側のActivity
	 */
	public static void registInBackGround(final Activity activity) {

		// Carries the activity into doInBackground as the task's parameter type.
		class Param {
			Activity activity;
			public Param(Activity activity) {
				this.activity = activity;
			};
		}

		Param param = new Param(activity);

		/**
		 * バックグランド実行
		 */
		new AsyncTask<Param, Void, Void>() {
			@Override
			protected void onPreExecute() {}

			@Override
			protected Void doInBackground(Param... param) {
				Param p = param[0];
				// Runs on the background thread; regist only queues the server request, so the
				// task ends before the server answers.
				PushNotificationTool.regist(p.activity);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {}

			// 直列で実行します。
			// ここを AsyncTask.THREAD_POOL_EXECUTOR に変えると
			// 並列実行されます。並列実行する処理は必ず他の実行内容と
			// 同時実行されても問題の無いようにしてください。
		}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, param);
	}

	/**
	 * プッシュ通知に登録します。
	 * @param activity 呼び出し元のActivity
	 */
	private static void regist(final Activity activity) {

		// If GCM registration throws IOException, regid stays null and the token request is still
		// sent with that null value.
		String regid = null;
		try {
			// プッシュ通知登録
			regid = getRegistrationId(activity);
		} catch (IOException e) {
			// Gcm登録に失敗
		}

		RegisterTokenApi api = new RegisterTokenApi(activity, regid, new ApiBase.CallBack<Activity>(activity) {

			@Override
			public <PARAM> void success(PARAM json) throws JSONException {
				// Only a successful server reply turns the push flag on; a failure leaves the
				// preference as it was.
				PreferencesUtil.setEnablePushNotificationConfig(act, true);
			}

			@Override
			public void fail(VolleyError error) {
				// エラーは握りつぶし
			}
		});

		// Vollyキューへ追加
		NorvotraApiTool.addRequestToQueue(api.makeRequest());
	}

	/**
	 * Gcm登録
	 */
	private static String getRegistrationId(Context context) throws IOException {
		// The GoogleCloudMessaging object is created once, from the first context passed, and
		// cached for later calls.
		if (gcm == null) {
			gcm = GoogleCloudMessaging.getInstance(context);
		}
		return gcm.register(NorvotraProperties.getGcm_senderId());
	}

	/**
	 * 通知許可設定を行います。
	 * 設定画面から呼び出すことができ、
	 * その場合は再設定可にするため、フラグを引数にします。
	 * @param act 呼び出し元のActivity
	 * @param force 強制的に設定するならtrue
	 */
	public static void setRecieveNotificationMode(Activity act, boolean force) {
		// A negative value means no choice was ever stored, so the dialog is shown; force shows it
		// again when called from settings.
		int push = PreferencesUtil.isEnablePushNotification(act);

		// 未設定時もしくは強制設定されるならば、表示
		if (push < 0 || force) {
			// プッシュ通知設定選択
			PushNotificationModeSetDialog dialog = new PushNotificationModeSetDialog();
			dialog.show(Ex_FragmentManager.getFragment(), "dialog");
		}
	}

}
