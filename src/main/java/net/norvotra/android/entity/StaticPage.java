/*
 * Holds a page entry with an id, a label and a url, filled from a JSON object by setJsonData.
 * getStaticList returns a fixed list of page slugs, built anew on each call and kept in the order
 * the entries are added.
 */
package net.norvotra.android.entity;

import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.List;

import net.norvotra.android.tool.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

public class StaticPage implements Jsonable {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String label;
    @DatabaseField
    private String url;

    public StaticPage() {
        super();
    }

    public StaticPage(int id, String label, String url) {
        this.id = id;
        this.label = label;
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Reads the lower-case "id", "label" and "url" keys with get; a missing key is printed and
     * stops the fill, so the fields after it keep their old values.
     */
    @Override
    public void setJsonData(JSONObject js) {
        try {
            this.setId(js.getInt("id"));
            this.setLabel(js.getString("label"));
            this.setUrl(js.getString("url"));

        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public List<String> getStaticList() {
        // A new ArrayList is built on each call, so a caller can change it without affecting any
        // other caller; "profile" is added twice, so the list holds 16 entries.
        List<String> list = new ArrayList<String>();
        list.add("about");
        list.add("columnist");
        list.add("contact");
        list.add("copyright");
        list.add("faq");
        list.add("guide");
        list.add("history");
        list.add("making");
        list.add("mylist");
        list.add("policy");    //利用規約
        list.add("popup");
        list.add("privacy");    //プライバシーポリシー
        list.add("profile");
        list.add("profile");
        list.add("mypage");
        list.add("sctl");
        return  list;
    }
}
