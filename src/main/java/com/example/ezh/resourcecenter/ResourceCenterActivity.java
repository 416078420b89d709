/*
 * Shows the resources of one type, passed in as the parcelable list mlist and titled with the type
 * name of the first entry. Each row binds the resource image URL and name. Tapping a row opens
 * that resource's URL through ACTION_VIEW.
 */
package com.example.ezh.resourcecenter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ezh.MyActivity;
import com.example.ezh.R;
import com.example.ezh.Utils.SimpleAdapterUtil;
import com.example.ezh.entity.CgResourceTypeMapping;

import java.util.List;

/**
 * 资源中心：一类资源 "mlist" 的列表，点击打开其链接
 */
public class ResourceCenterActivity extends MyActivity {
	private List<CgResourceTypeMapping> resources;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfThis(this);
		setContentView(R.layout.activity_resource_center);
		// The list must be present and non-empty, because the next step reads resources.get(0) to
		// set the title.
		resources = getIntent().getParcelableArrayListExtra("mlist");
		((TextView) findViewById(R.id.resource_center_title)).setText(resources.get(0).getResourceType().getName());
		ListView listview = (ListView) findViewById(R.id.listview);
		listview.setAdapter(new SimpleAdapterUtil().bind(this, resources, listview, R.layout.item_resource,
				new int[] { R.id.resource_image, R.id.resource_name }, new String[] { "resource.headImageUrl", "resource.name" }));
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String url = resources.get(position).getResource().getUrl();
				if (url.indexOf("http://") < 0 && url.indexOf("https://") < 0) url = "http://" + url;
				// Handed to whatever app handles ACTION_VIEW for the parsed URI.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
	}
}
