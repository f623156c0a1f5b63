/*
 * Shows three swipeable practice pages: the shared pager layout is inflated, then its ViewPager2
 * gets an adapter that creates each page fragment when it is needed.
 */
package com.example.leansqlapplication.practice;

import android.os.Bundle;

import androidx.viewpager2.widget.ViewPager2;

import com.example.leansqlapplication.BaseActivity;
import com.example.leansqlapplication.R;

public class PracticePager11Activity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice_pager);
        ViewPager2 vp = findViewById(R.id.practiceViewPager);
vp.setAdapter(new PracticePager11Adapter(this));
    }
}
