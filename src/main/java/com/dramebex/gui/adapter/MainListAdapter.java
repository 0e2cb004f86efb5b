/*
 * Adapts a list of Application deals into list rows, with an optional trailing loading row, for an
 * Android ListView. The row list lives in its own field rather than in the ArrayAdapter's array,
 * so getCount, getItemViewType and getView all read that field directly. getItemViewType sorts
 * each position into featured, normal or loader. getView then fills a recycled or newly inflated
 * row through a ViewHolder, styling it by type, by whether the row's package matches the selected
 * id, and by whether the deal is free today. Callers set data, loading state and selection, then
 * notify the list so rows are rebuilt.
 */
package com.dramebex.gui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dramebex.ORM.Application;
import com.dramebex.R;
import com.dramebex.http.response.model.AppDetails;
import com.dramebex.util.AppUtils;
import com.dramebex.util.L;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The superclass is given an empty list, so its own storage stays unused and every count and
 * lookup goes through dealsList.
 */
public class MainListAdapter extends ArrayAdapter<AppDetails> {

	private final LayoutInflater inflater;
	/**
	 * Rows come from this list; setData swaps the reference, and it is never null because null
	 * input is replaced by an empty list.
	 */
	private List<Application> dealsList = new ArrayList<Application>(0);
	/**
	 * While true, getCount reports one extra position past the data, which becomes the loader row.
	 */
	private boolean isLoading = false;
	/**
	 * Package name of the selected app; a row is drawn as selected when its package name equals
	 * this value.
	 */
	private String appId = null;
	
	private boolean landscapeMode = false;
	
	private final static int TYPE_FEATURED = 0;
	private final static int TYPE_NORMAL = 1;
	private final static int TYPE_LOADER = 2;	
	
    private final static int COUNT_TYPE = 3;
    /**
     * Featured-to-normal promo size ratios, read once from the two drawables' intrinsic sizes and
     * used to enlarge the promo image on featured rows.
     */
    private double featuredPromoWidthScale;
    private double featuredPromoHeightScale;
       
    public MainListAdapter(final Context context, boolean landscapeMode) {
        super(context, 0, new ArrayList<AppDetails>(0));
        inflater = LayoutInflater.from(context);
        this.landscapeMode = landscapeMode;
        
        Drawable featuredDrawable = context.getResources().getDrawable(R.drawable.promo_green_featured);
        Drawable normalDrawable = context.getResources().getDrawable(R.drawable.promo_green);
        // For example, if the featured drawable is 120 px wide and the normal one 80 px, the width
        // scale is 1.5.
        featuredPromoWidthScale = (double)featuredDrawable.getIntrinsicWidth() / (double)normalDrawable.getIntrinsicWidth();
        featuredPromoHeightScale = (double)featuredDrawable.getIntrinsicHeight() / (double)normalDrawable.getIntrinsicHeight();
    }

    public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}
    
    public boolean isLoading() {
		return isLoading;
	}
    
    public boolean isLandscapeMode() {
		return landscapeMode;
	}
    
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;
        // ListView recycles views by view type, so a non-null convertView for a content row
        // already carries the ViewHolder set below.
        int type = getItemViewType(pos);
        
        if (type == TYPE_LOADER) {
        	view = getLoader(view, parent);
        } else {
	        if (view == null) {
	            viewHolder = new ViewHolder();
	            view = getContentView(parent, viewHolder, R.layout.lv_item);
	            view.setTag(viewHolder);
	        }
	        else {
	            viewHolder = (ViewHolder) view.getTag();
	        }
	
	        final Application app = dealsList.get(pos);
	        
	        final Resources res = getContext().getResources();
	        // A null package name never counts as selected, even when appId is also null.
	        boolean selected = (app.getPackageName() != null && app.getPackageName().equals(appId));
			int titleTextColorId; 
			// Recycled rows keep their previous background, colors and visibility, so each of them
			// is set on every pass, not only when it differs from the default.
			if (selected) {
				viewHolder.rootLay.setBackgroundResource(R.drawable.sel_card_active);
				titleTextColorId = R.color.white;
			} else {
				viewHolder.rootLay.setBackgroundResource(R.drawable.sel_card);
				titleTextColorId = R.color.app_list_title_text_color;
			}
			viewHolder.title.setTextColor(res.getColor(titleTextColorId));
			viewHolder.ratingText.setTextColor(res.getColor(selected?R.color.white:R.color.app_developer_text_color));
			viewHolder.ratingBarRed.setVisibility(selected?View.INVISIBLE:View.VISIBLE);
			viewHolder.ratingBarWhite.setVisibility(selected?View.VISIBLE:View.INVISIBLE);
			
			//app promo
			Drawable promoDrawable;
			// Selected rows always get the inverse promo; otherwise free-today rows get the
			// featured, special-offer or normal green image by type, and expired rows get the grey
			// one.
			if (selected) {
				promoDrawable = res.getDrawable(R.drawable.promo_green_inverse);
			}
			//promo enabled
			else if (app.isFreeToday()) {
				if (type == TYPE_FEATURED)
					promoDrawable = res.getDrawable(R.drawable.promo_green_featured);
				else
					promoDrawable = res.getDrawable(app.hasUnlockDescription()?R.drawable.special_offer : R.drawable.promo_green);
			} else {
				promoDrawable = res.getDrawable(R.drawable.promo_grey);
			}
			viewHolder.appPromo.setImageDrawable(promoDrawable);
			// The overlay is shown only on unselected, free-today, non-featured rows that have an
			// unlock description, the same case that uses the special-offer promo.
			viewHolder.appPromoOverlay.setVisibility((!selected && app.isFreeToday() && type != TYPE_FEATURED && app.hasUnlockDescription())?View.VISIBLE:View.GONE);
			
			RelativeLayout.LayoutParams promoLayoutParams = (RelativeLayout.LayoutParams)viewHolder.appPromo.getLayoutParams();
			int size = res.getDimensionPixelSize(R.dimen.app_icon_size);
			int margin = res.getDimensionPixelSize(R.dimen.padding_promo_right);
			//bigger featured promo image
			if (!selected && type == TYPE_FEATURED) {
				// With size 48 px and scale 1.5, width becomes 72 and rightMargin shrinks by (72 -
				// 48) / 2 = 12, so the larger image stays centered where the normal one sits.
				promoLayoutParams.width = (int)(size * featuredPromoWidthScale);
				promoLayoutParams.height = (int)(size * featuredPromoHeightScale);
				promoLayoutParams.rightMargin = margin - (promoLayoutParams.width - size)/2;			
			} else {
				promoLayoutParams.width = size;
				promoLayoutParams.height = size;
				promoLayoutParams.rightMargin = margin;
			}
			viewHolder.appPromo.setLayoutParams(promoLayoutParams);
			//promo overlay uses the same layout params
			viewHolder.appPromoOverlay.setLayoutParams(promoLayoutParams);
			
			viewHolder.title.setText(app.getName());

			// Defaults are reset here before the branches below, because a recycled row may carry
			// two lines, a hidden new price or special-offer text from its last use.
			viewHolder.oldPrice.setText(app.getOldPrice());
			viewHolder.oldPrice.setLines(1);
			viewHolder.newPrice.setVisibility(View.VISIBLE);
			viewHolder.newPrice.setText(app.isFreeToday()?R.string.act_main_free_today:R.string.act_main_expired);
			// Selected rows use their own price colors; the unselected colors are applied inside
			// the availability branches below.
			if (selected) {
				viewHolder.oldPrice.setPadding(0, 5, 0, 0);
				if (app.isFreeToday()) {
					viewHolder.oldPrice.setTextColor(res.getColor(R.color.promo_selected_price_color));
					viewHolder.newPrice.setTextColor(res.getColor(R.color.promo_selected_text_color));
				} else {
					viewHolder.oldPrice.setTextColor(res.getColor(R.color.promo_selected_expired_price_color));
					viewHolder.newPrice.setTextColor(res.getColor(R.color.promo_selected_expired_text_color));					
				}
			}
			// Each branch sets the strike-through flag explicitly, since the flag stays on a
			// reused TextView until it is cleared.
			if (!app.isFreeToday()) {
				//for already sold out items dont use strike-through price display
				viewHolder.oldPrice.setPaintFlags(viewHolder.oldPrice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				//lightgray line price and text for already sold out items
				if (!selected) {
					viewHolder.oldPrice.setPadding(0, 5, 0, 0);
					viewHolder.oldPrice.setTextColor(res.getColor(R.color.promo_grey_text_color));
					viewHolder.newPrice.setTextColor(res.getColor(R.color.promo_grey_text_color));
				}
				viewHolder.newPrice.setText(R.string.act_main_expired);			
			} else {
				if (app.hasUnlockDescription()) {
					viewHolder.oldPrice.setPaintFlags(viewHolder.oldPrice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
					// With an unlock description the old price is replaced by the special-offer
					// text over two lines, and the new price is hidden.
					viewHolder.oldPrice.setText(R.string.act_main_special_offer);
					viewHolder.oldPrice.setLines(2);	
					if (!selected) {
						viewHolder.oldPrice.setPadding(0, 4, 0, 0);
						viewHolder.oldPrice.setTextColor(res.getColor(R.color.promo_green_text_color));
					}
					viewHolder.newPrice.setVisibility(View.GONE);										
				} else {
					viewHolder.oldPrice.setPaintFlags(viewHolder.oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					//green line price and text for free today items
					if (!selected) {
						viewHolder.oldPrice.setPadding(0, 5, 0, 0);
						viewHolder.oldPrice.setTextColor(res.getColor(R.color.promo_green_price_color));	
						viewHolder.newPrice.setTextColor(res.getColor(R.color.promo_green_text_color));	
					}
					viewHolder.newPrice.setText(R.string.act_main_free_today);						
				}				
			}
			
			// The description view is only filled in portrait and when the inflated layout
			// contains it; findViewById returns null otherwise.
			if (!landscapeMode && viewHolder.unlockDescr != null) {
				//show unlock description if exists
				if (app.isFreeToday() && app.hasUnlockDescription()) {
					viewHolder.unlockDescr.setText(app.getUnlockDescription());
					viewHolder.unlockDescr.setVisibility(View.VISIBLE);
					viewHolder.unlockDescr.setTextColor((type == TYPE_FEATURED)?
										res.getColor(R.color.app_list_featured_unlock_desc_text_color):
										res.getColor(R.color.app_list_unlock_desc_text_color));
					// The bottom padding is dropped when the description is shown and restored in
					// every other case.
					viewHolder.rootLay.setPadding(0, 0, 0, 0);
				} else {
					viewHolder.unlockDescr.setVisibility(View.GONE);
					viewHolder.rootLay.setPadding(0, 0, 0, res.getDimensionPixelSize(R.dimen.padding_bottom));
				}
			} else {	
				//landscape mode or layout without description view
				if (viewHolder.unlockDescr != null)
					viewHolder.unlockDescr.setVisibility(View.GONE);
				viewHolder.rootLay.setPadding(0, 0, 0, res.getDimensionPixelSize(R.dimen.padding_bottom));
			}
			
			// Both rating bars get the same value; only one is visible, chosen above by selection.
			viewHolder.ratingText.setText("("+app.getStarsRating()+")");
			viewHolder.ratingBarRed.setRating(app.getStarsRating());
			viewHolder.ratingBarRed.setIsIndicator(true);
			viewHolder.ratingBarWhite.setRating(app.getStarsRating());
			viewHolder.ratingBarWhite.setIsIndicator(true);
			// If the icon request is rejected with IllegalArgumentException, any pending request
			// bound to this view is cancelled so a previous load cannot replace the default icon
			// set here.
			try {
				Picasso.with(AppUtils.getContext())
					 .load(app.getIcon())
					 .error(R.mipmap.ic_app_default)
					 .fit()
					 .into(viewHolder.appIcon);
			} catch (IllegalArgumentException e) {
				Picasso.with(AppUtils.getContext()).cancelRequest(viewHolder.appIcon);
				viewHolder.appIcon.setImageResource(R.mipmap.ic_app_default);		
				L.e(e);			
			}
			// Stored so getAppId can map a clicked row back to its package.
			viewHolder.appId = app.getPackageName();
        }
        return view;
    }

	/**
	 * Reuses the given view only when its tag is a LoaderHolder; otherwise it inflates a fresh
	 * loader row.
	 */
	private View getLoader(View view, ViewGroup parent) {
		LoaderHolder holder;
        if (view != null && view.getTag() != null && view.getTag() instanceof LoaderHolder) {
            holder = (LoaderHolder) view.getTag();
        }
        else {
            holder = new LoaderHolder();
            view = inflater.inflate(R.layout.loader_item, parent, false);
            view.setTag(holder);
        }
		return view;
	}

	/**
	 * Get the type of View that will be created by getView(int, View, ViewGroup)
	 * for the specified item.
	 * @param position The position of the item within the adapter's data set whose view type we
	 * want.
	 * @return An integer representing the type of View. Two views should share the same type if one
	 * can be converted to the other in getView(). Note: Integers must be in the range 0 to
	 * getViewTypeCount() - 1. IGNORE_ITEM_VIEW_TYPE can also be returned.
	 */	
	@Override
	public int getItemViewType(int position) {
		// Any position at or past the data size is the loader; for example, with 10 apps and
		// loading on, position 10 is TYPE_LOADER.
		int type;
		if (dealsList.size() > position ) {
			Application app = dealsList.get(position);
			// An app counts as featured only while it is also free today; a featured but expired
			// app is drawn as a normal row.
			type = (app.isFreeToday() && app.isFeatured()) ? TYPE_FEATURED : TYPE_NORMAL;
		} else {
			type = TYPE_LOADER;
		}
        return type;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// The loader row is not selectable or clickable; every data row is.
		int type = getItemViewType(position);
		return type != TYPE_LOADER;
	}
	
    @Override
	public int getViewTypeCount() {
		// Must match the three type constants, whose values 0 to 2 are the range ListView expects.
		return COUNT_TYPE;
	}

	private View getContentView(ViewGroup parent, ViewHolder viewHolder, final int layoutId) {
         
            // Looks up every child once and applies fonts here, so getView only changes content
            // and styling on reuse.
            View view = inflater.inflate(layoutId, parent, false);

            viewHolder.rootLay = (RelativeLayout) view.findViewById(R.id.lv_item_main_root_rl);
            viewHolder.title = (TextView) view.findViewById(R.id.lv_item_main_app_title_tv);
            viewHolder.title.setTypeface(AppUtils.fontRobotoLight);
            viewHolder.unlockDescr = (TextView) view.findViewById(R.id.lv_item_main_unlock_descr);
            if (viewHolder.unlockDescr != null) {
            	viewHolder.unlockDescr.setTypeface(AppUtils.fontRobotoRegular);
            }
            viewHolder.oldPrice = (TextView) view.findViewById(R.id.lv_item_main_old_price_tv);
            viewHolder.oldPrice.setTypeface(AppUtils.fontRobotoCondesedBold);
            viewHolder.newPrice = (TextView) view.findViewById(R.id.lv_item_main_new_price_tv);
            viewHolder.newPrice.setTypeface(AppUtils.fontRobotoCondesedBold);
            viewHolder.ratingText = (TextView) view.findViewById(R.id.lv_item_main_rating_text_tv);
            viewHolder.ratingText.setTypeface(AppUtils.fontRobotoRegular);
            viewHolder.ratingBarRed = (RatingBar) view.findViewById(R.id.act_details_rating_bar_red_rb);
            viewHolder.ratingBarWhite = (RatingBar) view.findViewById(R.id.act_details_rating_bar_white_rb);
            
            viewHolder.appIcon = (ImageView) view.findViewById(R.id.lv_item_main_app_icon_iv);
            viewHolder.appPromo = (ImageView) view.findViewById(R.id.lv_item_main_promo_logo_iv);
        	viewHolder.appPromoOverlay = (ImageView) view.findViewById(R.id.lv_item_main_promo_logo_overlay_iv);            

        	return view;
    }
	
    /**
     * Expects a content row view whose tag was set by getView, and returns the package name bound
     * to it.
     */
    public String getAppId(View view) {
    	ViewHolder vh = (ViewHolder)view.getTag();
    	return vh.appId;
    }

	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	/**
	 * Keeps the given list itself, so later changes to it show up in the rows; no notification is
	 * sent, so callers must call notifyDataSetChanged afterwards.
	 */
	public void setData(List<Application> appDetails) {
        if (appDetails != null) {
            dealsList = appDetails;
        }
        else {
            dealsList = new ArrayList<Application>(0);
        }
    }

	public List<Application> getData() {
        return dealsList;
    }

    @Override
    public int getCount() {
        // For example, 10 apps give a count of 11 while loading and 10 otherwise.
        int size = dealsList.size();
        //append 1 position for loader
        size = isLoading?size + 1:size;
        return size;
    }

    /**
     * Holds a content row's child views so getView avoids repeated findViewById calls on recycled
     * rows.
     */
    private static class ViewHolder {
        RelativeLayout rootLay;
		TextView title;
        TextView unlockDescr;
        TextView oldPrice;
        TextView newPrice;
        TextView ratingText;
        ImageView appIcon;
        RatingBar ratingBarRed;
        RatingBar ratingBarWhite;
        ImageView appPromo;
        ImageView appPromoOverlay;
        String appId;
    }

	/**
	 * Carries no state; its type alone marks a view as a loader row for getLoader.
	 */
	private static class LoaderHolder {
	}

	/**
	 * Only delegates to ArrayAdapter, which tells the ListView to call getCount and getView again.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
}
