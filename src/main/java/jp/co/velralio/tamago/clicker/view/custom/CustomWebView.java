package jp.co.velralio.tamago.clicker.view.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;

import lib.org.itri.html5webview.HTML5WebView;

/**
 * Our custom web view for loading web pages, including HTML5.
 *
 */
public class CustomWebView extends HTML5WebView implements View.OnCreateContextMenuListener {

    /**
     * Custom on scroll listener for "more" view.
     *
     */
    public interface CustomOnScrollListener {

        /**
         * To be called when the user scrolls to the end of the view.
         */
        void onScrollToEnd();

    }

    /**
     * setInitialScale takes a percent, so 100 shows the page at 1:1.
     */
    private static final int PAGE_INITIAL_SCALE = 100;

    // distance from the end at which the scroll counts as reaching the end
    private static final int SCROLL_CUTOFF_BUFFER = 10;
    private static final String WEB_CACHE_FILENAME = "cache.db";
    /**
     * Passed as bytes: 8 * 1024 * 1024 = 8,388,608.
     */
    private static final int WEB_CACHE_SIZE_MB = 8;

    /**
     * For checking web cookies: clear them if the user has "don't retain" flag set.
     * @param context the application context
     */
    public static void checkForCookieRetention(Context context) {
        if (!BookmarkClicker.isWebCookieEnabled()) {
            clearCookies(context);
        }
    }

    /**
     * For checking web cookies: sync them if the user has "retain" flag set.
     * @param context the application context
     */
    public static void checkForCookieSync(Context context) {
        if (BookmarkClicker.isWebCookieEnabled()) {
            syncCookies(context);
        }
    }

    /**
     * For clearing the cookies of the webview
     * @param context the application context
     */
    @SuppressWarnings("deprecation")
    public static void clearCookies(Context context) {
        // From Lollipop on, removal is asynchronous with no callback, and flush() writes the
        // store. Older releases need a CookieSyncManager instance for the sync.
        if (AppUtils.isDeviceRunningLollipopAndAbove()) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            // On older releases a null context means no cookies are cleared.
            if (context != null) {
                CookieSyncManager syncManager = CookieSyncManager.createInstance(context);

                syncManager.startSync();
                CookieManager.getInstance().removeAllCookie();
                CookieManager.getInstance().removeSessionCookie();
                syncManager.stopSync();
                syncManager.sync();
            }
        }
    }

    /**
     * Use to sync cookies
     * @param context the application context
     */
    @SuppressWarnings("deprecation")
    private static void syncCookies(Context context) {
        if (AppUtils.isDeviceRunningLollipopAndAbove()) {
            CookieManager.getInstance().flush();
        } else {
            if (context != null) {
                CookieSyncManager.createInstance(context).sync();
            }
        }
    }

    /**
     * Called from checkScrollEnd. It may stay null.
     */
    private CustomOnScrollListener listener;
    /**
     * A listener for when the user touches a URL.
     */
    private OnTouchListener mOnURLTouchListener = null;
    /**
     * A listener that builds the context menu.
     */
    private OnCreateContextMenuListener mOnCreateContextMenuListener = null;
    /**
     * Our gesture detector.
     */
    private GestureDetector mGestureDetector = null;
    /**
     * Whether touches handled by the gesture detector should still be passed
     * on to the other handlers.
     */
    private boolean mShouldCascadeTouches = false;

    /**
     * The number of times showing the context menu was requested. Only the
     * first request is honoured so the menu is not shown twice.
     */
    private int mShowContextMenuCount = 0;
    /**
     * If the context menu is currently visible.
     */
    private boolean mIsContextMenuVisible = false;

    /**
     * 0 means not yet known. checkScrollEnd fills it from display density on first use, unless
     * setScrollScale has set it.
     */
    private float scrollScale;

    /**
     * All constructors go through init, so every instance gets the same settings and context-menu
     * state.
     */
    @SuppressWarnings("unused")
    private CustomWebView(Context context, AttributeSet attrs, int defStyle, boolean initialScale) {
        super(context, attrs, defStyle);
        init(context, initialScale);
    }

    @SuppressWarnings("unused")
    private CustomWebView(Context context, AttributeSet attrs, boolean initialScale) {
        super(context, attrs);
        init(context, initialScale);
    }

    /**
     * Act as a delegate by passing our parent views to the HTML5 web view
     * parent. Use our own resources to inflate the parent's inflated layouts.
     * @param context the application context
     * @param parent the parent view
     * @param initialScale if we should set an initial scale or not
     */
    public CustomWebView(Context context, View parent, boolean initialScale) {
        // Use our own resources to inflate the HTML5 web view
        super(context, parent, ResourceUtils.getResourceId(context, "zclicker_html5webview_main_content", ResourceType.VIEW), ResourceUtils.getResourceId(context, "zclicker_html5webview_fullscreen_content", ResourceType.VIEW), ResourceUtils.getResourceId(context, "zclicker_img_html5webview_default_video_poster", ResourceType.DRAWABLE), ResourceUtils.getResourceId(context, "zclicker_view_html5webview_loading_progress", ResourceType.LAYOUT));
        // Runs after super, because initSettings needs the settings object the web view creates.
        init(context, initialScale);
    }

    @SuppressWarnings("unused")
    private CustomWebView(Context context, boolean initialScale) {
        super(context);
        init(context, initialScale);
    }

    /**
     * @param context the application context
     * @param initialScale the initial scaling for the web view
     */
    private void init(Context context, boolean initialScale) {
        initSettings(context, initialScale);
        resetContextMenu();
    }

    /**
     * @param context the application context
     * @param initialScale the initial scaling for the web view
     */
    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    private void initSettings(Context context, boolean initialScale) {
        WebSettings settings = getSettings();

        settings.setJavaScriptEnabled(true);

        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        settings.setDisplayZoomControls(false);
        // setDefaultZoom is applied only below KitKat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        }
        // With the wide viewport, pages open zoomed out to fit their full width.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        if (initialScale) {
            this.setInitialScale(PAGE_INITIAL_SCALE);
        }

        if (AppUtils.isDeviceRunningLollipopAndAbove()) {
            // Lets a secure page load some insecure subresources on Lollipop and later.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // HTML5 API flags
        settings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // The cache size limit is set only below KitKat.
            settings.setAppCacheMaxSize(WEB_CACHE_SIZE_MB * 1024 * 1024);
        }
        // For example, this gives "<app cache dir>/cache.db".
        settings.setAppCachePath(context.getApplicationContext().getCacheDir().getAbsolutePath() + "/" + WEB_CACHE_FILENAME);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    /**
     * Use to detect that we've scrolled to the end so we can load "more"
     * results.
     */
    public void checkScrollEnd() {
        // Grab the density if it hasn't been set.
        if (scrollScale == 0) {
            DisplayMetrics dm = CustomWebView.this.getResources().getDisplayMetrics();
            scrollScale = dm.density;
        }
        // Content height is in CSS pixels, so scale it to screen pixels.
        int contentHeight = (int) Math.floor(CustomWebView.this.getContentHeight() * scrollScale);
        int ourHeight = CustomWebView.this.getMeasuredHeight();
        // For example, scrollY 3350 + height 640 + buffer 10 = 4000, which is at least 4000 and
        // fires. It fires on every scroll change inside the buffer, so the listener may be called
        // repeatedly.
        if (CustomWebView.this.getScrollY() + ourHeight + SCROLL_CUTOFF_BUFFER >= contentHeight) {
            if (listener != null) {
                listener.onScrollToEnd();
            }
        }
    }

    /**
     * Allow our listener to handle context menus.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The base menu is built first, then the stored listener can add items.
        super.onCreateContextMenu(menu);
        if (mOnCreateContextMenuListener != null) {
            mOnCreateContextMenuListener.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    /**
     * Override for the scroll bar.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Checked before super, on every scroll change.
        checkScrollEnd();
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * Pass the touch to the gesture detector first, then to the URL touch
     * listener, and finally to the web view itself.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Eat the event if the gesture detector handled it and we don't cascade
        if (mGestureDetector != null && mGestureDetector.onTouchEvent(ev) && !mShouldCascadeTouches) {
            return true;
        }
        // A URL listener that consumes the touch keeps it from the web view.
        if (mOnURLTouchListener != null && mOnURLTouchListener.onTouch(this, ev)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Reset the number of times we've shown the context menu. We should do
     * this once we are all done with the user and with our listener.
     */
    public void resetContextMenu() {
        // Until this runs after a shown menu, every later showContextMenu call is ignored.
        mIsContextMenuVisible = false;
        mShowContextMenuCount = 0;
    }

    /**
     * When we would like to cascade, setting this up.
     * @param gestureDetector the gesture detector for events
     * @param shouldCascade if it should cascade
     */
    public void setGestureDetector(GestureDetector gestureDetector, boolean shouldCascade) {
        mGestureDetector = gestureDetector;
        mShouldCascadeTouches = shouldCascade;
    }

    /**
     * To pass off our listener from another class. The listener is kept here
     * and called from our own onCreateContextMenu().
     * @param l the listener
     */
    @Override
    public void setOnCreateContextMenuListener(OnCreateContextMenuListener l) {
        // Stored here instead of passed to the base View; onCreateContextMenu forwards to it.
        mOnCreateContextMenuListener = l;
    }

    /**
     * Sets the scroll listener
     * @param listener the listener
     */
    public void setOnScollListener(CustomOnScrollListener listener) {
        this.listener = listener;
    }

    /**
     * To pass off our on-touch listener from another class. This is any touch
     * listener that is URL-specific.
     * @param l the listener
     */
    public void setOnURLTouchListener(OnTouchListener l) {
        mOnURLTouchListener = l;
    }

    /**
     * set the current scroll scale
     * @param scale current scroll scale
     */
    public void setScrollScale(float scale) {
        scrollScale = scale;
    }

    /**
     * Make sure we don't inadvertently call the context menu twice (otherwise
     * it pops up twice).
     */
    @Override
    public boolean showContextMenu() {
        // Every call counts. Only the first call, with no menu showing, reaches super; later calls
        // just report the current state.
        ++mShowContextMenuCount;
        if (!mIsContextMenuVisible && mShowContextMenuCount == 1) {
            mIsContextMenuVisible = super.showContextMenu();
            // Reset for the next pass if the menu was not shown.
            if (!mIsContextMenuVisible) {
                // If super did not show a menu, the count is reset so the next request tries
                // again.
                mShowContextMenuCount = 0;
            }
        }
        return mIsContextMenuVisible;
    }

}
