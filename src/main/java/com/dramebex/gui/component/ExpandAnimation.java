package com.dramebex.gui.component;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Animates the layout height of a view from one value to another.
 */
public class ExpandAnimation extends Animation {

	private final View view;
	private final int startHeight;
	private final int endHeight;

	private ExpandAnimation(View view, int startHeight, int endHeight) {
		this.view = view;
		this.startHeight = startHeight;
		this.endHeight = endHeight;
	}

	/**
	 * Expands a collapsed frame (height not above minHeight) to the full height of the text in it,
	 * or collapses an expanded frame back to minHeight.
	 */
	public static void expandOrCollapse(FrameLayout frame, TextView textView, int minHeight, int duration, Animation.AnimationListener listener) {
		int startHeight;
		int endHeight;

		// A frame at or below minHeight counts as collapsed.
		if (frame.getLayoutParams().height <= minHeight) {
			// Measured at the frame's width with unbounded height, which gives the text's full
			// wrapped height.
			textView.measure(View.MeasureSpec.makeMeasureSpec(frame.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			startHeight = minHeight;
			endHeight = textView.getMeasuredHeight();
		} else {
			startHeight = frame.getLayoutParams().height;
			endHeight = minHeight;
		}

		ExpandAnimation animation = new ExpandAnimation(frame, startHeight, endHeight);
		animation.setDuration(duration);
		animation.setAnimationListener(listener);
		frame.startAnimation(animation);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear between the heights: 100 to 300 at 0.5 gives 200. Collapsing uses the same
		// formula with a negative difference.
		view.getLayoutParams().height = startHeight + (int) ((endHeight - startHeight) * interpolatedTime);
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		// Tells the framework that the view's bounds change on every frame.
		return true;
	}
}
