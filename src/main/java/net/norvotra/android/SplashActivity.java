/*
 * Runs the startup sequence that ends by opening MainActivity. It clears expired article cache
 * rows, starts the request queue, and loads properties and fonts. It then drives a chain of server
 * calls in which each success callback queues the next call: information notice, app version, tab
 * colours and member status, categories, then static pages. The static-page success copies any
 * deep link from the launching intent into BundleWork and starts MainActivity. Except for the
 * colour and UUID calls, a failed step queues nothing further. Results land in static fields such
 * as staticPageList and CategoryFragment.map for other screens to read.
 */
package net.norvotra.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.norvotra.android.api.GetAppVersionApi;
import net.norvotra.android.api.GetCategoryApi;
import net.norvotra.android.api.GetColorApi;
import net.norvotra.android.api.GetInformationApi;
import net.norvotra.android.api.GetMemberApi;
import net.norvotra.android.api.GetStaticListApi;
import net.norvotra.android.api.RegisterUuidApi;
import net.norvotra.android.api.base.ApiBase;
import net.norvotra.android.dao.ArticleDetailDao;
import net.norvotra.android.dao.ArticleHeadlineDao;
import net.norvotra.android.dao.CategoryDao;
import net.norvotra.android.dao.StaticPageDao;
import net.norvotra.android.def.AppDef;
import net.norvotra.android.entity.Category;
import net.norvotra.android.entity.StaticPage;
import net.norvotra.android.fragment.CategoryFragment;
import net.norvotra.android.tool.NorvotraApiTool;
import net.norvotra.android.tool.NorvotraProperties;
import net.norvotra.android.util.DisplayUtil;
import net.norvotra.android.util.FontUtil;
import net.norvotra.android.util.MessageUtil;
import net.norvotra.android.util.NetworkUtil;
import net.norvotra.android.work.BundleWork;
import net.norvotra.android.work.VersionWork;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity{
	/** 定数・変数 */
	protected static final String TAG = "norvotra-log";
	/**
	 * Replaced on static-list success by every row StaticPageDao holds at that moment.
	 */
	public static List<StaticPage> staticPageList = new ArrayList<StaticPage>();
	/**
	 * Shown before any request is queued and dismissed by whichever callback ends the chain.
	 */
	private ProgressDialog waitDialog;
	/**
	 * Created only when the notice has a URL, and dismissed when its WebView finishes loading or
	 * reports an error.
	 */
	private ProgressDialog webDialog;
	/**
	 * Holds the installed package's versionName; empty until the package lookup succeeds.
	 */
	private String currentAppVersion = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		//スプラッシュ画面表示
		setContentView(R.layout.activity_splash);

		CookieSyncManager.createInstance(this);
		// 記事キャッシュの期限切れを削除
		ArticleDetailDao articleDetailDao = new ArticleDetailDao(this);
		// Expired rows are removed from both detail and headline stores before any request can add
		// new ones.
		articleDetailDao.deleteOldDetail();
		ArticleHeadlineDao articleHeadlineDao = new ArticleHeadlineDao(this);
		articleHeadlineDao.deleteOldDetail();
		
		// 初期化とRequestQueueの開始
		NorvotraApiTool.init(this);
		// init must come before startQueue, and both before every addRequestToQueue call below.
		NorvotraApiTool.startQueue();

		NorvotraProperties.initProperties(this);

		FontUtil.loadFont("HanaMinA.ttf.zip",this);
		FontUtil.loadFontGothic("SourceHanSansJP-Medium.zip",this);

		// NW接続チェック
		NetworkUtil.checkNetworkCondition(this);

		PackageManager pm = this.getPackageManager();
		final String packege_name = this.getPackageName();

		// If the package lookup throws, nothing after it runs: no spinner is shown and no request
		// is queued, so the splash screen stays.
		try {
			// OSとデバイスを識別するuuidを登録する
			final RegisterUuidApi register_uuid_api = new RegisterUuidApi(this, new ApiBase.CallBack<SplashActivity>(this) {

				@Override
				public <PARAM> void success(PARAM param) throws JSONException {

				}

				@Override
				public void fail(VolleyError error) {

				}
			});

			PackageInfo packInfo = pm.getPackageInfo(packege_name, PackageManager.GET_META_DATA);
			currentAppVersion = packInfo.versionName;
			waitDialog = new ProgressDialog(this);
			waitDialog.setMessage(MessageUtil.getMessageStr(this, R.string.INFOMSG_SYNC_APP_VERSION));
			waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The spinner stays up across the steps of the chain until a success or failure
			// callback dismisses it.
			waitDialog.show();

			// 3. staticListAPI
			final GetStaticListApi staticListAPI = new GetStaticListApi(this, new ApiBase.CallBack<SplashActivity>(this) {

				@Override
				public <PARAM> void success(PARAM param) {
					// The response is written through StaticPageDao and then read back in full
					// into staticPageList.
					NorvotraApiTool.setJsonAccessStatic((JSONObject) param, StaticPageDao.class, StaticPage.class);
					StaticPageDao staticPageDao = new StaticPageDao(getApplicationContext());
					staticPageList = staticPageDao.findAll();
					waitDialog.dismiss();
					
					//外部アプリからの呼び出し
					Intent intent = getIntent();
			        String action = intent.getAction();
			        if (Intent.ACTION_VIEW.equals(action)) {
			            Uri uri = intent.getData();
			            String topstrUrl = uri.toString();
			            // For data norvotra:a/b/norvotra.net/42, removing the prefix leaves
			            // a/b/norvotra.net/42. The host text is found at index 4, the split gives
			            // four parts, and part 3, 42, becomes the id. A matching URL with fewer
			            // than four parts leaves BundleWork unchanged.
			            String strUrl = topstrUrl.replaceFirst("norvotra:", "");
			            if (strUrl.indexOf("norvotra.net")>0){
			            	String[] urlSplite = strUrl.split("/");
			            	if (urlSplite.length >3){
			            		BundleWork.action = "original";
				            	BundleWork.id = urlSplite[3];
			            	}
			            }else{
		            		// Any other URL is kept whole in BundleWork.url, with id 0.
		            		BundleWork.action = "aggregation";
			            	BundleWork.id = "0";
			            	BundleWork.url = strUrl;
			            }
			        }
					
					Intent i = new Intent( getApplication(), MainActivity.class );
					startActivity( i );
					// Finishing the splash removes it from the back stack once MainActivity is
					// started.
					finish();
				}

				@Override
				public void fail(VolleyError error) {
					waitDialog.dismiss();
				}

			});

			// 2.マイページ情報の取得
			final GetMemberApi memberAPI = new GetMemberApi(this, new ApiBase.CallBack<SplashActivity>(this) {

				@Override
				public <PARAM> void success(PARAM param) {
					// Member success only stores the login status string and queues nothing.
					NorvotraProperties.setLoginStatus((String)param);
				}

				@Override
				public void fail(VolleyError error) {
					waitDialog.dismiss();
				}

			}, true);
			
			// 1.カテゴリ の取得
			final GetCategoryApi categoryAPI = new GetCategoryApi(this, new ApiBase.CallBack<SplashActivity>(this) {

				@Override
				public <PARAM> void success(PARAM param) {
					// The category list is stored under the response key "list" before
					// BundleWork.initCategory runs, then the static-list step is queued.
					NorvotraApiTool.setJsonAccessList((JSONObject) param, "list", CategoryDao.class, Category.class);
					BundleWork.initCategory(getApplicationContext());
					NorvotraApiTool.addRequestToQueue(staticListAPI.makeRequest());
				}

				@Override
				public void fail(VolleyError error) {
					waitDialog.dismiss();
				}

			}, true);

			final GetColorApi colorApi = new GetColorApi(this, new ApiBase.CallBack<SplashActivity>(this){

				@Override
				public <PARAM> void success(PARAM param) throws JSONException {
					JSONObject jsonObject = (JSONObject) param;
					// A fresh map is filled for each name in color_name. A missing key throws
					// JSONException, and a non-numeric value throws NumberFormatException, in both
					// cases before the categories are queued.
					CategoryFragment.map = new HashMap<String, Integer>();
					for(String name : CategoryFragment.color_name){
						CategoryFragment.map.put(name, Integer.valueOf(jsonObject.getString(name)));
					}
					NorvotraApiTool.addRequestToQueue(categoryAPI.makeRequest());
				}

				@Override
				public void fail(VolleyError error) {
					// Fallback colours: red and alpha get 255 and every other name gets 0. The
					// category request is still queued, so a colour failure does not stop the
					// chain.
					CategoryFragment.map = new HashMap<String, Integer>();
					for(String name : CategoryFragment.color_name){
						if(name=="red" || name=="alpha"){
							CategoryFragment.map.put(name, 255);
						} else {
							CategoryFragment.map.put(name, 0);
						}
					}
					NorvotraApiTool.addRequestToQueue(categoryAPI.makeRequest());
				}

			}, true);
			
			// 0. version チェックし 対応するリクエストに繋げる
			final GetAppVersionApi version_api = new GetAppVersionApi(this, new ApiBase.CallBack<SplashActivity>(this) {

				@Override
				public <PARAM> void success(PARAM param) {
					VersionWork work = (VersionWork) param;
					
					// An outdated version closes the spinner and shows a dialog that cannot be
					// cancelled. OK opens the store page and finishes the splash.
					if(!work.versionCheck()){
						waitDialog.dismiss();
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(SplashActivity.this);
						alertDialog.setTitle("アプリの更新");
						alertDialog.setMessage("最新バージョンのアプリをダウンロードして下さい。");
						alertDialog.setCancelable(false);

						alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Uri uri = Uri.parse(AppDef.GOOGLE_PLAY_URL);
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(intent);
								finish();
							}
						});
						alertDialog.show();
					}else{
						// An empty latest_version queues nothing, so the chain stops here with the
						// spinner already showing.
						if(!work.latest_version.equals("")){
							// The member check runs independently. The tab colours come first, since
							// the category header draws with them; either colour answer requests
							// the categories, and only the category success continues the chain.
                            NorvotraApiTool.addRequestToQueue(colorApi.makeRequest());
							NorvotraApiTool.addRequestToQueue(memberAPI.makeRequest());
						}
					}
				}

				@Override
				public void fail(VolleyError error) {
					waitDialog.dismiss();
				}

			}, true);
			final GetInformationApi informationApi = new GetInformationApi(this, new ApiBase.CallBack<SplashActivity>(this) {

				@Override
				public <PARAM> void success(PARAM param) {
					JSONObject jsonObject = (JSONObject) param;
					String url;
					try {
						// A response without "url" throws; the catch only prints it, so nothing
						// further is queued.
						url = jsonObject.getString("url");
						if(url.isEmpty()==false){
							// The notice page loads in a WebView with JavaScript and the app's
							// user agent, and is shown inside the dialog below.
							final WebView noticeView = new WebView(SplashActivity.this);
							getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT,WindowManager.LayoutParams.FILL_PARENT);
							noticeView.getSettings().setJavaScriptEnabled(true);
							noticeView.getSettings().setUserAgentString(AppDef.USERAGENT);
							noticeView.loadUrl(url);
							noticeView.setWebViewClient(new WebViewClient() {
								@Override
								public void onPageFinished(WebView view, String url) {
									webDialog.dismiss();
								}

								@Override
								public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
									webDialog.dismiss();
								}
							});
							final Dialog d = new AlertDialog.Builder(SplashActivity.this)
                                    .setTitle("NewsNorvotra Notice")
									.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
											// Pressing OK on the notice is what moves the chain on
											// to the version check.
											NorvotraApiTool.addRequestToQueue(version_api.makeRequest());
										}
									})
									.setView(noticeView)
									.create();

							d.show();
							
							// A second spinner, for the notice page, appears over the dialog.
							webDialog = new ProgressDialog(SplashActivity.this);
							webDialog.setMessage(MessageUtil.getMessageStr(SplashActivity.this, R.string.INFOMSG_SYNC_NORVOTRA_NOTICE));
							webDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							webDialog.show();

							WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
							// The dialog's current window attributes are copied and widened to
							// fill the screen, then applied back.
							lp.copyFrom(d.getWindow().getAttributes());
							
							lp.width = WindowManager.LayoutParams.FILL_PARENT;
							lp.height = WindowManager.LayoutParams.FILL_PARENT;
							d.getWindow().setAttributes(lp);
						}else{
							// With no notice URL, the version check is queued straight away.
							NorvotraApiTool.addRequestToQueue(version_api.makeRequest());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// No request is queued on failure, so the chain stops here; the spinner closes
				// behind the error dialog.
				@Override
				public void fail(VolleyError error) {
					waitDialog.dismiss();
				}
			}, true);

			// The display size is recorded before the first requests go out.
			DisplayUtil.setDisplaySize(this);

			NorvotraApiTool.addRequestToQueue(register_uuid_api.makeRequest());
			// Both requests are queued together, but only the information request starts the
			// chain.
			NorvotraApiTool.addRequestToQueue(informationApi.makeRequest());
		
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onPause(){
		super.onPause();
	}
}
