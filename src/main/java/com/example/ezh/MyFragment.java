/*
 * Base fragment: onCreateView fills self, myApplication and gson from the host activity and
 * returns null. Subclasses must call super first and then return their own inflated view.
 */
package com.example.ezh;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.ezh.Application.MyApplication;
import com.google.gson.Gson;

/**
 * 主界面各页的基类
 */
public class MyFragment extends Fragment {
	public MyApplication myApplication;
	public Gson gson;
	public Activity self;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		self = getActivity();
		myApplication = (MyApplication) self.getApplication();
		gson = new Gson();
		return null;
	}
}
