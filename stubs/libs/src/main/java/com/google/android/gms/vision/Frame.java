/*
 * Stand-in for Play services' vision.Frame class: an image handed to a detector, here always a
 * Bitmap.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;

/**
 * An image for a detector to search.
 */
public class Frame {

    private Bitmap bitmap;

    private Frame() {
    }

    /**
     * @return the image, or null if none was set
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Builds a {@link Frame}.
     */
    public static class Builder {

        private final Frame frame = new Frame();

        /**
         * @param bitmap the image
         * @return this builder
         */
        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            return this;
        }

        /**
         * @return the frame
         */
        public Frame build() {
            return frame;
        }
    }
}
