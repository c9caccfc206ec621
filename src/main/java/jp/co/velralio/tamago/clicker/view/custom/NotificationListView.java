package jp.co.velralio.tamago.clicker.view.custom;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;

import java.lang.ref.WeakReference;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.controller.push.NotificationsConstants;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;

/**
 * Custom {@link ListView} for Notifications.
 * 
 * Implements delete mode.
 * 
 */
public final class NotificationListView extends ListView {

    /**
     * Layout id for notification item details section.
     */
    private static final String NOTIF_ITEM_DETAILS_LAYOUT_ID = "zclicker_notificationItemDetailsLayout";

    /**
     * Delete button id for notification item.
     */
    private static final String NOTIF_ITEM_DELETE_BUTTON_ID = "zclicker_deleteButton";

    /**
     * Indicates if list is in delete mode or not.
     */
    private boolean deleteMode = false;

    /**
     * Position of the last down touch event.
     */
    private Point downPoint;

    /**
     * View in delete mode.
     */
    private View deleteView = null;

    /**
     * Offset subtracted from raw vertical touch coordinates (title bar height).
     */
    private int topOffset = 0;

    public NotificationListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotificationListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NotificationListView(Context context) {
        super(context);
    }

    /**
     * Initialize delete view and prepare it for delete mode.
     * Make delete button visible and start animation on details section
     * of view.
     * @param v View item which is to be in delete mode.
     */
    public final void beginDeleteModeOnView(View v) {

        // The list enters delete mode and records deleteView even if neither child view is found
        // in v.
        deleteMode = true;

        final View deleteButton = v.findViewById(ResourceUtils.getResourceId(getContext(),
                NOTIF_ITEM_DELETE_BUTTON_ID, ResourceType.VIEW));
        final View notificationItemDetailsLayout = v.findViewById(ResourceUtils
                .getResourceId(getContext(), NOTIF_ITEM_DETAILS_LAYOUT_ID, ResourceType.VIEW));

        if (deleteButton != null) {

            deleteButton.setVisibility(VISIBLE);

            // Slides in from one button width to the right. If the button has not been laid out
            // yet, its width is 0 and it appears without sliding.
            TranslateAnimation anim = new TranslateAnimation(deleteButton.getWidth(), 0, 0, 0);
            anim.setDuration(AppConstants.VIEW_SWIPE_ANIMATION_DURATION);

            // The old listener is detached before cancelling. Cancel reports the animation as
            // ended, and a pending hide listener would otherwise hide the button just made
            // visible.
            if (deleteButton.getAnimation() != null) {

                deleteButton.getAnimation().setAnimationListener(null);
                deleteButton.getAnimation().cancel();
            }
            deleteButton.clearAnimation();

            deleteButton.startAnimation(anim);
        }

        if (notificationItemDetailsLayout != null) {

            AlphaAnimation anim = new AlphaAnimation(AppConstants.VIEW_SWIPE_ALPHA_1, AppConstants.VIEW_SWIPE_ALPHA_0);
            anim.setDuration(AppConstants.VIEW_SWIPE_ANIMATION_DURATION);

            // Once the fade ends, the details become INVISIBLE rather than GONE, so the row keeps
            // its size.
            HideOnFadeAnimationListener listener = new HideOnFadeAnimationListener();
            listener.setView(notificationItemDetailsLayout);
            anim.setAnimationListener(listener);

            if (notificationItemDetailsLayout.getAnimation() != null) {

                notificationItemDetailsLayout.getAnimation().setAnimationListener(null);
                notificationItemDetailsLayout.getAnimation().cancel();
            }
            notificationItemDetailsLayout.clearAnimation();

            notificationItemDetailsLayout.startAnimation(anim);
        }

        // endDeleteMode and onInterceptTouchEvent rely on this being the row in delete mode.
        deleteView = v;
    }

    /**
     * Check if user swiped on view or not.
     * @param event MotionEvent from onTouchEvent
     * @return True if swipe was detected otherwise false
     */
    public final boolean checkSwipe(MotionEvent event) {

        // Requires downPoint from an earlier ACTION_DOWN; it is null until then. Only the first
        // child that holds both the down and current points and has more than 48 raw pixels of
        // horizontal travel enters delete mode.
        int coordinates[] = new int[2];

        for (int i = 0; i < getChildCount(); i++) {

            View child = getChildAt(i);

            if (child != null) {

                child.getLocationOnScreen(coordinates);
                // Shifts child bounds by topOffset, the same shift applied to the touch points, so
                // both are compared in one coordinate space.
                coordinates[1] -= topOffset;

                Rect bounds = new Rect(coordinates[0], coordinates[1],
                        coordinates[0] + child.getWidth(),
                        coordinates[1] + child.getHeight());

                boolean touchDown = bounds.contains(downPoint.x,
                        downPoint.y);
                boolean touchUp = bounds.contains((int)event.getRawX(),
                        (int)event.getRawY() - topOffset);
                boolean swipeBounds = Math.abs(downPoint.x - event.getRawX()) > AppConstants.VIEW_SWIPE_TOLERANCE;

                if (touchDown && touchUp && swipeBounds) {

                    beginDeleteModeOnView(child);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Ends delete mode for deleteView.
     * @param animate True to animate exit from delete mode, false otherwise.
     */
    public final void endDeleteMode(boolean animate) {

        // beginDeleteModeOnView sets deleteMode and deleteView together, so deleteView is non-null
        // past this check.
        if (!deleteMode) {
            return;
        }

        deleteMode = false;

        // Slide the delete button off

        View deleteButton = deleteView.findViewById(ResourceUtils.getResourceId(getContext(),
                NOTIF_ITEM_DELETE_BUTTON_ID,
                ResourceType.VIEW));
        View notificationItemDetailsLayout = deleteView.findViewById(ResourceUtils.getResourceId(
                getContext(), NOTIF_ITEM_DETAILS_LAYOUT_ID, ResourceType.VIEW));

        if (deleteButton != null) {

            if (animate) {

                // Slides out by its own width, then the listener makes it INVISIBLE. Without
                // animation it becomes GONE instead.
                TranslateAnimation anim = new TranslateAnimation(0, deleteButton.getWidth(), 0, 0);
                anim.setDuration(AppConstants.VIEW_SWIPE_ANIMATION_DURATION);

                HideOnFadeAnimationListener listener = new HideOnFadeAnimationListener();
                listener.setView(deleteButton);
                anim.setAnimationListener(listener);

                if (deleteButton.getAnimation() != null) {

                    deleteButton.getAnimation().setAnimationListener(null);
                    deleteButton.getAnimation().cancel();
                }
                deleteButton.clearAnimation();

                deleteButton.startAnimation(anim);
            } else {

                deleteButton.setVisibility(GONE);
            }
        }

        if (notificationItemDetailsLayout != null) {

            // Visible before the fade-in starts, so the fade is seen from fully transparent.
            notificationItemDetailsLayout.setVisibility(VISIBLE);

            if (animate) {

                AlphaAnimation anim = new AlphaAnimation(AppConstants.VIEW_SWIPE_ALPHA_0, AppConstants.VIEW_SWIPE_ALPHA_1);
                anim.setDuration(AppConstants.VIEW_SWIPE_ANIMATION_DURATION);

                // Detached first so a pending fade-out listener does not hide the details again
                // when it is cancelled.
                if (notificationItemDetailsLayout.getAnimation() != null) {

                    notificationItemDetailsLayout.getAnimation().setAnimationListener(null);
                    notificationItemDetailsLayout.getAnimation().cancel();
                }
                notificationItemDetailsLayout.clearAnimation();

                notificationItemDetailsLayout.startAnimation(anim);
            }
        }
    }

    /**
     * To know if the ListView is in Edit/Delete mode.
     * @return True if in delete mode, false otherwise.
     */
    public final boolean isDeleteMode() {
        return deleteMode;
    }

    /**
     * Intercepts touch events before they get to the child views so that we can handle them.
     */
    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {

        // When in Delete mode, any touch event while not on the delete button will
        // drop out of the delete mode
        if (deleteMode) {

            if (deleteView != null) {

                // Check if the user touched the delete button
                View deleteButton = deleteView.findViewById(ResourceUtils.getResourceId(
                        getContext(),
                        NOTIF_ITEM_DELETE_BUTTON_ID,
                        ResourceType.VIEW));

                if (deleteButton != null) {

                    int coordinates[] = new int[2];
                    deleteButton.getLocationOnScreen(coordinates);
                    coordinates[1] -= topOffset;

                    // We take 30 pixels additional space from all sides to make touch easier
                    Rect bounds = new Rect(coordinates[0] - NotificationsConstants.DELETE_BUTTON_TOUCH_AREA_EXTENSION, coordinates[1] - NotificationsConstants.DELETE_BUTTON_TOUCH_AREA_EXTENSION,
                            coordinates[0] + deleteButton.getWidth() + NotificationsConstants.DELETE_BUTTON_TOUCH_AREA_EXTENSION,
                            coordinates[1] + deleteButton.getHeight() + NotificationsConstants.DELETE_BUTTON_TOUCH_AREA_EXTENSION);

                    if (bounds.contains((int)event.getRawX(), (int)event.getRawY() - topOffset)) {

                        // Don't intercept touch, let the delete button handle it
                        return super.onInterceptTouchEvent(event);
                    }
                }
            }

            // Any touch outside the delete button leaves delete mode. Returning true keeps the
            // gesture from reaching the rows.
            endDeleteMode(true);

            // Don't propagate the touch event
            return true;
        } else {

            // Swipes are detected while intercepting, so this list sees moves before the rows do.
            if (processSwipe(event)) {
                return true;
            } else {
                return super.onInterceptTouchEvent(event);
            }
        }
    }

    /**
     * Handles any touch events detected on the ListView.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Checks if the touch event should be handled by the List View or the individual
     * notification items.
     * @param event MotionEvent caught from onInterceptTouchEvent event
     * @return True if handled by the notification list, false otherwise.
     */
    public final boolean processSwipe(MotionEvent event) {

        // ACTION_MASK drops the pointer index bits, so multi-touch events map to their base
        // action.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                downPoint = new Point((int)event.getRawX(), (int)event.getRawY() - topOffset);
                break;

            case MotionEvent.ACTION_MOVE:
                return checkSwipe(event);
        }

        return false;
    }

    /**
     * Configures top offset required to determine swipe in list.
     * @param activity {@link MainTabsActivity} instance which is holding listview
     */
    public final void setTopOffset(MainTabsActivity activity) {
        if(activity != null) {
            Rect rectangle = new Rect();
            Window window = activity.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            int statusBarHeight = rectangle.top;
            int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
            int titleBarHeight = contentViewTop - statusBarHeight;
            topOffset = titleBarHeight;
        }
    }

    /**
     * Hide Listener for view on fade animation.
     */
    public class HideOnFadeAnimationListener implements Animation.AnimationListener {

        /**
         * WeakReference to view.
         */
        private WeakReference<View> viewReference = null;

        @Override
        public void onAnimationEnd(Animation animation) {
            // The weak reference keeps this listener from holding the view. If the view is already
            // collected, nothing is hidden.
            if (viewReference != null) {
                View rootView = viewReference.get();
                if (rootView != null) {
                    rootView.setVisibility(INVISIBLE);
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // do nothing
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // do nothing
        }

        /*
         * Set view on which animation is to be run.
         */
        public void setView(View value) {
            viewReference = new WeakReference<View>(value);
        }
    }
}
