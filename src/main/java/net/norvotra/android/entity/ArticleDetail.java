package net.norvotra.android.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

import net.norvotra.android.tool.Jsonable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ORMLite table of article details, filled from the "article" object of the page contents reply;
 * id is the primary key and is read from "ID". Keys other than ID may be absent (static pages) and
 * are then stored as null.
 */
@DatabaseTable
public class ArticleDetail implements Jsonable {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String rubric;
    /** Text "yyyy-MM-dd HH:mm:ss", compared as text by ArticleDetailDao.deleteOldDetail. */
    @DatabaseField
    private String date;
    /** The "cat" array's JSON text, e.g. ["world"]. */
    @DatabaseField
    private String category;
    @DatabaseField
    private String photo;
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] photo_img;
    @DatabaseField
    private String content;
    @DatabaseField
    private String source;
    /** The "relationship" array's JSON text, null when there is no related article. */
    @DatabaseField
    private String relationship;

    public ArticleDetail() {
    }

    public String getTitle() {
        return title;
    }

    public String getRubric() {
        return rubric;
    }

    public String getDate() {
        return date;
    }

    public String getCategory() {
        return category;
    }

    public String getPhoto() {
        return photo;
    }

    public String getContent() {
        return content;
    }

    public String getSource() {
        return source;
    }

    /**
     * Related articles, each {post_id, url, title}; null when there is none.
     */
    public JSONArray getRelationship() {
        try {
            return relationship == null ? null : new JSONArray(relationship);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public void setJsonData(JSONObject js) {
        try {
            this.id = js.getInt("ID");
            this.title = text(js, "title");
            this.rubric = text(js, "rubric");
            this.date = text(js, "date");
            JSONArray cat = js.optJSONArray("cat");
            this.category = cat == null ? null : cat.toString();
            this.photo = text(js, "photo");
            this.content = text(js, "content");
            this.source = text(js, "source");
            JSONArray related = js.optJSONArray("relationship");
            this.relationship = related == null || related.length() == 0 ? null : related.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static String text(JSONObject js, String key) {
        return js.isNull(key) ? null : js.optString(key);
    }

    /**
     * Details are single objects, not named static entries.
     */
    @Override
    public List<String> getStaticList() {
        return null;
    }
}
