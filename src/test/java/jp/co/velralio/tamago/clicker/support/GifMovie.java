/*
 * Stands in for android.graphics.Movie under Robolectric. decodeStream reads the whole stream and
 * passes the bytes to decodeByteArray. decodeByteArray builds a Movie and fills its shadow's size,
 * duration and first-frame bitmap from an ImageIO reader. The instance methods only return those
 * stored values, so a movie never animates: setTime changes nothing and draw paints the first
 * frame every time.
 */
package jp.co.velralio.tamago.clicker.support;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NodeList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * {@link Movie} under Robolectric, whose native decoder is missing (decodeStream answered null): a GIF is read
 * with the JDK's GIF reader for its size and its duration (the sum of its frame delays); drawing draws its first
 * frame. Listed in robolectric.properties; the hotspot indicator (GifView) needs it.
 */
@Implements(Movie.class)
public class GifMovie {

    /**
     * Set only by decodeByteArray, on the shadow of the Movie it builds.
     */
    private int width;
    private int height;
    /**
     * Sum of all frame delays in milliseconds; for example, frames of 10 and 5 hundredths give (10
     * + 5) * 10 = 150.
     */
    private int duration;
    private Bitmap firstFrame;

    @Implementation
    protected static Movie decodeStream(InputStream is) {
        if (is == null) {
            return null;
        }
        try {
            // The stream is read to its end so that the byte-array path does all the decoding; a
            // read error returns null, the same result as bytes no reader accepts.
            byte[] data = is.readAllBytes();
            return decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected static Movie decodeByteArray(byte[] data, int offset, int length) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data, offset, length))) {
            // A null ImageIO stream or no matching reader means the bytes are not a readable
            // image, so the method returns null.
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            reader.setInput(in);
            // Movie is built through its long-taking constructor by reflection; its state lives in
            // the shadow reached through Shadow.extract, not in the Movie itself.
            Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
            GifMovie shadow = Shadow.extract(movie);
            shadow.width = reader.getWidth(0);
            shadow.height = reader.getHeight(0);
            // Passing true lets the reader scan the whole stream to count frames. Each frame's GIF
            // metadata is then searched for its first GraphicControlExtension, and a frame without
            // one adds no time.
            int frames = reader.getNumImages(true);
            for (int i = 0; i < frames; i++) {
                IIOMetadataNode root =
                        (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                NodeList controls = root.getElementsByTagName("GraphicControlExtension");
                if (controls.getLength() > 0) {
                    IIOMetadataNode control = (IIOMetadataNode) controls.item(0);
                    // delays are given in hundredths of a second
                    shadow.duration += Integer.parseInt(control.getAttribute("delayTime")) * 10;
                }
            }
            reader.dispose();
            // The first frame is decoded by BitmapFactory from the same byte range; if that
            // returns null, draw paints nothing.
            shadow.firstFrame = BitmapFactory.decodeByteArray(data, offset, length);
            return movie;
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected int width() {
        return width;
    }

    @Implementation
    protected int height() {
        return height;
    }

    @Implementation
    protected boolean isOpaque() {
        return false;
    }

    @Implementation
    protected int duration() {
        return duration;
    }

    /**
     * Reports success without choosing a frame, since only the first frame is kept.
     */
    @Implementation
    protected boolean setTime(int relativeMilliseconds) {
        return true;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y, Paint paint) {
        if (firstFrame != null) {
            canvas.drawBitmap(firstFrame, x, y, paint);
        }
    }
}
