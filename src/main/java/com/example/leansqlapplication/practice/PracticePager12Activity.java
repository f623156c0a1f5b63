/*
 * Hosts three practice pages in a ViewPager2 from this screen's own layout, with one adapter
 * creating each page.
 */
package com.example.leansqlapplication.practice;

import android.os.Bundle;

import androidx.viewpager2.widget.ViewPager2;

import com.example.leansqlapplication.BaseActivity;
import com.example.leansqlapplication.R;

public class PracticePager12Activity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice_pager12);
        // The id must belong to activity_practice_pager12, or findViewById returns null and
        // setAdapter throws.
        ViewPager2 pager = findViewById(R.id.practiceViewPager12);
        pager.setAdapter(new PracticePager12Adapter(this));
    }
}
