/*
 * Builds the home screen: a rotating banner plus one card each for the latest notice, leave
 * request, task, friend request and chat record, with taps opening the matching screens.
 * onCreateView creates the main-thread handler, a banner timer thread and the layout, then starts
 * two pooled background requests. One request fills the banner link and image arrays and posts 110
 * to build the pager. The other fills the five entity fields and posts 100 to bind the cards; a
 * response that fails to parse posts 50 to toast the raw text. The handler is handed to the
 * application through setPushBackHandler and cleared in onDestroy.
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
import com.example.ezh.PersonalCenter.MyFriendRequestActivity;
import com.example.ezh.R;
import com.example.ezh.Utils.DesUtil;
import com.example.ezh.Utils.HTTPUtil;
import com.example.ezh.Utils.ScreenResolutionUtil;
import com.example.ezh.Utils.Signature;
import com.example.ezh.Utils.SimpleAdapterUtil;
import com.example.ezh.Utils.ThreadExecutorUtil;
import com.example.ezh.Utils.URLUtil;
import com.example.ezh.entity.CgBanner;
import com.example.ezh.entity.CgChatRecord;
import com.example.ezh.entity.CgLeave;
import com.example.ezh.entity.CgNotice;
import com.example.ezh.entity.CgTask;
import com.example.ezh.entity.CgUserFriend;
import com.example.ezh.entity.CgUserNoticeMapping;
import com.example.ezh.entity.view.HomeData;
import com.example.ezh.leave.StudentLeaveActivity;
import com.example.ezh.leave.leaveActivity;
import com.example.ezh.notice.MyNoticeStudentActivity;
import com.example.ezh.notice.MyNoticeTeacherActivity;
import com.example.ezh.notice.ShowNoticeActivity;
import com.example.ezh.task.MyTaskActivityStudent;
import com.example.ezh.task.MyTaskActivityTeacher;
import com.example.ezh.task.ShowTaskActivityStudent;
import com.example.ezh.task.ShowTaskActivityTeacher;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NO1Fragment extends MyFragment
{
	private ViewPager vp;
	private ViewPagerAdapter vpAdapter;
	private List<View> views;
	private View view;
	private List<HomeData> homeData;
	private Map<Integer, ArrayList<HomeData>> map;
	private SimpleDateFormat simpleDateFormat;
	
	/**
	 * Written on a pool thread by getMyHomeData and read on the main thread under message 100; a
	 * null field leaves its card as it was.
	 */
	private CgUserNoticeMapping notice;
	private CgLeave leave;
	private CgTask task;
	private CgUserFriend userFriend;
	private CgChatRecord chatRecord;
	/**
	 * Set by getHomeData; message 2 does nothing until it is non-null.
	 */
	private CgBanner banner;

	private Handler handler;
	/**
	 * Ever-growing tick counter taken modulo urls.length, so with 3 links the ticks select pages
	 * 0, 1, 2, 0, 1 and so on.
	 */
	private int vpIndex;
	/**
	 * Posts message 2 every sleepTime ms while isRun holds; initViewPager starts it only if it is
	 * not already alive.
	 */
	private Thread t;
	/**
	 * Parallel arrays where index i pairs a banner image with its link; they start empty so the
	 * length checks work before any data arrives.
	 */
	private String[] imageUrls=new String[0];
	private String[] urls=new String[0];

	private boolean isRun=true;
	/**
	 * 变化时间
	 */
	private int sleepTime=7000;
	
    /**
     * Each list holds one card's views in the order initData adds them, and is passed with the
     * matching entity to bindViewByTag under the "data." prefix.
     */
    private ArrayList<View> viewsArray0;
    private ArrayList<View> viewsArray1;
    private ArrayList<View> viewsArray2;
    private ArrayList<View> viewsArray3;
    private ArrayList<View> viewsArray4;
	
	
	
	
	/**
	 * The no-argument Handler binds to the calling thread's Looper; onCreateView calls this on the
	 * main thread, so each case below may touch views.
	 */
	private void inithandler(){
		handler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
					Intent intent = null;
					switch (msg.what) {
					// Refreshes both the banner and the five cards.
					case 999:
						getHomeData();
						getMyHomeData();
						break;
					case 2:
						// The urls length check also keeps the modulo from dividing by zero.
						if(vp!=null && banner!=null && urls.length>0){
							vp.setCurrentItem((vpIndex++)%urls.length);
						}
						break;
					case 100:
					    try{
						if (notice != null) {
							SimpleAdapterUtil util=new SimpleAdapterUtil();
					    	util.bindViewByTag(getActivity(), notice, viewsArray0,"data.");
						}
						if (leave != null) {
							view.findViewById(R.id.student_leave_username).setVisibility(View.VISIBLE);
							SimpleAdapterUtil util=new SimpleAdapterUtil();
					    	util.bindViewByTag(getActivity(), leave, viewsArray1,"data.");
					    	// Exactly one of the three status rows is shown: 0 shows ll_pz, 1
					    	// shows ll_pz_0, and any other value shows ll_pz_1.
					    	switch (leave.getStatus()) {
							case 0:
								view.findViewById(R.id.ll_pz).setVisibility(View.VISIBLE);
								view.findViewById(R.id.ll_pz_0).setVisibility(View.GONE);
								view.findViewById(R.id.ll_pz_1).setVisibility(View.GONE);
								break;
							case 1:
								view.findViewById(R.id.ll_pz).setVisibility(View.GONE);
								view.findViewById(R.id.ll_pz_0).setVisibility(View.VISIBLE);
								view.findViewById(R.id.ll_pz_1).setVisibility(View.GONE);
								break;
					
							default:
								view.findViewById(R.id.ll_pz).setVisibility(View.GONE);
								view.findViewById(R.id.ll_pz_0).setVisibility(View.GONE);
								view.findViewById(R.id.ll_pz_1).setVisibility(View.VISIBLE);
								break;
							}
						}else{
							view.findViewById(R.id.student_leave_username).setVisibility(View.GONE);
						}
						if (task != null) {
							SimpleAdapterUtil util=new SimpleAdapterUtil();
					    	util.bindViewByTag(getActivity(), task, viewsArray2,"data.");
						}
						if (userFriend != null) {
							SimpleAdapterUtil util=new SimpleAdapterUtil();
					    	util.bindViewByTag(getActivity(), userFriend, viewsArray3,"data.");
					    	((TextView)view.findViewById(R.id.group_apply_content)).setText("请求添加你为好友");
						}
						if (chatRecord != null) {
							SimpleAdapterUtil util=new SimpleAdapterUtil();
					    	util.bindViewByTag(getActivity(), chatRecord, viewsArray4,"data.");
						}
					    }catch (Exception e) {e.printStackTrace();}
						break;
					case 0:
						// Expects a CgNotice in msg.obj and passes only its id to the detail
						// screen.
						CgNotice item = (CgNotice) msg.obj;
						intent = new Intent(getActivity(),ShowNoticeActivity.class);
						intent.putExtra("id", item.getId());
						startActivity(intent);
						break;
					case 10:
						CgTask itemTask = (CgTask) msg.obj;
						// User type 0 opens the student task view and type 1 the teacher view; the
						// whole task object goes in the extra.
						if(myApplication.getUser("cg_user").getType()==0){
							intent = new Intent(getActivity(),ShowTaskActivityStudent.class);
						}else if(myApplication.getUser("cg_user").getType()==1){
							intent = new Intent(getActivity(),ShowTaskActivityTeacher.class);
						}
						intent.putExtra("task", itemTask);
						startActivity(intent);
						break;
						case 110:
						// Posted by getHomeData after imageUrls and urls have been set.
						initViewPager();
						break;
						case 50:
						// Shows the raw server text that getHomeData or getMyHomeData could not
						// parse.
						Toast.makeText(getActivity(), msg.getData().getString("value"), Toast.LENGTH_SHORT).show();
						break;
					}
			};
		};
	}
	/**
	 * Builds one banner page for each image index that has a non-empty link at the same index, so
	 * pages can be fewer than images. On each page the dot row has one dot per image, and the dot
	 * at that index is dark; with three images, page 1 shows light, dark, light. Exceptions are
	 * printed and leave the pager as it was.
	 */
	private void initViewPager(){
		try {
			vp = (ViewPager) view.findViewById(R.id.viewpager);
			// With no images the pager is hidden and the timer is never started.
			if(imageUrls==null || imageUrls.length<1){
				vp.setVisibility(View.GONE);
				return ;
			}
	        LayoutInflater mInflater=self.getLayoutInflater();
			views = new ArrayList<View>();
			for(int i=0;i<imageUrls.length;i++){
				// Indexes past the end of urls, or with a null or empty link, get no page.
				if(urls==null || urls.length<=i||urls[i]==null||urls[i].length()<=0){
					continue;
				}
				RelativeLayout img=(RelativeLayout)mInflater.inflate(R.layout.item_head_image, null);
				LinearLayout layout=(LinearLayout) img.findViewById(R.id.ll);
				for(int j=0;j<imageUrls.length;j++){
					ImageView dotView=(ImageView) mInflater.inflate(R.layout.item_head_dot, null);
					if(j==i){
						dotView.setImageResource(R.drawable.dark_dot);
					}
					layout.addView(dotView);
				}
				// The tag carries the link to the click listener, which reads it back from the
				// clicked view.
				img.setTag(urls[i]);
				SimpleAdapterUtil util=new SimpleAdapterUtil();
				util.bindImageView(self, URLUtil.getDomainName()+imageUrls[i], img.findViewById(R.id.image));
				img.setClickable(true);
				img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try{
						Intent intent=new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						String path=v.getTag().toString();
						if(path.indexOf("http")<0){
							path="http://"+path;
						}
						Uri content_url = Uri.parse(path);
						intent.setData(content_url);
						startActivity(intent);
						}catch (Exception e) {
							
						}
					}
				});
				views.add(img);
			}
			LinearLayout.LayoutParams lp=(android.widget.LinearLayout.LayoutParams) vp.getLayoutParams();
			// Sets a 0.375 height-to-width ratio, e.g. 405 px on a screen 1080 px wide; the cast
			// needs the pager to sit in a LinearLayout.
			lp.height=(int)(ScreenResolutionUtil.get(self).widthPixels*0.375);
			vp.setLayoutParams(lp);
			vpAdapter = new ViewPagerAdapter(views);
			
			vp.setAdapter(vpAdapter);
			if(!t.isAlive()){
				t.start();
			}
			} catch (Exception e) {
				e.printStackTrace();
			} 
	}
	/**
	 * The handler is created before anything that posts to it. Any earlier timer is interrupted
	 * before being replaced. The layout is inflated before initView looks up its children, and
	 * both requests start last.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		inithandler();
		if(t!=null){
			t.interrupt();
		}
		t=new Thread(new Runnable() {
			
			@SuppressWarnings("unused")
			@Override
			public void run() {
				try {
					// An interrupt during sleep throws InterruptedException, which is caught here
					// and ends the loop.
					while(isRun){
						handler.sendEmptyMessage(2);
						Thread.sleep(sleepTime);
					}
				} catch (Exception e) {
					
				}
			}
		});
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.fragment_no1,
				container, false);
		initView();
		// Registers this fragment's handler with the application until onDestroy clears it.
		myApplication.setPushBackHandler(handler);
		getHomeData();
		getMyHomeData();
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Interrupting the timer ends its loop through the caught exception in run.
		if(t!=null&&!t.isInterrupted()){
			t.interrupt();
		}
		myApplication.setPushBackHandler(null);
	}
	
	/**
	 * Pages over a fixed list of views; each page's key object is the view itself, which is why
	 * isViewFromObject compares identity.
	 */
	private class ViewPagerAdapter extends PagerAdapter {
		
		private List<View> views;
		
		public ViewPagerAdapter(List<View> views) {
			super();
			this.views = views;
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		@Override
		public void finishUpdate(View container) {
			
		}

		@Override
		public int getCount() {
			// A null list counts as zero pages.
			return views!=null?views.size():0;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position), 0);
			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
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
	 * The clicked view's tag must parse as an integer, or Integer.valueOf throws
	 * NumberFormatException. Tag 0 opens notices, 1 leave, 2 tasks, 3 friend requests and 4
	 * messages. For the first three, user type 1 gets the teacher screen and any other type the
	 * student screen. Other values do nothing.
	 */
	public void gotoMyReceiveMessages(View view) {
		int flg = Integer.valueOf(view.getTag().toString());
		Intent intent = null;
		switch (flg) {
		case 1:
			if(myApplication.getUser("cg_user").getType()==1){
				intent = new Intent(getActivity(), leaveActivity.class);
    			startActivity(intent);
			}else{
				intent = new Intent(getActivity(), StudentLeaveActivity.class);
    			startActivity(intent);
			}
			break;
		case 0:
			if(myApplication.getUser("cg_user").getType()==1){
				intent = new Intent(getActivity(), MyNoticeTeacherActivity.class);
    			startActivity(intent);
			}else{
				intent = new Intent(getActivity(), MyNoticeStudentActivity.class);
    			startActivity(intent);
			}
			break;
		case 2:
			if(myApplication.getUser("cg_user").getType()==1){
				intent = new Intent(getActivity(), MyTaskActivityTeacher.class);
    			startActivity(intent);
			}else{
				intent = new Intent(getActivity(), MyTaskActivityStudent.class);
    			startActivity(intent);
			}
			break;
		case 3:
			intent = new Intent(getActivity(), MyFriendRequestActivity.class);
			startActivity(intent);
			break;
		case 4:
			intent = new Intent(getActivity(), MyReceiveMessages.class);
			startActivity(intent);
			break;

		default:
			break;
		}

	}

	/**
	 * Ten click targets, an "a" and a "b" row for each of the five cards, all routed to
	 * gotoMyReceiveMessages.
	 */
	private LinearLayout[] layouts;
	
	private void initView(){
		layouts = new LinearLayout[10];
		int index = 0;
		layouts[index++] = (LinearLayout) view.findViewById(R.id.no1_lineyout_0a);
		layouts[index++] = (LinearLayout) view.findViewById(R.id.no1_lineyout_0b);
		layouts[index++] = (LinearLayout) view.findViewById(R.id.no1_lineyout_1a);
		layouts[index++] = (LinearLayout) view.findViewById(R.id.no1_lineyout_1b);
		layouts[index++] = (LinearLayout) view.findViewById(R.id.no1_lineyout_2a);
		layouts[index++] = (LinearLayout) view.findViewById(R.id.no1_lineyout_2b);
		layouts[index++] = (LinearLayout) view.findViewById(R.id.no1_lineyout_3a);
		layouts[index++] = (LinearLayout) view.findViewById(R.id.no1_lineyout_3b);
		layouts[index++] = (LinearLayout) view.findViewById(R.id.no1_lineyout_4a);
		layouts[index++] = (LinearLayout) view.findViewById(R.id.no1_lineyout_4b);

		for (LinearLayout linearLayout : layouts) {
			linearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					gotoMyReceiveMessages(view);
				}
			});
		}
		// Runs here because it also needs the inflated view.
		initData();
	}

	/**
	 * Collects the views for each card into the list that handler case 100 binds for that entity.
	 */
	private void initData() {
		viewsArray0 = new ArrayList<View>();
		viewsArray1 = new ArrayList<View>();
		viewsArray2 = new ArrayList<View>();
		viewsArray3 = new ArrayList<View>();
		viewsArray4 = new ArrayList<View>();
		viewsArray0.add(view.findViewById(R.id.notice_title));
		viewsArray0.add(view.findViewById(R.id.notice_content));
		viewsArray0.add(view.findViewById(R.id.notice_time_short));
		
		viewsArray1.add(view.findViewById(R.id.student_leave_username));
		viewsArray1.add(view.findViewById(R.id.student_leave_name));
		viewsArray1.add(view.findViewById(R.id.student_leave_addtime));
		
		viewsArray2.add(view.findViewById(R.id.student_manage_task_name));
		viewsArray2.add(view.findViewById(R.id.student_manage_task_tname));
		viewsArray2.add(view.findViewById(R.id.student_manage_task_addtime));
		viewsArray2.add(view.findViewById(R.id.manage_task_contont));
		
		viewsArray3.add(view.findViewById(R.id.group_apply_user_logo));
		viewsArray3.add(view.findViewById(R.id.group_apply_user_name));
		viewsArray3.add(view.findViewById(R.id.group_apply_time));
		
		viewsArray4.add(view.findViewById(R.id.chat_record_user_logo));
		viewsArray4.add(view.findViewById(R.id.chat_record_user_name));
		viewsArray4.add(view.findViewById(R.id.chat_record_time));
		viewsArray4.add(view.findViewById(R.id.chat_record_context));
	}
	
	/**
	 * 获取首页数据
	 */
	private void getMyHomeData(){
		// Runs on a pool thread. The stored password is decrypted with one key and encrypted again
		// with another before sending. The sign is computed after account and password are in the
		// map, so it covers both; if signing throws IOException, the request goes out without a
		// sign.
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			
			@Override
			public void run() {
			try{
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("account",
						myApplication.getUser("cg_user").getAccount());
				params.put("password",
						DesUtil.encryptRandom(
								DesUtil.decryptRandom(myApplication.getUser("cg_user").getPassword(), "00001111"),
								"321cvcxa"));
				try {
					params.put("sign", Signature.getSignatureByDES(params));
				} catch (IOException e) {
					e.printStackTrace();
				}
					 HTTPUtil httpUtil=new HTTPUtil(getActivity());
					String resultJsonString = httpUtil
							.sendPOSTRequestAutoSession("http://203.0.113.10:80/ezhServer/user/getMyHomeDate.app",
									params, "utf-8");
					try{
						 // Expects a JSON array whose first five elements are the notice, leave,
						 // task, friend request and chat record, in that order. Each element is
						 // turned back into JSON and decoded as its type. A shorter array or a
						 // decode error jumps to the catch, and fields assigned before the failure
						 // keep their new values.
						 Object[] objs=gson.fromJson(resultJsonString, Object[].class);
						  notice=gson.fromJson(gson.toJson(objs[0]), CgUserNoticeMapping.class);
						  leave=gson.fromJson(gson.toJson(objs[1]), CgLeave.class);
						  task=gson.fromJson(gson.toJson(objs[2]), CgTask.class);
						  userFriend=gson.fromJson(gson.toJson(objs[3]), CgUserFriend.class);
						  chatRecord=gson.fromJson(gson.toJson(objs[4]), CgChatRecord.class);
						 // Only reached when all five fields decoded.
						 handler.sendEmptyMessage(100);
			         }catch(Exception e){
			        	    Message msg = new Message();
							Bundle bundle = msg.getData();
							bundle.putString("value", resultJsonString);
							msg.what = 50;
							msg.setData(bundle);
							handler.sendMessage(msg);
			         }
			
			}catch(Exception e){
				e.printStackTrace();
			}
				
			
			}
		}));


	}
	
	/**
	 * 获取首页banner
	 */
	private void getHomeData(){
		// Same signed request as getMyHomeData against the banner endpoint; the response is one
		// CgBanner object.
		ThreadExecutorUtil.getPool().execute(new Thread(new Runnable() {
			
			@Override
			public void run() {
			try{
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("account",
						myApplication.getUser("cg_user").getAccount());
				params.put("password",
						DesUtil.encryptRandom(
								DesUtil.decryptRandom(myApplication.getUser("cg_user").getPassword(), "00001111"),
								"321cvcxa"));
				try {
					params.put("sign", Signature.getSignatureByDES(params));
				} catch (IOException e) {
					e.printStackTrace();
				}
				 HTTPUtil httpUtil=new HTTPUtil(getActivity());
				String resultJsonString = httpUtil
						.sendPOSTRequestAutoSession("http://203.0.113.10:80/ezhServer/main/getHomeData.app",
								params, "utf-8");
				try{
					// On a parse failure the raw text is toasted and the method returns without
					// touching the arrays.
					banner=gson.fromJson(resultJsonString, CgBanner.class);
		         }catch(Exception e){
		        	    Message msg = new Message();
						Bundle bundle = msg.getData();
						bundle.putString("value", resultJsonString);
						msg.what = 50;
						msg.setData(bundle);
						handler.sendMessage(msg);
		        	 return ;
		         }
			
			}catch(Exception e){
				e.printStackTrace();
				return ;
			}
			try{
				// When a "[" appears anywhere, the first and last characters are dropped before
				// splitting on commas, e.g. "[a.png,b.png]" gives "a.png" and "b.png". Spaces are
				// kept, so "[a, b]" gives " b".
				if(banner.getHomeBannerImageUrls().indexOf("[")>-1)
				  imageUrls=banner.getHomeBannerImageUrls().substring(1,banner.getHomeBannerImageUrls().length()-1).split(",");
			    else
				  imageUrls=banner.getHomeBannerImageUrls().split(",");
			    if(banner.getHomeBannerUrls().indexOf("[")>-1)
				  urls=banner.getHomeBannerUrls().substring(1,banner.getHomeBannerUrls().length()-1).split(",");
			    else 
			    	urls=banner.getHomeBannerUrls().split(",");
			    handler.sendEmptyMessage(110);
			}catch(Exception e){
				// Any failure here, including a null URL string, leaves no images, so message 110
				// hides the pager.
				imageUrls=new String[0];
				handler.sendEmptyMessage(110);
			}
			
			}
		}));
	  
	}

}
