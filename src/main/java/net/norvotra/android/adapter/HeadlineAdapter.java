/*
 * Binds a list of ArticleHeadline entries to list rows and also acts as the Volley listener for
 * the requests those rows send. getView picks one of two row layouts, depending on whether the
 * headline has a comment or rubric. It then fills in the title, lock icons, comment box, thumbnail
 * and source, and wires up the request and my-list buttons. Pressing my-list posts the headline id
 * to the my-list endpoint with this adapter as both listeners, so onResponse and onErrorResponse
 * report the outcome as a toast or an error dialog.
 */
package net.norvotra.android.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.norvotra.android.R;
import net.norvotra.android.analytics.Analytics;
import net.norvotra.android.entity.ArticleHeadline;
import net.norvotra.android.fragment.Ex_FragmentManager;
import net.norvotra.android.fragment.RequestFragment;
import net.norvotra.android.tool.NorvotraApiTool;
import net.norvotra.android.tool.NorvotraProperties;
import net.norvotra.android.util.FontUtil;
import net.norvotra.android.util.MessageUtil;
import net.norvotra.android.util.PreferencesUtil;
import net.norvotra.android.util.StringUtil;
import net.norvotra.android.work.MutableLinkMovementMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class HeadlineAdapter extends BaseAdapter implements Response.Listener<JSONObject>,Response.ErrorListener {
    private Activity activity;
    /**
     * Caller's list, read directly: count, items and ids all come from it by position.
     */
    private List<ArticleHeadline> groups;
    //append my list
    private NorvotraApiTool api;
    /**
     * Holds this adapter so the anonymous click handlers in getView can pass it as the Volley
     * listener; inside those handlers `this` would be the OnClickListener instead.
     */
    private HeadlineAdapter listener;
    private String category;
    /**
     * Built once when the class loads, from the base URL, version and my-list path in
     * NorvotraProperties.
     */
    static final String addmylist = NorvotraProperties.getApi_url()+ NorvotraProperties.getApi_version()+NorvotraProperties.getApi_addmylist();
    public int hide=-1;

    public HeadlineAdapter(Activity activity,List<ArticleHeadline> groups, String category) {
        this.activity = activity;
        this.groups = groups;
        this.listener = this;
        this.category = category;
    }

    public View getGenericView() {
        View view = LayoutInflater.from(activity).inflate(R.layout.news_row_large, null);
        FontUtil.setFontTextView(view);
        return view;
    }

    /**
     * The comment layout holds the extra comment views (TextComment and its three background
     * parts); the plain layout lacks them, which is why getView looks them up only when is_comment
     * is true.
     */
    public View getGroupGenericView(boolean is_comment) {
        View view;
        int resource_id;

        if (is_comment){ //add comment
            resource_id = R.layout.news_row_small_comment;
        }else{
            resource_id = R.layout.news_row_small;
        }
        view = LayoutInflater.from(activity).inflate(resource_id, null);
        FontUtil.setFontTextView(view);
        return view;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    /**
     * The row id is the headline's own id; with hasStableIds returning true, the list can match
     * rows across data changes by this id.
     */
    @Override
    public long getItemId(int position) {
        long retId;
        retId = groups.get(position).getId();
        return retId;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Maps the failure to a message: no networkResponse gives the not-connected text, 400 asks the
     * user to log in, 500 and 503 get their own texts, and every other code falls back to the
     * not-connected text. A null error still opens the dialog, with an empty message.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        String message = "";
        if (volleyError != null) {
            if (volleyError.networkResponse == null) {
                message = "ネットワークに接続されていません。";
            } else {
                switch (volleyError.networkResponse.statusCode) {
                    case 400:
                        message = "ログインしてください";
                        break;
                    case 500:
                        message = "内部サーバーエラー";
                        break;
                    case 503:
                        message = "一時的にサービスが利用できません。";
                        break;
                    default:
                        message = "ネットワークに接続されていません。";
                        break;
                }
            }
        }
        MessageUtil.openError(activity, message);
    }

    /**
     * The parent_url field tells which request this response answers. Example: for a my-list
     * response with result "true", a toast is shown and the my-list alert is raised; "false" opens
     * the already-added error; any other result, or an empty status, shows nothing.
     */
    @Override
    public void onResponse(JSONObject response) {
        // 200番台以外のエラーの時はこのメソッドは呼ばれない
        String p_url= null;
        String status= null;
        String result= null;
        try {
            p_url = response.getString("parent_url");
            status = response.getString("status");
            result = response.getString("result");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Substring match, so a parent_url that carries the my-list path anywhere, such as after
        // the base URL, is routed here.
        if (p_url.indexOf(NorvotraProperties.getApi_addmylist())>=0){
            if (StringUtil.isNotEmpty(status) ) {
                if ("true".equals(result)) {
                    Toast.makeText(activity, R.string.INFOMSG_COMPLETE_ADD_MYLIST, Toast.LENGTH_SHORT).show();
                    PreferencesUtil.notificationMyListAlert(activity);
                } else if ("false".equals(result)) {
                    MessageUtil.openError(activity, activity.getString(R.string.ERRMSG_ALREADY_ADDED_MYLIST));
                }
            }
        } else if (p_url.contains(NorvotraProperties.getApi_addmotto())){
            Toast.makeText(activity, R.string.INFOMSG_COMPLETE_ADD_MOTTO, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * convertView is never reused, so each call inflates a fresh row. A negative position returns
     * an unfilled plain row.
     */
    @Override
    public View getView(int groupPosition, View convertView, ViewGroup parent) {
        final ArticleHeadline articleHeadline;
        if(groupPosition < 0){
            return getGroupGenericView(false);
        }
        articleHeadline = this.groups.get(groupPosition);
        final View view;
        boolean is_comment = false;

        // The comment layout is chosen when either the comment or the rubric is non-empty.
        // Example: rubric "A" with an empty comment gets the comment layout, and its comment views
        // are hidden further down.
        if(articleHeadline.getComment().length() < 1 && articleHeadline.getRubric().length() < 1){ // no comment and no rubric
            view = getGroupGenericView(false);
        }else {
            view = getGroupGenericView(true);
            is_comment= true;
        }

        final TextView topText = (TextView) view.findViewById(R.id.topText);
        final TextView datetime = (TextView) view.findViewById(R.id.datetime);
        final TextView media = (TextView) view.findViewById(R.id.media);
        final TextView categoryT = (TextView) view.findViewById(R.id.categoryT);
        final ImageButton request = (ImageButton) view.findViewById(R.id.requestButton);
        final ImageButton myList = (ImageButton) view.findViewById(R.id.mylistButton);
        final ImageView Norvotra_Red = (ImageView) view.findViewById(R.id.NorvotraRed);
        final ImageView articles_lock = (ImageView) view.findViewById(R.id.lock);
        final ImageView articles_unlock = (ImageView) view.findViewById(R.id.unlock);
        final TextView articles_text = (TextView) view.findViewById(R.id.articles_text);
        // These stay null for the plain layout. Later code touches them only when is_comment is
        // true, or when the comment is non-empty, which also implies is_comment.
        TextView TextComment=null;
        View CommentTop=null;
        View CommentMiddle=null;
        View CommentBeneath=null;
        if(is_comment){ //have comment
            TextComment= (TextView) view.findViewById(R.id.TextComment);
            CommentTop=  view.findViewById(R.id.CommentTop);
            CommentMiddle=  view.findViewById(R.id.CommentMiddle);
            CommentBeneath= view.findViewById(R.id.CommentBeneath);
        }

        // Only the exact string "false" takes this branch, which shows rubric-or-title, the price
        // lock and the two brand marks. Any other value hides all four views and shows the title.
        if (articleHeadline.getAggregation().equals("false")){
            if (articleHeadline.getRubric().length() > 0 && articleHeadline.getRubric() != "" ){ // rubric if present, otherwise title
                topText.setText(articleHeadline.getRubric());
            } else {
                topText.setText(articleHeadline.getTitle());
            }

            // A price above 0 shows the lock; 0 or a negative price shows the unlock icon.
            if (articleHeadline.getPrice() > 0) { // has price
                articles_lock.setVisibility(View.VISIBLE);
                articles_unlock.setVisibility(View.GONE);
            } else {
                articles_unlock.setVisibility(View.VISIBLE);
                articles_lock.setVisibility(View.GONE);
            }

            Norvotra_Red.setVisibility(View.VISIBLE);
            articles_text.setVisibility(View.VISIBLE);
        }else{ // aggregation article
            topText.setText(articleHeadline.getTitle());
            articles_lock.setVisibility(View.GONE); // hide lock, unlock icons
            articles_unlock.setVisibility(View.GONE);
            Norvotra_Red.setVisibility(View.GONE);
            articles_text.setVisibility(View.GONE);
        }


        if(articleHeadline.getComment().length() >= 1) { /** have comment **/
            if( articleHeadline.getHide_app_comment() ){ // comment is displayed
                TextComment.setText(Html.fromHtml(articleHeadline.getComment()));

                /**** Size of TextComment set to CommentMiddle (vertical) start ****/
                TextComment.getViewTreeObserver();
                final TextView finalTextComment = TextComment;
                final View finalCommentMiddle = CommentMiddle;
                // getHeight is 0 until the row has been laid out. Posting delays the read until
                // after layout, so the middle background stretches to the measured text height.
                CommentMiddle.post(new Runnable() {
                    @Override
                    public void run() {
                        finalCommentMiddle.setMinimumHeight(finalTextComment.getHeight());
                    }
                });
                /**** Size of TextComment set to CommentMiddle (vertical) end ****/

                TextComment.setVisibility(View.VISIBLE);
                CommentTop.setVisibility(View.VISIBLE);
                CommentMiddle.setVisibility(View.VISIBLE);
                CommentBeneath.setVisibility(View.VISIBLE);
            }else{
                TextComment.setVisibility(View.GONE);
                CommentTop.setVisibility(View.GONE);
                CommentMiddle.setVisibility(View.GONE);
                CommentBeneath.setVisibility(View.GONE);
            }
        } else if (is_comment) { /** not comment **/
            TextComment.setVisibility(View.GONE);
            CommentTop.setVisibility(View.GONE);
            CommentMiddle.setVisibility(View.GONE);
            CommentBeneath.setVisibility(View.GONE);
        }


        final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        final ProgressBar	imageProgress = (ProgressBar) view.findViewById(R.id.progressBar);
        final FrameLayout	imageFrame = (FrameLayout) view .findViewById(R.id.imageFrame);

        // Three cases: bytes plus a non-empty thumbnail value decode into the image and hide the
        // spinner; no bytes but a thumbnail value show the spinner; no thumbnail value hides the
        // whole frame. Bytes with an empty thumbnail string leave the views as inflated.
        byte[] imageByteData= articleHeadline.getThumbnail_img();

        if	(imageByteData != null && articleHeadline.getThumbnail() != null) {
            if (!articleHeadline.getThumbnail().equals("")) {
                Bitmap bitmap=BitmapFactory.decodeByteArray(imageByteData, 0, imageByteData.length);
                imageView .setImageBitmap(bitmap);
                imageView	.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageProgress.setVisibility(View.GONE);
            }
        } else if (articleHeadline.getThumbnail() != null && !articleHeadline.getThumbnail().isEmpty()) {
            imageProgress.setVisibility(View.VISIBLE); //wait a moment
        } else {
            imageFrame	.setVisibility(View.GONE);
        }

        FontUtil.setFontTextView(topText);
        FontUtil.setFontTextView(TextComment);
        FontUtil.setFontTextView(media);
        FontUtil.setFontTextView(datetime);
        FontUtil.setFontTextView(categoryT);

        // A source equal to the literal text "null" is shown as an empty label.
        if(articleHeadline.getSource().equals("null")) {
            media.setText("");
        } else {
            media.setText(articleHeadline.getSource());
        }

        // A login status of "0" swaps only the icon; the click handler below is attached either
        // way.
        if (NorvotraProperties.getLoginStatus().equals("0")){
            myList.setImageResource(R.drawable.btn_plus_disable);
        }else{
            myList.setImageResource(R.drawable.btn_plus);
        }


        // Headlines without a date get neither button: both are hidden and no handlers are set.
        if (articleHeadline.getDate() != null){
            request.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()){
                        case R.id.requestButton:
                            /** Request Fragment **/
                            RequestFragment.showDialog(Ex_FragmentManager.getFragment(),String.valueOf(articleHeadline.getId()));
                            Analytics.sendEventData(activity.getApplication(), "続報リクエスト", articleHeadline.getUrl(), String.valueOf(articleHeadline.getId()));
                    }
                }
            });

            myList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()){
                        case R.id.mylistButton:
                            /** Add my List **/
                            api = new NorvotraApiTool(activity);
                            Map<String,String> params = new HashMap<>();
                            params.put("ID",String.valueOf(articleHeadline.getId()));
                            // Sends the headline id as parameter "ID" to the my-list URL. The
                            // adapter handles both success and error through the listener field.
                            NorvotraApiTool.addRequestToQueue(NorvotraApiTool.getJsonAccessPost(addmylist, "status", params, listener, listener));
                            Analytics.sendEventData(activity.getApplication(), "マイリスト追加", articleHeadline.getUrl(), String.valueOf(articleHeadline.getId()));
                    }
                }
            });
        }else{
            request.setVisibility(View.GONE);
            myList.setVisibility(View.GONE);
        }


        if (TextComment != null) {
            TextComment.setOnTouchListener(
                    new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Consuming ACTION_DOWN makes the following ACTION_UP arrive here. On
                            // UP, a MutableLinkMovementMethod is installed just long enough to
                            // route the tap to any link in the text, then removed, and focus is
                            // cleared.
                            if (event.getAction()==MotionEvent.ACTION_DOWN){
                                return true;
                            }else if(event.getAction()==MotionEvent.ACTION_UP) {
                                TextView widget = (TextView) v;
                                MutableLinkMovementMethod m =new MutableLinkMovementMethod();
                                widget.setMovementMethod(m);
                                m.onTouchEvent(widget, (Spannable) widget.getText(), event);
                                widget.setMovementMethod(null);
                                widget.setFocusable(false);
                            }
                            // All other touch events are consumed as well, so the comment text
                            // never passes them on to the row.
                            return true;
                        }
                    }
            );
        }


        // Applied again to the whole row after the individual views above.
        FontUtil.setFontTextView(view);

        return view;
    }
}
