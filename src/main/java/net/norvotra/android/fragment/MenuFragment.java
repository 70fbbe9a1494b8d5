/*
 * Builds the footer menu, choosing its buttons from the stored login status, and opens static
 * pages by ID. Status "0" hides my page, "1" hides login, and "2" hides both login and paid
 * registration; each remaining button gets the gothic font, a text size and a click handler.
 * setStaticPageData posts an article-detail request with this fragment as both listeners.
 * onResponse stores the article and calls replacePage, which writes the ID into shared BundleWork
 * and opens the news detail screen. The static getIDFromWord lets other screens find a static page
 * ID by a word in its label.
 */
package net.norvotra.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.norvotra.android.R;
import net.norvotra.android.SplashActivity;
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

public class MenuFragment extends Fragment implements Response.Listener<JSONObject>,
        Response.ErrorListener {

    /**
     * Either the shared tool from BundleWork or one made for this activity; onResponse uses it to
     * store the fetched article.
     */
    private NorvotraApiTool api;
    /**
     * This is built once per instance from NorvotraProperties when the fragment is constructed, so
     * later property changes are not picked up.
     */
    private final String articleDetailUrl = NorvotraProperties.getApi_url() + NorvotraProperties.getApi_version() + NorvotraProperties.getApi_articleDetail();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When BundleWork.api is already set, that instance is reused instead of building a new
        // tool for this activity.
        if (BundleWork.api == null) {
            api = new NorvotraApiTool(getActivity());
        } else {
            api = BundleWork.api;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);

        LinearLayout footLinear = (LinearLayout) view.findViewById(R.id.footLinear);

        // A status other than "0", "1" or "2" matches no branch, so all three text buttons stay in
        // the layout without a handler, font or size.
        if (NorvotraProperties.getLoginStatus().equals("0")) {
            TextView myPage = (TextView) view.findViewById(R.id.myPage);
            FontUtil.setGothicFont2TextView(myPage);
            // The font is set before the view is removed, which has no visible effect once it
            // leaves the layout.
            footLinear.removeView(myPage);

            TextView registerPaidMember = (TextView) view.findViewById(R.id.registerPaidMember);
            FontUtil.setGothicFont2TextView(registerPaidMember);
            registerPaidMember.setTextSize(DisplayUtil.getMenuTextSize(registerPaidMember.getText().toString()));
            registerPaidMember.setOnClickListener(new View.OnClickListener() {
                @Override
                    public void onClick(View v) {
                    Log.d("norvotra-log", "registerPaidMember");
                    NorvotraProperties.setTapTopMenuButton(true);
                    // The shared ID is reset to "-1" before the dialog opens, so no article ID
                    // from an earlier screen is carried into registration.
                    BundleWork.id = "-1";
                    RegisterFreeFragment.showDialog("-1", -1, true);
                    Ex_FragmentManager.getManager().removeFooter();
                    Ex_FragmentManager.getManager().refreshMyPageAdapter();
                    // Only the registration path also switches to the news list; the login path
                    // below leaves the current screen in place.
                    Ex_FragmentManager.getManager().replaceNewsList();
                }
            });

            TextView loginText = (TextView) view.findViewById(R.id.loginText);
            FontUtil.setGothicFont2TextView(loginText);
            loginText.setTextSize(DisplayUtil.getMenuTextSize(loginText.getText().toString()));
            loginText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("norvotra-log", "login");
                    NorvotraProperties.setTapTopMenuButton(true);
                    BundleWork.id = "-1";
                    LoginDialogFragment.showDialog("-1", -1, false);
                    Ex_FragmentManager.getManager().removeFooter();
                    Ex_FragmentManager.getManager().refreshMyPageAdapter();
                }
            });
        } else if (NorvotraProperties.getLoginStatus().equals("1")) {
            TextView loginText = (TextView) view.findViewById(R.id.loginText);
            footLinear.removeView(loginText);

            TextView registerPaidMember = (TextView) view.findViewById(R.id.registerPaidMember);
            FontUtil.setGothicFont2TextView(registerPaidMember);
            registerPaidMember.setTextSize(DisplayUtil.getMenuTextSize(registerPaidMember.getText().toString()));
            registerPaidMember.setOnClickListener(new View.OnClickListener() {
                @Override
                    public void onClick(View v) {
                    Log.d("norvotra-log", "registerPaidMember");
                    NorvotraProperties.setTapTopMenuButton(true);
                    PurchaseItemDialogFragment.showDialog(Ex_FragmentManager.getFragment(), "-1");
                    Ex_FragmentManager.getManager().removeFooter();
                }
            });

            TextView myPage = (TextView) view.findViewById(R.id.myPage);
            FontUtil.setGothicFont2TextView(myPage);
            myPage.setTextSize(DisplayUtil.getMenuTextSize(myPage.getText().toString()));
            myPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("norvotra-log", "myPage");
                    Ex_FragmentManager.getManager().replaceMyPage();
                }
            });
        } else if (NorvotraProperties.getLoginStatus().equals("2")) {
            TextView registerPaidMember = (TextView) view.findViewById(R.id.registerPaidMember);
            TextView loginText = (TextView) view.findViewById(R.id.loginText);
            footLinear.removeView(registerPaidMember);
            footLinear.removeView(loginText);

            TextView myPage = (TextView) view.findViewById(R.id.myPage);
            FontUtil.setGothicFont2TextView(myPage);
            myPage.setTextSize(DisplayUtil.getMenuTextSize(myPage.getText().toString()));
            myPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("norvotra-log", "myPage");
                    Ex_FragmentManager.getManager().replaceMyPage();
                }
            });
        }

        // The static menu button is wired for every login status.
        ImageButton staticText = (ImageButton)view.findViewById(R.id.staticText);
        staticText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ex_FragmentManager.getManager().showStaticMenu();
            }
        });

        return view;
    }

    // APIのデータ設定
    public void setStaticPageData(int id) {
        // The ID is appended to the URL as a query string, so id 12 gives articleDetailUrl +
        // "?ID=12"; the answer arrives in onResponse or onErrorResponse of this fragment.
        NorvotraApiTool.addRequestToQueue(NorvotraApiTool.getJsonAccessPost(articleDetailUrl + "?ID=" + id, this, this));
    }

    //日本語からユニコードへの変換
    private static String convertToUnicode(String original) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < original.length(); i++) {
            sb.append(
                    String.format("\\u%04X", Character.codePointAt(original, i)));
        }
        String unicode = sb.toString();
        return unicode;
    }


    public static int getIDFromWord(String word) {
        // Stays -1 when the static page list is empty or no label matches.
        int ret = -1;

        for (int i = 0; i < SplashActivity.staticPageList.size(); i++) {

            String label = SplashActivity.staticPageList.get(i).getLabel();
            String unicode = convertToUnicode(word);

            if (label.indexOf(unicode) >= 0 || label.indexOf(unicode.toLowerCase()) >= 0 || label.indexOf(word) >= 0) {
                ret = SplashActivity.staticPageList.get(i).getId();
                break;
            }
        }

        return ret;
    }

    public void replacePage(int id) {
        // The ID and a cleared URL are written before the screen switch, so the detail screen is
        // opened with this page's values in BundleWork.
        BundleWork.id = String.valueOf(id);
        BundleWork.url = "";
        Ex_FragmentManager.getManager().replaceNewsDetail();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroyView() {
        api = null;
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResponse(JSONObject jsonObject) {
        try {
            // "status", "article" and the article's "ID" are all read before the status check, so
            // a missing one throws; the exception is printed and the page does not change.
            String status = jsonObject.getString("status");
            JSONObject article = jsonObject.getJSONObject("article");
            String id = article.getString("ID");

            // Only status "200" stores the article and navigates; any other status is ignored
            // without a message.
            if (status.equals("200")) {
                api.setJsonAccessSingle(jsonObject, "article", ArticleDetailDao.class, ArticleDetail.class);
                // Integer.valueOf throws NumberFormatException for a non-numeric ID, and the catch
                // below handles only JSONException.
                replacePage(Integer.valueOf(id));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Volley errors such as a network or HTTP failure show an error dialog on the activity;
        // JSON problems are handled in onResponse instead.
        MessageUtil.openError(getActivity(), "記事の取得ができませんでした。");
    }
}
