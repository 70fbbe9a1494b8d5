/*
 * Shows one article in a WebView, either an own article built as an HTML string from its stored
 * ArticleDetail row or an outside page loaded by URL. onCreateView reads the shared BundleWork
 * fields (id, url, aggregation) to choose between showOriginal and showAggregation. The
 * WebViewClient in each of those rewrites BundleWork and calls Ex_FragmentManager when a link
 * leads elsewhere, and onClick reads BundleWork.action to pick the screen to go back to. A touch
 * listener on the WebView shows or hides header, footer, category bar, option menu and navigation
 * bar by drag direction. The my-list button posts a request whose reply comes back to this
 * fragment's onResponse or onErrorResponse.
 */
package net.norvotra.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.norvotra.android.R;
import net.norvotra.android.analytics.Analytics;
import net.norvotra.android.api.GetArticleDetailApi;
import net.norvotra.android.api.GetStaticPage;
import net.norvotra.android.api.base.ApiBase;
import net.norvotra.android.dao.ArticleDetailDao;
import net.norvotra.android.dao.ArticleHeadlineDao;
import net.norvotra.android.dao.StaticPageDao;
import net.norvotra.android.def.AppDef;
import net.norvotra.android.entity.ArticleDetail;
import net.norvotra.android.entity.ArticleHeadline;
import net.norvotra.android.entity.StaticPage;
import net.norvotra.android.tool.NorvotraApiTool;
import net.norvotra.android.tool.NorvotraProperties;
import net.norvotra.android.util.FontUtil;
import net.norvotra.android.util.MessageUtil;
import net.norvotra.android.util.PreferencesUtil;
import net.norvotra.android.util.ShareUtil;
import net.norvotra.android.util.StringUtil;
import net.norvotra.android.work.AsyncHttpWork;
import net.norvotra.android.work.BundleWork;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 各記事表示
 *
 */
public class ArticleFragment extends Fragment implements View.OnClickListener, Response.Listener<JSONObject>, Response.ErrorListener{

    /**
     * Joined from three NorvotraProperties values when the class is first initialized, so property
     * changes made after that do not reach this endpoint.
     */
    static final String addmylist = NorvotraProperties.getApi_url() +
            NorvotraProperties.getApi_version() + NorvotraProperties.getApi_addmylist();
	
    private ArticleHeadlineDao articleHeadlineDao;
	private ArticleDetailDao articleDetailDao;
	private StaticPageDao staticPageDao;
	/**
	 * False until the first link in an own article is intercepted; that first link sets the back
	 * label to "close" and every later one sets it to "back".
	 */
	boolean firstSetText = false;
	/**
	 * When true, the top back label first steps back through WebView history before leaving the
	 * screen; showAggregation sets it to false.
	 */
	boolean staticBrowseFlag = false;
	private	TextView f_backButton;
	private ImageButton f_requestButton;
	private ImageButton f_facebookButton;
	private ImageButton f_twitterButton;
	private ImageButton f_mylistButton;
	private ImageButton backButton;
	private ImageButton forwardButton;
	private ImageButton refreshButton;
	private ArticleHeadline article_headline;
	private FrameLayout webviewParts;
	private WebView mWebview;
	private FrameLayout optionMenu;
	/**
	 * Static page id to StaticPage, filled in onCreateView before showOriginal reads it; an
	 * article id found here is treated as a static page, which drops rubric, date, photo and
	 * writer and changes which bars the touch listener toggles.
	 */
	private Map<Integer, StaticPage> keyStatic;
	/**
	 * Stays true for static pages; showOriginal clears it for ordinary articles before the header
	 * and content HTML are built, which switches the body font.
	 */
	boolean staticPageFlag = true;
	/**
	 * Tail of the current site's scheme-and-host match, used in showAggregation to tell a link to
	 * the same site from one that leaves it.
	 */
	String lastDomain = "";
    /**
     * Set when a load to another site was stopped for the question dialog; while true, the next
     * intercepted URL refreshes lastDomain and a rebuilt view skips its first load.
     */
    boolean stopFlag = false;
	FontUtil fontUtil = new FontUtil();
	/**
	 * Y of the previous touch event, so each comparison is against the last event rather than the
	 * start of the drag.
	 */
	private float positionY;
	/**
	 * Set once a drag has changed the bars, so a long drag does not repeat the change; reset when
	 * an event moves less than 20 px.
	 */
	boolean InspectionScroll=false;
	/**
	 * Set when a load had no hit test result, so the next intercepted URL takes its domain as the
	 * new lastDomain.
	 */
	private boolean reDirectFlg=false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Hands the URL and the WebView to an AsyncHttpWork task; showOriginal uses it for the
	 * my-list, my-page, FAQ and contact pages instead of building HTML.
	 */
	private void loadOriginalWebPage(String loadURL){
		AsyncHttpWork task = new AsyncHttpWork(getActivity(), mWebview);
        task.execute(loadURL);
    }
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("norvotra-log", "CreateView");

		View v = inflater.inflate(R.layout.fragment_article, container, false);
		f_backButton				= (TextView) v.findViewById(R.id.reverse);
		FontUtil.setFontTextView(f_backButton);
		f_backButton.setOnClickListener(ArticleFragment.this);

		f_requestButton				= (ImageButton) v.findViewById(R.id.f_requestButton);
		f_requestButton.setOnClickListener(ArticleFragment.this);

		f_facebookButton			= (ImageButton) v.findViewById(R.id.f_fbButton);
		f_facebookButton.setOnClickListener(ArticleFragment.this);

		f_twitterButton				= (ImageButton) v.findViewById(R.id.f_twButton);
		f_twitterButton.setOnClickListener(ArticleFragment.this);

		f_mylistButton				= (ImageButton) v.findViewById(R.id.buttonPlus);

		webviewParts				= (FrameLayout) v.findViewById(R.id.webviewParts);
		
		mWebview = (WebView) v.findViewById(R.id.webView);
		
	    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { 
	    	// Remote debugging of the page only in a debuggable build, never in a release.
	    	WebView.setWebContentsDebuggingEnabled((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
	    }

        // Login status "0" only changes the button image; the click listener below is set in both
        // cases, and a logged-out request can end in the 400 "please log in" message in
        // onErrorResponse.
        if (NorvotraProperties.getLoginStatus().equals("0"))
        {
            f_mylistButton.setImageResource(R.drawable.btn_plus_disable);
        }
        else
        {
            f_mylistButton.setImageResource(R.drawable.btn_plus);
        }

        f_mylistButton.setOnClickListener(ArticleFragment.this);

		optionMenu					= (FrameLayout)v.findViewById(R.id.optionMenu);
		optionMenu.setVisibility(View.GONE);

		// The footer is removed before either display mode is chosen; the touch listener brings
		// bars back on drag.
		Ex_FragmentManager.getManager().removeFooter();
		// A stored headline is preferred; when none exists a placeholder carrying BundleWork's
		// title and id is made so sharing and analytics have a title. Integer.parseInt throws
		// NumberFormatException if the id is not numeric.
		if (!BundleWork.id.isEmpty()) {
			articleHeadlineDao = new ArticleHeadlineDao(getActivity());
			article_headline = articleHeadlineDao.selectById(Integer.parseInt(BundleWork.id));
			if(article_headline == null){
				article_headline = new ArticleHeadline();
                article_headline.setTitle(BundleWork.title);
                article_headline.setId(Integer.parseInt(BundleWork.id));
			}
		}

		articleDetailDao = new ArticleDetailDao(getActivity());
		staticPageDao = new StaticPageDao(getActivity());
		List<StaticPage> temp;
		
		// Built here because showOriginal and the touch listener both look up ids in keyStatic.
		temp = staticPageDao.findAll();
		keyStatic = new HashMap<>();
		for (int i=0; i<temp.size(); i++){
			keyStatic.put( temp.get(i).getId(), temp.get(i));
		}
		
		// A non-empty URL or aggregation "true" means an outside page with back, forward and
		// refresh buttons; otherwise the id selects an own article.
		if (!BundleWork.url.equals("") || BundleWork.aggregation.equals("true")) {
			showAggregation(v,BundleWork.url);
			Ex_FragmentManager.getManager().removeHeader();
			backButton					= (ImageButton)v.findViewById(R.id.revers);
			backButton.setOnClickListener(ArticleFragment.this);
			forwardButton				= (ImageButton)v.findViewById(R.id.forward);
			forwardButton.setOnClickListener(ArticleFragment.this);
			refreshButton				= (ImageButton)v.findViewById(R.id.refresh);
			refreshButton.setOnClickListener(ArticleFragment.this);
			f_backButton.setText("<閉じる");
		} else if (BundleWork.id != null) {
			showOriginal(v,BundleWork.id);
            // The back/forward/refresh bar is only used for outside pages, so it is hidden for own
            // articles.
            webviewParts.setVisibility(View.GONE);
		}

		// Because && binds tighter than ||, a finger moving up more than 20 px since the last
		// event always passes the first test, while moving down more than 20 px passes only while
		// InspectionScroll is false. Example: positionY 300 and event Y 270 gives 300 > 290, so it
		// passes; event Y 310 falls inside ±20 and resets InspectionScroll.
		mWebview.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				
				// 上下の揺れによる動作の無視
				if(positionY > event.getY() + 20.0F
					|| positionY < event.getY() - 20.0F
					&& !InspectionScroll) {

					// 記事一覧が戻ってくるよスクロールとカテゴリを閉じるスクロール
					if(event.getAction() == MotionEvent.ACTION_MOVE
							&& BundleWork.url.equals("")){
						// Finger moving up: a static page or id "-1" loses its footer, other
						// articles hide the option menu, and the category bar is shown once per
						// drag.
						if(positionY > event.getY()){

							// Integer.parseInt runs on BundleWork.id on every qualifying move, so
							// the id must be numeric whenever the URL is empty.
							if (keyStatic.containsKey(Integer.parseInt(BundleWork.id)) || 
									BundleWork.id.equals("-1")) {
								Ex_FragmentManager.getManager().removeFooter();
							} else {
								optionMenu.setVisibility(View.GONE);
							}	
							if(!InspectionScroll){
								Ex_FragmentManager.getManager().showCategory();
								Ex_FragmentManager.getManager().removeSearch();
								InspectionScroll = true;
							}
						}
						// Finger moving down: a static page or id "-1" shows the menu and marks
						// the drag as handled, other articles show the option menu; the header is
						// removed in both cases.
						if(positionY < event.getY() && !InspectionScroll){
							if (keyStatic.containsKey(Integer.parseInt(BundleWork.id)) || 
									BundleWork.id.equals("-1")) {
								optionMenu.setVisibility(View.GONE);
								Ex_FragmentManager.getManager().showMenu();
								InspectionScroll = true;
							} else {
								optionMenu.setVisibility(View.VISIBLE);
							}
							Ex_FragmentManager.getManager().removeHeader();
						}
					} else if (event.getAction() == MotionEvent.ACTION_MOVE
							&& !BundleWork.url.equals("")){

						// Outside page: moving up shows the navigation bar and hides the option
						// menu, moving down does the reverse.
						if(positionY > event.getY()){
							optionMenu.setVisibility(View.GONE);
							webviewParts.setVisibility(View.VISIBLE);
							InspectionScroll = true;
						}
						if(positionY < event.getY()){
							optionMenu.setVisibility(View.VISIBLE);
							webviewParts.setVisibility(View.GONE);
							InspectionScroll = true;
						}
					}
				}else{
					InspectionScroll=false;
				}				
				// Updated on every event, including ACTION_DOWN, so the next move compares with
				// this position.
				positionY=event.getY();
				// Returning false leaves the event to the WebView, so it still scrolls and handles
				// taps.
				return false;
			}
		});
		
		return v;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Configures the WebView for an own article, installs a client that turns postID links into
	 * article screens, and loads either a static page URL or HTML built from the stored row.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void showOriginal(View v,String num){
	
		mWebview = (WebView) v.findViewById (R.id.webView);

		WebSettings webViewSetting = mWebview.getSettings();
		webViewSetting.setBuiltInZoomControls(true);
		webViewSetting.setSupportZoom(true);
		mWebview.getSettings().setDisplayZoomControls(false);
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.getSettings().setUserAgentString(AppDef.USERAGENT);
		mWebview.getSettings().setDomStorageEnabled(true);
		
		mWebview.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				boolean result = true;
				if (firstSetText) {
					f_backButton.setText("<戻る");
				} else {
					firstSetText = true;
					f_backButton.setText("<閉じる");
				}

				// A logout link on the site resets login and member-detail status to "0" and
				// replaces the screen with the news list; indexOf > 0 ignores a match at position
				// 0.
				if (url.indexOf("action=logout") > 0 && url.indexOf("newsportal.example") > 0) {
					NorvotraProperties.setLoginStatus("0");
					NorvotraProperties.setMemberDetailStatus("0");
					Ex_FragmentManager.getManager().showCategory();
					Ex_FragmentManager.getManager().replaceNewsList();
				}

				// Links made by getRelationsInfo carry "/postID=" followed by the id; everything
				// after the marker is taken as the id, so ".../postID=123" gives "123".
				String s = "/postID=";
				int n = url.indexOf(s);
                if ( n >= 0 ) {
                    String post_id = url.substring(n + s.length());

                    Log.d("norvotra-log5", "post_id : " + post_id);

                    // Id "0" marks a related item with no own article, so the URL loads in this
                    // WebView as an outside page.
                    if ( post_id.equals("0")) {
						BundleWork.aggregation = "true";
						result = super.shouldOverrideUrlLoading(view,url);
					} else {
						// APIにてpost_idから記事情報を呼び出し、記事詳細画面へ飛ばす
						// ウェブサイトへ飛ばさない記事
						BundleWork.id = post_id;
						BundleWork.url = "";
						BundleWork.aggregation = "false";

                        NorvotraProperties.setTapOriginalArticle(true);

						final GetArticleDetailApi api = new GetArticleDetailApi(getActivity(),new ApiBase.CallBack<WebViewClient>(this){
							@Override
							public  <PARAM> void success(PARAM param) throws JSONException {
								JSONObject json = (JSONObject)param;
								
								Log.d("norvotra-log5", json.toString());
								NorvotraApiTool tool=new NorvotraApiTool(getActivity());
                                // The JSON "article" object is stored through ArticleDetailDao,
                                // which the next detail screen reads by BundleWork.id.
                                tool.setJsonAccessSingle(json, "article", ArticleDetailDao.class, ArticleDetail.class);
                                Ex_FragmentManager.getManager().replaceNewsDetail();
							}

							@Override
							public void fail(VolleyError error) {
								// This page stays, so its buttons act on its own article again.
								BundleWork.id = String.valueOf(article_headline.getId());
							}
						},true);

						HashMap<String,String> addQuery=new HashMap<>();
						addQuery.put("ID", BundleWork.id);

						BundleWork.aggregation = "false";

						NorvotraApiTool.addRequestToQueue(api.makeRequestParams(addQuery));
					}
				} else {
					Log.d("norvotra-log5", "post_id : " + url);
                    BundleWork.aggregation = "true";
					result = super.shouldOverrideUrlLoading(view,url);
				}
				return result;
			}			
		});

		// The row for num must exist, since its title is read below without a null check.
		ArticleDetail nowPage = articleDetailDao.selectById(Integer.parseInt(num));	
		
		Analytics.sendScreenData(getActivity().getApplication(), "独自記事画面");

		Analytics.sendEventData(getActivity().getApplication(),
				"記事表示",
				article_headline.getTitle(), "独自記事");

		// 独自ページ用取得
		new GetStaticPage(getActivity(), new ApiBase.CallBack<ArticleFragment>(this) {
			@Override
			public <PARAM> void success(PARAM param) {
				String Content = (String)param;

				Log.d("norvotra-log", Content);

				mWebview.loadDataWithBaseURL(NorvotraProperties.getApi_url().replace("api/", ""),
						Content, "text/html", "UTF-8", null);
			}

			@Override
			public void fail(VolleyError error) {
				
			}
		});

		// These four titles are loaded from the static page URL through loadOriginalWebPage, so a
		// StaticPage row for num must exist.
		if (nowPage.getTitle().equals("マイリスト") || nowPage.getTitle().equals("マイページ") ||
				nowPage.getTitle().equals("FAQ") || nowPage.getTitle().equals("お問い合わせ") ){
			String nowPageURL = staticPageDao.selectById(Integer.parseInt(num)).getUrl();
			
			loadOriginalWebPage(nowPageURL);
			
					} else {

			// Ids that are not static pages clear staticPageFlag here, before getHeaderInfo and
			// getContentInfo read it.
			if (keyStatic.containsKey(Integer.parseInt(num))){

			} else {
				staticPageFlag = false;
			}

			// Parts are appended in a fixed order: head, rubric, title, date, photo, writer,
			// content, related links.
			String Content = "";
			
			Content += "<html>";
 
			//HTMLヘッダー
			Content += getHeaderInfo();
			//ボディ処理
			Content += "<body>";			
			
				if (nowPage.getRubric() != null) {
					// A rubric of one character is skipped; static pages never get rubric, date,
					// photo or writer.
					if (nowPage.getRubric().length() > 1 && !keyStatic.containsKey(Integer.parseInt(num))){ 
						Content += getRubricInfo(nowPage.getRubric());
					}
				}
				if (nowPage.getTitle() != null) {
					if (nowPage.getTitle().length() > 1) {
						Content += getTitleInfo(nowPage.getTitle());
					}
				}
				// The date line needs both date and category, and an empty date string is skipped.
				if (nowPage.getDate() != null && nowPage.getCategory() != null) {
					if(!keyStatic.containsKey(Integer.parseInt(num)) && !nowPage.getDate().equals("")){
						Content += getDateInfo(nowPage.getDate(),nowPage.getCategory());
					}
				}			
				// The photo fragment ends with a closing div, which closes the div opened by the
				// rubric fragment when both are present.
				if (nowPage.getPhoto() != null){	
					if (!keyStatic.containsKey(Integer.parseInt(num))) {
						Content += getPhotoInfo(nowPage.getPhoto());
					}
				}
			
				String contents = nowPage.getContent();
				if (nowPage.getSource() != null){
					if (nowPage.getSource().length() > 1 && !keyStatic.containsKey(Integer.parseInt(num))){
						Content += getWriterInfo(nowPage.getSource());
					}
				}

				if (contents != null) {
					Content += getContentInfo(contents);
				}
				if (nowPage.getRelationship() != null) {
					Content += getRelationsInfo(nowPage.getRelationship());
				}
			
			Content += "</body>";
			
			Content += "</html>";

			// The base URL drops "api/" from the API address so relative links and stylesheets
			// resolve against the site root.
			mWebview.loadDataWithBaseURL(NorvotraProperties.getApi_url().replace("api/", ""),
					Content, "text/html", "UTF-8", null);						
		}		
	}
	
	/**
	 * Loads an outside page by URL; its client asks before following a tapped link to another site
	 * and shows a message for load errors.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void showAggregation(View v,String url) {
        staticBrowseFlag = false;
        mWebview = (WebView) v.findViewById(R.id.webView);

        WebSettings webViewSetting = mWebview.getSettings();
        webViewSetting.setBuiltInZoomControls(true);
        webViewSetting.setSupportZoom(true);
        mWebview.getSettings().setDisplayZoomControls(false);
        mWebview.getSettings().setJavaScriptEnabled(true);

        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {

                Log.d("norvotra-log4", "URL = " + url);

                String domain = null;

                // ドメイン判定
                Pattern p = Pattern.compile("https?:\\/\\/[-_.!~*'()a-zA-Z0-9;?:\\@&=+\\$,%#]+\\/");
                Matcher m = p.matcher(url);

                if (m.find()) {
                    domain = m.group(0);
                }

                // リンクを踏んだ時（ドメインが変わった時以外は操作しない）
                if ((lastDomain.isEmpty() || stopFlag || reDirectFlg) && domain != null) {
                    // Keeps what follows the second-to-last dot: for host a.b.c the result is
                    // "b.c/". With a single dot the inner search returns -1, so the whole match
                    // including the scheme is kept.
                    lastDomain = domain.substring(domain.lastIndexOf(".", domain.lastIndexOf(".") - 1) + 1);
                }

                Log.d("norvotra-log4", "last : " + lastDomain);
                Log.d("norvotra-log4", "Bundle : " + BundleWork.url);

                if (reDirectFlg) {
                    reDirectFlg = false;
                }

                // Type 0 is UNKNOWN_TYPE, so only loads with a known hit target are checked
                // against lastDomain.
                WebView.HitTestResult result = mWebview.getHitTestResult();

                if (result != null) {
                    // A URL that no longer contains lastDomain is stopped and stopFlag set before
                    // the question is shown.
                    if (url.indexOf(lastDomain) < 0 && result.getType() > 0) {
                        mWebview.stopLoading();

                        stopFlag = true;

                        // 外部サイトに遷移する場合の処理
                        MessageUtil.openQuestionDialog(getActivity(), "外部サイトへ進みますか？", "進みます", "いいえ", new MessageUtil.MessageCall() {
                            public void positive() {
                                // With stopFlag still true, the override for this load takes the
                                // new site as lastDomain.
                                mWebview.loadUrl(url);
                            }

                            public void negative() {
                                // The other site was never loaded, so the page stays as it is.
                                stopFlag = false;
                            }
                        });
                        // Not loaded until the question is answered with yes.
                        return true;
                    }
                }
                else{
                    // リダイレクト処理（前回のリンクから遷移した時）はoverrideがかかった直後は判定が難しいので、次回loadUrl時にフラグを立てる
                    reDirectFlg = true;
                }

                // The base WebViewClient returns false, so the WebView loads the URL itself.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // Only connection, timeout and unsupported-scheme errors get their own text; every
                // other code keeps this default, and a dialog is shown for each error.
                String errMsg = "読み込めませんでした。";

                switch (errorCode) {
                    case WebViewClient.ERROR_AUTHENTICATION:
                        break; // 認証失敗

                    case WebViewClient.ERROR_BAD_URL:
                        break; // Webアドレスが誤っている

                    case WebViewClient.ERROR_CONNECT:
                        errMsg = "サーバーに接続できませんでした。";
                        break; // サーバーに接続失敗

                    case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                        break; // SSL handshakeに失敗

                    case WebViewClient.ERROR_FILE:
                        break; // ファイル関連のエラー

                    case WebViewClient.ERROR_FILE_NOT_FOUND:
                        break; // ファイルが存在しない

                    case WebViewClient.ERROR_HOST_LOOKUP:
                        break; // サーバー又はプロキシのホストアドレスが見つからない

                    case WebViewClient.ERROR_IO:
                        break; // サーバーからの読み込みか、サーバーへの書き込み失敗

                    case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                        break; // プロキシでの認証失敗

                    case WebViewClient.ERROR_REDIRECT_LOOP:
                        break; // リダイレクトが多すぎる

                    case WebViewClient.ERROR_TIMEOUT:
                        errMsg = "タイムアウトしました。";
                        break; // 接続タイムアウト

                    case WebViewClient.ERROR_TOO_MANY_REQUESTS:
                        break; // リクエストが多すぎる

                    case WebViewClient.ERROR_UNKNOWN:
                        break; // 一般的なエラー

                    case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
                        break; // サポートされていない認証方式

                    case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                        errMsg = "URLが不正です。";
                        break; // URIのスキーマがサポートされていない
                }


                MessageUtil.openError(getActivity(), errMsg);

            }
        });

        // A view rebuilt while stopFlag is still true skips loading the starting URL.
        if (!stopFlag) {
            mWebview.loadUrl(url);
        }

        Analytics.sendScreenData(getActivity().getApplication(), "アグリゲーション記事画面");

		// An outside page can be opened without an id, leaving the headline null, so the event is
		// only sent with a title.
		if(article_headline != null){
			Analytics.sendEventData(getActivity().getApplication(),
					"記事表示",
					article_headline.getTitle(), "アグリゲーション");
		}
	}
	
	/*
	 * 記事詳細画面におけるボタン処理
	 */
	@Override
	public void onClick(View v) {
		
		// backButton, forwardButton and refreshButton are only looked up in outside-page mode;
		// otherwise they stay null and never equal the clicked view.
		if (v == backButton ) {
			if ( mWebview.canGoBack() ) {
				mWebview.goBack();
			}
		}
		
		else if ( v == forwardButton ){
			if ( mWebview.canGoForward() ) {
				mWebview.goForward();
			}
		}
		
		else if ( v == refreshButton ){
			// 更新ボタンでは何もしない
		}
		
		else if ( v == f_backButton ){

            // Actions "paymentHistory" and "myList" return to that page and reset action to
            // "myPage"; every other case ends on the news list unless WebView history can be
            // stepped back.
            if (BundleWork.action.equals("paymentHistory")) {
                Ex_FragmentManager.getManager().showCategory();
                Ex_FragmentManager.getManager().replacePaymentHistoryPage();
                BundleWork.action = "myPage";

            } else if (BundleWork.action.equals("myList")) {
                Ex_FragmentManager.getManager().showCategory();
                Ex_FragmentManager.getManager().replaceMyListPage();
                BundleWork.action = "myPage";

            } else if (staticBrowseFlag == true) {
                // Steps back one page and relabels the button "close" when no further history
                // remains.
                if (mWebview.canGoBack()){
                    mWebview.goBack();
                    if (!mWebview.canGoBack()) {
                        f_backButton.setText("<閉じる");
                    }
                }
                else{
                    BundleWork.action = "newsList";
                    Ex_FragmentManager.getManager().showCategory();
                    Ex_FragmentManager.getManager().replaceNewsList();

                }
            }
            else {
                BundleWork.action = "newsList";
                Ex_FragmentManager.getManager().showCategory();
                Ex_FragmentManager.getManager().replaceNewsList();
            }
        }else if ( v == f_requestButton) {
			// Uses BundleWork.id, which the own-article link handler may have changed and its
			// failure path restores.
			RequestFragment.showDialog(Ex_FragmentManager.getFragment(), BundleWork.id);

			if(article_headline != null){
				Analytics.sendEventData(getActivity().getApplication(),
						"続報リクエスト",
						article_headline.getTitle(),
						String.valueOf(article_headline.getId()));
			}

		} else if( v == f_facebookButton && article_headline != null ) {
			// With no headline the condition fails and no later branch matches, so a tap on a
			// share button does nothing.
			ShareUtil.share(
					getActivity(),
					ShareUtil.SHARE_TYPE.FACEBOOK,
					article_headline);

			Analytics.sendEventData(getActivity().getApplication(),
					"フェイスブック",
					article_headline.getTitle(),
					String.valueOf(article_headline.getId()));

		}

		else if( v == f_twitterButton && article_headline != null ) {
			ShareUtil.share(
					getActivity(),
					ShareUtil.SHARE_TYPE.TWITTER,
					article_headline);

			Analytics.sendEventData(getActivity().getApplication(),
					"ツイート",
					article_headline.getTitle(),
					String.valueOf(article_headline.getId()));
		}

		else if( v == f_mylistButton ) {

				// Posts the current id to the add-my-list endpoint with this fragment as both
				// listeners, so the reply arrives in onResponse or onErrorResponse.
				NorvotraApiTool tool = new NorvotraApiTool(getActivity());

				Map<String, String> param = new HashMap<String,String>();
				param.put("ID", String.valueOf(BundleWork.id));

				NorvotraApiTool.addRequestToQueue(tool.getJsonAccessPost(
						addmylist,
						"status",
						param,
						this,
						this));

				if(article_headline != null){
					Analytics.sendEventData(getActivity().getApplication(),
							"マイリスト追加",
							article_headline.getTitle(),
							String.valueOf(article_headline.getId()));
				}
			}
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		// A null error still opens a dialog, with an empty message.
		String errMsg = "";

		if (null != error) {
			// No network response means the request never reached a server; only 503, 500 and 400
			// get their own text, other codes reuse the network message.
			if(null == error.networkResponse) {
				errMsg = "ネットワークに接続されていません。";
			}else {
				switch(error.networkResponse.statusCode){
					case 503:
						errMsg = "一時的にサービスが利用できません。";
						break;

					case 500:
						errMsg = "内部サーバーエラー";
						break;

					case 400:
						errMsg = "ログインしてください";
						break;

					default:
						errMsg = "ネットワークに接続されていません。";
						break;
				}
			}
		}
        MessageUtil.openError(getActivity(), errMsg);

	}

	@Override
	public void onResponse(JSONObject result) {
		// Status is read before result, so a reply missing "status" leaves both null and nothing
		// is shown.
		String status = null;
		String rslt = null;
		try {
			status = result.getString("status");
			rslt = result.getString("result");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (StringUtil.isNotEmpty(status)) {
			// "true" confirms the add with a toast and a my-list notification, "false" reports the
			// article as already added, and any other value shows nothing.
			if("true".equals(rslt)) {
                Toast.makeText(getActivity(), R.string.INFOMSG_COMPLETE_ADD_MYLIST, Toast.LENGTH_SHORT).show();
				PreferencesUtil.notificationMyListAlert(getActivity());

			}else if("false".equals(rslt)) {
				MessageUtil.openError(getActivity(), getActivity().getString(R.string.ERRMSG_ALREADY_ADDED_MYLIST));
			}
		}
	}

	/**
	 * Head with OGP prefixes, site stylesheets and a bundled font-face; ordinary articles use that
	 * font and static pages use Roboto, so staticPageFlag must be set before this call.
	 */
	public String getHeaderInfo(){
		String head = "";	
		
		head = "<head prefix=\"og: http://ogp.me/ns# fb: http://ogp.me/ns/fb# article: http://ogp.me/ns/article#\">";
		head += "<link rel='stylesheet' id='norvotra-theme-css-css' href='https://newsportal.example/wp-content/themes/newsportal/minified.css' type='text/css' media='' /> ";
		head += "<link rel='stylesheet' id='fancybox-css' href='https://newsportal.example/wp-content/plugins/easy-fancybox/fancybox/jquery.fancybox-1.3.6.pack.css?ver=1.5.6' type='text/css' media='screen' /> ";
		head += "<style>@font-face {font-family: 'HanaMinA';" +
				"src: url('file:///data/data/net.norvotra.android/files/HanaMinA.ttf');}";

		if (!staticPageFlag){
			head += "body {font-family: 'HanaMinA';}</style></head>";
		} else {
			head += "body {font-family: 'Roboto';}</style></head>";
		}

		return head;
	}
	
	/**
	 * Opens a div that is left open here and is closed by the photo fragment.
	 */
	public String getRubricInfo(String rubric_info){
			
		String rubric ="";
		rubric = "<div style=\"\n"
                + "    margin-top: 50px;\n"
                + "    margin-left: 12px;\n"
                + "    margin-right: 12px;\n"
                + "\"><h1  style=\" font-size: 22px; border-bottom: 1px solid #acb1b7;\">" + rubric_info + "</h1>";
		
		return rubric;
	}
	
	public String getTitleInfo(String title_info){
		
		String title = "";
        title = "<h1 style=\"\n"
                + "    margin-top: 30px;      margin-left: 10px;border-bottom: 1px solid #acb1b7;  font-size: 16px;\n" +
                "\">"
                + title_info + "   </h1>";

		return title;
	}
	
	public String getDateInfo(String date_info, String cate_tag){

		String date = "";
		// The category goes through OutPutStringArray and getCateUniName, so a category starting
		// with ["market gives the market display name and an unknown one gives empty parentheses.
		date = "<div Align=\"right\" style=\"margin:0px 0px 0px;\"><FONT size=\"2\">公開日:" + date_info + " : (" + getCateUniName(OutPutStringArray(cate_tag)) +")</FONT></div><br>";
		
		return date;
	}
	
	public String getPhotoInfo(String photo_info){
		
		String photo_data = ""; 
		// The photo value is placed in the src attribute without quotes and the fragment ends with
		// the closing div for the rubric block.
		photo_data = "<br /><p class=\"entry-content-photo_XX\" align=\"center\"> <img src="+ photo_info +"></p></div>";

		return photo_data;
	}
	
	/**
	 * Gives h2 headings and entry-content paragraphs an inline 16px black style, then wraps the
	 * text in a content div with a negative top margin.
	 */
	public String getContentInfo(String ContentData){
		
		String conten_info = "";

		Log.d("norvotra-log", ContentData);

		if (!staticPageFlag){
			ContentData = ContentData
					.replace("<h2>",
							"<h2 style=\"font-size: 16px; color:#000000\">")
					.replace("<p class=\"entry-content\">",
							"<p class=\"entry-content\" style=\"font-size:16px; color:#000000;\">");
		}

		ContentData = ContentData
				.replace("<h2>",
						"<h2 style=\"font-size: 16px; color:#000000\">")
				.replace("<h2>",
						"<h2 style=\"font-size: 16px; color:#000000\">")
				.replace("<p class=\"entry-content\">",
                        "<p class=\"entry-content\" style=\"font-size:16px; color:#000000;\">");


		conten_info = "<div class =\"content\">"
				+ "<div class = \"entry-content\" "
				+ "style=\"font-size: 16px; color:#000000; margin: -20px auto 0px; \">"
				+ ContentData + "</div>"
				+ "</div>";

		return conten_info;
	}
	
	/**
	 * Related items with a non-"0" post_id get a link ending in "/postID=" plus the id, which
	 * showOriginal's client opens as an own article; other items link straight to their URL.
	 */
	public String getRelationsInfo(JSONArray RelationData){

		String relation_info = "";
        try{
			relation_info += "<div class = \"entry-content\" style=\"margin: -10px 15px 10px; \">";

            for (int i=0;RelationData.length()>i;i++) {

				// 独自ページがポストIDを持っていないので外部サイトに跳ぶようにする
                JSONObject json_data = (JSONObject)RelationData.get(i);

				Log.d("norvotra-log5", "str : " + json_data.toString());

				String post_id = json_data.getString("post_id");

				if ( post_id != null && ! post_id.equals("0")) {
					String temp = "<p class=\"entry-content\" style=\"font-size:13px;margin: -20px 15px 10px;\"><a href=\""
							+ json_data.getString("url")+ "/" + "postID=" + post_id
							+ " \">" + json_data.getString("title") + "</a></p><br />";


					relation_info += temp;

				}else {

					String temp = "<p class=\"entry-content\" style=\"font-size:13px;margin: -20px 15px 10px;\"><a href=\""
							+ json_data.getString("url")
							+ "\">" + json_data.getString("title") + "</a></p><br />";

					relation_info += temp;
				}
            }

			relation_info += "</div>";
        } catch (JSONException e) {e.getMessage();}
		return relation_info;
	}

	/**
	 * Wraps the writer text in an author paragraph with side margins.
	 */
	public String getWriterInfo(String writer){
        String writer_info = "";
        writer_info = "<p class=\"entry-content author typesquare_tags\" "
                + "style=\"font-size:16px;margin-left:35px;margin-right:35px;\" id=\"post_author_before_article\">"
                + writer + "</p>";

        return writer_info;
    }
	
	/**
	 * Takes the part before the first space and splits it on "-", so "YYYY-MM-DD hh:mm" gives
	 * "YYYY"; month and day below take parts 1 and 2 and throw ArrayIndexOutOfBoundsException when
	 * the date has fewer parts.
	 */
	public String getYearString(String date_string){

		String year = date_string.split(" ", 0)[0].split("-", 0)[0];
		
		return year;
	}
	
	public String getMonthString(String date_string){
		
		String month = date_string.split(" ", 0)[0].split("-", 0)[1];
					
		return month;
	}
	
	public String getDayString(String date_string){
		
		String day = date_string.split(" ", 0)[0].split("-", 0)[2];
		
		return day;
	}
	
	/**
	 * Maps eight category slugs to their Japanese display names; any other slug gives an empty
	 * string.
	 */
	public String getCateUniName(String cateName){
		
		String cateJPName = "";
		
		switch (cateName){		
		case "world":
			cateJPName = "ワールド";
			break;
		case "market":			
			cateJPName = "マーケット";
			break;
		case "business":
			cateJPName = "ビジネス";
			break;
		case "technology":
			cateJPName = "ＩＴ/メディア";
			break;
		case "politics":
			cateJPName = "政治";
			break;
		case "weather":
			cateJPName = "気象/科学";
			break;
		case "sports-art":
			cateJPName = "スポーツ/芸術";
			break;
		case "society":
			cateJPName = "ソサエティ";
			break;		
		default:
			cateJPName = "";
		}

		return cateJPName;
	}

	/**
	 * Picks the slug by prefix of a JSON-array-like string, so only the first element counts and
	 * anything starting with a known slug, such as ["marketing, maps to that slug; no match gives
	 * an empty string.
	 */
	public String OutPutStringArray(String cate){

        if (cate.startsWith("[\"world")){
            cate = "world";
        }else if (cate.startsWith("[\"market")){
            cate = "market";
        }else if (cate.startsWith("[\"business")){
            cate = "business";
        }else if (cate.startsWith("[\"technology")){
            cate = "technology";
        }else if (cate.startsWith("[\"politics")){
            cate = "politics";
        }else if (cate.startsWith("[\"weather")){
            cate = "weather";
        }else if (cate.startsWith("[\"sports-art")){
            cate = "sports-art";
        }else if (cate.startsWith("[\"society")){
            cate = "society";
        } else {
            cate = "";
        }
		return cate;
	}
	
    @Override
	public void onDestroyView() {      
       super.onDestroyView();   
    }
}
