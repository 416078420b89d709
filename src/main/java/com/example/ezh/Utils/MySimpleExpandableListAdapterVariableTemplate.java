/*
 * Expandable list adapter: groups are bound from groupData with a single groupLayout. Each child's
 * layout comes from layoutOf on its attribute value, falling back to the first itemf layout. Every
 * child view produced is recorded in convertViews[group][child] for callers. updateChildData swaps
 * the children, resizes that array and notifies the list. upDateAttribute edits one child's map in
 * place, counting a flat index across groups.
 */
package com.example.ezh.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 可展开列表：组按 groupFrom 绑定，子项的布局由属性 attribute 的值在 itemf 中选出
 */
public class MySimpleExpandableListAdapterVariableTemplate extends BaseExpandableListAdapter {
	private Context context;
	private List<? extends Map<String, ?>> groupData;
	private int groupLayout;
	private String[] groupFrom;
	private int[] groupTo;
	private List<? extends List<? extends Map<String, ?>>> childData;
	private String[] childFrom;
	private int[] childTo;
	private String attribute;
	private Map<Object, Integer> itemf;
	private List<Integer> layouts;
	/**
	 * Entries stay null until getChildView runs for that child; because views are recycled, one
	 * View object can sit in several slots.
	 */
	private View[][] convertViews;

	public MySimpleExpandableListAdapterVariableTemplate(Context context, List<? extends Map<String, ?>> groupData,
			int groupLayout, String[] groupFrom, int[] groupTo, List<? extends List<? extends Map<String, ?>>> childData,
			String[] childFrom, int[] childTo, String attribute, Map<Object, Integer> itemf) {
		this.context = context;
		this.groupData = groupData;
		this.groupLayout = groupLayout;
		this.groupFrom = groupFrom;
		this.groupTo = groupTo;
		this.childFrom = childFrom;
		this.childTo = childTo;
		this.attribute = attribute;
		this.itemf = itemf;
		// Child layouts come only from itemf values, in map order; itemf must not be empty, or
		// layouts.get(0) in childLayout throws.
		this.layouts = new ArrayList<Integer>(itemf.values());
		// Sizing convertViews here ensures getChildView always has a slot to write into.
		updateChildData(childData, 0);
	}

	/**
	 * 已生成的子项控件，[组][子项]
	 */
	public View[][] getConvertViews() {
		return convertViews;
	}

	/**
	 * 换上新的子项数据并刷新列表
	 */
	public void updateChildData(List<? extends List<? extends Map<String, ?>>> childData, int groupPosition) {
		this.childData = childData;
		// One row per group, each sized to its child count: child sizes [2,3] give rows of length
		// 2 and 3.
		convertViews = new View[childData.size()][];
		for (int i = 0; i < childData.size(); i++) {
			convertViews[i] = new View[childData.get(i).size()];
		}
		notifyDataSetChanged();
	}

	/**
	 * 修改第 index 个子项（各组依次数下去）的一个属性
	 */
	@SuppressWarnings("unchecked")
	public void upDateAttribute(String attributeName, Object value, int index) {
		for (List<? extends Map<String, ?>> children : childData) {
			// With group sizes [2,3], index 3 is not below 2, so it becomes 1 and the second
			// group's child 1 is changed. An index past the total changes nothing. The maps must
			// be mutable, and no refresh is triggered.
			if (index < children.size()) {
				((Map<String, Object>) children.get(index)).put(attributeName, value);
				return;
			}
			index -= children.size();
		}
	}

	@Override
	public int getGroupCount() {
		return groupData.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childData.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupData.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childData.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are just positions; hasStableIds false tells the list not to rely on them across
		// changes.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public int getChildTypeCount() {
		return layouts.size();
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		// This must match the layout getChildView inflates, so a recycled view always has the
		// right layout; the fallback is in layouts, so the index is never -1.
		return layouts.indexOf(childLayout(groupPosition, childPosition));
	}

	private int childLayout(int groupPosition, int childPosition) {
		return MySimpleAdapterVariableTemplate.layoutOf(itemf,
				childData.get(groupPosition).get(childPosition).get(attribute), layouts.get(0));
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(groupLayout, parent, false);
		bindView(view, groupData.get(groupPosition), groupFrom, groupTo);
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(childLayout(groupPosition, childPosition), parent, false);
		bindView(view, childData.get(groupPosition).get(childPosition), childFrom, childTo);
		// Recorded after binding, so the stored view shows this child's current values.
		convertViews[groupPosition][childPosition] = view;
		return view;
	}

	private void bindView(View view, Map<String, ?> data, String[] from, int[] to) {
		for (int i = 0; i < to.length; i++) {
			View v = view.findViewById(to[i]);
			if (v != null) {
				// A from key absent from the map passes null to setViewValue.
				SimpleAdapterUtil.setViewValue(context, v, data.get(from[i]));
			}
		}
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
