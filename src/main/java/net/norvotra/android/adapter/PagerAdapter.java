/*
 * Supplies a ViewPager's fragments through a caller-provided GET_ITEM_CALL. After each page
 * update, it scrolls the tab strip so the selected tab is visible, except when BundleWork.slug is
 * "search".
 */
package net.norvotra.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import net.norvotra.android.R;
import net.norvotra.android.fragment.Ex_FragmentManager;
import net.norvotra.android.util.DisplayUtil;
import net.norvotra.android.work.BundleWork;

public class PagerAdapter	extends	FragmentStatePagerAdapter	{

    private GET_ITEM_CALL	mGic;

    public	PagerAdapter(FragmentManager fm, GET_ITEM_CALL gic) {
        super(fm);
        mGic = gic;
    }

    @Override
    public Fragment getItem(int position) {
        return	mGic.getItemFragment(position);
    }

    @Override
    public int getCount() {
        return	mGic.getItemCount();
    }

    /**
     * Callback that getItem and getCount delegate to, so the caller decides both the pages and
     * their number.
     */
    public	static	abstract	class	GET_ITEM_CALL {
        public	abstract	Fragment	getItemFragment(int	position);

        public	abstract	int	getItemCount();
    }

    public void scroll(){
        /** Scroll the horizontalScrollView so that the selected tab can be seen **/

        HorizontalScrollView hsv = (HorizontalScrollView) Ex_FragmentManager.get_class().findViewById(R.id.horizontalScrollView);
        if (hsv != null ){
            hsv.smoothScrollTo(DisplayUtil.goToHorizontalScroll(), 0);
        }
    }

    //Called every time an update has finished
    @Override
    public void finishUpdate(ViewGroup container) {
        // The base class commits the pending fragment changes first; the scroll runs after that.
        super.finishUpdate(container);
        //Not scrolled for the search page
        if ( !"search".equals(BundleWork.slug) ) {
            scroll();
        }
    }
}
