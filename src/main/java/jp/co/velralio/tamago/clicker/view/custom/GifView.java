/*
 * Decodes a raw animation resource into a Movie once, when the view is built, then draws it scaled
 * to fit the view. Each onDraw picks the frame from system uptime and then requests another draw,
 * so the animation keeps looping for as long as the view is drawn.
 */
package jp.co.velralio.tamago.clicker.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;

/**
 * Custom GIF view class
 *
 */
public class GifView extends View {

    private Movie gifMovie;

    public GifView(Context context) {
        super(context);
        init();
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        final InputStream stream = getResources()
                .openRawResource(ResourceUtils.getResourceId(getContext(), "zclicker_anim_hotspot_indicator", ResourceType.RAW));
        gifMovie = Movie.decodeStream(stream);
        try {
            stream.close();
        } catch (final IOException e) {
            //Ignore
        }
        // Draws on a software layer so the Movie can render onto the view's canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        super.onDraw(canvas);

        // Wraps uptime into the movie's length: an uptime of 12345 ms with a 1000 ms movie shows
        // the frame at 345 ms.
        final int time = (int) (SystemClock.uptimeMillis() % gifMovie.duration());
        final float scaleX = ((float) getWidth()) / gifMovie.width();
        final float scaleY = ((float) getHeight()) / gifMovie.height();
        // The smaller ratio keeps the aspect ratio: a 200x100 view with a 50x50 movie gives 4 and
        // 2, so the movie is drawn at 100x100 from the top-left corner.
        final float scale = Math.min(scaleX, scaleY);
        canvas.scale(scale, scale);
        gifMovie.setTime(time);
        gifMovie.draw(canvas, 0, 0);

        // Schedules the next draw so the frame advances.
        invalidate();
    }

}
