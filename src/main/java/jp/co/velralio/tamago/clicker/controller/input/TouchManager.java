/*
 * Tracks one touch gesture from Android MotionEvents, keeping its start point, current point and
 * previous point. processTouchEvent sends down, move, up and cancel events to private handlers. A
 * down event records the start point only when no touch is active. Each move shifts the current
 * point into the previous one before reading the new position. Up and cancel both end in
 * touchesCancelled, which clears the flags but leaves the last coordinates readable through the
 * getters.
 */
package jp.co.velralio.tamago.clicker.controller.input;

import android.view.MotionEvent;

public class TouchManager {
    /**
     * Gates the handlers: a down is ignored while this is true, and moves are ignored while it is
     * false.
     */
    boolean touching;
    boolean moving;
    boolean dragging;
    /**
     * Pointer index from getActionIndex at the down event; a move updates the points only when its
     * getActionIndex equals this.
     */
    int     touchIdx;
    int     touchPtX, touchPtY;  // start
    int     movePtX, movePtY;  // cur
    int     prevPtX, prevPtY;  // prev

    public TouchManager() {
        touching = false;
        moving = false;
        dragging = false;

        touchesCancelled();
    }

    /**
     * Previous minus current, so the sign is opposite to the movement: for example, previous 100
     * and current 80 give 20.
     */
    public int getDeltaX() {
        return prevPtX - movePtX;
    }

    public int getDeltaY() {
        return prevPtY - movePtY;
    }

    public int getMovePtX() {
        return movePtX;
    }

    public int getMovePtY() {
        return movePtY;
    }

    /**
     * Squared distance from the start point to the current point, with no square root. For
     * example, start (10,10) and current (13,14) give 9+16=25.
     */
    public double getTouchDistanceSq() {
        return Math.pow(movePtX - touchPtX, 2) + Math.pow(movePtY - touchPtY, 2);
    }

    public int getTouchIdx() {
        return touchIdx;
    }

    public int getTouchPtX() {
        return touchPtX;
    }

    public int getTouchPtY() {
        return touchPtY;
    }

    public boolean isDragging() {
        return dragging;
    }

    public boolean isMoving() {
        return moving;
    }

    public boolean isTouching() {
        return touching;
    }

    /**
     * Returns true only for the four handled actions, and false for a null event.
     */
    public boolean processTouchEvent(MotionEvent touchEvent) {
        if (null == touchEvent) {
            return false;
        }
        // Masking with ACTION_MASK (0xFF) drops the pointer-index bits. ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP then fall to the default branch and return false.
        int action = MotionEvent.ACTION_MASK & touchEvent.getAction();
        switch(action) {
            case MotionEvent.ACTION_DOWN:
                touchesBegan(touchEvent);
                return true;
            case MotionEvent.ACTION_MOVE:
                touchesMoved(touchEvent);
                return true;
            case MotionEvent.ACTION_UP:
                touchesEnded(touchEvent);
                return true;
            case MotionEvent.ACTION_CANCEL:
                touchesCancelled();
                return true;
            default:
                return false;
        }
    }

    private void touchesBegan(MotionEvent touchEvent) {
        // A second down while a touch is active leaves the first start point unchanged.
        if (!touching) {
            touching = true;
            moving = false;
            dragging = false;

            // start
            touchIdx = touchEvent.getActionIndex();
            touchPtX = (int) touchEvent.getX();
            touchPtY = (int) touchEvent.getY();
            // Seeding previous and current with the start point keeps the deltas and the distance
            // at zero until the first move.
            prevPtX = touchPtX;
            prevPtY = touchPtY;

            // cur
            movePtX = touchPtX;
            movePtY = touchPtY;
        }
    }

    private void touchesEnded(MotionEvent touchEvent) {
        if (touching) {
            if (touchIdx == touchEvent.getActionIndex()) {
                // The touch has been ended.
            }
        }

        // Resets the flags whatever the pointer index of the up event.
        touchesCancelled();
    }

    private void touchesMoved(MotionEvent touchEvent) {
        if (touching) {
            if (touchIdx == touchEvent.getActionIndex()) {
                moving = true;
                // Calculate delta movement
                prevPtX = movePtX;
                prevPtY = movePtY;
                // The int cast truncates the float coordinate, so 12.7 becomes 12.
                movePtX = (int) touchEvent.getX();
                movePtY = (int) touchEvent.getY();
            }
        }
    }

    /**
     * Clears only the flags; the recorded points keep their last values.
     */
    public void touchesCancelled() {
        touching = false;
        moving = false;
        dragging = false;
    }
}
