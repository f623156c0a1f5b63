/*
 * Hosts two practice pages in a ViewPager2 from its own layout, with an adapter creating each page
 * fragment as it is needed.
 */
package com.example.leansqlapplication.practice;

import android.os.Bundle;

import androidx.viewpager2.widget.ViewPager2;

import com.example.leansqlapplication.BaseActivity;
import com.example.leansqlapplication.R;

public class PracticePager8Activity extends BaseActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_practice_pager8);
    ViewPager2 vp = findViewById(R.id.practiceViewPager8);
    vp.setAdapter(new PracticePager8Adapter(this));
  }
}
