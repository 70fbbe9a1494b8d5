/*
 * Hosts the app's main screen: fragment changes go through the static Ex_FragmentManager, and
 * navigation state lives in static BundleWork fields that SplashActivity also writes. onCreate
 * registers this activity with that manager and asks it for the news list; if either call throws a
 * NullPointerException, the user is sent back to SplashActivity instead. A back press walks a
 * fixed ladder of checks (open menus, the BundleWork.action page chain, a single-page pager,
 * search) before it offers to quit. Destroying the activity removes the app cache directory
 * recursively.
 */
package net.norvotra.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import java.io.File;

import net.norvotra.android.fragment.Ex_FragmentManager;
import net.norvotra.android.fragment.LoginDialogFragment;
import net.norvotra.android.fragment.RequestFragment;
import net.norvotra.android.tool.PushNotificationTool;
import net.norvotra.android.tool.NorvotraApiTool;
import net.norvotra.android.util.MessageUtil;
import net.norvotra.android.util.PreferencesUtil;
import net.norvotra.android.work.BundleWork;

public class MainActivity extends FragmentActivity {
    public NorvotraApiTool api;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ex_FragmentManager.get_class();
        setContentView(R.layout.activity_main);
        CookieSyncManager.createInstance(getApplicationContext());
        // The activity is registered before init and replaceNewsList run, so both calls happen
        // after Ex_FragmentManager has been given this activity.
        Ex_FragmentManager.set_class(this);
        try{
            Ex_FragmentManager.getManager().init(getSupportFragmentManager());
            Ex_FragmentManager.getManager().replaceNewsList();
        }catch(NullPointerException e){
            // comeBack is set before SplashActivity is relaunched. CLEAR_TOP removes any
            // activities above an existing SplashActivity in the task. The return skips the lines
            // below, so api stays null on this path.
            BundleWork.comeBack = true;
            Intent i = new Intent( getApplication(), SplashActivity.class );
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity( i );
            return;
        }
        // api is set only when the fragment setup above succeeded.
        api = new NorvotraApiTool(getApplicationContext());

        // Notification mode is set with false on every creation and with true when the settings
        // item is chosen.
        PushNotificationTool.setRecieveNotificationMode(this, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        // A non-empty sortArticleLists marks comeBack before super.onStart runs.
        if (!BundleWork.sortArticleLists.isEmpty()) {
            BundleWork.comeBack = true;
        }
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the app sends the whole task to the back. A screen started from here (a share,
        // the store) stays in front.
        if (isFinishing()) {
            moveTaskToBack(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cache directory is cleared each time the activity is destroyed; failures are
        // swallowed inside deleteCache.
        deleteCache(getApplicationContext());
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only action_settings is handled here and reports true; every other item id goes to the
        // superclass.
        boolean callSuper = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.action_settings:
                callSuper = false;
                // PushNotificationのチェック
                PushNotificationTool.setRecieveNotificationMode(this,true);
                break;
        }
        if (callSuper) {
            return super.onOptionsItemSelected(item);
        }
        else {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // For the login request, the failure message stays unless the "login" extra is true. The
        // follow-up request picks its message explicitly. Other request codes show no toast.
        int msg_id=R.string.ERRMSG_FAILD_TO_LOGIN;
        if (requestCode == LoginDialogFragment.REQUEST_CODE) {
            if (data.getBooleanExtra("login", false)) {
                msg_id=R.string.INFOMSG_COMPLETE_LOGIN;
            }
            Toast.makeText(MainActivity.this, msg_id, Toast.LENGTH_SHORT).show();
        }
        else if (requestCode == RequestFragment.REQUEST_CODE){
            if (data.getBooleanExtra("request", false)) {
                msg_id=R.string.INFOMSG_COMPLETE_ADD_MOTTO;
            }else{
                msg_id=R.string.ERRMSG_FAILD_TO_ADD_MOTTO;
            }
            Toast.makeText(MainActivity.this, msg_id, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed(){
        // Checks run from top to bottom and only the first match acts, so an open static menu
        // closes before a normal menu, and both close before any page change.
        FragmentManager fm = Ex_FragmentManager.getFragment();
        if(Ex_FragmentManager.getFragment().findFragmentByTag("staticMenu")!=null){
            Ex_FragmentManager.getManager().removeStaticMenu();
        }else if(fm.findFragmentByTag("menu")!=null){
            Ex_FragmentManager.getManager().removeMenu();
        }else if (BundleWork.action.equals("myPage")){
            // From paymentHistory or myList, one press shows the my page and sets action to
            // myPage. The next press matches this branch, replaces the my page again and clears
            // action, so a third press falls through to the checks below.
            Ex_FragmentManager.getManager().showCategory();
            Ex_FragmentManager.getManager().replaceMyPage();
            BundleWork.action = "";
        }else if (BundleWork.action.equals("paymentHistory")){
            Ex_FragmentManager.getManager().showCategory();
            Ex_FragmentManager.getManager().replacePaymentHistoryPage();
            BundleWork.action = "myPage";
        }else if (BundleWork.action.equals("myList")){
            Ex_FragmentManager.getManager().showCategory();
            Ex_FragmentManager.getManager().replaceMyListPage();
            BundleWork.action = "myPage";
        }else if(Ex_FragmentManager.getManager().mViewPager.getAdapter().getCount() == 1){
            Ex_FragmentManager.getManager().showCategory();
            Ex_FragmentManager.getManager().replaceNewsList();
        }else if(fm.findFragmentByTag("search")!=null){
            Ex_FragmentManager.getManager().removeSearch();
            Ex_FragmentManager.getManager().showCategory();
        }else{
            // アラートダイアログのビルダー
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // アラートダイアログのメッセージを設定します
            builder.setMessage(MessageUtil.getMessageStr(this,R.string.INFOMSG_APP_FINISH))
                    // アラートダイアログの否定ボタンがクリックされた時に呼び出されるコールバックを設定します
                    .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // 何もしない
                        }
                    })
                    // アラートダイアログの肯定ボタンがクリックされた時に呼び出されるコールバックを設定します
                    .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The last category is saved before finish, so it is stored when the
                            // app is quit this way.
                            PreferencesUtil.setLastCategory(getApplicationContext());
                            finish();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }
    @Override
    protected void onRestart() {
        // The news list is rebuilt before super.onRestart each time the activity comes back from
        // being stopped.
        Ex_FragmentManager.getManager().replaceNewsList();
        super.onRestart();
    }
    /**
     * キャッシュを削除する
     *
     * @param context
     */
    public static void deleteCache(Context context) {
        // Any exception while locating or deleting the cache is swallowed, so this never throws.
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) { }
    }

    /**
     * Deletes depth first: each child is removed before its parent. The first failure stops the
     * walk and returns false, leaving the remaining entries in place. For cache/a/b.txt, b.txt
     * goes first, then a, then the cache directory itself. A null path, or one that is neither a
     * file nor a directory, returns false.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if(dir!= null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }


}
