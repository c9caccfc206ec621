package jp.co.velralio.tamago.clicker.view.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.lang.ref.WeakReference;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;

/**
 * Custom list view to allow more options for list items when they are
 * swiped, such as deletion.
 *
 */
public final class BookmarksListView extends ListView {
    /**
     * Down position in raw screen coordinates minus topOffset. It is recorded on ACTION_DOWN and
     * compared against each later move in checkSwipe.
     */
    Point downPoint;
    GestureDetector gestureDetector;
    /**
     * True if we are deleting, false otherwise
     */
    boolean deleteMode = false;
    /**
     * The view where we want a delete button to show up
     */
    View deleteView = null;
    /**
     * The offset between the top of the activity and raw screen coordinates
     */
    int topOffset;
    MotionEvent upEvent;

    /**
     * Constructor. Calls super, then init()
     * @param context
     */
    public BookmarksListView(Context context) {
        super(context);
        init();
    }

    /**
     * Constructor. Calls super, then init()
     * @param context
     * @param attrs
     */
    public BookmarksListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Constructor. Calls super, then init()
     * @param context
     * @param attrs
     * @param defStyle
     */
    public BookmarksListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Begin animating the view with the new action layout
     * @param v the action layout to animate view
     */
    public final void beginDeleteModeOnView(View v) {
        // Set first, so the next intercepted touch goes to the delete-mode branch of
        // onInterceptTouchEvent.
        deleteMode = true;
        View deleteButton;
        View content;
        View defaultView;
        deleteButton = v.findViewById(ResourceUtils.getResourceId(getContext(), "zclicker_deleteButton", ResourceType.VIEW));
        content = v.findViewById(ResourceUtils.getResourceId(getContext(), "zclicker_bookmarkName", ResourceType.VIEW));
        defaultView = v.findViewById(ResourceUtils.getResourceId(getContext(), "zclicker_actionButton", ResourceType.VIEW));
        if (deleteButton != null) {
            deleteButton.setVisibility(View.VISIBLE);
            // Slides the button in from one button-width to the right to its laid-out place. For
            // example, a 120 px wide button starts 120 px right and arrives over 250 ms.
            TranslateAnimation animation = new TranslateAnimation(deleteButton.getWidth(), 0, 0, 0);
            animation.setDuration(AppConstants.VIEW_SWIPE_ANIMATION_DURATION);
            // The old listener is detached before cancelling, so cancelling cannot fire an earlier
            // HideOnFadeAnimationListener that would hide the button just made visible.
            if(deleteButton.getAnimation() != null) {
                deleteButton.getAnimation().setAnimationListener(null);
                deleteButton.getAnimation().cancel();
            }
            deleteButton.clearAnimation();
            deleteButton.startAnimation(animation);
        }
        if (content != null) {
            FrameLayout.LayoutParams textViewLayoutParams = (FrameLayout.LayoutParams) content.getLayoutParams();
            // The right margin equals the button width, so the name text ends where the delete
            // button begins. endDeleteMode puts back the action-button-width dimension.
            textViewLayoutParams.rightMargin = deleteButton.getWidth();
            content.setLayoutParams(textViewLayoutParams);
        }
        if (defaultView != null) {
            AlphaAnimation animation = new AlphaAnimation(AppConstants.VIEW_SWIPE_ALPHA_1, AppConstants.VIEW_SWIPE_ALPHA_0);
            animation.setDuration(AppConstants.VIEW_SWIPE_ANIMATION_DURATION);
            // An AlphaAnimation does not change the view's own alpha. Without hiding it at the
            // end, the action button would pop back to full opacity.
            HideOnFadeAnimationListener animationListener = new HideOnFadeAnimationListener();
            animationListener.setView(defaultView);
            animation.setAnimationListener(animationListener);
            if(defaultView.getAnimation() != null) {
                defaultView.getAnimation().setAnimationListener(null);
                defaultView.getAnimation().cancel();
            }
            defaultView.clearAnimation();
            defaultView.startAnimation(animation);
        }
        // Kept so endDeleteMode and onInterceptTouchEvent can find the delete button inside this
        // row.
        deleteView = v;
    }

    /**
     * Check if the down and move event form a horizontal swipe on one child.
     * @param event the move event
     * @return true if a swipe was detected on this event
     */
    public final boolean checkSwipe(MotionEvent event) {
        int[] location = new int[2];
        View v = null;
        // Need to adjust for status bar and title bar; always the same for
        // a given activity
        for (int i = 0; i < this.getChildCount(); i++) {
            v = this.getChildAt(i);
            if (v != null) {
                v.getLocationOnScreen(location);
                // Shifted into the same frame as downPoint, so both points can be tested against
                // one rectangle.
                location[1] -= topOffset;
                Rect r = new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
                boolean containsDown = r.contains(downPoint.x, downPoint.y);
                // The current position gets the same topOffset shift. Both the down point and this
                // point must lie inside the same child.
                boolean containsUp = r.contains((int) event.getRawX(), (int) event.getRawY() - topOffset);
                // Only horizontal distance is checked, against 48 px. For example, down at x=300
                // and a move at x=240 gives 60 > 48, which counts as a swipe. Vertical drift is
                // allowed while both points stay in the row.
                boolean passesWidth = Math.abs(downPoint.x - event.getRawX()) > AppConstants.VIEW_SWIPE_TOLERANCE;
                if (containsDown && containsUp && passesWidth) {
                    // The first matching child wins. Returning true lets onInterceptTouchEvent
                    // take the gesture away from the list.
                    beginDeleteModeOnView(v);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * End delete mode and restore the item's default layout.
     * @param animate whether or not we animate
     */
    public final void endDeleteMode(boolean animate) {
        // Precondition: beginDeleteModeOnView has set deleteView.
        deleteMode = false;
        View deleteButton = deleteView.findViewById(ResourceUtils.getResourceId(getContext(), "zclicker_deleteButton", ResourceType.VIEW));
        View content = deleteView.findViewById(ResourceUtils.getResourceId(getContext(), "zclicker_bookmarkName", ResourceType.VIEW));
        View defaultView = deleteView.findViewById(ResourceUtils.getResourceId(getContext(), "zclicker_actionButton", ResourceType.VIEW));
        AlphaAnimation animation;
        if (deleteButton != null) {
            if(animate) {
                // Reverse of the slide-in, from 0 to one button-width. The listener hides the
                // button when the slide ends.
                TranslateAnimation slideOut = new TranslateAnimation(0, deleteButton.getWidth(), 0, 0);
                slideOut.setDuration(AppConstants.VIEW_SWIPE_ANIMATION_DURATION);
                HideOnFadeAnimationListener hideListener = new HideOnFadeAnimationListener();
                hideListener.setView(deleteButton);
                slideOut.setAnimationListener(hideListener);
                if(deleteButton.getAnimation() != null) {
                    deleteButton.getAnimation().setAnimationListener(null);
                    deleteButton.getAnimation().cancel();
                }
                deleteButton.clearAnimation();
                deleteButton.startAnimation(slideOut);
            } else {
                // Without animation the button is hidden at once. INVISIBLE keeps its layout
                // space.
                deleteButton.setVisibility(View.INVISIBLE);
            }
        }
        if (content != null) {
            // Reset the right margin to leave room for the action button
            Resources resources = this.getContext().getResources();
            FrameLayout.LayoutParams textViewLayoutParams = (FrameLayout.LayoutParams) content.getLayoutParams();
            textViewLayoutParams.rightMargin = resources.getDimensionPixelSize(ResourceUtils.getResourceId(getContext(), "zclicker_bookmarks_action_button_width", ResourceType.DIMENSION));
            content.setLayoutParams(textViewLayoutParams);
        }
        if (defaultView != null) {
            // Made visible before any fade-in, because beginDeleteModeOnView left it INVISIBLE.
            defaultView.setVisibility(View.VISIBLE);
            if(animate) {
                animation = new AlphaAnimation(AppConstants.VIEW_SWIPE_ALPHA_0, AppConstants.VIEW_SWIPE_ALPHA_1);
                animation.setDuration(AppConstants.VIEW_SWIPE_ANIMATION_DURATION);
                if(defaultView.getAnimation() != null) {
                    defaultView.getAnimation().setAnimationListener(null);
                    defaultView.getAnimation().cancel();
                }
                defaultView.clearAnimation();
                defaultView.startAnimation(animation);
            }
        }
    }

    public final void init() {
    }

    /**
     * Inherited
     */
    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        // While in delete mode, each intercepted touch either reaches the delete button or ends
        // delete mode.
        if (deleteMode) {
            View deleteButton = null;
            if(deleteView != null) {
                deleteButton = deleteView.findViewById(ResourceUtils.getResourceId(getContext(), "zclicker_deleteButton", ResourceType.VIEW));
            }
            if(deleteButton != null) {
                int[] location = new int[2];
                deleteButton.getLocationOnScreen(location);
                location[1] -= topOffset;
                Rect r = new Rect(location[0], location[1], location[0] + deleteButton.getWidth(), location[1] + deleteButton.getHeight());
                // Raw coordinates shifted by topOffset, matching the rectangle built above.
                boolean containsUp = r.contains((int) ev.getRawX(), (int) ev.getRawY() - topOffset);
                if (containsUp) {
                    // Let touches on the delete button through
                    return super.onInterceptTouchEvent(ev);
                }
            }
            // Any touch outside the delete button closes delete mode. Returning true intercepts
            // the event, so the list's children do not handle it.
            endDeleteMode(true);
            // Eat the event no matter what
            return true;
        } else if (processSwipe(ev)) {
            return true;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    /**
     * Inherited
     */
    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    /**
     * Swipe processing. Remember the down position and, on move events,
     * match it with the current position against the children to find
     * which one should show the delete view.
     * @param event the touch event
     * @return true if a swipe was detected
     */
    public final boolean processSwipe(MotionEvent event) {
        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            // Stored with topOffset subtracted, matching the coordinates checkSwipe builds.
            downPoint = new Point((int) event.getRawX(),(int) event.getRawY() - topOffset);
            return false;
        case MotionEvent.ACTION_MOVE:
            // Every move is tested. The first true return makes onInterceptTouchEvent intercept
            // the rest of the gesture.
            return checkSwipe(event);
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            return false;
        }
        return false;
    }

    /**
     * Setter for top offset of view.
     * @param offset the top offset
     */
    public final void setTopOffset(int offset) {
        // Subtracted from every raw Y value in this class. Until it is set it stays 0.
        topOffset = offset;
    }

    /**
     * Custom listener class to handle view visibility on an animation end
     */
    public class HideOnFadeAnimationListener implements Animation.AnimationListener {

        /** A view that should be hidden when the animation ends */
        private WeakReference<View> viewReference = null;

        @Override
        public void onAnimationEnd(Animation animation) {
            // Stays null if setView was never called, and then nothing is hidden.
            if(viewReference != null) {
                View view = viewReference.get();

                if(view != null) {
                    // INVISIBLE rather than GONE, so the row layout does not shift.
                    view.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // Nothing to do here
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // Nothing to do here
        }

        public void setView(View view) {
            // A weak reference, so a pending animation does not strongly hold the row view.
            viewReference = new WeakReference<View>(view);
        }

    }
}
