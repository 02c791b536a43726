package com.synera.cards.client.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of dots under a pager: one per page, the current page's dot filled.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private ViewPager viewPager;
	private int currentPage;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		radius = 3 * density;
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.WHITE);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(Color.WHITE);
		strokePaint.setStrokeWidth(density);
	}

	public void setViewPager(ViewPager viewPager) {
		if (this.viewPager != null) {
			this.viewPager.removeOnPageChangeListener(this);
		}
		this.viewPager = viewPager;
		viewPager.addOnPageChangeListener(this);
		currentPage = viewPager.getCurrentItem();
		requestLayout();
		invalidate();
	}

	private int getPageCount() {
		if (viewPager == null || viewPager.getAdapter() == null) {
			return 0;
		}
		return viewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getPageCount();
		int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + (count - 1) * radius * 2 + 1);
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0) {
			return;
		}
		// Dots are spaced by four radii and centred in the view.
		float step = 4 * radius;
		float totalWidth = (count - 1) * step;
		float startX = (getWidth() - totalWidth) / 2f;
		float cy = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			float cx = startX + i * step;
			canvas.drawCircle(cx, cy, radius, i == currentPage ? fillPaint : strokePaint);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
