/*
 * Feeds the pager a fixed three pages, each built from its position by the page fragment's
 * factory.
 */
package com.example.leansqlapplication.practice;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class PracticePager11Adapter extends FragmentStateAdapter {
  public PracticePager11Adapter(FragmentActivity fa) { super(fa); }

  @Override
  public Fragment createFragment(int position) { return PracticePage11Fragment.newInstance(position); }

  @Override
  public int getItemCount() { return 3; }
}
