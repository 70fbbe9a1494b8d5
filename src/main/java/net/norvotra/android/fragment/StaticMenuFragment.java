/*
 * Builds a menu of fixed static pages, plus a paid-member setting entry for member status "5" or
 * "6". A click on a page entry looks up an article ID from a fixed word through
 * MenuFragment.getIDFromWord. setStaticPageData then posts an article-detail request with that ID
 * on NorvotraApiTool's shared queue, with this fragment as both success and error listener. On a
 * "200" response the article is saved through ArticleDetailDao, and replacePage writes the ID into
 * BundleWork before Ex_FragmentManager swaps in the news detail page. On failure, a message chosen
 * from the HTTP status is shown over the host activity.
 */
package net.norvotra.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.norvotra.android.MainActivity;
import net.norvotra.android.R;
import net.norvotra.android.api.access.JsonAccess;
import net.norvotra.android.dao.ArticleDetailDao;
import net.norvotra.android.entity.ArticleDetail;
import net.norvotra.android.tool.NorvotraApiTool;
import net.norvotra.android.tool.NorvotraProperties;
import net.norvotra.android.util.DisplayUtil;
import net.norvotra.android.util.FontUtil;
import net.norvotra.android.util.MessageUtil;
import net.norvotra.android.work.BundleWork;

import org.json.JSONException;
import org.json.JSONObject;

public class StaticMenuFragment extends Fragment implements Response.Listener<JSONObject>, Response.ErrorListener{
	/**
	 * Set in onCreate from BundleWork.api when that is present, otherwise to a new instance built
	 * with the host activity.
	 */
	private NorvotraApiTool api;
	// 記事詳細
	private String articleDetailUrl = NorvotraProperties.getApi_url() + NorvotraProperties.getApi_version() + NorvotraProperties.getApi_articleDetail();
	//!< 親Activity
	private MainActivity parent;

	/**
	 * One FontUtil is reused to apply the gothic font to every menu entry.
	 */
	FontUtil fu = new FontUtil();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// parent is already set here, because onAttach runs before onCreate in the fragment
		// lifecycle.
		super.onCreate(savedInstanceState);
		// api
		if (BundleWork.api == null) {
			// Building a tool here overwrites NorvotraApiTool's static context and request queue,
			// which every static call in the app then uses.
			api = new NorvotraApiTool(parent);
		} else {
			api = BundleWork.api;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View sMenuView = inflater.inflate(R.layout.fragment_staticmenu, container, false);

		// フラグメントマネージャが管理しているMenuをセット
		Ex_FragmentManager.getManager().showMenuIntoStaticMenu();

		TextView aboutNorvotra = (TextView) sMenuView.findViewById(R.id.aboutNorvotra);
		fu.setGothicFont2TextView(aboutNorvotra);
		// Each entry's size comes from DisplayUtil applied to the label the layout gave it, so
		// labels of different lengths can get different sizes; the same steps repeat for every
		// entry below.
		float textSize = DisplayUtil.getStaticMenuTextSize(aboutNorvotra.getText().toString());
		aboutNorvotra.setTextSize(textSize);
		aboutNorvotra.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("norvotra-log", "about");
				// The ID is looked up from the fixed word when the entry is clicked, not when the
				// view is built.
				StaticMenuFragment.this.setStaticPageData(MenuFragment.getIDFromWord("ソクラとは"));
			}
		});

		TextView faq = (TextView) sMenuView.findViewById(R.id.faq);
		fu.setGothicFont2TextView(faq);
		textSize = DisplayUtil.getStaticMenuTextSize(faq.getText().toString());
		faq.setTextSize(textSize);
		faq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("norvotra-log", "faq");
				StaticMenuFragment.this.setStaticPageData(MenuFragment.getIDFromWord("FAQ"));
			}
		});

		TextView guideNorvotra = (TextView) sMenuView.findViewById(R.id.guideNorvotra);
		fu.setGothicFont2TextView(guideNorvotra);
		textSize = DisplayUtil.getStaticMenuTextSize(guideNorvotra.getText().toString());
		guideNorvotra.setTextSize(textSize);
		guideNorvotra.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("norvotra-log", "guide");
				StaticMenuFragment.this.setStaticPageData(MenuFragment.getIDFromWord("利用案内"));
			}
		});

		TextView aboutRight = (TextView) sMenuView.findViewById(R.id.aboutRight);
		fu.setGothicFont2TextView(aboutRight);
		textSize = DisplayUtil.getStaticMenuTextSize(aboutRight.getText().toString());
		aboutRight.setTextSize(textSize);
		aboutRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("norvotra-log", "right");
				StaticMenuFragment.this.setStaticPageData(MenuFragment.getIDFromWord("著作権"));
			}
		});

		TextView privacy = (TextView) sMenuView.findViewById(R.id.privacyPolicy);
		fu.setGothicFont2TextView(privacy);
		textSize = DisplayUtil.getStaticMenuTextSize(privacy.getText().toString());
		privacy.setTextSize(textSize);
		privacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("norvotra-log", "privacy");
				StaticMenuFragment.this.setStaticPageData(MenuFragment.getIDFromWord("プライバシー"));
			}
		});

		TextView guideAgree = (TextView) sMenuView.findViewById(R.id.guideAgree);
		fu.setGothicFont2TextView(guideAgree);
		textSize = DisplayUtil.getStaticMenuTextSize(guideAgree.getText().toString());
		guideAgree.setTextSize(textSize);
		guideAgree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("norvotra-log", "agree");
				StaticMenuFragment.this.setStaticPageData(MenuFragment.getIDFromWord("利用規約"));
			}
		});

		TextView contact = (TextView) sMenuView.findViewById(R.id.contact);
		fu.setGothicFont2TextView(contact);
		textSize = DisplayUtil.getStaticMenuTextSize(contact.getText().toString());
		contact.setTextSize(textSize);
		// The size on the line above was computed from the layout's text before this string
		// replaces it, so the size is not derived from this string.
		contact.setText("お問い合わせ");
		contact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("norvotra-log", "contact");
				StaticMenuFragment.this.setStaticPageData(MenuFragment.getIDFromWord("お問い合わせ"));
			}
		});

		TextView tokusho = (TextView) sMenuView.findViewById(R.id.tokusho);
		fu.setGothicFont2TextView(tokusho);
		textSize = DisplayUtil.getStaticMenuTextSize(tokusho.getText().toString());
		tokusho.setTextSize(textSize);
		tokusho.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("norvotra-log", "tokusho");
				StaticMenuFragment.this.setStaticPageData(MenuFragment.getIDFromWord("特定商取引法"));
			}
		});

		// Any status other than "5" or "6" hides the paid-member block with GONE, so it takes no
		// space in the layout.
		LinearLayout paidLinear = (LinearLayout) sMenuView.findViewById(R.id.paidLinear);
		if(NorvotraProperties.getMemberDetailStatus().equals("5")
				|| NorvotraProperties.getMemberDetailStatus().equals("6")){
			paidLinear.setVisibility(View.VISIBLE);

			TextView configPID = (TextView) sMenuView.findViewById(R.id.configPaidMember);
			fu.setGothicFont2TextView(configPID);
			textSize = DisplayUtil.getStaticMenuTextSize(configPID.getText().toString());
			configPID.setTextSize(textSize);
			configPID.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("norvotra-log", "config");
					// Opens the resign dialog on the current activity, then removes the footer
					// through the shared fragment manager.
					ResignPaidMemberDialogFragment.resignEntry(getActivity());
					Ex_FragmentManager.getManager().removeFooter();
				}
			});

		}else{
			paidLinear.setVisibility(View.GONE);
		}

		return sMenuView;
	}

	@Override
	public void onAttach(Activity activity) {
		// The host is cast to MainActivity, so hosting this fragment in any other activity throws
		// ClassCastException; parent later serves as the context for the API tool and the error
		// dialog.
		parent = (MainActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public void setStaticPageData(int id) {
		 // Both shared BundleWork fields are reset before sending, so they hold these values
		 // whichever page was open before.
		 BundleWork.url = "";
		 BundleWork.aggregation = "false";
		 // Despite the POST method, the ID travels in the query string: ID 12 gives
		 // articleDetailUrl + "?ID=12". This overload uses NorvotraApiTool's stored context.
		 JsonAccess ja = api.getJsonAccessPost(articleDetailUrl + "?ID=" + id, this, this);
		 api.addRequestToQueue(ja);
		 Log.d("norvotra-log", String.valueOf(id));
	}

	@Override
	public void onResponse(JSONObject response) {
		try {
			// status and article.ID are both read before the status check, so a body lacking
			// either throws JSONException; the exception is only printed and the page stays as it
			// is.
			String status = response.getString("status");

			JSONObject article = response.getJSONObject("article");
			String articleID = article.getString("ID");

			// status is compared as the string "200", and any other value is dropped without a
			// message. The article is saved before navigating, and articleID must parse as an int.
			if (status.equals("200")) {
				api.setJsonAccessSingle(response, "article", ArticleDetailDao.class, ArticleDetail.class);
				replacePage(Integer.valueOf(articleID));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onDestroyView() {
		// Only static members of NorvotraApiTool are called through api. Those calls resolve by type,
		// so they still run after this field is null.
		api = null;
		super.onDestroyView();
	}


	@Override
	public void onErrorResponse(VolleyError error) {
		// When error is null, msg stays empty and the dialog still opens with an empty cause.
		String msg = "";
		if (error != null) {
			// A missing network response means no HTTP reply arrived and is reported as no
			// connection. Otherwise the status picks the message: 404 gives the not-found text,
			// and 502 falls to the generic failure text.
			if (error.networkResponse == null) {
				msg = "ネットワークに接続されていません。";
			} else {
				switch (error.networkResponse.statusCode) {
		    	case 503:
		    		msg = "一時的にサーバーにアクセスできません。";
		    		break;
		    	case 500:
		    		msg = "内部サーバーエラー。\nしばらく時間をおいてお試し下さい。";
		    		break;
		    	case 404:
		    		msg = "記事が見つかりませんでした。";
		    		break;
		    	case 400:
		    		msg = "不正なアクセスです。";
		    		break;
		    	default:
		    		msg = "通信に失敗しました。";
				}
			}
		}

		// Every error path ends here, with a fixed prefix plus the chosen cause, shown over the
		// activity stored in onAttach.
		MessageUtil.openError(parent, "記事の取得ができませんでした。 \n 原因 : " + msg);
	}

    public void replacePage(int id){
    	// The ID reaches the next page through static BundleWork fields rather than fragment
    	// arguments, so they are set before replaceNewsDetail runs.
    	BundleWork.id = String.valueOf(id);
    	BundleWork.url = "";
    	Ex_FragmentManager.getManager().replaceNewsDetail();
    }


}
