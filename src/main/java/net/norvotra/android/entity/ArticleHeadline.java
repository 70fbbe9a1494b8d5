/*
 * Holds one article headline both as an ORMLite table row and as the target of JSON parsing.
 * setJsonData reads a server object key by key through the setters: it joins the category array
 * into one comma string, turns the date text into a Date, and stores an empty string for a null
 * aggregation. The thumbnail bytes are never read from JSON; they come in only through the
 * constructor or setThumbnail_img, and the setter drops arrays that are too large. The fields
 * double as the stored columns, so renaming one changes the table layout.
 */
package net.norvotra.android.entity;

import android.annotation.SuppressLint;
import android.util.Log;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.norvotra.android.tool.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class ArticleHeadline implements Jsonable {
    /**
     * Primary key, read from the upper-case "ID" key in setJsonData, unlike StaticPage, which
     * reads "id".
     */
    @DatabaseField(id = true)
    private int id;
    /**
     * Comma-joined category list built in setJsonData, such as "a,b"; empty when every entry is
     * "none".
     */
    @DatabaseField
    private String cat;
    /**
     * Set to null by setJsonData when the JSON date text is empty.
     */
    @DatabaseField
    private Date date;
    @DatabaseField
    private int price;
    
    @DatabaseField
    private int r;
    @DatabaseField
    private String rubric;
    @DatabaseField
    private String uuid;
    @DatabaseField
    private String source;
    @DatabaseField
    private String thumbnail;
    
    /**
     * Stored as a raw byte array column; it is written only through the constructor and
     * setThumbnail_img.
     */
    @DatabaseField(dataType= DataType.BYTE_ARRAY)
    private byte[] thumbnail_img;
    
    @DatabaseField
    private String hide_thumbnail;
    @DatabaseField
    private String title;
    @DatabaseField
    private String url;
    @DatabaseField
    private String aggregation;
    
    @DatabaseField
    private  String comment;
    @DatabaseField
    private boolean hide_app_comment;
    
    
    public ArticleHeadline(){
    }

    /**
     * Aggregation comes first here though it is assigned last; every argument is stored as given,
     * so thumbnail_img passed here does not go through the size limit of setThumbnail_img.
     */
    public ArticleHeadline(String aggregation,int id, String cat, Date date, int price, int r, String rubric,String uuid,
                           String source, String thumbnail, byte[] thumbnail_img,String hide_thumbnail ,String title, String url
                            ,String comment,boolean hide_app_comment) {
        this.id = id;
        this.cat = cat;
        this.date = date;
        this.price = price;
        this.r = r;
        this.rubric = rubric;
        this.uuid =uuid;
        this.source = source;
        this.thumbnail = thumbnail;
        this.thumbnail_img =thumbnail_img ;
        this.hide_thumbnail =hide_thumbnail ;
        this.title = title;
        this.url = url;
        this.aggregation = aggregation;
        this.comment = comment;
        this.hide_app_comment = hide_app_comment;
    }


    public String getAggregation() {
        return aggregation;
    }

    public void setAggregation(String aggregation) {
        this.aggregation = aggregation;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCat() {
        return cat;
    }

    public void setCat(String cat) {
        this.cat = cat;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getR() {
        return r;
    }

    public void setR(int r) {
        this.r = r;
    }

    public String getRubric() {
        return rubric;
    }

    public void setRubric(String rubric) {
        this.rubric = rubric;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public byte[] getThumbnail_img() {
        return thumbnail_img;
    }

    public void setThumbnail_img(byte[] thumbnail_img) {
       // Arrays of 1922495 bytes or more are rejected with only a log line, and the previous image
       // stays in place: a 2,000,000-byte array is dropped while a 500,000-byte one is kept. The
       // length is read directly, so the argument must not be null.
       if (thumbnail_img.length<1922495 ){
           this.thumbnail_img = thumbnail_img;
           Log.d("test"," thumbnail is load");
       }else{
           Log.d("test"," thumbnail not load");
       }
    }

    public boolean getHide_app_comment() {
        return hide_app_comment;
    }

    public void setHide_app_comment(boolean hide_app_comment) {
        this.hide_app_comment = hide_app_comment;
    }

    public String getHide_thumbnail() {
        return hide_thumbnail;
    }

    public void setHide_thumbnail(String hide_thumbnail) {
        this.hide_thumbnail = hide_thumbnail;
    }


    /**
     * Every lookup uses get rather than opt, so a missing key or a wrong type throws
     * JSONException, which is only printed. Fields set before the failing key keep their new
     * values and later ones keep their old values. The same holds for a date that does not match
     * the pattern.
     */
    @Override
    @SuppressLint("SimpleDateFormat")
    public void setJsonData(JSONObject js) {
        try {
            this.setId(js.getInt("ID"));
            int i = 0;
            String allcat = "";
            // Joins the "cat" entries with commas and skips "none". For example, ["a","none","b"]
            // and ["a","b","none"] give "a,b", and an empty array gives "".
            while(js.getJSONArray("cat").length() > i){
                if(!js.getJSONArray("cat").getString(i).equals("none")){
                    allcat = allcat + js.getJSONArray("cat").getString(i);
                    if(i+1 != js.getJSONArray("cat").length()){
                        allcat = allcat + ",";
                    }
                }
                i++;
            }
            // Needed when the last entry is "none": the comma added after the entry before it then
            // has nothing after it, so it is cut here.
            if (allcat.endsWith(",")) {
                allcat = allcat.substring(0, allcat.length() - 1);
            }
            this.setCat(allcat);
            // An empty date string gives null instead of a parse error; any other text must match
            // yyyy-MM-dd HH:mm:ss and is read in the device's default time zone.
            if(!js.getString("date").equals("")){
                this.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(js.getString("date")));
            }else{
                this.setDate(null);
            }
            this.setPrice(js.getInt("price"));
            // rubric.r can arrive as true, stored as 1, or as a number stored as is. false or any
            // other value is stored as 0.
            if(js.getJSONObject("rubric").getString("r").equals("true")){
                this.setR(1);
            }else{
                this.setR(js.getJSONObject("rubric").optInt("r"));
            }
            // rubric must be an object holding "r", "rubric" and "uuid"; each is read with get, so
            // a missing key stops the rest of the parse.
            this.setRubric(js.getJSONObject("rubric").getString("rubric"));
            this.setUuid(js.getJSONObject("rubric").getString("uuid"));
            this.setSource(js.getString("source"));

            // Only the thumbnail text is stored; thumbnail_img is left as it was.
            String img = js.getString("thumbnail");
            Log.d("test","thumbnail : "+img);
            this.setThumbnail(img);
            this.setHide_thumbnail(js.getString("hide_thumbnail"));
            this.setTitle(js.getString("title"));
            this.setUrl(js.getString("url"));
            this.setComment(js.getString("comment"));
            this.setHide_app_comment(js.getBoolean("hide_app_comment"));
            // isNull is true both for a missing key and for an explicit JSON null, so either case
            // stores "".
            if(!js.isNull("aggregation")) {
                this.setAggregation(js.getString("aggregation"));
            }else{
                this.setAggregation("");
            }

        } catch (JSONException e){
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns null rather than a list; StaticPage is the type here that supplies one.
     */
    @Override
    public List<String> getStaticList() {
        return null;
    }
}
