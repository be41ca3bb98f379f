/*
 * Feeds a ViewPager one ArticleListFragment per channel. The fragments are all built up front, and
 * each one's argument Bundle carries the channel's number, English key and Chinese title, taken
 * from three parallel arrays.
 */
package com.cynerel.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.Locale;

import net.pririlor.infzmreader.ArticleListFragment;

public class ChannelAdapter extends FragmentStatePagerAdapter {

	private static final String[] ChannelsEN = { "index", "deep", "culture",
			"comment", "green", "economy", "life" };

	private static final String[] ChannelsCN = { "首页", "深度", "文化", "评论", "绿色",
			"经济", "生活" };

	/**
	 * Index i in all three arrays describes the same channel; the loop runs over this array, so
	 * the other two must be at least as long.
	 */
	private static final String[] ChannelsNO = { "2874", "3058", "2864",
			"2872", "2870", "2868", "2866" };

	private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

	public ChannelAdapter(FragmentManager fm) {
		super(fm);

		for (int i = 0; i < ChannelsNO.length; i++) {
			Fragment mFragment = new ArticleListFragment();

			Bundle args = new Bundle();

			args.putString("ChannelsNO", ChannelsNO[i]);
			args.putString("ChannelsEN", ChannelsEN[i]);
			args.putString("ChannelsCN", ChannelsCN[i]);

			mFragment.setArguments(args);

			// The instances are kept in this list, so getItem returns the same fragment for a
			// given position every time.
			mFragments.add(mFragment);
		}
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// The modulo keeps any position mapped inside the title array.
		return ChannelsCN[position % ChannelsCN.length].toUpperCase(Locale
				.getDefault());
	}
}
