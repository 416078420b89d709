/*
 * Shows a home screen with the newest item of six message categories, read from a per-day local
 * properties file, and a banner pager filled from a server response. onCreateView creates the
 * handler, the auto-scroll thread and the view, then loads cached messages, registers the handler
 * with the application and starts the banner request on a pool thread. Background work only sets
 * fields and posts message codes, and the handler runs the matching UI step on the thread that
 * created it. The map field, keyed by normalised message type, is shared by the loader, the row
 * filler in the handler and the row click handler.
 */
package com.example.ezh.Fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ezh.MyFragment;
import com.example.ezh.MyReceiveMessages;
import com.example.ezh.R;
import com.example.ezh.Utils.DesUtil;
import com.example.ezh.Utils.HTTPUtil;
import com.example.ezh.Utils.PropertiesUtil;
import com.example.ezh.Utils.ScreenResolutionUtil;
import com.example.ezh.Utils.Signature;
import com.example.ezh.Utils.SimpleAdapterUtil;
import com.example.ezh.Utils.ThreadExecutorUtil;
import com.example.ezh.Utils.URLUtil;
import com.example.ezh.entity.CgBanner;
import com.example.ezh.entity.CgNotice;
import com.example.ezh.entity.CgTask;
import com.example.ezh.entity.view.HomeData;
import com.example.ezh.notice.ShowNoticeActivity;
import com.example.ezh.task.ShowTaskActivityStudent;
import com.example.ezh.task.ShowTaskActivityTeacher;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CopyOfNO1Fragment extends MyFragment {
	private View view;
	private SimpleDateFormat simpleDateFormat;
	/**
	 * Twelve clickable rows, two per category; each row's tag must parse as an integer, because
	 * gotoMyReceiveMessages reads it to pick the category.
	 */
	private LinearLayout[] layouts;
	/**
	 * Normalised type to that type's items in file order; the keys used are 0, 50, 10, 1000, -1
	 * and 99.
	 */
	private Map<Integer, ArrayList<HomeData>> map;
	private List<HomeData> homeData;

	private CgBanner banner;
	private ViewPager vp;
	private ViewPagerAdapter vpAdapter;
	private List<View> views;
	private Handler handler;
	/**
	 * Counter that only grows; taken modulo urls.length, it gives the page to show next.
	 */
	private int vpIndex;
	/**
	 * Parallel arrays of banner image paths and link targets; getHomeData replaces them from a
	 * pool thread, and until then they are empty, so the ticker does nothing.
	 */
	private String[] imageUrls = new String[] { };
	private String[] urls = new String[] { };
	private boolean isRun = true;
	/**
	 * Milliseconds the ticker thread sleeps between page advances.
	 */
	private int sleepTime = 7000;
	private Thread t;

	private void inithandler() {
		// Built inside onCreateView, so handleMessage runs on that thread and may touch views.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Intent i = null;
				switch (msg.what) {
				case 0:
					CgNotice n = (CgNotice) msg.obj;
					Intent intent = new Intent(getActivity(),
							ShowNoticeActivity.class);
					intent.putExtra("id", n.getId());
					startActivity(intent);
					break;
				// This class never sends code 999 itself; it arrives through the handler
				// registered with the application and rebuilds map from the cache.
				case 999:
					getMessageModelData();
					Log.i("控制台", " 999 getMessageModelData");
					break;
				// Row n shows the first item for a fixed key: 0→0, 1→50, 2→10, 3→1000, 4→-1 (with
				// its logo image), 5→99.
				case 100:
					try {
						TextView msg_title_0 = (TextView) view
								.findViewById(R.id.msg_title_0);
						TextView msg_time_0 = (TextView) view
								.findViewById(R.id.msg_time_0);
						TextView msg_content_0 = (TextView) view
								.findViewById(R.id.msg_content_0);

						TextView msg_title_1 = (TextView) view
								.findViewById(R.id.msg_title_1);
						TextView msg_time_1 = (TextView) view
								.findViewById(R.id.msg_time_1);
						TextView msg_content_1 = (TextView) view
								.findViewById(R.id.msg_content_1);

						TextView msg_title_2 = (TextView) view
								.findViewById(R.id.msg_title_2);
						TextView msg_time_2 = (TextView) view
								.findViewById(R.id.msg_time_2);
						TextView msg_content_2 = (TextView) view
								.findViewById(R.id.msg_content_2);

						TextView msg_title_3 = (TextView) view
								.findViewById(R.id.msg_title_3);
						TextView msg_time_3 = (TextView) view
								.findViewById(R.id.msg_time_3);
						TextView msg_content_3 = (TextView) view
								.findViewById(R.id.msg_content_3);

						TextView msg_title_4 = (TextView) view
								.findViewById(R.id.msg_title_4);
						TextView msg_time_4 = (TextView) view
								.findViewById(R.id.msg_time_4);
						TextView msg_content_4 = (TextView) view
								.findViewById(R.id.msg_content_4);
						ImageView msg_msgpic_4 = (ImageView) view
								.findViewById(R.id.msg_msgpic_4);

						TextView msg_title_5 = (TextView) view
								.findViewById(R.id.msg_title_5);
						TextView msg_time_5 = (TextView) view
								.findViewById(R.id.msg_time_5);
						TextView msg_content_5 = (TextView) view
								.findViewById(R.id.msg_content_5);

						// Each row has its own try, so a key missing from map throws and skips
						// only that row, leaving its old text.
						try {
							msg_title_0.setText(map.get(0).get(0).getTitle());
							msg_time_0.setText(map.get(0).get(0).getTime());
							msg_content_0.setText(map.get(0).get(0).getText());
						} catch (Exception e) {
						}

						try {
							msg_title_1.setText(map.get(50).get(0).getTitle());
							msg_time_1.setText(map.get(50).get(0).getTime());
							msg_content_1.setText(map.get(50).get(0).getText());
						} catch (Exception e) {
						}

						try {
							msg_title_2.setText(map.get(10).get(0).getTitle());
							msg_time_2.setText(map.get(10).get(0).getTime());
							msg_content_2.setText(map.get(10).get(0).getText());
						} catch (Exception e) {
						}

						try {
							msg_title_3.setText(map.get(1000).get(0).getTitle());
							msg_time_3.setText(map.get(1000).get(0).getTime());
							msg_content_3.setText(map.get(1000).get(0)
									.getText());
						} catch (Exception e) {
						}

						try {
							msg_title_4.setText(map.get(-1).get(0).getTitle());
							msg_time_4.setText(map.get(-1).get(0).getTime());
							msg_content_4.setText(map.get(-1).get(0).getText());
							SimpleAdapterUtil s = new SimpleAdapterUtil();
							s.bindImageView(getActivity(), map.get(-1).get(0)
									.getLogoUrl(), msg_msgpic_4);
						} catch (Exception e) {
						}

						try {
							msg_title_5.setText(map.get(99).get(0).getTitle());
							msg_time_5.setText(map.get(99).get(0).getTime());
							msg_content_5.setText(map.get(99).get(0)
									.getText());
						} catch (Exception e) {
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 110:
					initViewPager();
					break;
				case 2:
					Log.i("控制台", urls + " .. ");
					if (vp != null && banner != null && urls.length > 0) {
						// With three urls, successive ticks show pages 0, 1, 2, 0 and so on.
						vp.setCurrentItem((vpIndex++) % urls.length);
					}
					break;
				case 10:
					// The task screen is chosen by the user type: 0 opens the student screen and 1
					// opens the teacher screen.
					CgTask t = (CgTask) msg.obj;
					if (myApplication.getUser("cg_user").getType() == 0) {
						i = new Intent(getActivity(), ShowTaskActivityStudent.class);
					} else if (myApplication.getUser("cg_user").getType() == 1) {
						i = new Intent(getActivity(), ShowTaskActivityTeacher.class);
					}
					i.putExtra("task", t);
					startActivity(i);
					break;
				case 50:
					// Shows the raw response text when getHomeData could not parse it as a banner.
					Toast.makeText(getActivity(), msg.getData().getString("value"), Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
	}

	/**
	 * Builds one page per image path, each with a dot indicator row of the same length in which
	 * only the page's own dot is dark. For example, with three images page 1 shows light, dark,
	 * light. The image is loaded from the domain name plus the relative path.
	 */
	private void initViewPager() {
		try {
			LayoutInflater mInflater = self.getLayoutInflater();
			views = new ArrayList<View>();
			for (int i = 0; i < imageUrls.length; i++) {
				RelativeLayout rl = (RelativeLayout) mInflater.inflate(
						R.layout.item_head_image, null);
				LinearLayout ll = (LinearLayout) rl.findViewById(R.id.ll);
				for (int j = 0; j < imageUrls.length; j++) {
					ImageView iv = (ImageView) mInflater.inflate(
							R.layout.item_head_dot, null);
					if (j == i) {
						iv.setImageResource(R.drawable.dark_dot);
					}
					ll.addView(iv);
				}
				SimpleAdapterUtil s = new SimpleAdapterUtil();
				s.bindImageView(self, URLUtil.getDomainName() + imageUrls[i],
						rl.findViewById(R.id.image));
				// Pages without a matching link target get no click listener.
				if (urls != null && urls.length > i) {
					rl.setTag(urls[i]);
					//判断如果url为空，则不能点击
					rl.setClickable(true);
					rl.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							String url = v.getTag().toString();
							if(url.indexOf("http") < 0) { 
								url = "http://" + url;
							}
							Uri content_url = Uri.parse(url);
							intent.setData(content_url);
							startActivity(intent);
						}
					});
				}
				views.add(rl);
			}

			// 设置ViewPager的属性
			vp = (ViewPager) view.findViewById(R.id.viewpager);
			float ww = ScreenResolutionUtil.get(self).widthPixels;
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vp.getLayoutParams();
			// The pager is kept at a 8:3 width-to-height ratio; a 1080-pixel-wide screen gives a
			// height of 405.
			lp.height = (int) (ww * 0.375);
			vp.setLayoutParams(lp);
			vpAdapter = new ViewPagerAdapter(views);
			vp.setAdapter(vpAdapter);
			if(t != null && !t.isInterrupted()) {
				t.interrupt();
			}
			// The ticker created in onCreateView starts posting code 2 only now, once the pager
			// and its adapter exist.
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The handler must exist before the ticker and the loaders run, because all of them post
		// to it.
		inithandler();
		if (t != null) {
			t.interrupt();
		}
		t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The loop ends when isRun is false or when an interrupt breaks the sleep; the
					// exception is caught and the thread finishes.
					while (isRun) {
						handler.sendEmptyMessage(2);
						Thread.sleep(sleepTime);
					}
				} catch (Exception e) {
				}
			}
		});
		super.onCreateView(inflater, container, savedInstanceState);
		// The view must be inflated before initView and before any row text is set by code 100.
		view = inflater.inflate(R.layout.fragment_no1, container, false);
		initView();
		getMessageModelData();
		myApplication.setPushBackHandler(handler);
		getHomeData();
		return view;

	}

	/**
	 * Interrupting the ticker ends its loop, and clearing the registration stops pushes from
	 * reaching this fragment's handler.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(t != null && !t.isInterrupted()) {
			t.interrupt();
		}
		myApplication.setPushBackHandler(null);
	};

	/**
	 * Serves a fixed list of pre-built pages: instantiateItem adds the page view to the container
	 * and returns that view as the key, so isViewFromObject can compare by identity.
	 */
	private class ViewPagerAdapter extends PagerAdapter {

		private List<View> views;

		public ViewPagerAdapter(List<View> views) {
			this.views = views;
		}

		// 页卡总数
		@Override
		public int getCount() {
			// A null page list counts as zero pages.
			if (views != null) {
				return views.size();
			}
			return 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;

		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position), 0);
			return views.get(position);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}
	}

	/**
	 * The tag index uses the same keys as the rows filled by code 100. A category with no items
	 * passes null as "data", and an index outside 0–5 starts the screen with no extras.
	 */
	public void gotoMyReceiveMessages(View view) {
		int index = Integer.valueOf(view.getTag().toString());
		Intent intent = new Intent(getActivity(), MyReceiveMessages.class);
		switch (index) {
		case 0:
			intent.putExtra("title", "公告通知");
			intent.putExtra("data", map.get(0));
			break;
		case 1:
			intent.putExtra("title", "请假消息");
			intent.putExtra("data", map.get(50));
			break;
		case 2:
			intent.putExtra("title", "作业信息");
			intent.putExtra("data", map.get(10));
			break;
		case 3:
			intent.putExtra("title", "好友申请消息");
			intent.putExtra("data", map.get(1000));
			break;
		case 4:
			intent.putExtra("title", "聊天消息");
			intent.putExtra("data", map.get(-1));
			break;
		case 5:
			intent.putExtra("title", "其他");
			intent.putExtra("data", map.get(99));
			break;
		}
		startActivity(intent);
	}

	private void initView() {
		layouts = new LinearLayout[12];
		int j = 0;
		layouts[j++] = (LinearLayout) view.findViewById(R.id.no1_lineyout_0a);
		layouts[j++] = (LinearLayout) view.findViewById(R.id.no1_lineyout_0b);
		layouts[j++] = (LinearLayout) view.findViewById(R.id.no1_lineyout_1a);
		layouts[j++] = (LinearLayout) view.findViewById(R.id.no1_lineyout_1b);
		layouts[j++] = (LinearLayout) view.findViewById(R.id.no1_lineyout_2a);
		layouts[j++] = (LinearLayout) view.findViewById(R.id.no1_lineyout_2b);
		layouts[j++] = (LinearLayout) view.findViewById(R.id.no1_lineyout_3a);
		layouts[j++] = (LinearLayout) view.findViewById(R.id.no1_lineyout_3b);
		layouts[j++] = (LinearLayout) view.findViewById(R.id.no1_lineyout_4a);
		layouts[j++] = (LinearLayout) view.findViewById(R.id.no1_lineyout_4b);
		layouts[j++] = (LinearLayout) view.findViewById(R.id.no1_lineyout_5a);
		layouts[j++] = (LinearLayout) view.findViewById(R.id.no1_lineyout_5b);
		// Every row, whether its id ends in a or b, leads to the same category screen through its
		// tag.
		for (LinearLayout linearLayout : layouts) {
			linearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoMyReceiveMessages(v);
				}
			});
		}
	}

	/**
	 * 从本地设置缓存中读取未读消息
	 */
	private void getMessageModelData() {
		try {
			// A new map is made on each load, so a reload replaces the old buckets instead of
			// appending to them.
			map = new HashMap<>();
			if (simpleDateFormat == null) {
				// The file name is "messagemodel", then today's date as eight digits in
				// year-month-day order, then ".properties", so each day reads its own file.
				simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
			}
			Properties prop = PropertiesUtil.getNetConfigProperties(
					getActivity(), "messagemodel"
							+ simpleDateFormat.format(new Date())
							+ ".properties");
			if (prop != null && prop.get("data") != null
					&& prop.get("data").toString().length() > 0) {
				// 本地仓库有待处理的信息
				homeData = gson.fromJson(prop.get("data").toString(),
						new TypeToken<List<HomeData>>() {
						}.getType());

				if (homeData == null || homeData.size() <= 0) {
					// An empty list returns without posting 100, so the rows keep what they showed
					// before.
					return;
				}
				for (HomeData homeData : homeData) {
					int type = homeData.getContentContainer().getType();
					// Type -2 joins chat (-1), and 51 and 52 join leave (50). Types 0, 10, 50,
					// 1000 and -1 stay as they are, and every other type goes to 99. For example,
					// items of types 51, 3 and 50 give 50:[first, third] and 99:[second].
					switch (type) {
					case -2:
						type = -1;
						break;
					case 0:
					case 10:
					case 50:
					case 1000:
					case -1:
						break;
					case 51:
						type = 50;
						break;
					case 52:
						type = 50;
						break;
					default:
						type = 99;
						break;
					}
					ArrayList<HomeData> hd = null;
					if (map.get(type) == null) {
						hd = new ArrayList<>();
					} else {
						hd = map.get(type);
					}
					hd.add(homeData);
					map.put(type, hd);
				}
				// Posting the message runs the row update on the handler's thread even when this
				// method is called from elsewhere.
				handler.sendEmptyMessage(100);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Fetches a task by id on the pool and passes it to the handler as code 10; any failure is
	 * ignored silently.
	 */
	private void getTask(final String id) {
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> requestData = new HashMap<String, Object>();
					requestData.put("taskid", id);
					requestData.put("account", myApplication.getUser("cg_user")
							.getAccount());
					// The stored password is decrypted with one key and then re-encrypted with
					// another before it is sent.
					requestData
							.put("password", DesUtil.encryptRandom(DesUtil
									.decryptRandom(myApplication.getUser(
											"cg_user").getPassword(),
											"00001111"), "321cvcxa"));
					// The signature is computed from the map as it stands, so it must be added
					// after every other field.
					requestData
							.put("sign", Signature.getSignatureByDES(requestData));
					HTTPUtil h = new HTTPUtil(getActivity());
					String data = h.sendPOSTRequestAutoSession(
							URLUtil.getDomainname()
									+ "/group/getTaskById.app", requestData,
							"utf-8");
					CgTask task = gson.fromJson(data, CgTask.class);
					Message msg = new Message();
					msg.what = 10;
					msg.obj = task;
					handler.sendMessage(msg);
				} catch (Exception e) {
				}
			}
		}));
	}

	/**
	 * Fetches a notice by id on the pool and hands it to the handler as code 0, which opens the
	 * notice screen with its id.
	 */
	private void getNotice(final String messageModelId) {
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> requestData = new HashMap<>();
					requestData.put("noticeId", messageModelId);
					requestData.put("account", myApplication.getUser("cg_user")
							.getAccount());
					requestData
							.put("password", DesUtil.encryptRandom(DesUtil
									.decryptRandom(myApplication.getUser(
											"cg_user").getPassword(),
											"00001111"), "321cvcxa"));
					requestData.put("sign",
							Signature.getSignatureByDES(requestData));
					HTTPUtil h = new HTTPUtil(getActivity());
					String data = h.sendPOSTRequestAutoSession(
							"http://203.0.113.10:80/ezhServer/notice/getNoticeById.app",
							requestData, "utf-8");
					CgNotice notice = gson.fromJson(data, CgNotice.class);
					Message msg = new Message();
					msg.what = 0;
					msg.obj = notice;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}));
	}

	/**
	 * Requests banner data with the account credentials. A failure to sign only prints a trace,
	 * and the request is still sent without "sign".
	 */
	private void getHomeData() {
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> requestData = new HashMap<>();
					requestData.put("account", myApplication.getUser("cg_user")
							.getAccount());
					requestData
							.put("password", DesUtil.encryptRandom(DesUtil
									.decryptRandom(myApplication.getUser(
											"cg_user").getPassword(),
											"00001111"), "321cvcxa"));
					try {
						requestData.put("sign",
								Signature.getSignatureByDES(requestData));
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					HTTPUtil h = new HTTPUtil(getActivity());
					String data = h.sendPOSTRequestAutoSession(
							"http://203.0.113.10:80/ezhServer/main/getHomeData.app",
							requestData, "utf-8");
					try {
						// A body that cannot be parsed as a banner is shown as a toast through
						// code 50, and the method stops.
						banner = gson.fromJson(data, CgBanner.class);
					} catch (Exception e) {
						Message msg = new Message();
						Bundle bundle = msg.getData();
						bundle.putString("value", data); //存入内容
						msg.what = 50;
						msg.setData(bundle);
						handler.sendMessage(msg);
						return;
					}
					try {
						// A value that contains "[" loses its first and last characters before the
						// split on commas, so "[a.png,b.png]" becomes a.png and b.png; otherwise
						// the value is split as it is.
						if (banner.getHomeBannerImageUrls().indexOf("[") > -1) {
							imageUrls = banner.getHomeBannerImageUrls()
									.substring(1,banner.getHomeBannerImageUrls().length() - 1).split(",");
						} else {
							imageUrls = banner.getHomeBannerImageUrls().split(",");
						}
						if (banner.getHomeBannerUrls().indexOf("[") > -1) {
							urls = banner.getHomeBannerUrls()
									.substring(1,banner.getHomeBannerUrls().length() - 1).split(",");
						} else {
							urls = banner.getHomeBannerUrls().split(",");
						}
						// The pager is built on the handler's thread because this code runs on a
						// pool thread.
						handler.sendEmptyMessage(110);
					} catch (Exception e) {
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}));
	}

}
