/*
 * Holds an article's purchase state read from JSON and decides whether the detail opens directly
 * or a login or purchase dialog is shown. setCharge must run first. checkArticleDetail then goes
 * through checkMember, checkPurchased, checkPrice and checkLogin. BundleWork.url and BundleWork.id
 * feed the dialogs, and the price is copied into BundleWork.price before the purchase dialog
 * opens.
 */
package net.norvotra.android.work;

import android.widget.Toast;

import net.norvotra.android.fragment.Ex_FragmentManager;
import net.norvotra.android.fragment.LoginDialogFragment;
import net.norvotra.android.fragment.PurchaseItemDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargeWork {
    private String purchased;
    private String price;
    private String members;

    public ChargeWork() {
    }

    /**
     * getString throws at the first missing key, so fields after it keep their old values, which
     * are null on a new instance. checkArticleDetail then shows the failure toast.
     */
    public void setCharge(JSONObject jsonObject) {
        try {
            purchased = jsonObject.getString("purchased");
            price = jsonObject.getString("price");
            members = jsonObject.getString("members");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getPurchased() {
        return purchased;
    }

    public String getPrice() {
        return price;
    }

    public String getMembers() {
        return members;
    }

    public void checkArticleDetail() {
        if ((purchased != null) && (price != null) && (members != null)) {
            checkMember();
        } else {
            Toast.makeText(Ex_FragmentManager.get_class(), "ユーザー/記事情報を取得できませんでした",
                            Toast.LENGTH_SHORT
            ).show();
        }
    }

    private void checkMember() {
        // "1" checks for a purchase and "2" opens the detail outright. Any other value, including
        // "0", is decided by price.
        switch (getMembers()) {
            case "1":
                checkPurchased();
                break;
            case "2":
                Ex_FragmentManager.getManager().replaceNewsDetail();
                break;
            default:
                checkPrice();
                break;
        }
    }

    private void checkPurchased() {
        if (getPurchased().equals("true")) {
            // 購入済みの場合
            Ex_FragmentManager.getManager().replaceNewsDetail();
        } else {
            checkPrice();
        }
    }

    /**
     * Public, so it can be called without the null checks in checkArticleDetail. Only the exact
     * string "0" counts as free; "0.0" or "" is treated as paid.
     */
    public void checkPrice() {
        if (!getPrice().equals("0")) {
            // 有料の場合
            checkLogin();
        } else {
            // 無料の場合
            Ex_FragmentManager.getManager().replaceNewsDetail();
        }
    }

    private void checkLogin() {
        // Integer.parseInt throws NumberFormatException when BundleWork.id is empty or not
        // numeric.
        if (getMembers().equals("0")) {
            // 未ログインの場合
            LoginDialogFragment.showDialog(String.valueOf(BundleWork.url), Integer.parseInt(BundleWork.id),
                            false
            );
        } else {
            // 記事の金額を保持
            BundleWork.price = getPrice();
            // ログインの場合
            PurchaseItemDialogFragment.showDialog(Ex_FragmentManager.getFragment(), BundleWork.id);
        }
    }

}
