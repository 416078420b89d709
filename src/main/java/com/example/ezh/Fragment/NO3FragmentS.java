/*
 * Inflates the student "mine" layout; super.onCreateView runs first to set the inherited self,
 * myApplication and gson, and its null return is discarded.
 */
package com.example.ezh.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.ezh.MyFragment;
import com.example.ezh.R;

/**
 * "我的"页（学生），按钮由 android:onClick 接到 MainActivity
 */
public class NO3FragmentS extends MyFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_no3_s, container, false);
	}
}
