/*
 * Hosts two practice pages: inflates the shared pager layout, then keeps both the ViewPager2 and
 * its adapter in fields after attaching one to the other.
 */
package com.example.leansqlapplication.practice;

import android.os.Bundle;

import androidx.viewpager2.widget.ViewPager2;

import com.example.leansqlapplication.BaseActivity;
import com.example.leansqlapplication.R;

// PracticePagerActivity pattern memisahkan container pager dari fragment pages.
public class PracticePager2Activity extends BaseActivity {
  private ViewPager2 viewPager;
  private PracticePager2Adapter adapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_practice_pager);

    viewPager = findViewById(R.id.practiceViewPager);
    // Built with this activity so the page fragments follow its lifecycle.
    adapter = new PracticePager2Adapter(this);
    viewPager.setAdapter(adapter);
  }
}
