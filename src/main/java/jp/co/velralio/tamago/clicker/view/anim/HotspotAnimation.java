package jp.co.velralio.tamago.clicker.view.anim;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Implements animation for dragging a hotspot.
 */
public class HotspotAnimation extends AnimationSet {

    private static final long DURATION = 500;
    private static final float SCALE = 1.5f;

    /**
     * Creates the animation for dragging a hotspot from one pose to another.
     * @param hotspot        starting pose in screen coordinates.
     * @param destination    ending pose in screen coordinates.
     */
    public HotspotAnimation(Rect hotspot, Point destination) {
        // true shares this set's interpolator, so every child accelerates.
        super(true);
        setDuration(DURATION);
        setInterpolator(new AccelerateInterpolator());
        // Keeps the final transform after the animation ends instead of snapping back.
        setFillAfter(true);
        float dX = destination.x-hotspot.exactCenterX();
        float dY = destination.y-hotspot.exactCenterY();

        // start to grow the poster a little bit
        addAnimation(new ScaleAnimation(1, SCALE, 1, SCALE, hotspot.width()/2, hotspot.height()/2));
        // then translate to the center of the pose
        addAnimation(new TranslateAnimation(0, dX, 0, dY));
        // make it smaller then is disappear
        ScaleAnimation scaleOut = new ScaleAnimation(1, 1/SCALE, 1, 1/SCALE, hotspot.width()/2, hotspot.height()/2);
        // Second phase starts after the first, so the whole animation runs 1000 ms.
        scaleOut.setStartOffset(DURATION);
        addAnimation(scaleOut);
        // moves back from the center of the pose to the center of the text view
        TranslateAnimation moveOut = new TranslateAnimation(0, -dX/SCALE, 0, -dY/SCALE);
        moveOut.setStartOffset(DURATION);
        addAnimation(moveOut);
    }
}
