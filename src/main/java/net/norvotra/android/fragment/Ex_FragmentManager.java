/*
 * Keeps one shared instance that switches what the news ViewPager shows and adds or removes the
 * header, menu and menu-bar fragments through a support FragmentManager. set_class must store the
 * activity first. init then builds the fragments and pager adapters, finds the ViewPager in that
 * activity and restores the last category slug into BundleWork. Swiping pages and tapping
 * categories write BundleWork.slug, and replaceNewsList reads it back to reposition the pager. The
 * static getManager and getFragment return the shared instance and its FragmentManager only while
 * the stored activity is MainActivity, and null otherwise.
 */
package net.norvotra.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;

import net.norvotra.android.MainActivity;
import net.norvotra.android.R;
import net.norvotra.android.adapter.PagerAdapter;
import net.norvotra.android.analytics.Analytics;
import net.norvotra.android.util.PreferencesUtil;
import net.norvotra.android.work.BundleWork;

/**
 * FragmentManager管理クラス
 * <p/>
 */
public class Ex_FragmentManager extends Activity {

	/**
	 * Support manager passed to init. Every transaction and tag lookup here goes through it, so
	 * init must run before any other instance method.
	 */
	private FragmentManager fragmentManager;
	/**
	 * Shared instance returned by getManager and getFragment.
	 */
	private static Ex_FragmentManager main_fragmentManager = new Ex_FragmentManager();
	private CategoryFragment categoryFragment;
	private SearchFragment searchFragment;
	/**
	 * Two separate menu instances: menuFragment goes into R.id.menuList under tag "menu", and
	 * incMenuFragment goes into R.id.menuS under tag "incMenu".
	 */
	private MenuFragment menuFragment, incMenuFragment;
	private StaticMenuFragment staticMenuFragment;
	private Boolean categoryShow;


	/**
	 * All built by refreshAdapter. The replace methods only change which one the pager uses.
	 */
	private PagerAdapter articleAdapter, newsListAdapter, searchAdapter, myPageAdapter,paymentHistoryAdapter, myListAdapter, mailMagazineAdapter;
	/** ViewPager */
	public ViewPager mViewPager;

	/**
	 * メンバー初期化メソッド
	 */
	public void init(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
		categoryFragment = new CategoryFragment();
		menuFragment = new MenuFragment();
		incMenuFragment = new MenuFragment();
		searchFragment = new SearchFragment();
		staticMenuFragment = new StaticMenuFragment();
		categoryShow = false;

		refreshAdapter();
		// Reads the static activity, so set_class must have been called before init.
		mViewPager = (ViewPager) activity.findViewById(R.id.newslist);

		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Each position maps to a slug through BundleWork.categoriesNo. For example,
				// swiping to page 2 sets slug to the slug of categoriesNo.get(2), and
				// replaceNewsList later uses that slug to return to the same page.
				BundleWork.slug = BundleWork.categoriesNo.get(position).getSlug();
				Analytics.sendEventData(activity.getApplication(),"カテゴリ",BundleWork.slug,"");
				// The category header is rebuilt for the new position only while it is attached.
				// When the search header is shown, nothing in the header changes.
				if (fragmentManager.findFragmentByTag("category") != null)
					categoryFragment.createCategory(position);
			}
		});

		/* 最後に見ていたカテゴリのIDを取得して、BundleWorkに設定 */
		if(PreferencesUtil.getLastCategory(activity)==null){
            // With no saved last category, the list starts at "top".
            BundleWork.slug = "top";
        }else {
            BundleWork.slug = PreferencesUtil
                    .getLastCategory(activity);
            // cateId is set only when the category map is loaded; otherwise it keeps its earlier
            // value.
            if(BundleWork.categories!=null)
                BundleWork.cateId = String.valueOf(BundleWork.categories.get(PreferencesUtil
                        .getLastCategory(activity)).getSlugNo());
        }
	}

    /**
     * カテゴリをクリックする
     * @param slug カテゴリスラグ
     */
	public void touchCategory(String slug) {
        BundleWork.search = "";
		// A count of 1 or less means a single-page adapter (detail, search, my page and so on) is
		// active, so the category list is put back before jumping to the slug's page.
		if (mViewPager.getAdapter().getCount() <= 1)
			replaceNewsList();
		// The slug must be a key of BundleWork.categories; its getSlugNo value is used as the page
		// index.
		mViewPager.setCurrentItem(BundleWork.categories.get(slug)
				.getSlugNo());

        Analytics.sendEventData(activity.getApplication(),"カテゴリ",slug,null);

	}

	/**
	 * ニュースリストからニュース詳細にするメソッド
	 */
	public void replaceNewsDetail() {
		mViewPager.setAdapter(articleAdapter);
	}

	/**
	 * ニュース詳細からニュースリストにするメソッド
	 */
	public void replaceNewsList() {
		mViewPager.setAdapter(newsListAdapter);
        // For the "search" slug or an unknown slug, the pager stays at the position the new
        // adapter starts with.
        if(BundleWork.slug!=null && !BundleWork.slug.equals("search") && BundleWork.categories.get(BundleWork.slug)!=null){
            mViewPager.setCurrentItem(BundleWork.categories.get(BundleWork.slug)
                    .getSlugNo());
        }
		showCategory();
	}

	/**
	 * 検索ニュースリストからニュースリストにするメソッド
	 */
	public void replaceSearchToNewsList() {
		mViewPager.setAdapter(searchAdapter);
	}

	/**
	 * マイページにするメソッド
	 */
	public void replaceMyPage() {
		mViewPager.setAdapter(myPageAdapter);
	}

	public void replacePaymentHistoryPage() {
		mViewPager.setAdapter(paymentHistoryAdapter);
	}

	public void replaceMyListPage() {
		mViewPager.setAdapter(myListAdapter);
	}

	public void replaceMailMagazinePage() {
		mViewPager.setAdapter(mailMagazineAdapter);
	}

	/**
	 * Builds a new my-page adapter so the next replaceMyPage creates a fresh MyPageFragment. The
	 * pager keeps the old adapter until replaceMyPage is called.
	 */
	public void refreshMyPageAdapter() {
		myPageAdapter = null;
		myPageAdapter = new PagerAdapter(this.fragmentManager,
				new PagerAdapter.GET_ITEM_CALL() {
					@Override
					public Fragment getItemFragment(int position) {
						return new MyPageFragment();
					}

					@Override
					public int getItemCount() {
						return 1;
					}
				});
	}

	/**
	 * カテゴリーヘッダーを表示するメソッド
	 */
	public void showCategory() {
		// The search header is taken out of R.id.category before the category header goes in.
		removeSearch();
		try {
			// The old instance is removed and a new CategoryFragment added only when no "category"
			// tag is found. Otherwise the header is left as it is.
			if (fragmentManager.findFragmentByTag("category") == null) {
				fragmentManager.beginTransaction().remove(categoryFragment)
						.commit();
				categoryFragment = new CategoryFragment();

				fragmentManager.beginTransaction()
						.add(R.id.category, categoryFragment, "category")
						.commit();
			}
		} catch (Exception e) {
			// A failure in either transaction is only logged.
			Log.d("test", String.valueOf(e.getMessage()));
		}
	}
	


	/**
	 * サーチヘッダーを表示するメソッド
	 */
	public void showSearch() {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		if (fragmentManager.findFragmentByTag("category") != null)
			ft.remove(categoryFragment);
		// replace also clears anything else held in R.id.category before searchFragment is added
		// under tag "search".
		ft.replace(R.id.category, searchFragment, "search");
		ft.commit();
	}

	/**
	 * メニューを表示するメソッド
	 */
	public void showMenu() {
		
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// The first call adds the menu under tag "menu", and later calls only show it again.
		// commitAllowingStateLoss lets this run after the activity state has been saved, but the
		// change is lost if that state is restored.
		if (fragmentManager.findFragmentByTag("menu") == null) {
			ft.add(R.id.menuList, menuFragment,"menu")
					.commitAllowingStateLoss();
		} else {
			ft.show(menuFragment).commitAllowingStateLoss();
		}
		

	}


	/**
	 * メニューバーを表示するメソッド
	 */
	public void showStaticMenu() {
		FragmentTransaction ft = fragmentManager.beginTransaction();

		// Works as a toggle. It adds the menu bar when neither container holds a fragment;
		// otherwise it removes both the static menu and the included menu.
		if (fragmentManager.findFragmentById(R.id.staticMenuList) == null
				&& fragmentManager.findFragmentById(R.id.menuS) == null)
			ft.add(R.id.staticMenuList, staticMenuFragment,"staticMenu");
		else {
			ft.remove(staticMenuFragment);
			ft.remove(incMenuFragment);
		}
		ft.commit();
	}
	
	public void showMenuIntoStaticMenu() {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		
		// Replaces whatever R.id.menuS holds with the included menu, tagged "incMenu".
		ft.replace(R.id.menuS, incMenuFragment,"incMenu").commit();

	
	}
	

	/**
	 * ヘッダーを非表示にするメソッド
	 */
	public void removeHeader() {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		if (fragmentManager.findFragmentByTag("search") != null)
			ft.remove(searchFragment);
		if (fragmentManager.findFragmentByTag("category") != null)
			ft.remove(categoryFragment);
		ft.commit();
	}

	/**
	 * サーチヘッダーを非表示にするメソッド
	 */
	public void removeSearch() {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// Commits only when a search header exists; otherwise the new transaction is left unused.
		if (fragmentManager.findFragmentByTag("search") != null)
			ft.remove(searchFragment).commit();
	}

	/**
	 * メニューを非表示にするメソッド
	 */
	public void removeMenu() {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		if (ft == null || ft.isEmpty())
			ft.remove(menuFragment).commit();
		else if (fragmentManager.findFragmentByTag("menu") != null)
			ft.remove(menuFragment).commit();
			
	}

	/**
	 * メニューバーを非表示にするメソッド
	 */
	public void removeStaticMenu() {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// If either tag is present, both menu instances are removed in one transaction. The commit
		// runs even when nothing was queued.
		if (fragmentManager.findFragmentByTag("staticMenu") != null
				|| fragmentManager.findFragmentByTag("incMenu") != null) {
			ft.remove(incMenuFragment);
			ft.remove(staticMenuFragment);
		}
		ft.commit();
	}

    /**
     * 各アダプターをセットするするメソッド
     */
	public void refreshAdapter() {
		// Each adapter gets a callback that supplies the page count and a fragment factory. Six of
		// the seven always show exactly one page; only the news list follows the category count.
		articleAdapter = new PagerAdapter(this.fragmentManager,
				new PagerAdapter.GET_ITEM_CALL() {
					@Override
					public Fragment getItemFragment(int position) {
						return new ArticleFragment();
					}

					@Override
					public int getItemCount() {
						return 1;
					}
				});

		newsListAdapter = new PagerAdapter(this.fragmentManager,
				new PagerAdapter.GET_ITEM_CALL() {
					@Override
					public Fragment getItemFragment(int position) {

						Bundle bundle = new Bundle();
						// Each page receives its category slug as "pageCategory". For example,
						// position 0 gets the slug of categoriesNo.get(0).
						bundle.putString("pageCategory", BundleWork.categoriesNo
								.get(position).getSlug());

						// ニュースリストを返す
						NewsListFragment newsListFragment = new NewsListFragment();
						newsListFragment.setArguments(bundle);
						return newsListFragment;
					}

					@Override
					public int getItemCount() {
						// The page count follows BundleWork.categories, so the categories must be
						// loaded before this adapter is used.
						return BundleWork.categories.size();
					}
				});

		searchAdapter = new PagerAdapter(this.fragmentManager,
				new PagerAdapter.GET_ITEM_CALL() {
					@Override
					public Fragment getItemFragment(int position) {

						Bundle bundle = new Bundle();
						// The single search page is marked with the fixed category "search".
						bundle.putString("pageCategory", "search");

						// ニュースリストを返す
						NewsListFragment newsListFragment = new NewsListFragment();
						newsListFragment.setArguments(bundle);
						return newsListFragment;
					}

					@Override
					public int getItemCount() {
						return 1;
					}
				});
		myPageAdapter = new PagerAdapter(this.fragmentManager,
				new PagerAdapter.GET_ITEM_CALL() {
					@Override
					public Fragment getItemFragment(int position) {
						return new MyPageFragment();
					}

					@Override
					public int getItemCount() {
						return 1;
					}
				});
		paymentHistoryAdapter = new PagerAdapter(this.fragmentManager,
				new PagerAdapter.GET_ITEM_CALL() {
					@Override
					public Fragment getItemFragment(int position) {
						return new PaymentHistFragment();
					}

					@Override
					public int getItemCount() {
						return 1;
					}
				});
		myListAdapter = new PagerAdapter(this.fragmentManager,
				new PagerAdapter.GET_ITEM_CALL() {
					@Override
					public Fragment getItemFragment(int position) {
						return new MyListFragment();
					}

					@Override
					public int getItemCount() {
						return 1;
					}
				});
		mailMagazineAdapter = new PagerAdapter(this.fragmentManager,
				new PagerAdapter.GET_ITEM_CALL() {
					@Override
					public Fragment getItemFragment(int position) {
						return new MailMagazineFragment();
					}

					@Override
					public int getItemCount() {
						return 1;
					}
				});
	}

	/**
	 * フッター全てを非表示にするメソッド
	 */
	public void removeFooter() {
		// Removes the menu bar and included menu first, then the slide-out menu.
		removeStaticMenu();
		removeMenu();
	}
	
	public Fragment getStaticMenuFragment(Activity context) {
		
		// The static menu is added through the support manager, so it is looked up there.
		return   fragmentManager.findFragmentByTag("staticMenu");
	}
	
	
	//	Activityクラス
	private static Activity activity;
	
	/**
	 * set_class must have run first. For any activity class other than MainActivity this returns
	 * null, and callers such as LoginDialogFragment call methods on the result directly.
	 */
	public static Ex_FragmentManager getManager(){
		if(activity.getClass() == MainActivity.class)
					return main_fragmentManager;
		
		return null;
	}
	
	/**
	 * Same activity check as getManager, but returns the shared instance's support
	 * FragmentManager.
	 */
	public static FragmentManager getFragment(){
		if(activity.getClass() == MainActivity.class)
					return main_fragmentManager.fragmentManager;
		
		return null;
	}
	
	/**
	 * Stored in a static field. init, getManager, getFragment and LoginDialogFragment all read
	 * this activity.
	 */
	public static void set_class(Activity arg){
		activity = arg;
	}
	public static Activity get_class(){
		return activity;
	}

	
}
