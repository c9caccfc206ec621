/*
 * Shows one GifView child inside this view, sized from the screen. init reads the screen size, the
 * status and title bar heights and a link column width once, at construction. onLayout passes its
 * own bounds to getGifSize and places the child at the top-left corner with the size returned.
 * That size is a fixed area of a 248×350 page, scaled to fit the space left beside the links and
 * below the bars.
 */
package jp.co.velralio.tamago.clicker.view.custom;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.DimensionUtils;

/**
 * Custom view for Hotspot.
 * 
 * Implements layout for Gif view.
 * 
 */
public class HotspotView extends ViewGroup {

    private Point screenSize;
    private GifView gifImage;
    private int linksWidth;
    private int statusBarHeight;
    private int titleBarHeight;
    /**
     * Status bar plus title bar height; getGifSize subtracts it from the screen height.
     */
    private int topHeight;

    private static final double A4_IMAGE_HEIGHT = 350;
    private static final double A4_IMAGE_WIDTH = 248;
    private static final double ONE_FOURTH_AREA_WIDTH = 31;
    private static final double ONE_FOURTH_AREA_HEIGHT = 29.166666666666668;

    public HotspotView(Context context) {
        super(context);
        init();
    }

    public HotspotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HotspotView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private Point getGifSize(int layoutWidth, int layoutHeight) {
        Point gifSize = new Point();
        // The smaller fit ratio keeps the whole page inside both dimensions, e.g. screen
        // 1080×1920, linksWidth 80, topHeight 200: min(1000/248, 1720/350) ≈ 4.03, giving 125×117.
        double scale = Math.min((screenSize.x - linksWidth) / A4_IMAGE_WIDTH, (screenSize.y -
                topHeight) / A4_IMAGE_HEIGHT);
        int width = (int)(scale * ONE_FOURTH_AREA_WIDTH);
        int height = (int)(scale * ONE_FOURTH_AREA_HEIGHT);
        // If the size overflows this view, it is scaled down keeping its aspect, e.g. layout
        // 100×200 with 125×117: min(0.8, 1.71) = 0.8, giving 100×93.
        if (width > layoutWidth || height > layoutHeight) {
            scale = Math.min(layoutWidth / (double)width, layoutHeight / (double)height);
            gifSize.x = (int)(width * scale);
            gifSize.y = (int)(height * scale);
        } else {
            gifSize.x = width;
            gifSize.y = height;
        }
        return gifSize;
    }

    private void init() {
        screenSize = DimensionUtils.getScreenDimensions(getContext());
        titleBarHeight = getContext().getResources().getDimensionPixelSize(ResourceUtils
                .getResourceId(getContext(), "zclicker_titlebar_height", ResourceType.DIMENSION));
        statusBarHeight = DimensionUtils.getStatusBarHeight(getContext());
        topHeight = titleBarHeight + statusBarHeight;
        linksWidth = getContext().getResources().getDimensionPixelSize(ResourceUtils
                .getResourceId(getContext(), "zclicker_page_display_link_bg_width", ResourceType.DIMENSION));
        gifImage = new GifView(getContext());
        addView(gifImage);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int layoutWidth = r - l;
        int layoutHeight = b - t;

        Point size = getGifSize(layoutWidth, layoutHeight);
        // Child coordinates are relative to this view, so the child always sits at its top-left
        // corner.
        gifImage.layout(0, 0, size.x, size.y);
    }

    public void setGifVisibility(boolean isVisible) {
        // INVISIBLE hides the image but keeps its layout space.
        gifImage.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }
}
