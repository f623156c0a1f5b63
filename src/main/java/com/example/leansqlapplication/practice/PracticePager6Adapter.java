/*
 * Three-page adapter whose createFragment hands the position, 0 to 2, to PracticePage6Fragment's
 * factory and returns the new page.
 */
package com.example.leansqlapplication.practice;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class PracticePager6Adapter extends FragmentStateAdapter {
  public PracticePager6Adapter(FragmentActivity fa) { super(fa); }

  @Override
  public Fragment createFragment(int position) { return PracticePage6Fragment.newInstance(position); }

  @Override
  public int getItemCount() { return 3; }
}
