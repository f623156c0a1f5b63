/*
 * Provides exactly two pages; createFragment receives 0 or 1 and returns a fragment from
 * PracticePage8Fragment's factory for that position.
 */
package com.example.leansqlapplication.practice;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class PracticePager8Adapter extends FragmentStateAdapter {
  public PracticePager8Adapter(FragmentActivity fa) { super(fa); }

  @Override
  public Fragment createFragment(int position) {
    return PracticePage8Fragment.newInstance(position);
  }

  @Override
  public int getItemCount() { return 2; }
}
