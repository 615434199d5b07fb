/*
 * A Button used as a day toggle: each click flips its selected state. It draws its own centred
 * text, plus a bottom strip drawable taken from the bottom argument of
 * setCompoundDrawablesWithIntrinsicBounds. The strip's drawable state follows the selection.
 */
package com.normefen.apps.edyn.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.normefen.apps.edyn.common.Util;

public class ValveDaysView extends Button {

	/**
	 * 3 before init converts it with Util.applyDimension; it is the strip's drawn height.
	 */
	private int mBottomDrawableHeight = 3;
	private Drawable mBottomDrawable;

	public ValveDaysView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ValveDaysView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();

	}

	public ValveDaysView(Context context) {
		super(context);
		init();
	}

	private void init() {
		mBottomDrawableHeight = Util.applyDimension(mBottomDrawableHeight, getResources());
		setGravity(Gravity.TOP);

		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelected(!isSelected());
			}
		});
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// Selected maps to state_enabled and unselected to an empty state, so a state-list
		// drawable switches its current item to match.
		if (mBottomDrawable != null && mBottomDrawable.isStateful()) {
			mBottomDrawable
					.setState(selected ? new int[] { android.R.attr.state_enabled }
							: new int[0]);
		}
	}

	@Override
	public void setCompoundDrawablesWithIntrinsicBounds(Drawable left,
			Drawable top, Drawable right, Drawable bottom) {
		// Keeps only the bottom drawable and skips the superclass, so no compound drawables are
		// attached to the button itself.
		mBottomDrawable = bottom;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		TextPaint p = getPaint();
		p.setColor(getCurrentTextColor());
		p.drawableState = getDrawableState();
		p.setTextAlign(Paint.Align.CENTER);
		// Baseline for vertical centring; ascent is negative, so height 100, ascent −30 and
		// descent 8 give (100+30−8)/2 = 61.
		canvas.drawText(getText().toString(), getWidth() / 2f, ((getHeight() - getPaint()
				.ascent()) - getPaint()
				.descent()) / 2, p);

		canvas.restore();
		// Runs after restore, so the strip is placed relative to the unmodified canvas at the
		// bottom edge.
		canvas.translate(0, getHeight() - mBottomDrawableHeight);
		if (mBottomDrawable != null) {
			mBottomDrawable.getCurrent().setBounds(0, 0, getWidth(), mBottomDrawableHeight);
			mBottomDrawable.getCurrent().draw(canvas);
		}
	}
}
