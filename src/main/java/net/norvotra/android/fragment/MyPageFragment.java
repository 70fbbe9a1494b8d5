/*
 * Shows the my page menu, whose rows switch to other screens through Ex_FragmentManager. onCreate
 * finds the static page labelled "マイページ" and reads its URL from StaticPageDao, and the logout row
 * later fetches that URL with AsyncHttpWork. The history, mail magazine and my list rows also
 * record "myPage" as the action in BundleWork. The paid member row depends on login status: "2"
 * shows the settings row, and any other status shows the registration row.
 */
package net.norvotra.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.norvotra.android.R;
import net.norvotra.android.analytics.Analytics;
import net.norvotra.android.dao.StaticPageDao;
import net.norvotra.android.tool.NorvotraProperties;
import net.norvotra.android.util.FontUtil;
import net.norvotra.android.work.AsyncHttpWork;
import net.norvotra.android.work.BundleWork;

public class MyPageFragment extends Fragment {

    private String myPageURL = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // URLの設定
        int id = MenuFragment.getIDFromWord("マイページ");
        StaticPageDao staticPageDao = new StaticPageDao(getActivity());
        // The URL is read once in onCreate, so logout uses the value stored when the fragment was
        // created.
        myPageURL = staticPageDao.selectById(id).getUrl();


        // 画面データ送信
        Analytics.sendScreenData(getActivity().getApplication(), "マイページ");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_mypage, container, false);

        // 購入履歴
        TextView tv_history = (TextView) view.findViewById(R.id.tv_history);
        FontUtil.setGothicFont2TextView(tv_history);
        tv_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ex_FragmentManager.getManager().replacePaymentHistoryPage();
                // The action is recorded after the switch is requested, so code that runs inside
                // replacePaymentHistoryPage itself still sees the previous value.
                BundleWork.action = "myPage";
            }
        });

        // メルマガ購読
        TextView tv_mail_magazine = (TextView) view.findViewById(R.id.tv_mail_magazine);
        FontUtil.setGothicFont2TextView(tv_mail_magazine);
        tv_mail_magazine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ex_FragmentManager.getManager().replaceMailMagazinePage();
                BundleWork.action = "myPage";
            }
        });

        // マイリスト
        TextView tv_myList = (TextView) view.findViewById(R.id.tv_myList);
        FontUtil.setGothicFont2TextView(tv_myList);
        tv_myList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ex_FragmentManager.getManager().replaceMyListPage();
                BundleWork.action = "myPage";
            }
        });

        // 有料会員登録 or 有料会員設定
        if (NorvotraProperties.getLoginStatus().equals("2")) {
            // 有料会員設定
            LinearLayout ll_register_paid_member = (LinearLayout) view.findViewById(R.id.ll_register_paid_member);
            ll_register_paid_member.setVisibility(View.GONE);
            TextView tv_config_paid_member = (TextView) view.findViewById(R.id.tv_config_paid_member);
            FontUtil.setGothicFont2TextView(tv_config_paid_member);
            tv_config_paid_member.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ResignPaidMemberDialogFragment.resignEntry(getActivity());
                    // The my page adapter is refreshed right after the resign entry starts,
                    // without waiting for any result from it.
                    Ex_FragmentManager.getManager().refreshMyPageAdapter();
                }
            });
        } else {
            // 有料会員登録
            LinearLayout ll_config_paid_member = (LinearLayout) view.findViewById(R.id.ll_config_paid_member);
            ll_config_paid_member.setVisibility(View.GONE);
            TextView tv_register_paid_member = (TextView) view.findViewById(R.id.tv_register_paid_member);
            FontUtil.setGothicFont2TextView(tv_register_paid_member);
            tv_register_paid_member.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the same purchase dialog with ID "-1" that the footer menu uses for a
                    // logged-in member.
                    PurchaseItemDialogFragment.showDialog(Ex_FragmentManager.getFragment(), "-1");
                }
            });
        }

        // ログアウト
        TextView tv_logout = (TextView) view.findViewById(R.id.tv_logout);
        FontUtil.setGothicFont2TextView(tv_logout);
        tv_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing here changes the stored login status; the request to myPageURL is the
                // only action, and it is given no callback.
                AsyncHttpWork task = new AsyncHttpWork(getActivity(), null);
                task.execute(myPageURL);
            }
        });

        // 戻る
        TextView tv_back = (TextView) view.findViewById(R.id.tv_back);
        FontUtil.setGothicFont2TextView(tv_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The category view is shown before the news list is put back in place of this
                // page.
                Ex_FragmentManager.getManager().showCategory();
                Ex_FragmentManager.getManager().replaceNewsList();
            }
        });

        return view;
    }
}
