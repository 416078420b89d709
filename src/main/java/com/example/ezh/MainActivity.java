/*
 * Main tabbed screen: a bottom menu of four tabs swaps fragments into R.id.content.
 * setTabSelection chooses the fragment by tab index and the logged-in user's type, and
 * clearSelection recolours the menu icons and labels to match. On start, a missing user triggers
 * getSettingInfo. When a user is present, success starts the background services. Back presses ask
 * for confirmation before finishing.
 */
package com.example.ezh;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.ezh.Fragment.NO1Fragment;
import com.example.ezh.Fragment.NO2Fragment;
import com.example.ezh.Fragment.NO3FragmentS;
import com.example.ezh.Fragment.NO3FragmentT;
import com.example.ezh.Fragment.NO4Fragment;
import com.example.ezh.service.MyService;
import com.example.ezh.service.PushService;
import com.example.ezh.user.ShowUserInfoActivity;

public class MainActivity extends MyActivity {
	/**
	 * Ensures the success runnable selects tab 0 only on its first run.
	 */
	private boolean isInit = false;
	private FragmentManager fragmentManager;// 定义一个fragment管理对象
	private LinearLayout menu_container;// 导航大容器

	/**
	 * Rows are tabs and columns are user types; only tab 2 differs by type (type 0 gets
	 * NO3FragmentS, type 1 gets NO3FragmentT). The instances are created once and reused on every
	 * switch.
	 */
	private Fragment[][] fragments = { { new NO1Fragment(), new NO1Fragment() }, { new NO2Fragment(), new NO2Fragment() }, { new NO3FragmentS(), new NO3FragmentT() }, { new NO4Fragment(), new NO4Fragment() } }; // 存放所有界面的数组

	/**
	 * One row per tab: column 0 is the selected icon, column 1 the unselected one.
	 */
	private int[][] menuPictureResources = { { R.drawable.icon_news_pre, R.drawable.icon_news }, { R.drawable.icon_addresslist_pre, R.drawable.icon_addresslist }, { R.drawable.icon_mine_pre, R.drawable.icon_mine }, { R.drawable.icon_resource_pre, R.drawable.icon_resource } };

	// 获取导航容器
	private void initView() {
		menu_container = (LinearLayout) findViewById(R.id.menu_container);
	}

	/**
	 * name: 关闭操作
	 */
	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * name: 成功登陆
	 */
	private void success() {
		Log.i("控制台", "登录成功" + myApplication.getUser("cg_user").getAccount());
		// 启动服务
		Intent intent = new Intent(MainActivity.this, MyService.class);
		// MyService always starts; PushService starts only when a user is stored.
		startService(intent);

		if (myApplication.getUser("cg_user") != null) {
			Intent startServiceintent = new Intent(MainActivity.this, PushService.class);
			startService(startServiceintent);
		}
	}

	/**
	 * 相应控件处理
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelfThis(this);
		setContentView(R.layout.activity_main); // setContentView一般要放在onCreate后其他代码前
		initView(); // 通过findViewById()拿到导航容器
		fragmentManager = getFragmentManager();// 得到fragment管理对象
		// The registered runnable calls success each time it runs, but uses isInit so that tab 0
		// is forced only on its first run.
		setSuccessRunnable(new Runnable() {
			@Override
			public void run() {
				success();
				// 默认设置为第0个
				if (!isInit) {
					isInit = true;
					setTabSelection(0);
				}
			}
		});
		// Tab 0 is shown at once, whether or not a user is logged in.
		setTabSelection(0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (getIntent().getBooleanExtra("isLogin", false)) {
			setTabSelection(0);
			// Removing the extra stops later onStart calls from jumping back to tab 0.
			getIntent().removeExtra("isLogin");
		}
		// 未主动登陆
		if (myApplication.getUser("cg_user") == null) {
			getSettingInfo();
		} else {
			Log.i("控制台", "~~" + myApplication.getUser("cg_user").getAccount());
			success();
		}
	}

	/**
	 * name: 点击显示相对位置界面 code:点击导航按钮，项中的index传给index。获取此index，根据index显示对应界面。
	 */
	private synchronized void setTabSelection(int index) {
		try {
			// 每次选中之前先清除掉上次的选中状态
			// 开启一个Fragment事务
			// 如果index对应的界面没被加载则替换进事务
			// 提交事务
			int type = 0;
			// No user is treated as type 0.
			if (myApplication.getUser("cg_user") == null) {
				type = 0;
			} else {
				type = myApplication.getUser("cg_user").getType();
			}
			// Tab 3 needs a user; without one, getSettingInfo is called and the tab is not
			// switched.
			if (index == 3 || index == 4) {
				if (myApplication.getUser("cg_user") == null) {
					getSettingInfo();
					return;
				}
			}
			// A type beyond the row's columns falls back to 0; for example, type 2 on a two-column
			// row gives column 0.
			if (fragments[index].length <= type) {
				type = 0;
			}
			clearSelection(index);
			// An already-added fragment is left alone, so re-tapping the current tab only
			// refreshes the icons.
			if (!fragments[index][type].isAdded()) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.content, fragments[index][type]);
				transaction.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * name: 清除相关图标界面 遍历menu_container中所有子视图，将index对应的项设为选中状态，其余重置成未选中状态
	 */
	private void clearSelection(int index) {
		try {
			// Each menu child must be a RelativeLayout whose first child is a LinearLayout holding
			// the ImageView at 0 and the TextView at 1; any other layout throws into the catch,
			// which stops recolouring the remaining tabs.
			for (int i = 0; i < menu_container.getChildCount(); i++) {
				LinearLayout ll = (LinearLayout) ((RelativeLayout) menu_container.getChildAt(i)).getChildAt(0);
				TextView tv = (TextView) ll.getChildAt(1);
				ImageView iv = (ImageView) ll.getChildAt(0);
				if (i != index) {
					iv.setImageDrawable(getResources().getDrawable(menuPictureResources[i][1]));
					tv.setTextColor(Color.parseColor("#929292"));
				} else {
					iv.setImageDrawable(getResources().getDrawable(menuPictureResources[i][0]));
					tv.setTextColor(Color.parseColor("#459BE8"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void next(View v) {
		// The tab index comes from the clicked view's tag; for example, tag "2" selects tab 2.
		int index = Integer.parseInt(v.getTag().toString());
		setTabSelection(index);
	}

	/**
	 * name: 点击返回键弹出退出确认框
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 点击返回键退出
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			new AlertDialog.Builder(MainActivity.this).setTitle("系统提示").setMessage("确定要退出吗？").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
			// Returning true consumes the key, so the activity closes only through the dialog's
			// confirm button.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void showUserInfo(View v) {
		Intent intent = new Intent(MainActivity.this, ShowUserInfoActivity.class);
		startActivity(intent);
	}

	public void gotoMessageRecord(View v) {
		Intent intent = new Intent(MainActivity.this, MyReceiveMessages.class);
		startActivity(intent);
	}

}
