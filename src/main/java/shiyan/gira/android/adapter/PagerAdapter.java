/*
 * Supplies one SuperPageFragment per tab title, each built from its position and the shared block
 * value. The titles list sets both the page count and each tab label.
 */
package shiyan.gira.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

import shiyan.gira.android.ui.SuperPageFragment;

/**
 * One SuperPageFragment per tab title; block is handed to every page.
 */
public class PagerAdapter extends FragmentPagerAdapter {

	private List<String> titles;
	private int block;

	public PagerAdapter(FragmentManager fm, List<String> titles, int block) {
		super(fm);
		this.titles = titles;
		this.block = block;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}

	@Override
	public int getCount() {
		return titles.size();
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentPagerAdapter calls this only when the FragmentManager holds no fragment for the
		// position yet.
		return SuperPageFragment.newInstance(position, block);
	}
}
