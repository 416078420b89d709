/*
 * Picks each row's layout by looking up the row's attribute value in itemf, falling back to the
 * constructor's resource. It reports the distinct layouts as view types, so recycled rows always
 * match the layout inflated for them.
 */
package com.example.ezh.Utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 每一项的布局由属性 attribute 的值在 itemf 中选出，没有对应时用默认布局
 */
public class MySimpleAdapterVariableTemplate extends MySimpleAdapter {
	private String attribute;
	private Map<Object, Integer> itemf;
	private List<Integer> layouts = new ArrayList<Integer>();

	public MySimpleAdapterVariableTemplate(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to, String attribute, Map<Object, Integer> itemf) {
		super(context, data, resource, from, to);
		this.attribute = attribute;
		this.itemf = itemf;
		// The default layout sits at index 0, and itemf layouts are appended without duplicates,
		// so getItemViewType always yields an index within the list.
		layouts.add(resource);
		for (Integer layout : itemf.values()) {
			if (!layouts.contains(layout)) {
				layouts.add(layout);
			}
		}
	}

	@Override
	protected int getLayout(int position) {
		return layoutOf(itemf, data.get(position).get(attribute), super.getLayout(position));
	}

	/**
	 * 按值选布局；JSON 中的数字（如 -1.0）按整数比较
	 */
	static int layoutOf(Map<Object, Integer> itemf, Object value, int defaultLayout) {
		Integer layout = itemf.get(value);
		if (layout == null && value instanceof Number) {
			// Gson yields -1.0 as a Double, which does not equal an Integer key -1, so the lookup
			// is retried with intValue; 2.7 would match 2.
			layout = itemf.get(((Number) value).intValue());
		}
		return layout != null ? layout : defaultLayout;
	}

	@Override
	public int getViewTypeCount() {
		return layouts.size();
	}

	@Override
	public int getItemViewType(int position) {
		return layouts.indexOf(getLayout(position));
	}
}
