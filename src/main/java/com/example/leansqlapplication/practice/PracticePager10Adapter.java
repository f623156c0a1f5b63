/*
 * Supplies exactly three pages to a ViewPager2; each position from 0 to 2 becomes a
 * PracticePage10Fragment built by its newInstance factory with that position.
 */
package com.example.leansqlapplication.practice;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class PracticePager10Adapter extends FragmentStateAdapter {
  public PracticePager10Adapter(FragmentActivity fa) { super(fa); }

  @Override
  public Fragment createFragment(int position) { return PracticePage10Fragment.newInstance(position); }

  @Override
  public int getItemCount() { return 3; }
}
