/*
 * Supplies three pages, each built from its position.
 */
package com.example.leansqlapplication.practice;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class PracticePager7Adapter extends FragmentStateAdapter {
	public PracticePager7Adapter(FragmentActivity fa) { super(fa); }

	@Override
	public PracticePage7Fragment createFragment(int position) {
		return PracticePage7Fragment.newInstance(position);
	}

	@Override
	public int getItemCount() { return 3; }
}
