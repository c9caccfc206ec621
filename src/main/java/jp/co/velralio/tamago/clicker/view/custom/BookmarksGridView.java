/*
 * Turns horizontal swipes over bookmark cells into a per-cell delete mode. onInterceptTouchEvent
 * feeds events to processSwipe, which stores the down point and, on each move, asks checkSwipe
 * whether the gesture stayed inside one child and went far enough sideways. A match calls
 * beginDeleteModeOnView, which slides in that cell's delete button and fades out its action
 * button. While delete mode is on, any touch outside the delete button calls endDeleteMode, which
 * reverses those changes. Raw screen Y values and child screen positions both have topOffset
 * subtracted, so setTopOffset must match the frame the gesture is measured in.
 */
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
import android.widget.GridView;

import java.lang.ref.WeakReference;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;

public final class BookmarksGridView extends GridView {

	/**
	 * Makes its view INVISIBLE when the animation ends. It holds only a weak reference, so it does
	 * nothing if setView was never called or the view has since been collected.
	 */
	public class HideOnFadeAnimationListener implements Animation.AnimationListener {
		private WeakReference<View> viewReference = null;
		
		@Override
		public void onAnimationEnd(Animation a) {
			
			if(viewReference != null) {
				View view = viewReference.get();
				
				if(view != null) {
					view.setVisibility(View.INVISIBLE);
				}
			}
			
		}

		@Override
		public void onAnimationRepeat(Animation a) {
			
		}

		@Override
		public void onAnimationStart(Animation a) {
			
		}
		
		public void setView( View view ) {
			viewReference = new WeakReference<View>( view );
		}
	}

	/**
	 * True from beginDeleteModeOnView until endDeleteMode. deleteView is the cell most recently
	 * put into delete mode and is not cleared when the mode ends.
	 */
	boolean deleteMode = false;
	View deleteView = null;

	/**
	 * Raw screen position of the last ACTION_DOWN with topOffset subtracted from Y. checkSwipe
	 * reads it, so a down event must come before any move.
	 */
	Point downPoint;
	GestureDetector gestureDetector;
	int topOffset;
	MotionEvent upEvent;

	public BookmarksGridView(Context context) {
		super(context);
		init();
	}

	public BookmarksGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BookmarksGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Looks up three children by resource name. The delete button slides from its own width to 0.
	 * The name's right margin grows to the button width, and the action button fades out and is
	 * hidden when the fade ends.
	 */
	public final void beginDeleteModeOnView(View view) {
		deleteMode = true;
		View deleteButton = view.findViewById(ResourceUtils.getResourceId(getContext(),
				"zclicker_deleteButton",ResourceType.VIEW));
		View bookmarkName = view.findViewById(ResourceUtils.getResourceId(getContext(),
				"zclicker_bookmarkName",ResourceType.VIEW));
		View actionButton = view.findViewById(ResourceUtils.getResourceId(getContext(),
				"zclicker_actionButton",ResourceType.VIEW));

		if (deleteButton != null) {
			deleteButton.setVisibility(View.VISIBLE);

			TranslateAnimation a = new TranslateAnimation(
					deleteButton.getWidth(), 0, 0, 0);
			a.setDuration(AppConstants.VIEW_SWIPE_ANIMATION_DURATION);

			// The old animation's listener is removed before it is cancelled, so an earlier hide
			// listener cannot make a view invisible after this call has shown it.
			if (deleteButton.getAnimation() != null) {
				deleteButton.getAnimation().setAnimationListener(null);
				deleteButton.getAnimation().cancel();
			}
			deleteButton.clearAnimation();
			deleteButton.startAnimation(a);
		}

		if (bookmarkName != null) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bookmarkName
					.getLayoutParams();
			params.rightMargin = deleteButton.getWidth();
			bookmarkName.setLayoutParams(params);
		}

		if (actionButton != null) {

			AlphaAnimation a = new AlphaAnimation(AppConstants.VIEW_SWIPE_ALPHA_1, AppConstants.VIEW_SWIPE_ALPHA_0);
			a.setDuration(AppConstants.VIEW_SWIPE_ANIMATION_DURATION);
			HideOnFadeAnimationListener listener = new HideOnFadeAnimationListener();
			listener.setView(actionButton);
			a.setAnimationListener(listener);
			
			if (actionButton.getAnimation() != null) {
				actionButton.getAnimation().setAnimationListener(null);
				actionButton.getAnimation().cancel();
			}
			actionButton.clearAnimation();
			actionButton.startAnimation(a);

		}

		deleteView = view;

	}

	/**
	 * Checks children in order, and the first match wins. Example: with a down at x=100, a move to
	 * x=100+VIEW_SWIPE_TOLERANCE+1 inside the same cell starts delete mode. Vertical distance is
	 * only limited by the need for both points to stay inside that cell.
	 */
	public final boolean checkSwipe(MotionEvent ev) {
		
		int[] deleteViewPos = new int[2];

		for (int i = 0; i < this.getChildCount(); i++) {
			View child = this.getChildAt(i);

			if (child != null) {
				child.getLocationOnScreen(deleteViewPos);
				// Puts the child's rectangle in the same offset frame as downPoint and the
				// adjusted raw event Y.
				deleteViewPos[1] -= topOffset;

				Rect deleteRect = new Rect(deleteViewPos[0], deleteViewPos[1],
						deleteViewPos[0] + child.getWidth(), deleteViewPos[1]
								+ child.getHeight());

				boolean containsDown = deleteRect.contains(downPoint.x, downPoint.y);
				boolean containsUp = deleteRect
						.contains((int) ev.getRawX(), (int) ev.getRawY()
								- topOffset);
				boolean passesWidth = (Math.abs(downPoint.x - ev.getRawX()) > AppConstants.VIEW_SWIPE_TOLERANCE);

				if (containsDown && containsUp && passesWidth) {
					// Down point and current point are on the same child and
					// moved far enough horizontally ---> start delete mode
					beginDeleteModeOnView(child);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Reverses beginDeleteModeOnView on deleteView, which an earlier begin call must have set. The
	 * name's right margin goes back to the action-button width dimension. Without animation, the
	 * delete button is hidden at once.
	 */
	public final void endDeleteMode(boolean animated) {
		deleteMode = false;

		View deleteButton = deleteView.findViewById(ResourceUtils.getResourceId(getContext(),
				"zclicker_deleteButton",ResourceType.VIEW));
		View bookmarkName = deleteView.findViewById(ResourceUtils.getResourceId(getContext(),
				"zclicker_bookmarkName",ResourceType.VIEW));
		View actionButton = deleteView.findViewById(ResourceUtils.getResourceId(getContext(),
				"zclicker_actionButton",ResourceType.VIEW));

		if (deleteButton != null) {
			if (animated) {

				TranslateAnimation a = new TranslateAnimation(0,
						deleteButton.getWidth(), 0, 0);
				a.setDuration(AppConstants.VIEW_SWIPE_ANIMATION_DURATION);
				
				HideOnFadeAnimationListener listener = new HideOnFadeAnimationListener();
				listener.setView(deleteButton);
				a.setAnimationListener(listener);
				
				if (deleteButton.getAnimation() != null) {
					deleteButton.getAnimation().setAnimationListener(null);
					deleteButton.getAnimation().cancel();
				}
				deleteButton.clearAnimation();
				deleteButton.startAnimation(a);
			} else {
				deleteButton.setVisibility(View.INVISIBLE);
			}
		}

		if (bookmarkName != null) {

			Resources res = this.getContext().getResources();
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bookmarkName
					.getLayoutParams();

			params.rightMargin = res
					.getDimensionPixelSize(ResourceUtils.getResourceId(getContext(),
							"zclicker_bookmarks_action_button_width",ResourceType.DIMENSION));
			bookmarkName.setLayoutParams(params);

		}

		if (actionButton != null) {
			actionButton.setVisibility(View.VISIBLE);
			if (animated) {
				AlphaAnimation a = new AlphaAnimation(AppConstants.VIEW_SWIPE_ALPHA_0, AppConstants.VIEW_SWIPE_ALPHA_1);
				a.setDuration(AppConstants.VIEW_SWIPE_ANIMATION_DURATION);

				if (actionButton.getAnimation() != null) {
					actionButton.getAnimation().setAnimationListener(null);
					actionButton.getAnimation().cancel();
				}

				actionButton.clearAnimation();
				actionButton.startAnimation(a);
			}
		}

	}

	public final void init() {
	}

	/**
	 * In delete mode, touches on the delete button go to normal handling so it can be pressed. Any
	 * other touch ends the mode and returns true, which keeps the touch from reaching the cell
	 * underneath. Outside delete mode, a detected swipe takes the gesture from the children.
	 */
	@Override
	public final boolean onInterceptTouchEvent(MotionEvent ev) {
		if (deleteMode) {

			if (deleteView != null) {
				View deleteButton = deleteView.findViewById(ResourceUtils.getResourceId(
						getContext(), "zclicker_deleteButton",
						ResourceType.VIEW));

				if (deleteButton != null) {

					int[] deleteViewPos = new int[2];

					deleteButton.getLocationOnScreen(deleteViewPos);
					deleteViewPos[1] -= topOffset;

					Rect deleteRect = new Rect(deleteViewPos[0],
							deleteViewPos[1], deleteViewPos[0]
									+ deleteButton.getWidth(), deleteViewPos[1]
									+ deleteButton.getHeight());

					if (deleteRect.contains((int) ev.getRawX(), (int) ev
							.getRawY() - topOffset)) {
						return super.onInterceptTouchEvent(ev);
					}

				}
			}

			endDeleteMode(true);
			return true;
		}

		if (processSwipe(ev)) {
			return true;
		}

		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}

	/**
	 * Masking removes the pointer-index bits. ACTION_DOWN only records the point and returns
	 * false, so the children still receive the down. Every other action except MOVE returns false.
	 */
	public final boolean processSwipe(MotionEvent ev) {
		final int action = ev.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			downPoint = new Point((int) ev.getRawX(), (int) ev.getRawY()
					- topOffset);
			break;

		case MotionEvent.ACTION_MOVE:
			return checkSwipe(ev);
		}
		return false;
	}

	public final void setTopOffset(int topOffset) {
		this.topOffset = topOffset;
	}

}
