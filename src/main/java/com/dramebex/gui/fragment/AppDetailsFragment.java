/*
 * Shows the details of one app record, looked up by package name: title, developer, rating, price
 * state, promo badge, description, screenshots, and install and share actions. load fetches the
 * Application, writes the id back into the fragment arguments so later onCreateView and onResume
 * calls reload it, and, once initUI has wired the views, calls init, which fills them or hides the
 * content and may start the loader. The description sits in a frame collapsed to minHeight; a tap
 * on the mask toggles expand or collapse through ExpandAnimation. A pre-draw listener resizes the
 * collapsed frame so the page fills the scroll view. The click handler, the animation listener and
 * the pre-draw listener share isMaximized, minHeight and maxMinAnimationInProgress.
 */
package com.dramebex.gui.fragment;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dramebex.Flurry.FlurryAgentWrapper;
import com.dramebex.Flurry.FlurryEvent;
import com.dramebex.ORM.Application;
import com.dramebex.R;
import com.dramebex.gui.FullSizeGalleryActivity;
import com.dramebex.gui.MainActivity;
import com.dramebex.gui.adapter.HorizontalImageAdapter;
import com.dramebex.gui.component.ExpandAnimation;
import com.dramebex.gui.component.HorizontalView;
import com.dramebex.util.AppUtils;
import com.dramebex.util.L;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AppDetailsFragment extends Fragment {
	/**
	 * Argument key holding the package name; load rewrites it with the resolved id, so each reload
	 * asks for the same app.
	 */
	public static final String EXTRA_APP_PACKAGE_NAME = "app_package_name";
	private static final int PADDING = 2;

	private static final int DESCR_TEXT_SIZE = 14;
	/**
	 * Duration handed to ExpandAnimation.expandOrCollapse for the description toggle.
	 */
	private static final int ANIMATION_SPEED = 700;
	private static final int VISIBLE_DESCR_LINE = 4;

	private TextView appTitle;
	private TextView devName;
	private TextView appDescr;
	private TextView appUnlockDescr;
	private TextView appVotes;
	private TextView oldPrice;
	private TextView newPrice;
	private TextView mask;
	private ImageView appIcon;
	private ImageView promoIcon;
	private ImageView promoIconOverlay;
	private RatingBar appRatingBar;
	private HorizontalView screensView;
	private FrameLayout expandableFrameLayout;
	private Button install;
	private ImageView maxMin;
	private ImageView loaderView;
	/**
	 * Ratio of the featured badge's intrinsic width to the plain green badge's; setFields
	 * multiplies app_icon_size by it, e.g. 120 over 100 gives 1.2.
	 */
	private double featuredPromoWidthScale;
	
	private double featuredPromoHeightScale;

	private ScrollView scrollView;

	private Application app;

	/**
	 * Set at the end of initUI; until then load only stores the app and touches no views.
	 */
	private boolean uiInitialized = false;

	/**
	 * True while the description is expanded; the pre-draw listener resizes nothing in that state.
	 */
	private boolean isMaximized = false;

	/**
	 * Set by the mask click and cleared in onAnimationEnd; while set, the pre-draw listener leaves
	 * the mask and frame height alone so it does not fight the running animation.
	 */
	private volatile boolean maxMinAnimationInProgress = false;

	private PreDrawListener onPredrawListener;

	/**
	 * Collapsed height as first computed for the current app; the lower bound when the pre-draw
	 * listener shrinks minHeight.
	 */
	private int desiredMinHeight;

	/**
	 * Current collapsed height of the description frame; it may grow past desiredMinHeight to fill
	 * spare space and is the height passed to ExpandAnimation.
	 */
	private int minHeight;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		View root = inflater.inflate(R.layout.fragment_app_details, container, false);
		// initUI runs before load so uiInitialized is already true and load fills the views at
		// once.
		initUI(root);
		
		Bundle extra = getArguments();
		if (extra != null && extra.containsKey(EXTRA_APP_PACKAGE_NAME)) {
			load(extra.getString(EXTRA_APP_PACKAGE_NAME), false);
		} else {
			// With no argument, reload the app already held; with none held, the id is null and
			// init shows the empty state.
			load(app != null ? app.getPackageName() : null, false);
		}
		
		Drawable featured = AppUtils.getContext().getResources().getDrawable(R.drawable.promo_green_featured);
		Drawable promo = AppUtils.getContext().getResources().getDrawable(R.drawable.promo_green);
		// Multiplying by 1.0 forces double division; integer division would cut 130/100 down to 1.
		featuredPromoWidthScale = 1.0 * featured.getIntrinsicWidth() / promo.getIntrinsicWidth();
		featuredPromoHeightScale = 1.0 * featured.getIntrinsicHeight() / promo.getIntrinsicHeight();
		
		return root;
	}

	@Override
	public void onResume() {
		// The app is looked up again on every resume, so the page shows the record as it stands at
		// that point.
		Bundle extra = getArguments();
		if (extra != null && extra.containsKey(EXTRA_APP_PACKAGE_NAME)) {
			load(extra.getString(EXTRA_APP_PACKAGE_NAME), false);
		} else {
			load(app != null ? app.getPackageName() : null, false);
		}
		super.onResume();
	}

	/**
	 * Looks up the app, records its id in the arguments, and once the UI exists fills it;
	 * showLoader only matters when the app is missing or lacks full data.
	 */
	public void load(String id, boolean showLoader) {
		app = Application.getApplicationById(id);
		
		if (getArguments() != null) {
			// Stores the resolved package name, or the raw id when the lookup found nothing, so a
			// later reload retries that id.
			getArguments().putString(EXTRA_APP_PACKAGE_NAME, app != null ? app.getPackageName() : id);
		}
		
		if (uiInitialized) {
			init(showLoader);

			if (app != null) {
				// init has already hidden the loader for a known app; a record without full data
				// gets the loader shown again over the content and its animation started on the UI
				// thread.
				if (!app.hasFullData() && showLoader) {
					loaderView.setVisibility(View.VISIBLE);
					final AnimationDrawable anim = (AnimationDrawable) loaderView.getDrawable();
					if(getActivity() != null){
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								anim.start();
							}
						});
					}
				}
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		// The listener sits in the window's observer; it goes with the view it measures.
		appDescr.getViewTreeObserver().removeOnPreDrawListener(onPredrawListener);
		super.onDestroyView();
	}

	/**
	 * May return null when the last load found no app.
	 */
	public Application getApp() {
		return app;
	}
	
	/**
	 * Shares only when a non-empty giveaway URL exists: a plain-text chooser with the app name as
	 * subject and the URL as body, then a SHARE event.
	 */
	public void share() {		
		if (app != null && app.getGiveawayUrl() != null && !app.getGiveawayUrl().equals("")) {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	        sharingIntent.setType("text/plain");
	        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, app.getName());
	        sharingIntent.putExtra(Intent.EXTRA_TEXT, app.getGiveawayUrl());
	        startActivity(Intent.createChooser(sharingIntent, AppUtils.getContext().getResources().getString(R.string.share_chooser_title)));
	        FlurryAgentWrapper.sendEvent(FlurryEvent.SHARE);
		}
	}

	private void initUI(View root) {
		appTitle = (TextView) root.findViewById(R.id.act_details_app_title_tv);
		appTitle.setTypeface(AppUtils.fontRobotoLight);

		devName = (TextView) root.findViewById(R.id.act_details_developer_tv);
		devName.setTypeface(AppUtils.fontRobotoRegular);

		appVotes = (TextView) root.findViewById(R.id.act_details_vote_count_tv);
		appVotes.setTypeface(AppUtils.fontRobotoRegular);

		oldPrice = (TextView) root.findViewById(R.id.act_details_old_price_tv);
		oldPrice.setTypeface(AppUtils.fontRobotoCondesedBold);

		appDescr = (TextView) root.findViewById(R.id.act_details_descr_tv);
		appDescr.setTypeface(AppUtils.fontRobotoRegular);

		appUnlockDescr = (TextView) root.findViewById(R.id.act_details_unlock_description);
		appUnlockDescr.setTypeface(AppUtils.fontRobotoRegular);

		newPrice = (TextView) root.findViewById(R.id.act_details_new_price_tv);
		newPrice.setTypeface(AppUtils.fontRobotoCondesedBold);

		mask = (TextView) root.findViewById(R.id.act_details_button_mask_tv);

		appIcon = (ImageView) root.findViewById(R.id.act_details_app_icon_iv);
		promoIcon = (ImageView) root.findViewById(R.id.act_details_promo_icon_iv);
		promoIconOverlay = (ImageView) root.findViewById(R.id.act_details_promo_icon_overlay_iv);

		appRatingBar = (RatingBar) root.findViewById(R.id.act_details_rating_bar_rb);

		screensView = (HorizontalView) root.findViewById(R.id.act_details_screens_hv);

		expandableFrameLayout = (FrameLayout) root.findViewById(R.id.act_details_descr_frame_fl);
		
		install = (Button) root.findViewById(R.id.act_details_install_btn);
		
		maxMin = (ImageView) root.findViewById(R.id.act_details_max_min_btn_iv);
		
		loaderView = (ImageView) root.findViewById(R.id.act_details_loader);
		
		scrollView = (ScrollView) root.findViewById(R.id.act_details_scroll_view);

		screensView.setOnItemClickListener(null);
		// The listener reads the app field at click time, so it follows every later load without
		// being replaced.
		screensView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (app != null) {
					if (getActivity() != null && getActivity() instanceof MainActivity) {
						((MainActivity) getActivity()).actionWithApp(app);
					}
					
					// Copied into an ArrayList because putStringArrayListExtra takes only that
					// type.
					ArrayList<String> screens = new ArrayList<String>();
					screens.addAll(app.getScreens());
					Intent intent = new Intent(getActivity(), FullSizeGalleryActivity.class);
					intent.putStringArrayListExtra("extra_image_list", screens);
					// The tapped index lets the gallery open at that screenshot.
					intent.putExtra("extra_image_position", position);
					intent.putExtra("extra_app_name", app.getName());
					startActivity(intent);
					
					FlurryAgentWrapper.sendEvent(FlurryEvent.VIEW_SCREENSHOTS, app.getFlurryType());
				}
			}
		});

		install.setOnClickListener(installButtonListener);

		// After the expand or collapse finishes, the pre-draw listener may act again and the
		// scroll view is asked to lay out with the frame's new height.
		Animation.AnimationListener animationListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			@Override
			public void onAnimationEnd(Animation animation) {
				maxMinAnimationInProgress = false;				
				scrollView.requestLayout();
			}
		};

		mask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (app != null && getActivity() != null && getActivity() instanceof MainActivity) {
					((MainActivity) getActivity()).actionWithApp(app);
				}
				
				// Raised before the animation starts so pre-draw passes during it skip the
				// resizing logic.
				maxMinAnimationInProgress = true;
				ExpandAnimation.expandOrCollapse(expandableFrameLayout, appDescr, minHeight, ANIMATION_SPEED, animationListener);
				// Toggled after starting the animation; the button icon then shows the action the
				// next tap will take.
				isMaximized = !isMaximized;
				maxMin.setBackgroundResource(isMaximized ? R.drawable.minimize : R.drawable.maximize);
			}
		});

		ViewTreeObserver tree = appDescr.getViewTreeObserver();

		// Registered once per view creation and removed in onDestroyView.
		onPredrawListener = new PreDrawListener();
		tree.addOnPreDrawListener(onPredrawListener);

		uiInitialized  = true;
	}

	/**
	 * With an app, shows the content, stops the loader, fills fields, collapses the description,
	 * sets a new screenshot adapter and scrolls to the top; without one, the content is hidden but
	 * keeps its layout space.
	 */
	private void init(boolean showLoader) {
		if (app != null) {
			scrollView.setVisibility(View.VISIBLE);
			loaderView.setVisibility(View.GONE);
			
			final AnimationDrawable anim = (AnimationDrawable) loaderView.getDrawable();
			if(getActivity() != null){
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						anim.stop();
					}
				});
			}
			setFields();
			initExpandableDescription();

			HorizontalImageAdapter horizontalAdapter = new HorizontalImageAdapter(getActivity(), app.getScreens());
			screensView.setAdapter(horizontalAdapter);

			scrollView.scrollTo(0, 0);
			// Zeroing the remembered heights makes the next pre-draw see a change and refit the
			// frame for the new content.
			onPredrawListener.clearState();
		} else {
			scrollView.setVisibility(View.INVISIBLE);
			
			if (showLoader) {
				loaderView.setVisibility(View.VISIBLE);
				final AnimationDrawable anim = (AnimationDrawable) loaderView.getDrawable();
				if(getActivity() != null){
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							anim.start();
						}
					});
				}
			}
		}
	}

	private void initExpandableDescription() {
		DisplayMetrics displayMetrics = AppUtils.getContext().getResources().getDisplayMetrics();		

		// scaledDensity follows the user's font scale, so the collapsed height tracks text size;
		// at 2.0 this gives 116 px.
		minHeight =  (int) (58 * displayMetrics.scaledDensity);
		desiredMinHeight = minHeight;
		expandableFrameLayout.getLayoutParams().height = minHeight;
		expandableFrameLayout.requestLayout();
		
		// Each newly loaded app starts collapsed, whatever state the previous one was left in.
		isMaximized = false;
		maxMin.setBackgroundResource(R.drawable.maximize);
	}

	private void setFields() {

		appTitle.setText(app.getName());
		devName.setText(String.format("%s %s",AppUtils.getContext().getResources().getString(R.string.act_details_by) , app.getDeveloper()));
		appVotes.setText("(" + app.getStarsRating() + ")");
		oldPrice.setText(app.getOldPrice());
		oldPrice.setLines(1);
		newPrice.setVisibility(View.VISIBLE);
		// Provisional text; each branch below sets the final price texts and colours.
		newPrice.setText(app.isFreeToday() ? R.string.act_main_free_today : R.string.act_main_expired);
		
		// Three states: expired shows grey prices without strike-through; free with an unlock
		// description shows a two-line green special-offer label and hides the new price; plain
		// free strikes through the old price.
		if (!app.isFreeToday()) {
			oldPrice.setPadding(0, 5, 0, 0);
			// AND with the inverted flag clears strike-through, needed because the same TextView
			// may carry it from a previously shown app.
			oldPrice.setPaintFlags(oldPrice.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
			oldPrice.setTextColor(AppUtils.getContext().getResources().getColor(R.color.promo_grey_text_color));
			newPrice.setTextColor(AppUtils.getContext().getResources().getColor(R.color.promo_grey_text_color));
			newPrice.setText(R.string.act_main_expired);
		} else if (app.hasUnlockDescription()) {
			oldPrice.setPadding(0, 4, 0, 0);
			oldPrice.setPaintFlags(oldPrice.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
			oldPrice.setText(R.string.act_main_special_offer);
			oldPrice.setLines(2);
			oldPrice.setTextColor(AppUtils.getContext().getResources().getColor(R.color.promo_green_text_color));
			newPrice.setVisibility(View.GONE);
		} else {
			oldPrice.setPadding(0, 5, 0, 0);
			oldPrice.setPaintFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			oldPrice.setTextColor(AppUtils.getContext().getResources().getColor(R.color.promo_green_price_color));
			newPrice.setTextColor(AppUtils.getContext().getResources().getColor(R.color.promo_green_text_color));
			newPrice.setText(R.string.act_main_free_today);
		}

		appDescr.setText(app.getDescription());
		// An unlock description takes precedence over the forever-free text; expired apps show
		// neither.
		if (app.hasUnlockDescription()) {
			appUnlockDescr.setText(app.getUnlockDescription());
			appUnlockDescr.setVisibility(View.VISIBLE);
		} else if (app.isFreeToday()) {
			appUnlockDescr.setText(R.string.now_forever_free);
			appUnlockDescr.setVisibility(View.VISIBLE);
		} else {
			appUnlockDescr.setVisibility(View.GONE);
		}

		appRatingBar.setRating(app.getStarsRating());
		// Indicator mode shows the rating without letting the user change it.
		appRatingBar.setIsIndicator(true);
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) promoIcon.getLayoutParams();
		int promoSize = AppUtils.getContext().getResources().getDimensionPixelSize(R.dimen.app_icon_size);
		
		// A featured free app gets the larger badge; the right margin drops by half the extra
		// width so the badge stays centred on the same point, e.g. size 96 scaled 1.25 gives 120
		// wide and a margin 12 px smaller.
		if (app.isFreeToday() && app.isFeatured()) {
			params.width = (int) (promoSize * featuredPromoWidthScale);
			params.height = (int) (promoSize * featuredPromoHeightScale);
			params.rightMargin = AppUtils.getContext().getResources().getDimensionPixelSize(R.dimen.padding_20) - (params.width - promoSize) / 2;
		} else {
			params.width = promoSize;
			params.height = promoSize;
			params.rightMargin = AppUtils.getContext().getResources().getDimensionPixelSize(R.dimen.padding_20);
		}
		
		promoIcon.setLayoutParams(params);
		// The overlay gets the same params object so it covers the badge exactly.
		promoIconOverlay.setLayoutParams(params);
		
		// Badge choice: not free gives grey; free and featured gives the featured badge; free with
		// an unlock description gives special offer; other free apps get plain green.
		promoIcon.setImageDrawable(
			AppUtils.getContext().getResources().getDrawable(app.isFreeToday() ? (app.isFeatured() ? R.drawable.promo_green_featured
					: (app.hasUnlockDescription() ? R.drawable.special_offer : R.drawable.promo_green)) : R.drawable.promo_grey));
		
		// The overlay appears only in the special-offer badge case.
		promoIconOverlay.setVisibility(app.isFreeToday() && !app.isFeatured() && app.hasUnlockDescription() ? View.VISIBLE : View.GONE);

		// Picasso throws IllegalArgumentException for a path it rejects; the catch cancels any
		// pending request on the view and shows the default icon.
		try {
			Picasso.with(AppUtils.getContext())
				.load(app.getIcon())
				.error(R.mipmap.ic_app_default)
				.fit()
				.into(appIcon);
		} catch(IllegalArgumentException e) {
			Picasso.with(AppUtils.getContext()).cancelRequest(appIcon);
			appIcon.setImageResource(R.mipmap.ic_app_default);
			L.e(e);
		}
	}
	
	/**
	 * Runs before each draw of the description's window and keeps the collapsed frame sized so the
	 * page fills the scroll view without leaving blank space.
	 */
	private class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
		/**
		 * Heights seen at the last resize; unchanged measurements cause no further resizing.
		 */
		int lastScrollHeight = 0;
		int lastScrollContentHeight = 0;
		
		public void clearState() {
			lastScrollHeight = 0;
			lastScrollContentHeight = 0;
		}
		
		@Override
		public boolean onPreDraw() {
			// When idle and collapsed, a description shorter than minHeight has nothing to reveal,
			// so the mask is hidden and a plain line replaces the toggle icon.
			if (!maxMinAnimationInProgress) {
				if (!isMaximized) {
					if (appDescr.getMeasuredHeight() < minHeight) {
						mask.setVisibility(View.INVISIBLE);
						maxMin.setBackgroundResource(R.drawable.max_min_line);
					} else {
						mask.setVisibility(View.VISIBLE);
						maxMin.setBackgroundResource(isMaximized ? R.drawable.minimize : R.drawable.maximize);
					}
				}
			}
			
			if (!maxMinAnimationInProgress && !isMaximized) {
				int scrollContentHeight = scrollView.getChildAt(0).getMeasuredHeight();
				int scrollHeight = scrollView.getMeasuredHeight();
				
				// Grow or shrink the collapsed description so the content fills the scroll view
				if (lastScrollHeight != scrollHeight || lastScrollContentHeight != scrollContentHeight) {
					// A 5 px tolerance keeps small differences from causing resizes; with a 1000
					// px view and 900 px content, minHeight grows by 95, leaving the content about
					// 5 px short.
					if (scrollContentHeight < (scrollHeight - 5)) {
						minHeight = minHeight + (scrollHeight - scrollContentHeight - 5);
						expandableFrameLayout.getLayoutParams().height = minHeight;
						
						lastScrollHeight = scrollHeight;
						lastScrollContentHeight = scrollContentHeight;
						
						expandableFrameLayout.requestLayout();
					} else if (scrollContentHeight > (scrollHeight + 5)) {
						if (minHeight > desiredMinHeight) {
							// With 1100 px content in a 1000 px view, minHeight drops by 105,
							// clamped at desiredMinHeight; at that floor nothing changes and the
							// last heights stay as they were.
							minHeight = minHeight - (scrollContentHeight - scrollHeight + 5);
							if (minHeight < desiredMinHeight)
								minHeight = desiredMinHeight;
							expandableFrameLayout.getLayoutParams().height = minHeight;
							
							lastScrollHeight = scrollHeight;
							lastScrollContentHeight = scrollContentHeight;
							
							expandableFrameLayout.requestLayout();
						}
					}
				}
			}

			// Returning true lets this draw go ahead; a changed height applies on the next layout
			// pass.
			return true;
		}
	}
	
	/**
	 * Notifies MainActivity, opens the app's store URL as a browsable view intent, and logs the
	 * install click with the app's Flurry type.
	 */
	private View.OnClickListener installButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (app != null) {
				if (getActivity() != null && getActivity() instanceof MainActivity) {
					((MainActivity) getActivity()).actionWithApp(app);
				}
		
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getStoreUrl()));
				browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
				startActivity(browserIntent);
				
				FlurryAgentWrapper.sendEvent(FlurryEvent.INSTALL_APP_CLICK, app.getFlurryType());
			}
		}
	};

}
