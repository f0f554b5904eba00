/*
 * Gives a ViewPager an adapter with zero pages that never builds a fragment, and catches a
 * NullPointerException thrown while a page update is being finished.
 */
package com.dalvifen.dictbox.dialogs;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentManager;

public class NullPagerAdapter extends FragmentPagerAdapter {

	public NullPagerAdapter(FragmentManager fm) {
		super(fm);

	}

	/**
	 * A NullPointerException from the base update is caught and logged to standard output, so it
	 * never reaches the caller.
	 */
	@Override
	public void finishUpdate(ViewGroup container) {
		try {
			super.finishUpdate(container);
		} catch (NullPointerException nullPointerException) {
			System.out
					.println("Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
		}
	}

	@Override
	public Fragment getItem(int arg0) {
		// getCount returns 0, so the pager never asks for a page and the null is not returned in
		// use.
		return null;
	}

	@Override
	public int getCount() {
		return 0;
	}

}
