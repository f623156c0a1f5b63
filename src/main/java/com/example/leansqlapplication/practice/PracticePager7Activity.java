/*
 * Presents three practice pages using the shared pager layout, with an adapter on its ViewPager2
 * producing each page fragment as the pager needs it.
 */
package com.example.leansqlapplication.practice;

import android.os.Bundle;

import androidx.viewpager2.widget.ViewPager2;

import com.example.leansqlapplication.BaseActivity;
import com.example.leansqlapplication.R;

public class PracticePager7Activity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_practice_pager);
		ViewPager2 viewPager = findViewById(R.id.practiceViewPager);
		viewPager.setAdapter(new PracticePager7Adapter(this));
	}
}
