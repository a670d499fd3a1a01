/*
 * ImageView that tints its image with a ColorStateList taken from a custom XML attribute or passed
 * in code. The colour matching the view's current drawable state is applied as a colour filter,
 * and it is applied again whenever that state changes, so pressed or selected states can show
 * different tints.
 */
package com.netease.ps.gamecenter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.netease.gamebox.R;

public class TintableImageView extends ImageView {
	private ColorStateList tint;

	/**
	 * Built from code without attributes, the view starts with no tint until
	 * setColorFilter(ColorStateList) is called.
	 */
	public TintableImageView(Context context) {
		super(context);
	}

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		// defStyle is passed as the default style attribute, so a theme-supplied style can also
		// provide the tint.
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.NtesPsGameCenter__TintableImageView, defStyle, 0);
		tint = styledAttrs.getColorStateList(R.styleable.NtesPsGameCenter__TintableImageView_tint);
		if (tint != null) {
			applyTint();
		}
		// The TypedArray is recycled only after the tint is read, because it is not usable after
		// recycling.
		styledAttrs.recycle();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// A tint that is not stateful has one colour, which was already applied, so only stateful
		// tints are applied again.
		if (tint != null && tint.isStateful()) {
			applyTint();
		}
	}

	/**
	 * The list is kept so later state changes pick colours from it; tint must be non-null because
	 * it is used at once.
	 */
	public void setColorFilter(ColorStateList tint) {
		this.tint = tint;
		super.setColorFilter(tint.getColorForState(getDrawableState(), 0));
	}

	private void applyTint() {
		// Falls back to colour 0 when the list has no entry for the current state.
		setColorFilter(tint.getColorForState(getDrawableState(), 0));
	}
}
