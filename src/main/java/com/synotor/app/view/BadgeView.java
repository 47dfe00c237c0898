/*
 * Provides a red, rounded count label that lies over another view: it places that view and itself
 * in a shared FrameLayout and picks a corner through the frame's gravity. The constructor styles
 * the badge and attaches it. setBadgePosition and setBadgeMargin can be called later but take
 * effect only once the badge sits in a frame, and show and hide switch its visibility.
 */
package com.synotor.app.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small count badge drawn over a target view. The target is moved into a FrameLayout that
 * takes its place in the parent, and the badge sits on top of it; a new badge on the same
 * target replaces the old one in that frame. The badge starts hidden.
 */
public class BadgeView extends TextView {

	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;
	public static final int POSITION_CENTER = 5;

	private int badgePosition = POSITION_TOP_RIGHT;
	private int badgeMargin = 0;

	public BadgeView(Context context, View target) {
		super(context);
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		setGravity(Gravity.CENTER);
		int pad = dip(4);
		setPadding(pad, 0, pad, 0);
		setMinWidth(dip(16));
		setMinHeight(dip(16));
		// The radius is half the 16dp minimum height, so a one-digit badge is a circle and longer
		// text becomes a pill.
		float r = dip(8);
		ShapeDrawable bg = new ShapeDrawable(new RoundRectShape(
				new float[] { r, r, r, r, r, r, r, r }, null, null));
		bg.getPaint().setColor(Color.RED);
		setBackground(bg);
		setVisibility(View.GONE);
		// Without a target, the badge is only styled and never added to a layout.
		if (target != null) {
			attach(target);
		}
	}

	//把目标控件放进一个FrameLayout，徽标叠在上面
	private void attach(View target) {
		ViewParent parent = target.getParent();
		FrameLayout frame;
		if (parent instanceof BadgeFrame) {
			// This reuses the frame of an earlier badge. The loop below walks backwards so that
			// removing a child does not shift the children still to be checked.
			frame = (BadgeFrame) parent;
			// 一个目标只留一个徽标
			for (int i = frame.getChildCount() - 1; i >= 0; i--) {
				if (frame.getChildAt(i) instanceof BadgeView) {
					frame.removeViewAt(i);
				}
			}
		} else if (parent instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) parent;
			int index = group.indexOfChild(target);
			ViewGroup.LayoutParams lp = target.getLayoutParams();
			group.removeView(target);
			frame = new BadgeFrame(getContext());
			// The frame takes the target's index and layout params, so the parent places it
			// exactly where the target was.
			group.addView(frame, index, lp);
			frame.addView(target, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			// A target with no parent, or whose parent is not a ViewGroup, gets no badge.
			// applyPosition then does nothing, because the badge has no FrameLayout params.
			return;
		}
		frame.addView(this, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		applyPosition();
	}

	public void setBadgePosition(int position) {
		badgePosition = position;
		applyPosition();
	}

	public void setBadgeMargin(int margin) {
		badgeMargin = margin;
		applyPosition();
	}

	private void applyPosition() {
		// This guards calls made before attach, or after an attach that added nothing.
		if (!(getLayoutParams() instanceof FrameLayout.LayoutParams)) {
			return;
		}
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		switch (badgePosition) {
		case POSITION_TOP_LEFT:
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			break;
		case POSITION_BOTTOM_LEFT:
			lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
			break;
		case POSITION_BOTTOM_RIGHT:
			lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			break;
		case POSITION_CENTER:
			lp.gravity = Gravity.CENTER;
			break;
		// Any other value, including POSITION_TOP_RIGHT, puts the badge top right.
		default:
			lp.gravity = Gravity.RIGHT | Gravity.TOP;
			break;
		}
		lp.setMargins(badgeMargin, badgeMargin, badgeMargin, badgeMargin);
		setLayoutParams(lp);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	private int dip(int value) {
		// The cast truncates: 4dp at density 2.625 is 10.5, which gives 10 pixels.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	/** The frame a badge puts around its target, so later badges find it. */
	private static class BadgeFrame extends FrameLayout {
		BadgeFrame(Context context) {
			super(context);
		}
	}
}
