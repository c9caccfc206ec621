package jp.co.velralio.tamago.clicker.view.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.input.TouchManager;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.CustomizableSettingsUtils;
import jp.co.velralio.tamago.clicker.model.Hotspot;
import jp.co.velralio.tamago.clicker.model.Link;

/**
 * List of link bars with scroll ability; each bar slides in and out
 * horizontally.
 */
public final class HotspotLinksView extends ViewGroup implements
        View.OnClickListener, View.OnTouchListener {
    /**
     * Action Click listener
     */
    OnActionClickListener actionClickListener;
    /**
     * animation speed
     */
    int animationSpeed = 25;
    /**
     * Size of the gps indicator relative to the retracted bar.
     */
    double gpsIndicatorScale = 0.5;
    /**
     * Left margin of the gps indicator relative to the retracted bar width.
     */
    double gpsIndicatorLeftMarginScale = 0.55;
    /**
     * Horizontal drag distance needed to slide a bar in or out.
     */
    int dragTolerance;
    /**
     * Indicate whether are out or in
     */
    SparseBooleanArray linkStatuses = new SparseBooleanArray();
    /**
     * ImageButton to use for the reset of the expand status
     */
    ImageButton showHideButton = null;
    /**
     * Listener for the item
     */
    AdapterView.OnItemClickListener onItemClickListener;
    /**
     * Hotspot
     */
    Hotspot hotspot;
    /**
     * List of the views
     */
    List<View> views = new ArrayList<View>();
    /**
     * Width and height
     */
    int width = 0;
    int height = 0;
    /**
     * Computed view width when in & out
     */
    int viewWidth;
    int viewWidthRetracted;
    /**
     * Computed view height
     */
    int viewHeight;
    /**
     * Computed space between views
     */
    int viewSpace;
    /**
     * Text margins inside a link bar.
     */
    int leftMargin;
    int rightMargin;
    /**
     * Preferred Y of the first item
     */
    int preferredY = -1;
    int beginY = 0;
    /**
     * Current scroll position
     */
    int scrollY = 0;
    int maxScrollY = 0;
    boolean scrollEnabled = false;
    /**
     * Touch manager
     */
    TouchManager touchManager = new TouchManager();
    int touchedItem = -1;
    /**
     * When did the user clicked on the HotspotLinksView
     */
    long lastClickTime = 0;
    /**
     * Tolerance on Y axis.
     */
    float toleranceUpper;
    float toleranceLower;

    /**
     * Constructor
     *
     * @param context : context
     */
    public HotspotLinksView(Context context) {
        super(context);
        // init runs before reset because reset lays out the bars using the sizes computed in init.
        init();
        reset();
    }

    /**
     * Constructor
     *
     * @param context : context
     * @param attrs   : attributes
     */
    public HotspotLinksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        reset();
    }

    /**
     * Constructor
     *
     * @param context  : context
     * @param attrs    : attributes
     * @param defStyle : style definition
     */
    public HotspotLinksView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        reset();
    }

    /**
     * Display the gps indicator.
     *
     * @param link The link.
     * @param view The View.
     */
    private void displayGpsIndicator(Link link, View view) {
        ImageView gpsImageView = (ImageView) view.findViewById(ResourceUtils
                .getResourceId(getContext(), "zclicker_gpsIndicator", ResourceType.VIEW));
        if (link.getNearInfo() != null) {
            if (link.isNear()) {
                gpsImageView.setVisibility(View.VISIBLE);
            } else {
                // A link that carries near info but is not near gets no bar at all.
                views.remove(view);
                HotspotLinksView.this.removeView(view);
            }
        } else {
            // Without near info the indicator is hidden and the bar stays.
            gpsImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Get the width of the image.
     *
     * @param index Image index
     * @return the width of the image at index 'index'.
     */
    private int getImageWidth(final int index) {
        // An index with no stored status counts as retracted.
        if (linkStatuses.get(index)) {
            return viewWidth;
        } else {
            return viewWidthRetracted;
        }
    }

    /**
     * Get the current Y for image index 'index'.
     *
     * @param index Image index
     * @return the current Y for image index 'index'
     */
    private int getImageY(final int index) {
        // For example, with beginY 330, viewHeight 100 and viewSpace 20, index 2 sits at 330 + 240
        // - scrollY.
        return beginY + index * (viewHeight + viewSpace) - scrollY;
    }

    /**
     * Read the expanded link setting.
     *
     * @param context Application context
     * @return true if links are shown expanded, true also without context
     */
    public static boolean isExpandedLinkSettingEnabled(final Context context) {
        // Without a context the links count as expanded.
        if (context == null) {
            return true;
        }
        return CustomizableSettingsUtils.getCustomizableBoolean((String) ResourceUtils.readRawResource(context,
                "zclicker_settings"), "ExpandedLinkSettings", true);
    }

    /**
     * Do animation.
     *
     * @param index      Index to use
     * @param startDelay Delay
     */
    public final void animateDragIn(final int index, final long startDelay) {
        // The negative offset starts the bar where its expanded layout was and slides it right to
        // its retracted layout. The status must already be updated and reLayoutViews called, or
        // the slide starts from the wrong place.
        final int startValue = viewWidthRetracted - viewWidth;
        animateLink(index, startDelay, startValue);
    }

    /**
     * Do animation.
     *
     * @param index      Index to use
     * @param startDelay Delay
     */
    public final void animateDragOut(final int index, final long startDelay) {
        // The positive offset starts the bar at its retracted spot and slides it left to the
        // expanded layout that reLayoutViews has already applied.
        final int startValue = viewWidth - viewWidthRetracted;
        animateLink(index, startDelay, startValue);
    }

    /**
     * Do the behaviour of the animation.
     */
    public final void animateHotspotLinks() {

        // When the setting is off, every bar is marked retracted, laid out that way and slid in
        // from the right.
        if (!isExpandedLinkSettingEnabled(getContext())) {
            if (showHideButton != null) {
                showHideButton.setBackgroundResource(ResourceUtils.getResourceId(getContext(), "zclicker_selector_btn_expand_states",
                        ResourceType.DRAWABLE));
                showHideButton.setImageResource(ResourceUtils.getResourceId(getContext(), "zclicker_selector_btn_expand_states",
                        ResourceType.DRAWABLE));
            }
            for (int i = 0; i < views.size(); i++) {
                linkStatuses.put(i, false);
                reLayoutViews();
                // Starting at viewWidth slides each bar in from the right, staggered by
                // animationSpeed ms per index.
                animateLink(i, i * animationSpeed, viewWidth);
            }
            return;
        }

        for (int i = 0; i < views.size(); i++) {
            animateLink(i, i * animationSpeed, viewWidth);
        }
    }

    /**
     * Do the animation.
     *
     * @param index      Index to use
     * @param startDelay Start delay
     * @param startValue Start value
     */
    public final void animateLink(final int index, final long startDelay, final int startValue) {
        final View view = views.get(index);
        final AnimationSet animationSet = new AnimationSet(true);
        // Slide only along X, from startValue back to the laid-out position, over 250 ms.
        final TranslateAnimation animation = new TranslateAnimation(startValue,
                0, 0, 0);
        animation.setDuration(250);
        animation.setStartOffset(startDelay);
        animationSet.addAnimation(animation);
        animationSet.setFillEnabled(true);
        animationSet.setFillAfter(true); // keep position of view object after
        // animation has finished
        view.clearAnimation();
        view.startAnimation(animationSet);
    }

    /**
     * Are the links collapsed ?
     *
     * @return true if they are, false otherwise.
     */
    public final boolean areLinksCollapsed() {
        // With no bars this returns true.
        for (int iX = 0; iX < views.size(); iX++) {
            if (linkStatuses.get(iX, false)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Cancel animations.
     */
    public final void cancelAnimation() {
        for (final View view : views) {
            view.clearAnimation();
        }
    }

    /**
     * Cancel any pending touch for the item views such as button pressed...
     */
    public final void cancelViewTouches() {
        for (final View view : views) {
            // Each bar gets its own ACTION_CANCEL event. MotionEvent.obtain takes events from a
            // pool, so each one is recycled after dispatch.
            final MotionEvent cancelEvent = MotionEvent.obtain(
                    SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_CANCEL, 0, 0, 0);
            view.dispatchTouchEvent(cancelEvent);
            cancelEvent.recycle();
        }
        touchedItem = -1;
    }

    /**
     * Collapse the hotspot links.
     */
    public final void collapseLinks() {

        // Any pending URL load is cancelled before the bars retract.
        BookmarkClicker.onLoadUrlCancelled();
        int delayStep = 0;

        for (int i = 0; i < views.size(); i++) {
            if (linkStatuses.get(i, false)) {
                linkStatuses.put(i, false);
                reLayoutViews();
                // Each collapsed bar adds animationSpeed to delayStep, so with bars 0, 1 and 2 all
                // expanded the delays are 25, 50 and 125 ms.
                animateDragIn(i, animationSpeed + Math.abs(i) * delayStep);
                delayStep += animationSpeed;
            }
        }
    }

    /**
     * Expand the hotspot links.
     */
    public final void expandLinks() {

        int delayStep = 0;

        for (int i = 0; i < views.size(); i++) {
            if (!linkStatuses.get(i, false)) {
                linkStatuses.put(i, true);
                reLayoutViews();
                animateDragOut(i, animationSpeed + Math.abs(i) * delayStep);
                delayStep += animationSpeed;
            }
        }
    }

    /**
     * Get touched element position
     *
     * @param movePtX Move point X
     * @param movePtY Move point Y
     * @return the index of the touched element.
     */
    public final int getTouchedItemIndex(final int movePtX, final int movePtY) {
        for (int iX = 0; iX < views.size(); iX++) {
            final int imageWidth = getImageWidth(iX);
            // This is the same rectangle reLayoutViews gives the bar, so hits match what is drawn,
            // including the part beyond the right edge.
            final Rect imageRect = new Rect(width - imageWidth, getImageY(iX),
                    width - imageWidth + viewWidth, getImageY(iX) + viewHeight);
            if (imageRect.contains(movePtX, movePtY)) {
                return iX;
            }
        }
        return -1;
    }

    /**
     * Get touched element on Y.
     *
     * @param movePtY Move point Y
     * @return the index of the touched element.
     */
    public final int getTouchedItemIndexOnY(final int movePtY) {
        for (int iX = 0; iX < views.size(); iX++) {
            final Rect imageRect = new Rect(0, getImageY(iX), width, getImageY(iX) + viewHeight);
            // Only the vertical band matters here, so any x inside the full-width rectangle would
            // do.
            if (imageRect.contains(1, movePtY)) {
                return iX;
            }
        }
        return -1;
    }

    /**
     * Init the viewHeight and viewWidth displayed on the base of the height of
     * the images.
     */
    public final void init() {
        // Stop in edit mode, because the code below casts the context to Activity.
        if (isInEditMode()) {
            return;
        }
        // This work only for all images are the same height and width
        final Resources res = ((Activity) getContext()).getResources();
        final Drawable bar = res.getDrawable(ResourceUtils.getResourceId(getContext(),
                "zclicker_link_bar_email", ResourceType.DRAWABLE));
        final double scale = res.getDimensionPixelSize(ResourceUtils.getResourceId(getContext(), "zclicker_page_display_link_size_multipler",
                ResourceType.DIMENSION))
                / (double) res.getDimensionPixelSize(ResourceUtils.getResourceId(getContext(), "zclicker_page_display_link_size_divider",
                ResourceType.DIMENSION));
        final int barWidth = res.getDimensionPixelSize(ResourceUtils.getResourceId(getContext(),
                "zclicker_page_display_link_bar_width", ResourceType.DIMENSION));
        final int textLeftMargin = res.getDimensionPixelSize(ResourceUtils.getResourceId(getContext(),
                "zclicker_page_display_link_bar_text_margin_left", ResourceType.DIMENSION));
        final int textRightMargin = res.getDimensionPixelSize(ResourceUtils.getResourceId(getContext(),
                "zclicker_page_display_link_bar_text_margin_right",
                ResourceType.DIMENSION));
        final int pageMarginLeft = res.getDimensionPixelSize(ResourceUtils.getResourceId(getContext(),
                "zclicker_page_display_margin_left", ResourceType.DIMENSION));
        final int pageMaxWidth = res.getDimensionPixelSize(ResourceUtils.getResourceId(getContext(), "zclicker_page_display_max_width",
                ResourceType.DIMENSION));
        final int barPreferredWidth = res.getDimensionPixelSize(ResourceUtils
                .getResourceId(getContext(), "zclicker_page_display_link_width", ResourceType.DIMENSION));
        final int barRetractedPreferredWidth = res.getDimensionPixelSize(ResourceUtils.getResourceId(getContext(),
                "zclicker_page_display_link_retracted", ResourceType.DIMENSION));
        final int barPreferredSpace = res.getDimensionPixelSize(ResourceUtils.getResourceId(getContext(),
                "zclicker_page_display_link_spacing", ResourceType.DIMENSION));

        // Clamp the bar width between barPreferredWidth and pageMaxWidth, then scale it. The
        // compound assignment truncates the result to int. While width is still 0 in a
        // constructor, this yields barPreferredWidth.
        viewWidth = Math.max(barPreferredWidth, width - pageMarginLeft);
        viewWidth = Math.min(viewWidth, pageMaxWidth);
        viewWidth *= scale;
        // Margins and the retracted width scale with the bar art width. For example, viewWidth
        // 600, barWidth 300 and a retracted width of 50 give 100.
        viewWidthRetracted = (viewWidth * barRetractedPreferredWidth) / barWidth;
        leftMargin = (viewWidth * textLeftMargin) / barWidth;
        rightMargin = (viewWidth * textRightMargin) / barWidth;
        // The bar keeps the drawable's aspect ratio. A 300x60 drawable at viewWidth 600 gives a
        // height of 120.
        viewHeight = (viewWidth * bar.getIntrinsicHeight())
                / bar.getIntrinsicWidth();
        viewSpace = (int) (barPreferredSpace * scale);
        // Half the visible strip of a retracted bar.
        dragTolerance = viewWidthRetracted / 2;
    }


    /**
     * Check if there are status for this hotspot Based in fact that the the
     * linkStatus is only clear when we reset the view. When we call reset()
     *
     * @return TRUE if hotspot is empty FALSE otherwise.
     */
    public final boolean linkStatusEmpty() {
        // The statuses are only emptied by reset, so this is true after a reset with no hotspot.
        return linkStatuses == null || linkStatuses.size() == 0;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(final View v) {
        if (v instanceof ImageButton) {
            // case of a button larger than image
            if (v.getId() == ResourceUtils.getResourceId(getContext(), "zclicker_buttonControl",
                    ResourceType.VIEW) && onItemClickListener != null) {
                // The tag holds the hotspot link index, not the position in views, because links
                // that are skipped or dropped get no bar.
                onItemClickListener.onItemClick(null, null, (Integer) v.getTag(), 0);
            }
            if (v.getId() == ResourceUtils.getResourceId(getContext(), "zclicker_actionButton",
                    ResourceType.VIEW)) {
                final Link link = (Link) v.getTag();
                // setOnActionClickListener must be called before an action button can be clicked.
                actionClickListener.onActionClick(link, v);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.view.ViewGroup#onInterceptTouchEvent(android.view.MotionEvent)
     */
    @Override
    public final boolean onInterceptTouchEvent(final MotionEvent ev) {
        final boolean wasTouching = touchManager.isTouching();
        touchManager.processTouchEvent(ev);
        boolean doIntercept = touchManager.isTouching();

        if (doIntercept) {
            final int moveX = touchManager.getMovePtX();
            final int moveY = touchManager.getMovePtY();
            final int touchedIndex = getTouchedItemIndex(moveX, moveY);
            if (touchedIndex == -1) {
                // A touch that hits no bar is still handled if it began inside the retracted strip
                // at the right edge.
                doIntercept = touchManager.getTouchPtX() > (width - viewWidthRetracted);
            } else {
                doIntercept = true; // start touch on a clickable element
            }

            if (scrollEnabled) {
                final int dy = touchManager.getDeltaY();
                // Clamp scrollY to the range 0..maxScrollY.
                if (scrollY + dy < 0) {
                    scrollY = 0;
                } else if (scrollY + dy > maxScrollY) {
                    scrollY = maxScrollY;
                } else {
                    scrollY += dy;
                }

                reLayoutViews();
            }

            if (doIntercept) {

                // The first event of a gesture only records the bar under the finger. Later events
                // test the drag distance against it.
                if (!wasTouching && doIntercept) {
                    touchedItem = touchedIndex;
                } else {
                    if (touchedItem != -1) {
                        // if touch began on a clickable element
                        if (touchedItem < 0 || touchedItem >= views.size()) {
                            touchedItem = getTouchedItemIndex(moveX, moveY);
                        }
                        if (touchedItem != -1) {
                            final Context context;
                            final String stringId;

                            if (linkStatuses.get(touchedItem)) {
                                // out to in
                                if (touchManager.getMovePtX() - touchManager.getTouchPtX() > dragTolerance) {
                                    BookmarkClicker.onLoadUrlCancelled();
                                    int delayStep = 0;
                                    for (int i = touchedItem + 1; i < views.size(); i++) {
                                        if (linkStatuses.get(i, false)) {
                                            linkStatuses.put(i, false);
                                            reLayoutViews();
                                            touchManager.touchesCancelled();
                                            // Delays grow with distance from the dragged bar, so
                                            // the collapse spreads outward from it. Bars after it
                                            // go first, then bars before it.
                                            animateDragIn(i, animationSpeed + Math.abs(i - touchedItem) * delayStep);
                                            delayStep += animationSpeed;
                                        }
                                    }
                                    delayStep = 0;
                                    for (int i = touchedItem - 1; i >= 0; i--) {
                                        if (linkStatuses.get(i, false)) {
                                            linkStatuses.put(i, false);
                                            reLayoutViews();
                                            touchManager.touchesCancelled();
                                            animateDragIn(i, animationSpeed + Math.abs(i - touchedItem) * delayStep);
                                            delayStep += animationSpeed;
                                        }
                                    }
                                    linkStatuses.put(touchedItem, false);
                                    reLayoutViews();
                                    // The dragged bar itself slides with no delay.
                                    animateDragIn(touchedItem, 0);
                                    // Send ACTION_CANCEL to every bar so the button under the
                                    // finger drops its pressed style and fires no click on
                                    // release.
                                    cancelViewTouches();
                                    if (showHideButton != null) {
                                        showHideButton.setBackgroundResource(ResourceUtils.getResourceId(getContext(),
                                                "zclicker_selector_btn_expand_states", ResourceType.DRAWABLE));
                                        stringId = "zclicker_selector_btn_expand_states";
                                        context = getContext();
                                        showHideButton.setImageResource(ResourceUtils.getResourceId(context, stringId, ResourceType.DRAWABLE));
                                    }
                                }
                            } else {
                                // or in to out
                                if (touchManager.getTouchPtX() - touchManager.getMovePtX() > dragTolerance) {

                                    linkStatuses.put(touchedItem, true);
                                    reLayoutViews();
                                    animateDragOut(touchedItem, 0);
                                    cancelViewTouches();
                                    if (showHideButton != null) {
                                        showHideButton.setBackgroundResource(ResourceUtils.getResourceId(getContext(),
                                                "zclicker_selector_btn_collapse_states", ResourceType.DRAWABLE));
                                        stringId = "zclicker_selector_btn_collapse_states";
                                        context = getContext();
                                        showHideButton.setImageResource(ResourceUtils.getResourceId(context, stringId, ResourceType.DRAWABLE));
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                touchManager.touchesCancelled();
            }
        }
        // The base class result is returned. doIntercept only selects which handling above runs.
        return super.onInterceptTouchEvent(ev);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected final void onLayout(final boolean changed, final int left,
                                  final int top, final int right, final int bottom) {

        width = right - left;
        height = bottom - top;

        // Recompute the sizes now that width is known. Positions depend on viewHeight and
        // viewSpace, so init must run before reComputePositions, and that before reLayoutViews.
        init();
        reComputePositions();
        reLayoutViews();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Every child is forced to exactly the bar size, whatever its own layout params say.
        final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                viewWidth, MeasureSpec.EXACTLY);
        final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                viewHeight, MeasureSpec.EXACTLY);

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnTouchListener#onTouch(android.view.View,
     * android.view.MotionEvent)
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public final boolean onTouch(final View v, final MotionEvent event) {

        if (v.getId() == ResourceUtils.getResourceId(getContext(), "zclicker_buttonControl",
                ResourceType.VIEW)) {
            // The buttonControl view must be a ClickableImageView.
            final ClickableImageView clickable = (ClickableImageView) v;
            // take only the mask part of the event
            // compatibility with multi touch
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // A 10 px vertical window around the press point. For example, a press at raw
                    // Y 400 accepts a release between 390 and 410, and a release outside it counts
                    // as a scroll.
                    toleranceLower = event.getRawY() - 10;
                    toleranceUpper = event.getRawY() + 10;
                    clickable.setImageViewPressed(true, getResources().getColor(ResourceUtils
                            .getResourceId(getContext(), "zclicker_highlight_transparent", ResourceType.COLOR)));
                    return true;
                case MotionEvent.ACTION_UP:
                    // do not propagate second click
                    if ((SystemClock.elapsedRealtime() - lastClickTime < AppConstants.HOTSPOT_LINK_CLICK_THRESHOLD)) {
                        clickable.setImageViewPressed(false, 0);
                        break;
                    } else {
                        lastClickTime = SystemClock.elapsedRealtime();
                    }
                    if (v.isPressed() && event.getRawY() >= toleranceLower && event.getRawY() <= toleranceUpper) {
                        if (onItemClickListener != null) {
                            onItemClickListener.onItemClick(null, null, (Integer) v.getTag(), 0);
                        }
                    }
                    clickable.setImageViewPressed(false, 0);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // only reset the pressed style
                    clickable.setImageViewPressed(false, 0);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    clickable.setImageViewPressed(true, 0);
                    // Consuming the moves keeps the button pressed and the click candidate alive.
                    return true; // consume the move
                default:
                    break;
            }
        }

        return false;
    }

    /**
     * Compute the xy position of the views.
     */
    public final void reComputePositions() {
        // With no views this is -viewSpace, so scrolling stays disabled.
        int totalHeight = (views.size() * viewHeight)
                + ((views.size() - 1) * viewSpace);
        // Centre the stack of bars vertically. For example, height 1000 with three bars 100 high
        // and 20 apart gives totalHeight 340 and beginY 500 - 170 = 330. preferredY can only move
        // the stack up, never down.
        beginY = (height / 2) - (totalHeight / 2);
        if (preferredY >= 0) {
            beginY = Math.min(beginY, preferredY);
        }
        scrollY = 0;
        scrollEnabled = totalHeight > height;
        // This is negative when the bars fit. It is only read while scrollEnabled is true, which
        // also pins beginY to 0 below.
        maxScrollY = totalHeight - height;
        scrollY = 0;
        if (scrollEnabled) {
            beginY = 0;
        }
    }

    /**
     * Relayout the views at the correct position.
     */
    public final void reLayoutViews() {
        for (int iX = 0; iX < views.size(); iX++) {
            // rule: x is constant until we drag -> no relayout
            final int imageWidth = getImageWidth(iX);
            // The right edge of an expanded bar meets the view's right edge. A retracted bar keeps
            // its full width but starts further right, so only viewWidthRetracted stays visible.
            // For example, width 800, viewWidth 600 and retracted 100 gives l 700 and r 1300.
            final int l = width - imageWidth;
            final int r = l + viewWidth;
            // y must change for animation and scroll
            final int t = getImageY(iX);
            final int b = t + viewHeight;

            final View view = views.get(iX);
            view.layout(l, t, r, b);
            ((ImageButton) view.findViewById(ResourceUtils.getResourceId(getContext(), "zclicker_actionButton",
                    ResourceType.VIEW))).getLayoutParams().width = rightMargin;
            final TextView text = (TextView) view.findViewById(ResourceUtils.getResourceId(
                    getContext(), "zclicker_bookmarkName", ResourceType.VIEW));
            final ImageView gpsIndicator = (ImageView) view.findViewById(ResourceUtils.getResourceId(
                    getContext(), "zclicker_gpsIndicator", ResourceType.VIEW));
            final FrameLayout.LayoutParams gpsIndicatorParams = (FrameLayout.LayoutParams) gpsIndicator.getLayoutParams();
            // The indicator is half the retracted strip in each direction, inset by 0.55 of its
            // width. For example, retracted 100 and viewHeight 120 give 50x60 with a left margin
            // of 55.
            gpsIndicatorParams.width = (int) (Math.round(viewWidthRetracted * gpsIndicatorScale));
            gpsIndicatorParams.height = (int) (Math.round(viewHeight * gpsIndicatorScale));
            gpsIndicatorParams.leftMargin = (int) (Math.round(viewWidthRetracted * gpsIndicatorLeftMarginScale));
            final FrameLayout.LayoutParams textLayoutParams = (FrameLayout.LayoutParams) text.getLayoutParams();
            textLayoutParams.leftMargin = leftMargin;
            textLayoutParams.rightMargin = rightMargin;
        }
    }

    /**
     * Reset the current component.
     */
    public final void reset() {
        // Old bars are detached before the list is rebuilt.
        for (final View view : views) {
            removeView(view);
        }
        views.clear();
        linkStatuses.clear();
        touchManager.touchesCancelled();
        if (hotspot != null) {
            for (int i = 0; i < hotspot.getLinks().size(); i++) {
                Link link = null;
                if (hotspot.getLinks().size() > i) {
                    link = hotspot.getLinks().get(i);
                }
                // Links that fail displayLink get no bar, so positions in views and link indices
                // can differ from here on.
                if (!(link != null && Link.displayLink(link))) {
                    continue;
                }
                if ((link != null)) {
                    final View view = ((LayoutInflater) ((Activity) getContext())
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(ResourceUtils.getResourceId(getContext(), "zclicker_view_clickablelink",
                                    ResourceType.LAYOUT), null, false);
                    final TextView textView = (TextView) view.findViewById(ResourceUtils.getResourceId(
                            getContext(), "zclicker_bookmarkName", ResourceType.VIEW));
                    textView.setText(StringUtils.formatCaretWithNewLine(link.getLocalizedTitle()));
                    final ImageView imageButton = (ImageView) view
                            .findViewById(ResourceUtils.getResourceId(getContext(), "zclicker_buttonControl",
                                    ResourceType.VIEW));
                    // The tag is the link index that the item click listener receives.
                    imageButton.setTag(i);

                    final int linkResId = Link.getLinkBarResId(getContext(), link);

                    imageButton.setImageResource(linkResId);
                    imageButton.setFocusable(true);
                    imageButton.setOnTouchListener(this);

                    // action button
                    final Context context;
                    final String stringId;
                    final ImageView actionImageButton = (ImageButton) view
                            .findViewById(ResourceUtils.getResourceId(getContext(), "zclicker_actionButton",
                                    ResourceType.VIEW));

                    actionImageButton.setTag(link);
                    actionImageButton.setOnClickListener(this);

                    // hide the action button when the link allows no action
                    if (link.isDisabledAll(getContext())) {
                        actionImageButton.setVisibility(View.GONE);
                    }

                    if (link.hasCategory()) {
                        stringId = "zclicker_selector_bar_action_bookmark_on_states";
                        context = getContext();
                    } else {
                        stringId = "zclicker_selector_bar_action_bookmark_off_states";
                        context = getContext();
                    }
                    actionImageButton.setBackgroundResource(ResourceUtils.getResourceId(context, stringId, ResourceType.DRAWABLE));

                    addView(view);
                    views.add(view);

                    // This runs after addView because it may remove the bar just added.
                    displayGpsIndicator(link, view);
                }
            }

            // Every link index starts expanded, including indices that got no bar.
            for (int i = 0; i < hotspot.getLinks().size(); i++) {
                linkStatuses.put(i, true);

            }
        }
        reComputePositions();
        reLayoutViews();
    }

    /**
     * Define the Hotspot used.
     *
     * @param hotspot the Hotspot used
     */
    public final void setHotspot(Hotspot hotspot) {
        this.hotspot = hotspot;
        reset();
    }

    /**
     * Listener on the event raised when we press on the action button.
     *
     * @param actionClickListener listener for the action button
     */
    public final void setOnActionClickListener(OnActionClickListener actionClickListener) {
        this.actionClickListener = actionClickListener;
    }

    /**
     * Define the OnItemClickListener for the current view.
     *
     * @param onItemClickListener the listener on the OnItemClickListener
     */
    public final void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Define the Y position of the first item.
     *
     * @param preferredY position Y
     */
    public final void setPreferredY(final int preferredY) {
        this.preferredY = preferredY;
    }

    /**
     * Define the Hide button used with the current view.
     *
     * @param showHideButton object 'Hide'
     */
    public final void setShowHideButton(final ImageButton showHideButton) {
        this.showHideButton = showHideButton;
    }

    /**
     * Action click interface.
     */
    public interface OnActionClickListener {
        /**
         * On button click action.
         *
         * @param link Link
         * @param v    The {@link View}.
         */
        void onActionClick(Link link, View v);
    }
}
