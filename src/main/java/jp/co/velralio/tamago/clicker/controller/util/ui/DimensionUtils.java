package jp.co.velralio.tamago.clicker.controller.util.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;

/**
 * Utility class for getting device-related methods.
 */
public final class DimensionUtils {
    private static final String TAG = "DimensionUtils";

    /**
     * Default Constructor.
     */
    private DimensionUtils() {
    }

    /**
     * Calculates the current device's DPI.
     *
     * @param context Activity context.
     * @return double
     */
    protected static double getDeviceDPI(final Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final double deviceWidthDPI = metrics.xdpi;
        String.format("Device Width DPI: %f", deviceWidthDPI);
        return deviceWidthDPI;
    }

    /**
     * Retrieves the display minimum width from the integer resource.
     *
     * @param context Activity context.
     * @return int
     */
    protected static int getDeviceMinWidth(final Context context) {
        return context.getResources().getInteger(ResourceUtils.getResourceId(context,
                "zclicker_display_min_width", ResourceType.INTEGER));
    }

    /**
     * Calculates the current device's screen length in inches.
     *
     * @param context Activity context.
     * @return double
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected static double getDeviceScreenInches(final Context context) {
        // Get the real (actual) screen metrics, since the width/height reported by the regular
        // metrics does not take into account the space occupied by the virtual navigation bar
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

        // Now calculate the screen size in inches
        final double x = Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2);
        final double y = Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2);
        final double screenInches = Math.sqrt(x + y);
        String.format("Device Screen Inches: %f", screenInches);
        return screenInches;   // actual physical screen size in inches
    }

    /**
     * Calculate distance between two points.
     *
     * @param ptA Starting point.
     * @param ptB Ending point.
     * @return the distance from the first point to the second point.
     */
    protected static double getLineDistance(final Point ptA, final Point ptB) {
        if (null != ptA && null != ptB) {
            return Math.sqrt((int) (Math.pow(ptA.x - ptB.x, 2) + Math.pow(ptA.y - ptB.y, 2)));
        }

        return 0.00d;
    }

    /**
     * Compute the distance between a point and a line, both in an (x,y) Cartesian grid.
     *
     * @param ptA Beginning of line segment.
     * @param ptB End of line segment.
     * @param ptC Point to compute distance from the line reference.
     * @return Distance value from the point C to the line ptA - ptB.
     */
    protected static double getPointLineDistance(final Point ptA, final Point ptB, final Point ptC) {
        if (null == ptA || null == ptB || null == ptC) {
            return 0.00d;
        }

        final double len = Math.hypot(ptB.x - ptA.x, ptB.y - ptA.y);
        return Math.abs((ptC.x - ptA.x) * (ptB.y - ptA.y) -
                (ptC.y - ptA.y) * (ptB.x - ptA.x)) /
                len;
    }

    /**
     * Gets the distance between given point and a rectangle.
     *
     * @param rect Rectangle.
     * @param ptA  Point.
     * @return the distance of the point from the rectangle.
     */
    public static double getPointRectDistance(final Rect rect, final Point ptA) {
        double distance = 0.00d;
        if (null == rect || null == ptA || rect.contains(ptA.x, ptA.y)) {
            return distance;
        }

        Point rectLeftEnd = null, rectRightEnd = null;

        // See where the point lands from the rectangle.
        if (ptA.x >= rect.right) {
            // If we are either higher or lower than the edges of outside the
            // rectangle, just get the straightline distance to the top or bottom.
            if (ptA.y < rect.top) {
                // point is above top side
                rectLeftEnd = new Point(rect.right, rect.top);
                return getLineDistance(rectLeftEnd, ptA);
            } else if (ptA.y > rect.bottom) {
                // point is below bottom side
                rectLeftEnd = new Point(rect.right, rect.bottom);
                return getLineDistance(rectLeftEnd, ptA);
            } else {
                // point is right of right side
                // Compute the distance between this point and the line segment.
                rectLeftEnd = new Point(rect.right, rect.top);
                rectRightEnd = new Point(rect.right, rect.bottom);
            }
        } else if (ptA.x > rect.left) {
            if (ptA.y <= rect.top) {
                // point is above top side
                rectLeftEnd = new Point(rect.left, rect.top);
                rectRightEnd = new Point(rect.right, rect.top);
            } else {
                // point is below bottom side
                rectLeftEnd = new Point(rect.left, rect.bottom);
                rectRightEnd = new Point(rect.right, rect.bottom);
            }
        } else // x <= rect.left
        {
            if (ptA.y < rect.top) {
                // point is above top side
                rectLeftEnd = new Point(rect.left, rect.top);
                return getLineDistance(rectLeftEnd, ptA);
            } else if (ptA.y > rect.bottom) {
                // point is below bottom side
                rectLeftEnd = new Point(rect.left, rect.bottom);
                return getLineDistance(rectLeftEnd, ptA);
            } else {
                // point is left of left side
                // Compute the distance between this point and the line segment.
                rectLeftEnd = new Point(rect.left, rect.top);
                rectRightEnd = new Point(rect.left, rect.bottom);
            }
        }

        // we need to get the distance between the point and the line since it is outside the rectangle
        distance = getPointLineDistance(rectLeftEnd, rectRightEnd, ptA);

        return distance;
    }

    /**
     * Retrieves the device's screen dimensions in pixels.
     *
     * @param context Activity context.
     * @return Point containing the height and width of the device's screen.
     */
    @SuppressLint("NewApi")
    public static Point getScreenDimensions(final Context context) {
        if (null == context) {
            return null;
        }

        final Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        final Point screenDim = new Point();

        // Display#getSize was added in level 13, and deprecates Display#getWidth and Display#getHeight
        try {
            display.getSize(screenDim);
        } catch (final java.lang.NoSuchMethodError e) {
            screenDim.x = display.getWidth();
            screenDim.y = display.getHeight();
        }

        return screenDim;
    }

    /**
     * Retrieves the system's status bar height in pixels.
     *
     * @param context Activity context.
     * @return Status bar height in pixels. 0 if something went wrong.
     */
    public static int getStatusBarHeight(final Context context) {
        if (null == context) {
            return 0;
        }

        final Activity activity = (Activity) context;
        final int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");

        return (resId > 0) ? activity.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * Uses the device screen size and/or screen DPI to check if the device is a phablet.
     * A phablet is defined as a device that is not a tablet and has a screen that is
     * greater than 5 inches.
     *
     * @param context Activity context.
     * @return boolean True if device is a phablet, else false.
     */
    public static boolean isPhablet(final Context context) {
        try {
            return (!isTablet(context)) && (getDeviceScreenInches(context) > AppConstants.MIN_SCREEN_SIZE_PHABLET);
        } catch (final Exception | NoSuchMethodError ignored) {
            String.format("Unable to get device screen inches; using device DPI for checking if device is a phablet.");
        }

        // We'll be using the DPI as a backup calculation in detecting the device as a phablet
        // in case we cannot get the device screen size.
        return (!isTablet(context)) && (getDeviceDPI(context) >= 480);
    }

    /**
     * Uses the device minimum width to check if the device is a tablet.
     *
     * @param context Activity context.
     * @return boolean True if device is a tablet, else false.
     */
    public static boolean isTablet(final Context context) {
        return getDeviceMinWidth(context) == AppConstants.MIN_WIDTH_TABLET;
    }
}
