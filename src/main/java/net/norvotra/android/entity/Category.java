package net.norvotra.android.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

import net.norvotra.android.tool.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ORMLite table of the categories, filled from the elements of the categories "list". The key is
 * the JSON "id", so refilling one instance per element stores one row per category.
 */
@DatabaseTable
public class Category implements Jsonable {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String slug;
    @DatabaseField
    private String name;
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] icon_image;

    public Category() {
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getName() {
        return name;
    }

    @Override
    public void setJsonData(JSONObject js) {
        try {
            this.id = js.getInt("id");
            this.setSlug(js.getString("slug"));
            this.name = js.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Categories come as a list, not as named static entries.
     */
    @Override
    public List<String> getStaticList() {
        return null;
    }
}
