/*
 * Stand-in for the HTML5WebView library class: a WebView that puts itself into its host layout's
 * main content frame and shows a page's custom view (full-screen HTML5 video) in the host layout's
 * full-screen frame, with only the constructors and members the app uses.
 */
package lib.org.itri.html5webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * A web view that lives in a content frame of its host layout and can show HTML5 custom views
 * (such as full-screen video) in a second, full-screen frame of that layout.
 */
public class HTML5WebView extends WebView {

    /**
     * The frame of the host layout that holds this web view; null for the plain constructors.
     */
    private FrameLayout mContentView;
    /**
     * The frame of the host layout that holds a page's custom view while it is shown.
     */
    private FrameLayout mCustomViewContainer;
    /**
     * The custom view being shown, or null.
     */
    private View mCustomView;
    /**
     * Told when the custom view being shown is hidden.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * The client that shows and hides custom views.
     */
    private HTML5WebChromeClient mChromeClient;
    /**
     * Drawable resource id of the poster shown before a video plays; 0 for none.
     */
    private int mDefaultVideoPosterId;
    /**
     * Layout resource id of the view shown while a video loads; 0 for none.
     */
    private int mLoadingProgressLayoutId;

    public HTML5WebView(Context context) {
        super(context);
    }

    public HTML5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HTML5WebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Creates the web view and adds it, filling the frame, to the main content frame of the given
     * host layout.
     *
     * @param context the context
     * @param parent the host layout holding both frames
     * @param mainContentId view id of the FrameLayout that is to hold this web view
     * @param fullscreenContentId view id of the FrameLayout that is to hold full-screen custom views
     * @param defaultVideoPosterId drawable id of the poster shown before a video plays
     * @param loadingProgressLayoutId layout id of the view shown while a video loads
     */
    public HTML5WebView(Context context, View parent, int mainContentId, int fullscreenContentId,
            int defaultVideoPosterId, int loadingProgressLayoutId) {
        super(context);
        mDefaultVideoPosterId = defaultVideoPosterId;
        mLoadingProgressLayoutId = loadingProgressLayoutId;

        mContentView = (FrameLayout) parent.findViewById(mainContentId);
        mCustomViewContainer = (FrameLayout) parent.findViewById(fullscreenContentId);
        if (mContentView != null) {
            mContentView.addView(this, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        mChromeClient = new HTML5WebChromeClient();
        setWebChromeClient(mChromeClient);
    }

    /**
     * @return the frame that holds this web view, or null if it was not created in a host layout
     */
    public FrameLayout getLayout() {
        return mContentView;
    }

    /**
     * @return true while a page's custom view is shown
     */
    public boolean inCustomView() {
        return mCustomView != null;
    }

    /**
     * Hides the custom view being shown, if any, and shows the web view again.
     */
    public void hideCustomView() {
        if (mChromeClient != null) {
            mChromeClient.onHideCustomView();
        }
    }

    /**
     * Shows a page's custom view in the full-screen frame in place of the web view.
     */
    private class HTML5WebChromeClient extends WebChromeClient {

        private View mVideoProgressView;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one custom view at a time, and only if there is a frame to show it in.
            if (mCustomView != null || mCustomViewContainer == null) {
                callback.onCustomViewHidden();
                return;
            }
            HTML5WebView.this.setVisibility(View.GONE);
            mCustomViewContainer.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mCustomViewContainer.setVisibility(View.VISIBLE);
            mCustomView = view;
            mCustomViewCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            if (mCustomView == null) {
                return;
            }
            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            mCustomViewContainer.setVisibility(View.GONE);
            mCustomView = null;
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;
            HTML5WebView.this.setVisibility(View.VISIBLE);
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            if (mDefaultVideoPosterId == 0) {
                return super.getDefaultVideoPoster();
            }
            return BitmapFactory.decodeResource(getResources(), mDefaultVideoPosterId);
        }

        @Override
        public View getVideoLoadingProgressView() {
            if (mLoadingProgressLayoutId == 0) {
                return super.getVideoLoadingProgressView();
            }
            if (mVideoProgressView == null) {
                mVideoProgressView = LayoutInflater.from(getContext())
                        .inflate(mLoadingProgressLayoutId, null);
            }
            return mVideoProgressView;
        }
    }
}
