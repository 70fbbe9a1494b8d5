/*
 * Draws a horizontal row of category tabs from BundleWork.categoriesNo and keeps the selection in
 * BundleWork's static slug and cateId. createCategory rebuilds every tab on each call: the
 * selected index gets full height and a dark background, and the rest get 60% height, while index
 * 1 always gets a tint from the static colour map. Tab clicks, the top button and the search
 * button all call createCategory first and then tell Ex_FragmentManager which category or screen
 * to show. onCreateView must run before createCategory, because it sets the view and inflater that
 * createCategory uses.
 */
package net.norvotra.android.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.norvotra.android.R;
import net.norvotra.android.util.DisplayUtil;
import net.norvotra.android.util.FontUtil;
import net.norvotra.android.work.BundleWork;
import net.norvotra.android.work.Category;

public class CategoryFragment extends Fragment {

    /**
     * These are the keys createCategory reads from map, which must hold an Integer for each before
     * any tab is drawn, since the values are unboxed into Color.argb.
     */
    public static final List<String> color_name
            = Arrays.asList("red", "green", "blue", "alpha");
    public static Map<String,Integer> map ;
    private LayoutInflater inflater;
    /**
     * Shared by all instances: height is the selected tab's height and height2 is 60% of it; both
     * are recomputed on each createCategory call.
     */
    static int height = 0;
    static int height2 = 0;
    private View view;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        view = inflater.inflate(R.layout.fragment_category, container, false);
        // 縦のスクロール
        DisplayUtil.sizeArray = new int[BundleWork.categories.size()][2];
        final ImageButton search = (ImageButton) view.findViewById(R.id.searchButton);

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 matches no tab index, so every tab except index 1 gets the white background
                // and the tab line keeps its previous colour.
                createCategory(-1);
                Ex_FragmentManager.getManager().showSearch();
            }
        });

        // 記事一覧から選択されたカテゴリーを表示
        if(BundleWork.slug != null && !BundleWork.slug.equals("search") && BundleWork.categories.get(BundleWork.slug) != null) {
            // slugNo is used as the index of the tab to highlight; "search" has no tab and is
            // skipped.
            createCategory(BundleWork.categories.get(BundleWork.slug).getSlugNo());
        }

        final ImageButton top = (ImageButton) view.findViewById(R.id.norvotra_button);
        top.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The grey shows while the finger is down; a lifted or cancelled touch clears it,
                // whether or not a click follows.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    top.setColorFilter(null);
                } else {
                    top.setColorFilter(Color.argb(150, 120, 120, 120));
                }
                top.setPressed(true);

                // Returning false lets the click listener still fire.
                return false;
            }
        });

        top.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                top.setColorFilter(null);
                // Clears the grey filter, then redraws with the first category selected and shows
                // that category's slug.
                createCategory(0);
                Ex_FragmentManager.getManager().touchCategory(BundleWork.categoriesNo.get(0).getSlug());
            }
        });

        return view;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Stores the selection in static fields, so it outlives this fragment and is read back by
     * onActivityCreated; cateId is kept as text, so 3 becomes "3".
     */
    public void setNewsFragment(String slug, int cateId){
        BundleWork.slug  = slug;
        BundleWork.cateId = String.valueOf(cateId);

        Ex_FragmentManager.getManager().touchCategory(slug);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so this redraw replaces the one made there. "" means nothing
        // has been chosen yet and selects tab 0; any other text must parse as an integer, or
        // Integer.valueOf throws.
        if(BundleWork.cateId.equals("")){
            createCategory(0);
        } else {
            createCategory(Integer.valueOf(BundleWork.cateId));
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void createCategory(int cate){
        final LinearLayout inc_category = (LinearLayout) view.findViewById(R.id.inc_category);
        Map<Integer, Category> categoriesNo = BundleWork.categoriesNo;
        final View tab_line = view.findViewById(R.id.tabLine);
        final ImageButton button = (ImageButton) view.findViewById(R.id.norvotra_button);
        // Heights come from the first category's name, so every tab has the same height whatever
        // its own label. For example, a height of 100 gives unselected tabs (int) 60.0 = 60.
        height = DisplayUtil.getBoxWidth(BundleWork.categoriesNo.get(0).getName().length()+2,BundleWork.categoriesNo.get(0).getName());
        height2 = (int) (height * 0.6);

        int i = 0;
        // Clears the previous tabs so repeated calls do not stack duplicates.
        inc_category.removeAllViews();

        // Expects keys 0 to size-1 in categoriesNo; if get(i) returns null, the getName call
        // throws.
        while(i< categoriesNo.size()){
            // Final copy of i so the click listener captures this tab's index.
            final int categoryNumber = i;
            LinearLayout inc_layout = (LinearLayout) inflater.inflate(R.layout.single_category, null);

            TextView category_name = (TextView) inc_layout.findViewById(R.id.category_name);


            // Index 1 comes first in this check: it always gets the tinted select shape, even when
            // another tab is chosen, and never gets the black selected shape.
            if (categoryNumber == 1) {
                GradientDrawable bgShape = (GradientDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.tag_corner_select);
                bgShape.setColor(Color.argb( map.get("alpha"), map.get("red") ,map.get("green"), map.get("blue")));
                inc_layout.setBackgroundResource(R.drawable.tag_corner_select);
                if(cate==1) {
                    tab_line.setBackgroundColor(Color.argb( map.get("alpha"), map.get("red") ,map.get("green"), map.get("blue")));
                }
            } else if (cate == i) {
                inc_layout.setBackgroundResource(R.drawable.tag_corner_black);
                tab_line.setBackgroundColor(Color.argb(255, 128, 128, 128));
            } else {
                inc_layout.setBackgroundResource(R.drawable.tag_corner_white);
            }


            category_name.setTextColor(Color.WHITE);
            FontUtil.setGothicFont2TextView(category_name);
            category_name.setText(BundleWork.categoriesNo.get(categoryNumber).getName());
            category_name.setTextSize(14);

            LinearLayout.LayoutParams param = null;
            if(cate == i){
                // The width comes from each tab's own name, while the height depends only on
                // whether the tab is selected.
                param = new LinearLayout.LayoutParams(DisplayUtil.getBoxWidth(BundleWork.categoriesNo.get(i).getName().length()+2,BundleWork.categoriesNo.get(i).getName()),height);
            }else {
                param = new LinearLayout.LayoutParams(DisplayUtil.getBoxWidth(BundleWork.categoriesNo.get(i).getName().length()+2,BundleWork.categoriesNo.get(i).getName()),height2);
            }

            if (i == 0) {
                // Margins are converted from dp and rounded up; at density 1.5 the first tab gets
                // ceil(7.5) = 8 px on the left and ceil(22.5) = 23 px on the right.
                param.setMargins((int) Math.ceil(5 * DisplayUtil.getDisplayDensity()), 0, (int) Math.ceil(15 * DisplayUtil.getDisplayDensity()), 0);
            } else if (i == categoriesNo.size()) {
                param.setMargins(0, 0, 0, 0);
            } else {
                param.setMargins(0, 0, (int) Math.ceil(15 * DisplayUtil.getDisplayDensity()), 0);
            }

            inc_layout.setLayoutParams(param);
            // Records this tab's width and right margin under its index, in the array sized in
            // onCreateView.
            DisplayUtil.setScrollHorizontalInfo(i,param.width,param.rightMargin);

            inc_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Redraws first so the highlight moves before the news view is switched.
                    createCategory(categoryNumber);
                    // メイン画面の色（ラインの色）を変える
                    setNewsFragment(BundleWork.categoriesNo.get(categoryNumber).getSlug(), categoryNumber);
                }
            });
            inc_category.addView(inc_layout);
            i++;
        }


    }

}
