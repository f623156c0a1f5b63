/*
 * Inflates the shared practice pager layout and gives its ViewPager2 a PracticePager10Adapter
 * bound to this activity, so the pager pages through the fragments that adapter creates.
 */
package com.example.leansqlapplication.practice;

import android.os.Bundle;

import androidx.viewpager2.widget.ViewPager2;

import com.example.leansqlapplication.BaseActivity;
import com.example.leansqlapplication.R;

public class PracticePager10Activity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice_pager);
        ViewPager2 vp = findViewById(R.id.practiceViewPager);
        vp.setAdapter(new PracticePager10Adapter(this));
    }
}
