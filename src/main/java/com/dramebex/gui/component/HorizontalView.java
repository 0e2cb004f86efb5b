package com.dramebex.gui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Horizontally scrolling row of the adapter's views, used for the screenshots.
 */
@SuppressWarnings("deprecation")
public class HorizontalView extends Gallery {

	public HorizontalView(Context context) {
		super(context);
	}

	public HorizontalView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizontalView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
