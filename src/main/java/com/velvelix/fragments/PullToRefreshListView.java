package com.velvelix.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvelix.R;

/**
 * ListView whose first row (list position 0) is a refresh header. Pulling the list down past the
 * header's height and releasing, or tapping the header, asks the listener to refresh; the owner
 * calls onRefreshComplete when the new data is in.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int STATE_TAP = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;

	private OnRefreshListener onRefreshListener;
	private View header;
	private TextView headerText;
	private View headerArrow;
	private View headerProgress;
	private int headerPaddingTop;
	private int state;
	/** Where the pull started, or -1 while the list is not pulled from its top. */
	private float pullStartY = -1;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		headerText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		headerArrow = header.findViewById(R.id.pull_to_refresh_image);
		headerProgress = header.findViewById(R.id.pull_to_refresh_progress);
		header.findViewById(R.id.pull_to_refresh_updated_at).setVisibility(View.GONE);
		// Saved once so pulls add to the layout's own padding and 0 restores it.
		headerPaddingTop = header.getPaddingTop();
		header.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Taps do nothing while pulling or refreshing.
				if (state == STATE_TAP) {
					startRefresh();
				}
			}
		});
		// The header takes list position 0, so adapter rows start at position 1.
		addHeaderView(header);
		setState(STATE_TAP);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	/**
	 * Ends a refresh (or does nothing visible if none was running) and resets the header.
	 */
	public void onRefreshComplete() {
		setState(STATE_TAP);
		setHeaderPull(0);
	}

	private boolean isAtTop() {
		// At top means the header row (position 0) is first and not scrolled above the edge. An
		// empty list counts as at top.
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pullStartY = isAtTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// While refreshing, moves neither pull the header nor change the state.
			if (state == STATE_REFRESHING) {
				break;
			}
			if (pullStartY < 0 && isAtTop()) {
				pullStartY = ev.getY();
			}
			if (pullStartY >= 0) {
				// The header follows half the finger's distance.
				int pull = (int) ((ev.getY() - pullStartY) / 2);
				if (pull > 0) {
					setHeaderPull(pull);
					// With an 80 px header, a pull of 81 arms the refresh; pulling back under it
					// disarms it.
					setState(pull > header.getHeight() ? STATE_RELEASE : STATE_PULL);
				} else if (state != STATE_TAP) {
					setHeaderPull(0);
					setState(STATE_TAP);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pullStartY = -1;
			// A cancel never refreshes, even past the threshold.
			if (state == STATE_RELEASE && ev.getAction() == MotionEvent.ACTION_UP) {
				startRefresh();
			} else if (state != STATE_REFRESHING) {
				setState(STATE_TAP);
			}
			setHeaderPull(0);
			break;
		}
		// Always passed on, so the list still scrolls normally.
		return super.onTouchEvent(ev);
	}

	private void startRefresh() {
		setState(STATE_REFRESHING);
		setHeaderPull(0);
		// Scrolls the header into view so the progress shows.
		setSelection(0);
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh();
		}
	}

	private void setHeaderPull(int pull) {
		header.setPadding(header.getPaddingLeft(), headerPaddingTop + pull, header.getPaddingRight(),
				header.getPaddingBottom());
	}

	private void setState(int newState) {
		state = newState;
		headerProgress.setVisibility(newState == STATE_REFRESHING ? View.VISIBLE : View.GONE);
		headerArrow.setVisibility(newState == STATE_PULL || newState == STATE_RELEASE ? View.VISIBLE : View.GONE);
		// The arrow points down while pulling and up once a release will refresh.
		headerArrow.setRotation(newState == STATE_RELEASE ? 180 : 0);
		switch (newState) {
		case STATE_PULL:
			headerText.setText(R.string.pull_to_refresh_pull_label);
			break;
		case STATE_RELEASE:
			headerText.setText(R.string.pull_to_refresh_release_label);
			break;
		case STATE_REFRESHING:
			headerText.setText(R.string.pull_to_refresh_refreshing_label);
			break;
		default:
			headerText.setText(R.string.pull_to_refresh_tap_label);
		}
	}
}
