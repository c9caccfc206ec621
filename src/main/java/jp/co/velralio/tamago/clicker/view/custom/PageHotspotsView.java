package jp.co.velralio.tamago.clicker.view.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.location.LocationRetriever;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.debug.DebugKey;
import jp.co.velralio.tamago.clicker.debug.DebugTrace;
import jp.co.velralio.tamago.clicker.model.Hotspot;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.view.anim.HotspotAnimation;

/**
 * View class for displaying hotspot areas for a page.
 */
public final class PageHotspotsView extends ViewGroup implements
		View.OnClickListener, Animation.AnimationListener {

	/**
	 * Optional; a null listener means didFinishUpdatingView calls are skipped.
	 */
	private PageHotspotsViewListener mPageHotspotsViewListener;

	public interface PageHotspotsViewListener {
		void didFinishUpdatingView();
	}

	static final String TAG = "PageHotspotsView";

	Page page;

	BmpImageView imageView = null;
	List<HotspotView> hotspotsList = new ArrayList<HotspotView>();
	HotspotLinksView hotspotLinks = null;

	Bitmap animBmp = null;
	ImageView animImage = null;

	HotspotView hotspotView = null;
	ImageButton showHideButton = null;

	AdapterView.OnItemClickListener listener;
	HotspotLinksView.OnActionClickListener actionClickListener;

	int width = 0;
	int height = 0;

	/**
	 * Set to 1 by reset and incremented by each onLayout, so the entry animation starts only on
	 * the first layout after a reset (value 2). Later layouts reach 3, 4 and so on and never
	 * replay it.
	 */
	int animFlag;

	/**
	 * -1 means no hotspot is selected yet; otherwise it holds the tag number of a HotspotView
	 * child.
	 */
	int selectedHotspot = -1;

	/**
	 * False from animation start until animation end; clicks and show/hide toggles are ignored
	 * while false.
	 */
	boolean isDone = false;

	int recogPointSize;
	int preferredYMargin;

	public PageHotspotsView(Context context) {
		super(context);
		init();
		reset();
	}

	public PageHotspotsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
		reset();
	}

	public PageHotspotsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		reset();
	}

	/**
	 * Turns a hotspot area into bitmap pixels for cropping. Left and top are raised to at least 1,
	 * and right and bottom are capped at the bitmap size. Example: area (0,10)-(100,50) with width
	 * ratio 2 and bitmap width 150 gives left 2 and right 150. Does nothing when there is no
	 * bitmap.
	 */
	private void prepareRect(Rect area, boolean isWithMargin) {
		Bitmap bmp = imageView.getBitmap();
		if (bmp == null) {
			return;
		}
		if (area.left <= 0) {
			area.left = 1;
		}
		if (area.top <= 0) {
			area.top = 1;
		}
		// Compound assignment narrows the scaled value back to int, so fractions are truncated.
		area.left *= imageView.getImgWidthRatio(isWithMargin);
		area.right *= imageView.getImgWidthRatio(isWithMargin);
		area.top *= imageView.getImgHeightRatio(isWithMargin);
		area.bottom *= imageView.getImgHeightRatio(isWithMargin);
		// Keeps the crop inside the bitmap so createBitmap does not get a region past its edge.
		if (bmp.getWidth() < area.right) {
			area.right = bmp.getWidth();
		}
		if (bmp.getHeight() < area.bottom) {
			area.bottom = bmp.getHeight();
		}
	}

	/**
	 * Changes the currently selected hotspot.
	 * 
	 * @param number
	 *            the hotspot number
	 */
	public final void changeSelectedHotspot(Integer number) {
		changeSelectedHotspot(number, false);
	}

	/**
	 * Changes the currently selected hotspot.
	 * 
	 * @param number
	 *            the hotspot number
	 * @param scrollContent
	 *            true to enable animation
	 */
	public final void changeSelectedHotspot(Integer number, boolean scrollContent) {
		// Restores the normal background and animated image of the previous selection before
		// marking the new one.
		if (selectedHotspot != -1) {
			HotspotView view = (HotspotView) findViewWithTag(selectedHotspot);
			view.setBackgroundResource(ResourceUtils.getResourceId(getContext(),
					"zclicker_selector_hotspot_states", ResourceType.DRAWABLE));
			view.setGifVisibility(true);
		}
		// The number must be the tag of an existing HotspotView, and hotspotLinks must already
		// exist. A null Integer throws NullPointerException when it is unboxed here.
		selectedHotspot = number;
		HotspotView view = (HotspotView) findViewWithTag(selectedHotspot);
		view.setBackgroundResource(ResourceUtils.getResourceId(getContext(),
				"zclicker_selector_hotspot_selected_states", ResourceType.DRAWABLE));
		view.setGifVisibility(false);

		hotspotLinks.setHotspot(page.getHotspot(selectedHotspot));
		if (scrollContent) {
			hotspotLinks.animateHotspotLinks();
		}
	}

	/**
	 * Clears references to bitmap from memory.
	 */
	public final void clearBitmap() {
		if (imageView != null) {
			imageView.clearBitmap();
		}
		if (animBmp != null) {
			animBmp.recycle();
			animBmp = null;
		}
	}

	/**
	 * Creates and returns an error message in this class, for handling of
	 * no-link messages and location setup error messages in hotspots.
	 * 
	 * @return Pair of the error message and an optional label resource name
	 */
	public final Pair<String, String> getPageErrorMessage() {
		Context context = getContext();
		if (context == null || page == null) {
			return null;
		}

		// With hotspots shown, a message is returned only when the page has a GPS acquisition
		// error dialog and GPS is on.
		if (!hotspotsList.isEmpty()) {
			if (!page.hasGpsAcquisitionErrorDialog() || !LocationRetriever.isGpsEnabled(context)) {
				return null;
			}
		}

		String msg = null;
		String labelMsg = null;
		String stringName = "zclicker_ids_err_msg_page_hotspots_no_links_generic";

		// A label resource name is returned only for the page-has-location case; every other case
		// returns null for it.
		if (page.hasDisplayableLink()) {
			if (page.hasLocation()) {
				stringName = "zclicker_ids_err_msg_hasgps_no_matched_links";
				labelMsg = "zclicker_ids_lbl_renew";
			} else {
				if (LocationRetriever.isGpsEnabled(context)) {
					if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
						// this message takes the app name as argument
						stringName = "zclicker_ids_err_msg_nogps_with_nearinfo_links_android_marshmallow";
						msg = ResourceUtils.getShortAppName(context);
					} else {
						stringName = "zclicker_ids_err_msg_nogps_with_nearinfo_links_android";
					}
				} else {
					// case: links present but GPS is turned off
					stringName = "zclicker_ids_err_msg_page_hotspots_no_links_generic";
				}
			}
		}

		String finalMessage = null;

		// Resources are looked up by name, so a renamed string resource changes the ID this
		// returns.
		int stringId = ResourceUtils.getResourceId(context, stringName, ResourceType.STRING);

		if (msg != null) {
			finalMessage = context.getString(stringId, msg);
		} else {
			finalMessage = context.getString(stringId);
		}

		return Pair.create(finalMessage, labelMsg);
	}

	/**
	 * Returns the hotspot number of the currently selected hotspot.
	 * 
	 * @return the hotspot number
	 */
	public final int getSelectedHotspot() {
		return selectedHotspot;
	}

	/**
	 * Initializes the dimensions used by this view.
	 */
	public final void init() {
		// Name-based resource lookup is skipped in the layout editor, so both dimensions stay 0
		// there.
		if (!isInEditMode()) {

			Resources resources = getContext().getResources();

			recogPointSize = resources.getDimensionPixelSize(ResourceUtils.getResourceId(
					getContext(), "zclicker_page_display_recogpoint_size", ResourceType.DIMENSION));
			preferredYMargin = resources.getDimensionPixelSize(ResourceUtils.getResourceId(
					getContext(), "zclicker_page_display_preferred_size_margin",
					ResourceType.DIMENSION));
		}
	}

	/**
	 * Provides the status of this view's links view.
	 * 
	 * @return true if there is no links view or its link status is empty
	 */
	public final boolean linkStatusEmpty() {

		if (hotspotLinks == null) {
			return true;
		}

		return hotspotLinks.linkStatusEmpty();
	}

	/**
	 * AnimationListener implementation, removing the temporary animation image
	 * upon completion of the animation.
	 */
	@Override
	public final void onAnimationEnd(Animation animation) {
		hotspotView.setVisibility(View.VISIBLE);
		removeView(animImage);
		animImage.destroyDrawingCache();

		hotspotLinks.setVisibility(View.VISIBLE);
		hotspotLinks.animateHotspotLinks();

		isDone = true;
	}

	/** AnimationListener implementation, for completeness. */
	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	/** AnimationListener implementation, hiding the primary hotspot view. */
	@Override
	public final void onAnimationStart(Animation animation) {
		hotspotView.setVisibility(View.INVISIBLE);
		isDone = false;
	}

	/** OnClickListener implementation for the hotspot views. */
	@Override
	public final void onClick(View view) {
		if (!(view instanceof HotspotView) || !isDone) {
			return;
		}

		DebugTrace.logEventWithLabel(getContext(), DebugKey.SELECT_HOTSPOT, "Select Hotspot");

		BookmarkClicker.onLoadUrlCancelled();

		hotspotLinks.cancelAnimation();
		changeSelectedHotspot((Integer) view.getTag(), true);
		showHideLinks(showHideButton, true);

		DebugTrace.logEvent(getContext(), DebugKey.SELECT_HOTSPOT);
	}

	/** ViewGroup implementation for layout, delegating to reLayoutViews. */
	@Override
	protected final void onLayout(boolean changed, int l, int t, int r, int b) {
		// Stores the size for onMeasure and reLayoutViews, then advances the animation counter.
		width = r - l;
		height = b - t;
		animFlag++;
		reLayoutViews();
	}

	/** ViewGroup implementation for measuring, giving every child this view's size. */
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Before the first layout, width and height are 0, so children are measured at zero size.
		int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			final View v = getChildAt(i);
			v.measure(widthSpec, heightSpec);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Forces the re-layout of the elements in this view, and starts the
	 * animation for displaying this view.
	 */
	public final void reLayoutViews() {
		if (isInEditMode()) {
			return;
		}

		if (imageView != null) {
			imageView.layout(0, 0, width, height);
		}

		for (int i = 0; i < hotspotsList.size(); i++) {
			HotspotView view = hotspotsList.get(i);
			Integer number = (Integer) view.getTag();
			Hotspot hotspot = page.getHotspot(number);
			// Hotspot views are placed from the image view's layout mapping, so the image view
			// must be laid out first.
			Rect bounds = imageView.getLayoutMargin(hotspot.getArea());
			view.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
		}

		if (hotspotLinks != null) {
			Point imageOrigin = imageView.getPosition(0, 0);
			// Links are positioned relative to the image origin, plus a margin.
			hotspotLinks.setPreferredY(imageOrigin.y + preferredYMargin);
			hotspotLinks.layout(0, 0, width, height);
		}

		// Only on the first layout after reset; the reset call itself sets the counter to 1, so it
		// never starts the animation.
		if (animImage != null && animFlag == 2) {
			Hotspot hotspot = page.getPrimaryHotspot();

			Rect area = new Rect(hotspot.getArea());
			prepareRect(area, false);
			new StringBuilder("Rect: false ").append(area.toShortString());

			area = imageView.getLayoutMargin(hotspot.getArea());
			animImage.layout(area.left, area.top, area.right, area.bottom);

			final HotspotAnimation animation = new HotspotAnimation(area, imageView.getMidPoint());
			animation.setAnimationListener(this);

			/**
			 * Starts the animation after a short delay.
			 */
			final ImageView image = animImage;
			Handler handler = new Handler();
			// The animation starts 150 ms later on the calling thread's Looper. The listener is
			// told only after the animation has started.
			handler.postDelayed(new Runnable() {
				public void run() {
					// A later reset has dropped this image, so its page is no longer shown.
					if (image != animImage) {
						return;
					}
					image.startAnimation(animation);
					image.setVisibility(View.VISIBLE);
					if (mPageHotspotsViewListener != null) {
						mPageHotspotsViewListener.didFinishUpdatingView();
					}
				}
			}, 150);
		}
	}

	/**
	 * Resets the views in this view from the current page, and delegates the layout to reLayoutViews.
	 */
	public final void reset() {
		// Old children are removed before rebuilding, so a repeated reset does not stack image or
		// hotspot views.
		if (imageView != null) {
			removeView(imageView);
		}

		for (HotspotView view : hotspotsList) {
			removeView(view);
		}
		if (hotspotLinks != null) {
			removeView(hotspotLinks);
			hotspotLinks = null;
		}
		if (animImage != null) {
			// Stops the previous page's entry animation without telling this listener, so its end
			// does not act on the next page's views and the removed image is not drawn any more.
			if (animImage.getAnimation() != null) {
				animImage.getAnimation().setAnimationListener(null);
			}
			animImage.clearAnimation();
			removeView(animImage);
			animImage = null;
		}

		hotspotsList.clear();
		selectedHotspot = -1;
		hotspotView = null;

		if (page != null) {
			imageView = new BmpImageView(getContext());
			int width = 0;
			try {
				// A width that is not a number falls back to 0.
				width = Integer.parseInt(page.getWidth());
			} catch (NumberFormatException ex) {
			}
			imageView.setBitmap(page.getThumbnail(), width);
			imageView.setMargin(true);
			imageView.setScaleType(BmpImageView.ScaleType.FIT_XY);
			addView(imageView);

			// Called before reading hotspots.
			page.inspectPage(true);
			for (Hotspot hotspot : page.getHotspots()) {
                // Hotspots with no available links get no view, so they can never be selected.
                if (!hotspot.isWithAvailableLinks()) {
                    continue;
                }

				HotspotView newView = new HotspotView(getContext());
				newView.setTag(hotspot.getNum());
				newView.setBackgroundResource(ResourceUtils.getResourceId(getContext(),
						"zclicker_selector_hotspot_states", ResourceType.DRAWABLE));
				newView.setOnClickListener(this);
				addView(newView);
				hotspotsList.add(newView);
			}

			/*
			 * Notifying the listener directly in case of no valid hotspots.
			 */
			if (hotspotsList.isEmpty()) {
				if (mPageHotspotsViewListener != null) {
					mPageHotspotsViewListener.didFinishUpdatingView();
				}
			} else {
				// Created before the primary selection below, because changeSelectedHotspot writes
				// to the links view.
				hotspotLinks = new HotspotLinksView(getContext());
				hotspotLinks.setOnItemClickListener(listener);
				hotspotLinks.setOnActionClickListener(actionClickListener);
				hotspotLinks.setVisibility(View.INVISIBLE);
				addView(hotspotLinks);
				Hotspot hotspot = page.getPrimaryHotspot();

				/*
				 * Change the view that belongs to the new selected hotspot
				 */
				for (HotspotView view : hotspotsList) {
					// hotspotView is set only when the primary hotspot has a view.
					if (view.getTag().equals(hotspot.getNum())) {
						hotspotView = view;
						changeSelectedHotspot(hotspot.getNum());
						break;
					}
				}

				// Recycles the crop from the previous page before replacing it.
				if (animBmp != null) {
					animBmp.recycle();
					animBmp = null;
				}

				Rect cropArea = new Rect(hotspot.getArea());
				// Uses the margin-inclusive ratios for the crop; the animation frame below uses
				// the layout mapping instead.
				prepareRect(cropArea, true);
				new StringBuilder("Rect: ").append(cropArea.toShortString());
				// If cropping throws, animBmp stays null and the animation image shows nothing.
				try {
					animBmp = Bitmap.createBitmap(imageView.getBitmap(), cropArea.left, cropArea.top,
							cropArea.width(), cropArea.height());
				} catch (Exception ex) {
				}
				animImage = new ImageView(getContext());
				animImage.setImageBitmap(animBmp);
				animImage.setScaleType(ImageView.ScaleType.FIT_XY);
				animImage.setVisibility(View.INVISIBLE);
				addView(animImage);
			}
		}

		// Arms the counter so that the next onLayout, value 2, starts the entry animation.
		animFlag = 1;
		reLayoutViews();
	}

	public final void setPage(Page page) {
		setPage(page, null, null, null);
	}

	/**
	 * Sets state of the page view using the given page and listeners, then
	 * resets this view.
	 * 
	 * @param page
	 *            the page to display
	 * @param listener
	 *            the item click listener for the links view
	 * @param actionListener
	 *            the action click listener for the links view
	 * @param _listener
	 *            the listener notified when the view has been updated
	 */
	public final void setPage(Page page, AdapterView.OnItemClickListener listener,
			HotspotLinksView.OnActionClickListener actionListener,
			PageHotspotsViewListener _listener) {
		this.page = page;
		this.listener = listener;
		this.actionClickListener = actionListener;
		mPageHotspotsViewListener = _listener;
		reset();
	}

	/**
	 * Sets the button used for showing and hiding the links, if a links view exists.
	 */
	public final void setShowHideButton(ImageButton button) {

		// Ignored until a page with hotspots has created the links view, so call this after
		// setPage.
		if (hotspotLinks == null) {
			return;
		}

		showHideButton = button;
		hotspotLinks.setShowHideButton(button);
	}

	/**
	 * Toggles showing and hiding of the links in the page's view.
	 * 
	 * @param button
	 *            the show/hide button to update
	 * @param pushed
	 *            true to only update the button from the expanded link
	 *            setting, false to toggle the links
	 */
	public final void showHideLinks(ImageButton button, boolean pushed) {
		if (hotspotLinks == null || button == null || !isDone) {
			return;
		}

		// When pushed, the icon only follows the expanded-link setting; otherwise links are
		// toggled and the icon follows the new state.
		if (pushed) {
			if (HotspotLinksView.isExpandedLinkSettingEnabled(getContext())) {
				button
						.setBackgroundResource(ResourceUtils.getResourceId(
								getContext(),
								"zclicker_selector_btn_collapse_states", ResourceType.DRAWABLE));
				button
						.setImageResource(ResourceUtils.getResourceId(
								getContext(),
								"zclicker_selector_btn_collapse_states", ResourceType.DRAWABLE));
			} else {
				button
						.setBackgroundResource(ResourceUtils.getResourceId(
								getContext(),
								"zclicker_selector_btn_expand_states", ResourceType.DRAWABLE));
				button
						.setImageResource(ResourceUtils.getResourceId(
								getContext(),
								"zclicker_selector_btn_expand_states", ResourceType.DRAWABLE));
			}
		} else {
			if (hotspotLinks.areLinksCollapsed()) {
				button
						.setBackgroundResource(ResourceUtils.getResourceId(
								getContext(),
								"zclicker_selector_btn_collapse_states", ResourceType.DRAWABLE));
				button
						.setImageResource(ResourceUtils.getResourceId(
								getContext(),
								"zclicker_selector_btn_collapse_states", ResourceType.DRAWABLE));
				hotspotLinks.expandLinks();
			} else {
				button
						.setBackgroundResource(ResourceUtils.getResourceId(
								getContext(),
								"zclicker_selector_btn_expand_states", ResourceType.DRAWABLE));
				button
						.setImageResource(ResourceUtils.getResourceId(
								getContext(),
								"zclicker_selector_btn_expand_states", ResourceType.DRAWABLE));
				hotspotLinks.collapseLinks();
			}
		}
	}
}
