/*
 * Stand-in for the ViewPagerIndicator library's TitlePageIndicator (com.jakewharton.android.viewpagerindicator),
 * written from its callers: a strip above a ViewPager that draws the current page's title between
 * its neighbours' titles, follows the pager's scrolling and forwards the pager's page events.
 * Its attributes come from the library's R (R.styleable.TitlePageIndicator, defaults in
 * R.color/R.dimen/R.bool/R.integer default_title_indicator_*).
 */
package com.jakewharton.android.viewpagerindicator;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TitlePageIndicator extends View implements ViewPager.OnPageChangeListener {
	private static final int FOOTER_NONE = 0;
	private static final int FOOTER_TRIANGLE = 1;
	private static final int FOOTER_UNDERLINE = 2;

	private ViewPager pager;
	private TitleProvider titles;
	private ViewPager.OnPageChangeListener listener;
	private int currentPage;
	private float pageOffset;
	private int scrollState = ViewPager.SCROLL_STATE_IDLE;

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint footerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int textColor;
	private final int selectedColor;
	private final float textSize;
	private final float selectedTextSize;
	private final boolean selectedBold;
	private final float clipPadding;
	private final float titlePadding;
	private final float footerPadding;
	private final float footerLineHeight;
	private final float footerIndicatorHeight;
	private final float footerIndicatorUnderlinePadding;
	private final int footerIndicatorStyle;

	public TitlePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = getResources();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitlePageIndicator,
				R.attr.titlePageIndicatorStyle, 0);
		textColor = a.getColor(R.styleable.TitlePageIndicator_textColor,
				res.getColor(R.color.default_title_indicator_text_color));
		selectedColor = a.getColor(R.styleable.TitlePageIndicator_selectedColor,
				res.getColor(R.color.default_title_indicator_selected_color));
		textSize = a.getDimension(R.styleable.TitlePageIndicator_textSize,
				res.getDimension(R.dimen.default_title_indicator_text_size));
		selectedTextSize = a.getDimension(R.styleable.TitlePageIndicator_selectedTextSize, textSize);
		selectedBold = a.getBoolean(R.styleable.TitlePageIndicator_selectedBold,
				res.getBoolean(R.bool.default_title_indicator_selected_bold));
		clipPadding = a.getDimension(R.styleable.TitlePageIndicator_clipPadding,
				res.getDimension(R.dimen.default_title_indicator_clip_padding));
		titlePadding = a.getDimension(R.styleable.TitlePageIndicator_titlePadding,
				res.getDimension(R.dimen.default_title_indicator_title_padding));
		footerPadding = a.getDimension(R.styleable.TitlePageIndicator_footerPadding,
				res.getDimension(R.dimen.default_title_indicator_footer_padding));
		footerLineHeight = a.getDimension(R.styleable.TitlePageIndicator_footerLineHeight,
				res.getDimension(R.dimen.default_title_indicator_footer_line_height));
		footerIndicatorHeight = a.getDimension(R.styleable.TitlePageIndicator_footerIndicatorHeight,
				res.getDimension(R.dimen.default_title_indicator_footer_indicator_height));
		footerIndicatorUnderlinePadding = a.getDimension(R.styleable.TitlePageIndicator_footerIndicatorUnderlinePadding,
				res.getDimension(R.dimen.default_title_indicator_footer_indicator_underline_padding));
		footerIndicatorStyle = a.getInt(R.styleable.TitlePageIndicator_footerIndicatorStyle,
				res.getInteger(R.integer.default_title_indicator_footer_indicator_style));
		footerPaint.setColor(a.getColor(R.styleable.TitlePageIndicator_footerColor,
				res.getColor(R.color.default_title_indicator_footer_color)));
		a.recycle();
	}

	/**
	 * Binds the strip to the pager, whose adapter must name its pages.
	 */
	public void setViewPager(ViewPager view) {
		if (!(view.getAdapter() instanceof TitleProvider)) {
			throw new IllegalStateException("ViewPager adapter must implement TitleProvider");
		}
		pager = view;
		titles = (TitleProvider) view.getAdapter();
		pager.setOnPageChangeListener(this);
		currentPage = pager.getCurrentItem();
		pageOffset = 0;
		requestLayout();
		invalidate();
	}

	/**
	 * The pager's listener slot is taken by this strip; page events are passed on to this listener.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		currentPage = position;
		pageOffset = positionOffset;
		invalidate();
		if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
			currentPage = position;
			pageOffset = 0;
			invalidate();
		}
		if (listener != null) listener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		scrollState = state;
		if (listener != null) listener.onPageScrollStateChanged(state);
	}

	private int getPageCount() {
		return (pager == null || pager.getAdapter() == null) ? 0 : pager.getAdapter().getCount();
	}

	private float footerHeight() {
		return footerLineHeight + (footerIndicatorStyle == FOOTER_NONE ? 0 : footerIndicatorHeight);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		textPaint.setTextSize(Math.max(textSize, selectedTextSize));
		float textHeight = textPaint.descent() - textPaint.ascent();
		int height = (int) Math.ceil(getPaddingTop() + textHeight + footerPadding + footerHeight() + getPaddingBottom());
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0) return;

		float width = getWidth();
		float position = currentPage + pageOffset;
		int selected = Math.round(position);
		textPaint.setTextSize(Math.max(textSize, selectedTextSize));
		float baseline = getPaddingTop() - textPaint.ascent();
		float lineBottom = getHeight() - getPaddingBottom();
		float lineTop = lineBottom - footerLineHeight;

		// The current page's title sits in the middle and each neighbour half a width away, held
		// inside the strip's edges; they slide as the pager scrolls.
		for (int i = currentPage - 1; i <= currentPage + 2; i++) {
			if (i < 0 || i >= count || Math.abs(i - position) > 1) continue;
			String title = titles.getTitle(i);
			boolean isSelected = i == selected;
			textPaint.setColor(isSelected ? selectedColor : textColor);
			textPaint.setTextSize(isSelected ? selectedTextSize : textSize);
			textPaint.setFakeBoldText(isSelected && selectedBold);
			float titleWidth = textPaint.measureText(title) + 2 * titlePadding;
			float left = width / 2 + (i - position) * width / 2 - titleWidth / 2;
			left = Math.min(Math.max(left, clipPadding), width - clipPadding - titleWidth);
			canvas.drawText(title, left + titlePadding, baseline, textPaint);

			if (isSelected && footerIndicatorStyle == FOOTER_UNDERLINE) {
				canvas.drawRect(left - footerIndicatorUnderlinePadding, lineTop - footerIndicatorHeight,
						left + titleWidth + footerIndicatorUnderlinePadding, lineTop, footerPaint);
			}
		}

		canvas.drawRect(0, lineTop, width, lineBottom, footerPaint);
		if (footerIndicatorStyle == FOOTER_TRIANGLE) {
			Path triangle = new Path();
			triangle.moveTo(width / 2 - footerIndicatorHeight, lineTop);
			triangle.lineTo(width / 2 + footerIndicatorHeight, lineTop);
			triangle.lineTo(width / 2, lineTop - footerIndicatorHeight);
			triangle.close();
			canvas.drawPath(triangle, footerPaint);
		}
	}

	/**
	 * A tap on the left or right third of the strip moves to the previous or next page.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getPageCount() == 0) return false;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int page = pager.getCurrentItem();
			if (event.getX() < getWidth() / 3f && page > 0) {
				pager.setCurrentItem(page - 1);
			} else if (event.getX() > getWidth() * 2 / 3f && page < getPageCount() - 1) {
				pager.setCurrentItem(page + 1);
			}
		}
		return true;
	}
}
