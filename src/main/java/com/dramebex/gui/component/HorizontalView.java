package com.dramebex.gui.component;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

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

	/**
	 * Every adapter is wrapped, so getAdapter returns the wrapper, not the adapter passed in.
	 */
	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		// Null passes through, so the adapter can be cleared.
		super.setAdapter(adapter == null ? null : new Items(adapter));
	}

	/**
	 * The adapter's items as Gallery takes them: an item may come with plain ViewGroup.LayoutParams
	 * (Gallery casts them to its own), and "invalidated" (an item got its final size, as
	 * HorizontalImageAdapter reports) lays the row out again instead of emptying it.
	 */
	private final class Items extends BaseAdapter {
		private final SpinnerAdapter adapter;

		Items(SpinnerAdapter adapter) {
			this.adapter = adapter;
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					// Forwarded so that Gallery reads the items again.
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					requestLayout();
				}
			});
		}

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = adapter.getView(position, convertView, parent);
			ViewGroup.LayoutParams params = view.getLayoutParams();
			// Gallery.LayoutParams are kept as they are. Other types are copied as width and
			// height only, so their margins are lost.
			if (params != null && !(params instanceof Gallery.LayoutParams)) {
				view.setLayoutParams(new Gallery.LayoutParams(params.width, params.height));
			}
			return view;
		}
	}
}
