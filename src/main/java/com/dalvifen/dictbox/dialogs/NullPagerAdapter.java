package com.dalvifen.dictbox.dialogs;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Adapter with no pages: the count is 0 and every position yields null.
 */
public class NullPagerAdapter extends androidx.fragment.app.j {

	public NullPagerAdapter(FragmentManager fm) {
		super(fm);

	}

	@Override
	public void b(ViewGroup container) {
		// A NullPointerException from the superclass call is printed and swallowed instead of
		// propagating.
		try {
			super.b(container);
		} catch (NullPointerException nullPointerException) {
			System.out
					.println("Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
		}
	}

	@Override
	public Fragment a(int arg0) {
		return null;
	}

	@Override
	public int b() {
		return 0;
	}

}
