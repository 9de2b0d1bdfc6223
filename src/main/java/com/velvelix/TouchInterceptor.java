package com.velvelix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ListView whose rows can be reordered by dragging their grabber handle (R.id.grabber). While a
 * row is dragged, an image of it follows the finger; on release the DropListener gets the row's
 * old and new list positions.
 */
public class TouchInterceptor extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener dropListener;

	// Image of the dragged row, drawn over the list; null when no drag is in progress.
	private Bitmap dragBitmap;
	private final Paint dragPaint = new Paint();
	private int dragSrcPos;
	private int dragPos;
	// Top of the floating image, and the finger's distance from that top.
	private int dragY;
	private int dragPointOffset;

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
		dragPaint.setAlpha(180);
	}

	public void setDropListener(DropListener l) {
		dropListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (dropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int)ev.getX();
			int y = (int)ev.getY();
			int pos = pointToPosition(x, y);
			if (pos != INVALID_POSITION) {
				// pointToPosition gives an adapter position, while getChildAt counts only visible
				// rows, hence the offset.
				View row = getChildAt(pos - getFirstVisiblePosition());
				View grabber = row == null ? null : row.findViewById(R.id.grabber);
				if (grabber != null && grabber.getVisibility() == View.VISIBLE
						&& isInside(grabber, row, x - row.getLeft(), y - row.getTop())
						&& startDrag(row, pos, y)) {
					// The rest of the gesture comes to onTouchEvent.
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragBitmap == null) {
			return super.onTouchEvent(ev);
		}

		int y = (int)ev.getY();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				moveDrag(y);
				break;
			case MotionEvent.ACTION_UP:
				moveDrag(y);
				int from = dragSrcPos;
				int to = dragPos;
				stopDrag();
				// This runs after stopDrag, so the drag is already over when the listener runs.
				// from equals to when the row ends where it started.
				dropListener.drop(from, to);
				break;
			case MotionEvent.ACTION_CANCEL:
				stopDrag();
				break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragBitmap != null) {
			canvas.drawBitmap(dragBitmap, 0, dragY, dragPaint);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Frees the image if the view leaves the window mid-drag.
		stopDrag();
		super.onDetachedFromWindow();
	}

	/**
	 * True when (x, y), in the row's coordinates, falls on the view, which may sit deeper inside the
	 * row.
	 */
	private static boolean isInside(View v, View row, int x, int y) {
		int left = 0;
		int top = 0;
		View p = v;
		while (p != row) {
			left += p.getLeft();
			top += p.getTop();
			if (!(p.getParent() instanceof View))
				return false;
			p = (View)p.getParent();
		}
		return x >= left && x < left + v.getWidth() && y >= top && y < top + v.getHeight();
	}

	private boolean startDrag(View row, int pos, int y) {
		// A row not yet laid out has no size, and createBitmap rejects zero sizes. Returning false
		// leaves the touch to the list.
		if (row.getWidth() <= 0 || row.getHeight() <= 0)
			return false;

		dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(dragBitmap));
		dragSrcPos = pos;
		dragPos = pos;
		dragPointOffset = y - row.getTop();
		dragY = row.getTop();
		invalidate();
		return true;
	}

	private void moveDrag(int y) {
		int height = getHeight();
		// Keeps the image inside the list. With height 800, a 100 px image and offset 30, a y of 5
		// gives -25, which is clamped to 0. An image taller than the list stays at 0.
		dragY = Math.max(0, Math.min(y - dragPointOffset, height - dragBitmap.getHeight()));

		// The drop target is the row under the middle of the floating image; gaps such as
		// dividers keep the last target.
		int pos = pointToPosition(getWidth() / 2, dragY + dragBitmap.getHeight() / 2);
		if (pos != INVALID_POSITION)
			dragPos = pos;

		// Near the top or bottom edge the list scrolls, so rows out of view can be reached.
		int edge = height / 5;
		if (y < edge)
			smoothScrollBy(-dragBitmap.getHeight() / 2, 50);
		else if (y > height - edge)
			smoothScrollBy(dragBitmap.getHeight() / 2, 50);

		invalidate();
	}

	private void stopDrag() {
		if (dragBitmap != null) {
			dragBitmap.recycle();
			dragBitmap = null;
			invalidate();
		}
	}
}
