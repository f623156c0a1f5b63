/*
 * Supplies three pages to the pager, each fragment built from its position.
 */
package com.example.leansqlapplication.practice;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class PracticePager12Adapter extends FragmentStateAdapter {
    public PracticePager12Adapter(FragmentActivity fa) { super(fa); }

    @Override
    public PracticePage12Fragment createFragment(int position) {
        return PracticePage12Fragment.newInstance(position);
    }

    @Override
    public int getItemCount() { return 3; }
}
