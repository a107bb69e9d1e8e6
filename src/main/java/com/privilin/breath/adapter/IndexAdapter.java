/*
 * Supplies four fixed fragment pages to a pager: Home, Discover, Order and Mine at positions 0 to
 * 3. All four are created once in the constructor, and getItem hands back those same instances.
 * saveCach forwards the call to each page.
 */
package com.privilin.breath.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.privilin.breath.activities.DiscoverFragment;
import com.privilin.breath.activities.HomeFragment;
import com.privilin.breath.activities.MineFragment;
import com.privilin.breath.activities.OrderFragment;

public class IndexAdapter extends FragmentStatePagerAdapter {
	
	/**
	 * Index order sets page order, and saveCach casts by index, so the two must stay in step.
	 */
	private Fragment[] items = new Fragment[4];

	public IndexAdapter(FragmentManager fm) {
		super(fm);
		items[0] = new HomeFragment();
		items[1] = new DiscoverFragment();
		items[2] = new OrderFragment();
		items[3] = new MineFragment();
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentStatePagerAdapter#getItem(int)
	 */
	@Override
	public Fragment getItem(int position) {
		return items[position];
	}
	
	@Override
	public int getCount() {
		return items.length;
	}
	
	public void saveCach(){
		// items is assigned only at its declaration with length 4, so this check passes on every
		// call.
		if(items!=null && items.length!=0){
			((HomeFragment)items[0]).saveCach();
			((DiscoverFragment)items[1]).saveCach();
			((OrderFragment)items[2]).saveCach();
			((MineFragment)items[3]).saveCach();
		}
	}

}
