/*
 * Search screen: it focuses the search field and opens the soft keyboard on start, then either
 * shows the category list or switches the news list to a keyword search. The static
 * BundleWork.slug is shared with other screens. The fragment saves it in tempCategory when its
 * view is created and again each time search runs. onDestroyView writes the saved value back, so a
 * "search" slug set by a keyword search is replaced by the category in use before it.
 */
package net.norvotra.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import net.norvotra.android.R;
import net.norvotra.android.analytics.Analytics;
import net.norvotra.android.work.BundleWork;

public class SearchFragment extends Fragment {
	private BundleWork bundleWork;
	private InputMethodManager imgr;
	private EditText searchForm;
	private String tempCategory;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_search, container, false);
		// The category shown when the search opens, restored when it closes without a search.
		tempCategory = BundleWork.slug;
		// Kept so the keyboard can be shown in onStart and hidden by both search triggers.
		imgr = (InputMethodManager)getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		return view;
	}
	@Override
	public void onDestroyView() {
		// Puts back the category saved when the search opened or by the last search() call.
		BundleWork.slug = tempCategory;
		super.onDestroyView();
	}
	@Override
	public void onStart(){
		super.onStart();
		// Both views are looked up in the activity, not in this fragment's view, so they must
		// exist in the activity's hierarchy by onStart.
		ImageButton searchButton = (ImageButton)getActivity().findViewById(R.id.searchButton);
		searchForm = (EditText)getActivity().findViewById(R.id.searchForm);
		searchForm.requestFocus();
		imgr.showSoftInput(searchForm, 0);

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imgr.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// The button passes true, which always sends search down the show-category branch.
				search(true);
			}
		});
		searchForm.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only Enter key-down starts a search. Returning false lets the field still handle
				// the key itself.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					imgr.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					search(false);
				}
				return false;
			}
		});
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public void search(boolean onClick){
		String searchWord = searchForm.getText().toString();
		// Saved before slug may become "search", so leaving restores the category the search
		// started from.
		tempCategory = BundleWork.slug;
		// タッチ操作後は並び順をリセットする
		if(NewsListFragment.onTouchCheck){
			NewsListFragment.order = "";
		}
		// Example: type "tokyo", press Enter, order is "". Slug becomes "search", search becomes
		// "tokyo", the news list is replaced and an analytics event is sent. The same word sent
		// with the button, or an empty word, shows the categories instead.
		if (searchWord.isEmpty() || onClick || NewsListFragment.order != "") {
			Ex_FragmentManager.getManager().showCategory();
		} else {
			BundleWork.slug = "search";
			BundleWork.search = searchWord;
			Ex_FragmentManager.getManager().replaceSearchToNewsList();
			Analytics.sendEventData(getActivity().getApplication(), "ワード検索", "検索", "");
		}
	}
}
