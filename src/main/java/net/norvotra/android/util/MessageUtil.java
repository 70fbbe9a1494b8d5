/*
 * Shows modal alert dialogs titled with the app name and holding the message in a plain TextView:
 * error dialogs with one button, and question dialogs that report the choice to a MessageCall.
 * Both kinds share the alertDialogAlready guard, and each new dialog records its activity as owner
 * so the guard can tell when the previous dialog is stale. showToastOnHandler posts a toast to the
 * calling thread's queue.
 */
package net.norvotra.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import net.norvotra.android.R;

public final class MessageUtil {

	/**
	 * Shared by both dialog kinds. While one dialog is showing, further openError and
	 * openQuestionDialog calls are dropped, not queued. A dialog of an activity that is finishing or
	 * being re-created (rotation) no longer counts as showing.
	 */
	private static AlertDialog alertDialogAlready;

	/**
	 * True when the activity owning the last dialog is going away, so its dialog counts as gone
	 * even if isShowing still reports true.
	 */
	private static boolean isGone(Activity owner) {
		return owner.isFinishing() || owner.isChangingConfigurations();
	}
	
	public static String getMessageStr(Context context, int id) {
		Resources res = context.getResources();
		return res.getString(id);
	}


	/**
	 * The shorter overloads all end in the four-argument form: no button text means the
	 * ERRMSG_BUTTON_DEFAULT resource, and finish defaults to false.
	 */
	public static void openError(final Activity activity, String error_message) {
		openError(activity, error_message, false);
	}
	//ダイアログボタン表示用の処理
	public static void openError(final Activity activity, String error_message,String button_message) {
		openError(activity, error_message, button_message, false);
	}
		
	public static void openError(final Activity activity, String error_message, boolean finish) {
		openError( activity,  error_message, null,  finish);
	}
	
	public static void openError(final Activity activity, String error_message, String button_message, boolean finish) {
		
		if (alertDialogAlready == null || !alertDialogAlready.isShowing() || isGone(alertDialogAlready.getOwnerActivity())) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
	        
	        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
	        alertDialog.setTitle(R.string.app_name);
	        final TextView tv = new TextView(activity);
	        tv.setText(error_message);
			alertDialog.setView(tv);

			final String button_msg;
			if(button_message != null) {
				button_msg = button_message;
			}else {
				button_msg = getMessageStr(activity, R.string.ERRMSG_BUTTON_DEFAULT);
			}
			// With finish set, tapping the button also closes the calling activity; otherwise the
			// tap only dismisses the dialog.
			if (finish) {
				alertDialog.setPositiveButton(button_msg, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int item) {
						activity.finish();
					}
				});
			} else {
				alertDialog.setPositiveButton(button_msg, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int item) {
					}
				});
			}
			alertDialogAlready = alertDialog.create();
			// The owner must be set before show so a later call can run isGone on it; touches
			// outside do not cancel, leaving the button or back key to close it.
			alertDialogAlready.setOwnerActivity(activity);
			alertDialogAlready.setCanceledOnTouchOutside(false);
			alertDialogAlready.show();
		}
	}
	public static void showToastOnHandler(final Toast toast) {
		// new Handler() binds to the calling thread's Looper, so the caller's thread needs one,
		// and the toast shows once that thread handles the posted message.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				toast.show();
				}
			});
		}
	public static void openQuestionDialog(final Activity activity, String error_message,String positive_message,String negative_message,
			final MessageCall _msgCall) {
		
		if (alertDialogAlready == null || !alertDialogAlready.isShowing() || isGone(alertDialogAlready.getOwnerActivity())) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
	        
	        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
	        alertDialog.setTitle(R.string.app_name);
	        final TextView tv = new TextView(activity);
	        tv.setText(error_message);
			alertDialog.setView(tv);

			// Positive calls positive() and then dismisses; negative calls negative() and then
			// cancels, so each button tap fires exactly one callback.
			alertDialog.setPositiveButton(positive_message, new DialogInterface.OnClickListener() {
					
				public void onClick(DialogInterface dialog, int id) {
							_msgCall.positive();
							dialog.dismiss();
						}
					}).setNegativeButton(negative_message, new DialogInterface.OnClickListener() {
					
				public void onClick(DialogInterface dialog, int id) {
							_msgCall.negative();
					        dialog.cancel();
					    }
				});

			// The back key calls negative() once, as it is released, and returning false lets the
			// default handling still cancel the dialog.
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
	    	   
	    	    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	    	        switch(keyCode){
	    	        case KeyEvent.KEYCODE_BACK:  // 本体またはソフトウェアのバックキーが押された
	    	        	if (event.getAction() == KeyEvent.ACTION_UP) {
	    					_msgCall.negative();
	    	        	}
	    	            break;
	    	        default : 
	    	        	break;
	    	        }
	    	        return false;
	    	    }
		   });
		    		
			alertDialogAlready = alertDialog.create();
			alertDialogAlready.setOwnerActivity(activity);
			alertDialogAlready.setCanceledOnTouchOutside(false);
			alertDialogAlready.show();
		}
	}
	/**
	 * Callers subclass this to receive the question dialog's answer; negative() also runs when the
	 * back key closes the dialog.
	 */
	public abstract static class MessageCall {
		public abstract void positive();
		public abstract void negative();
	}
}
