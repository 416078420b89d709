/*
 * Turns beans into data an adapter can show and fills views from bean properties. bind and
 * getbindAdapter flatten each list item into a map keyed by its from paths via toMaps, then hand
 * the maps to the adapter classes. bindViewByTag picks views whose tag starts with a prefix and
 * routes each resolved value through setViewValue, which sets checked state or text, or starts an
 * image load. Image loads run on the shared pool and post the bitmap back to the main thread.
 */
package com.example.ezh.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ezh.Application.MyApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 把 JavaBean 绑定到控件：属性名可带点（如 "user.name"），先取 getter，再取字段
 */
public class SimpleAdapterUtil {

	/**
	 * 列表的每一项按 from 中的属性绑定到 to 中的控件
	 */
	public MySimpleAdapter bind(Context context, List<?> list, ListView listview, int resource, int[] to, String[] from) {
		// Values are read once, when the maps are built, so later changes to the beans need a new
		// bind.
		return new MySimpleAdapter(context, toMaps(list, from), resource, from, to);
	}

	/**
	 * 同 bind，但每一项的布局由属性 attribute（须在 from 中）的值在 itemf 中选出
	 */
	public MySimpleAdapterVariableTemplate getbindAdapter(Context context, List<?> list, ListView listview, int resource,
			int[] to, String[] from, String attribute, Map<Object, Integer> itemf) {
		return new MySimpleAdapterVariableTemplate(context, toMaps(list, from), resource, from, to, attribute, itemf);
	}

	/**
	 * tag 为 prefix + 属性名 的控件显示对象的该属性
	 */
	public void bindViewByTag(Context context, Object object, List<View> views, String prefix) {
		bindViewByTag(context, object, views, prefix, false);
	}

	/**
	 * 同 bindViewByTag，属性为空时隐藏控件所在的行
	 */
	public void bindViewByTagAutoHideNull(Context context, Object object, List<View> views, String prefix) {
		bindViewByTag(context, object, views, prefix, true);
	}

	private void bindViewByTag(Context context, Object object, List<View> views, String prefix, boolean hideNull) {
		for (View view : views) {
			// Views that are null, untagged or tagged with another prefix are skipped; with prefix
			// data. a tag data.user.name reads the path user.name.
			if (view == null || view.getTag() == null || !view.getTag().toString().startsWith(prefix)) {
				continue;
			}
			Object value = getValue(object, view.getTag().toString().substring(prefix.length()));
			// With hideNull the parent row is hidden for a null value and shown again otherwise,
			// so each bound view's parent must itself be a View.
			if (hideNull) {
				((View) view.getParent()).setVisibility(value == null ? View.GONE : View.VISIBLE);
			}
			// Without hideNull a null value leaves the view's current content unchanged.
			if (value != null) {
				setViewValue(context, view, value);
			}
		}
	}

	/**
	 * 后台下载图片并显示在 ImageView 中，相对地址加上服务器地址
	 */
	public void bindImageView(final Context context, String url, final View view) {
		// Only URLs ending in a common image extension, optionally followed by a query or
		// fragment, are loaded: a/b.PNG?x=1 passes after lowercasing, a/b.txt is ignored.
		if (url == null || !url.toLowerCase().matches(".+\\.(jpg|jpeg|gif|bmp|png)([?#].*)?")) {
			return;
		}
		// Anything not starting with http is treated as server-relative and prefixed with the
		// configured domain.
		final String path = url.startsWith("http") ? url : URLUtil.getDomainName() + url;
		ThreadExecutorUtil.getPool().execute(new Runnable() {
			@Override
			public void run() {
				// Runs on a pool thread; the application's session id goes with the request, and a
				// null result ends the load silently.
				byte[] bytes = ImageUtil.getImage(path, ((MyApplication) context.getApplicationContext()).getSessionId());
				if (bytes == null) {
					return;
				}
				// decodeByteArray returns null for bytes it cannot decode, which the posted
				// runnable checks before use.
				final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				// View updates must happen on the main thread, so the bitmap is posted to a
				// handler on the main looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null && view instanceof ImageView) {
							((ImageView) view).setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	static void setViewValue(Context context, View view, Object value) {
		// Checkable is tested first, so a checkable text view such as a CheckBox gets checked
		// state, not text; only Boolean.TRUE checks it.
		if (view instanceof Checkable) {
			((Checkable) view).setChecked(Boolean.TRUE.equals(value));
		} else if (view instanceof TextView) {
			((TextView) view).setText(value == null ? "" : value.toString());
		} else if (view instanceof ImageView && value != null) {
			// The URL is also stored as the content description before the asynchronous load
			// starts.
			view.setContentDescription(value.toString());
			new SimpleAdapterUtil().bindImageView(context, value.toString(), view);
		}
	}

	static List<Map<String, Object>> toMaps(List<?> list, String[] from) {
		// One map per list item, in list order; each from path becomes a key, holding null when
		// the path cannot be resolved.
		List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
		for (Object object : list) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (String name : from) {
				map.put(name, getValue(object, name));
			}
			maps.add(map);
		}
		return maps;
	}

	/**
	 * 按带点的属性路径取值，任何一步取不到返回 null
	 */
	static Object getValue(Object object, String path) {
		// Example: group.name first calls getGroup(), then getName() on that result; a null at any
		// step returns null.
		for (String name : path.split("\\.")) {
			if (object == null) {
				return null;
			}
			// Map steps use the segment as a key instead of reflection.
			if (object instanceof Map) {
				object = ((Map<?, ?>) object).get(name);
				continue;
			}
			// The first letter is capitalized to form the getter name, so absentCount becomes
			// getAbsentCount.
			String getter = "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
			try {
				object = object.getClass().getMethod(getter).invoke(object);
			} catch (Exception e) {
				// When no public no-arg getter exists or the call throws, the field of that name
				// is read directly instead.
				object = getField(object, name);
			}
		}
		return object;
	}

	private static Object getField(Object object, String name) {
		// Walks up from the runtime class so inherited private fields are found; returns null if
		// no class declares the name.
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object);
			} catch (Exception e) {
			}
		}
		return null;
	}
}
