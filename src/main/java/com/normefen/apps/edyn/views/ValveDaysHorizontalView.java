/*
 * Shows a horizontal row of seven toggle buttons, one per DAYS entry, so index 0 is Sun and 6 is
 * Sat. Selection goes in through setSelectedDays and comes out through getSelectedDays or
 * getAllDaysState, all keyed by those indexes. Whenever the measured width changes, the width is
 * split evenly across the days with fixed gaps.
 */
package com.normefen.apps.edyn.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.Util;

import java.util.ArrayList;
import java.util.List;

public class ValveDaysHorizontalView extends LinearLayout {

	public ValveDaysHorizontalView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ValveDaysHorizontalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Indexes into this array are the day numbers used by every selection method and by
	 * convertDaysToDaysState.
	 */
	public final static String[] DAYS = { "Sun", "Mon", "Tue", "Wed", "Thu",
			"Fri", "Sat" };

	/**
	 * Starts as 10 and is converted through Util.applyDimension in init.
	 */
	private int padding = 10;

	private ValveDaysView[] children;
	/**
	 * Starts at 0, so the first measure with a non-zero width always sets the day widths.
	 */
	private int mPrevWidth;

	private void init() {
		setOrientation(HORIZONTAL);
		setClickable(true);
		children = new ValveDaysView[DAYS.length];
		for (int i = 0; i < DAYS.length; i++) {
			ValveDaysView day = (ValveDaysView) inflate(getContext(),
					R.layout.valve_schedule_days, null);
			day.setText(DAYS[i]);
			addView(day);
			children[i] = day;
		}
		padding = Util.applyDimension(padding, getResources());
	}

	/**
	 * Only adds to the selection without clearing it; an index outside 0..6 throws from the
	 * children array.
	 */
	public void setSelectedDays(int days[]) {
		for (int i = 0; i < days.length; i++) {
			View v = childAt(days[i]);
			if (v != null) {
				v.setSelected(true);
			}
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		// Rewrites the layout params only when the width changes, because setLayoutParams triggers
		// another layout pass.
		if (mPrevWidth != measuredWidth)
			setDaysWidth(measuredWidth);
		
		mPrevWidth = MeasureSpec.getSize(widthMeasureSpec);

	}

	private void setDaysWidth(int width) {
		final int count = getChildCount();

		// E.g. width 720, padding 20 and 7 days give (720−120)/7 = 85 each; integer division
		// leaves 5 px unassigned.
		final int childWith = (width - ((count - 1) * padding))
				/ count;

		for (int i = 0; i < count; i++) {
			View v = childAt(i);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v
					.getLayoutParams();
			if (lp != null) {
				lp.width = childWith;

				// The last day gets no right margin, so the gaps total (count−1)·padding.
				if (i < count - 1) {
					lp.rightMargin = padding;
				}
			}
			v.setLayoutParams(lp);
		}
	}

	private View childAt(int i) {
		return children[i];
	}

	/**
	 * Indexes come out in ascending order, whatever order they were selected in.
	 */
	public int[] getSelectedDays() {
		List<Integer> items = new ArrayList<Integer>();
		for (int i = 0; i < DAYS.length; i++) {
			View v = childAt(i);
			if (v != null && v.isSelected()) {
				items.add(i);
			}
		}
		int array[] = new int[items.size()];
		for (int i = 0; i < items.size(); i++)
			array[i] = items.get(i);
		return array;
	}

	public boolean[] getAllDaysState() {
		boolean array[] = new boolean[DAYS.length];
		for (int i = 0; i < DAYS.length; i++) {
			View v = childAt(i);
			if (v != null && v.isSelected()) {
				array[i] = true;
			} else
				array[i] = false;
		}
		return array;
	}

	/**
	 * Each entry must be within 0..6; duplicates just set the same flag again.
	 */
	public static boolean[] convertDaysToDaysState(int days[]) {
		boolean array[] = new boolean[DAYS.length];
		for (int i = 0; i < days.length; i++) {
			array[days[i]] = true;
		}
		return array;
	}

	public void clearSelection() {
		for (int i = 0; i < children.length; i++) {
			View v = childAt(i);
			v.setSelected(false);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When not clickable, the row intercepts every touch so the days cannot be toggled.
		return !isClickable() ? true : super.onInterceptTouchEvent(ev);
	}

	public void setTypeface(Typeface tf) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View view = childAt(i);
			if (view instanceof ValveDaysView) {
				((ValveDaysView) view).setTypeface(tf);
			}
		}
	}
}
