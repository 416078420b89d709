/*
 * LinearLayout that inspects touches before its list child sees them, to offer pull-to-refresh
 * with a text header. setOnRefreshListener stores the listener and finds the list.
 * dispatchTouchEvent decides on each down whether a pull may start, updates the header on moves,
 * and calls onRefresh on a far enough release. ableToPull and pulling last for one gesture, while
 * refreshing lasts until finishRefreshing clears it.
 */
package com.example.ezh.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.ezh.Utils.DipUtil;

/**
 * 下拉刷新：列表在顶部时向下拉过一定距离并松开，调用 onRefresh；刷新完调用 finishRefreshing
 */
public class RefreshableView extends LinearLayout {
	private PullToRefreshListener listener;
	private AbsListView list;
	private TextView header;
	private float downY;
	private boolean ableToPull;
	private boolean pulling;
	private boolean refreshing;

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setPadding(0, DipUtil.dip2px(context, 10), 0, DipUtil.dip2px(context, 10));
		header.setVisibility(GONE);
		// Index 0 keeps the header above the children inflated from XML, which are added after the
		// constructor.
		addView(header, 0);
	}

	public interface PullToRefreshListener {
		void onRefresh();
	}

	/**
	 * 设置下拉刷新的监听，id 为此控件的id
	 */
	public void setOnRefreshListener(PullToRefreshListener listener, int id) {
		// The id argument is unused; the last AbsListView among the direct children wins, and if
		// there is none, list stays null and no pull ever starts.
		this.listener = listener;
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AbsListView) {
				list = (AbsListView) getChildAt(i);
			}
		}
	}

	/**
	 * 在分发给列表之前看手势：按下时列表在顶部，向下拉过 60dp 松开即刷新；
	 * 一旦成为下拉，列表收到取消，其余的事件不再给列表
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Computed before the switch, so on ACTION_DOWN it still uses the previous downY; only
		// MOVE and UP read it.
		float distance = event.getRawY() - downY;
		boolean far = distance > DipUtil.dip2px(getContext(), 60);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downY = event.getRawY();
				// A pull is allowed only when not refreshing and the list is at its very top:
				// either it is empty, or its first item is visible with its top edge not above the
				// list.
				ableToPull = !refreshing && list != null && list.getFirstVisiblePosition() == 0
						&& (list.getChildCount() == 0 || list.getChildAt(0).getTop() >= 0);
				pulling = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (ableToPull && distance > 0) {
					header.setText(far ? "释放立即刷新" : "下拉可以刷新");
					header.setVisibility(VISIBLE);
				}
				// Past the touch slop the gesture becomes a pull: one ACTION_CANCEL copy goes to
				// the children so the list drops its pressed or scrolling state, and from then on
				// the event is consumed here.
				if (ableToPull && !pulling && distance > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
					pulling = true;
					MotionEvent cancel = MotionEvent.obtain(event);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
				}
				break;
			case MotionEvent.ACTION_UP:
				// far means the pull exceeded 60 dp as converted by DipUtil.dip2px; a shorter
				// release just hides the header unless a refresh is already running.
				if (ableToPull && far) {
					refreshing = true;
					header.setText("正在刷新…");
					// refreshing stays true, which keeps the header shown and blocks new pulls,
					// until finishRefreshing runs.
					listener.onRefresh();
				} else if (!refreshing) {
					header.setVisibility(GONE);
				}
				ableToPull = false;
				break;
		}
		// pulling is reset only on the next ACTION_DOWN, so after a pull begins, the rest of that
		// gesture, UP included, never reaches the list.
		return pulling || super.dispatchTouchEvent(event);
	}

	/**
	 * 刷新完成，可在任意线程调用
	 */
	public void finishRefreshing() {
		// post runs the reset on the view's UI thread, which is why any thread may call this.
		post(new Runnable() {
			@Override
			public void run() {
				refreshing = false;
				header.setVisibility(GONE);
			}
		});
	}
}
