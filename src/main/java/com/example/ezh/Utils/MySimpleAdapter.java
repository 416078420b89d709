/*
 * SimpleAdapter whose getView inflates getLayout(position) when no recycled view is given. For
 * each to id found in the row, it passes the value of the matching from key to
 * SimpleAdapterUtil.setViewValue. getLayout is the hook subclasses override to vary the row
 * layout.
 */
package com.example.ezh.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter，图片控件显示下载的图片
 */
public class MySimpleAdapter extends SimpleAdapter {
	protected Context context;
	protected List<? extends Map<String, ?>> data;
	private int resource;
	private String[] from;
	private int[] to;

	public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
		this.data = data;
		this.resource = resource;
		this.from = from;
		this.to = to;
	}

	/**
	 * 第 position 项的布局
	 */
	protected int getLayout(int position) {
		return resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(getLayout(position), parent, false);
		for (int i = 0; i < to.length; i++) {
			View v = view.findViewById(to[i]);
			// Ids missing from a row's layout are skipped rather than failing.
			if (v != null) {
				SimpleAdapterUtil.setViewValue(context, v, data.get(position).get(from[i]));
			}
		}
		return view;
	}
}
