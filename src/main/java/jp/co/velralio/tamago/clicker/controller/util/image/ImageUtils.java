package jp.co.velralio.tamago.clicker.controller.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.ExifInterface;
import android.media.Image;
import android.net.Uri;

import androidx.collection.LruCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;

import lib.com.drew.imaging.jpeg.JpegProcessingException;
import lib.com.drew.metadata.exif.ExifDirectory;
import lib.com.drew.metadata.exif.ExifReader;

/**
 * Static helpers that decode, downsample, rotate, crop and cache bitmaps. Most methods return null
 * (or 0) on null or non-positive input instead of throwing.
 */
public final class ImageUtils {

    static final String TAG = "ImageUtils";

    private ImageUtils() {
    }

    private static byte[] NV21toJPEG(byte[] nv21, int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        YuvImage yuv = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        // Encodes the whole frame at quality 100, so the result is as large as JPEG gets for this
        // image.
        yuv.compressToJpeg(new Rect(0, 0, width, height), 100, out);
        return out.toByteArray();
    }

    private static byte[] YUV_420_888toNV21(Image image) {
        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer vuBuffer = image.getPlanes()[2].getBuffer();
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();

        int ySize = yBuffer.remaining();
        int vuSize = vuBuffer.remaining();
        int uSize = uBuffer.remaining();
        byte[] nv21;
        // The output length is the sum of the three planes' remaining bytes, copied as Y, then
        // plane 2, then plane 1 to follow NV21's Y-then-VU layout.
        nv21 = new byte[ySize + vuSize + uSize];
        yBuffer.get(nv21, 0, ySize);
        vuBuffer.get(nv21, ySize, vuSize);
        uBuffer.get(nv21, ySize + vuSize, uSize);
        return nv21;
    }

    /**
     * Adds the specified bitmap to lru cache.<br>
     *
     * @param context  context, if is null nothing is added.
     * @param key      image key, value cannot be null.
     * @param bmp      bitmap to cache, if is null nothing is added.
     * @param cacheTyp the flag of cache type see {@link BmpCacheType}
     */
    public static void addBitmap(final Context context, final BmpCacheType cacheTyp, final String key, final Bitmap bmp) {
        // Every argument is checked here, so getBmpCache below never returns null.
        if (context == null || key == null || bmp == null || cacheTyp == null) {
            return;
        }

        final LruCache<String, Bitmap> cache = getBmpCache(context, cacheTyp);
        cache.put(key, bmp);
    }

    /**
     * Adds the specified bitmap to lru cache.<br>
     *
     * @param context  context, if is null nothing is added.
     * @param item     item to cache, if is null nothing is added.
     * @param bmp      bitmap to cache, if is null nothing is added.
     * @param cacheTyp the flag of cache type see {@link BmpCacheType}
     */
    public static void addBitmap(final Context context, final BmpCacheType cacheTyp, final BmpCacheInterface item, final Bitmap bmp) {
        if (item == null) {
            return;
        }
        addBitmap(context, cacheTyp, item.getCacheKey(), bmp);
    }

    /**
     * Applies orientation correction to the specified bitmap.
     *
     * @param context context
     * @param bmp     bitmap to correct, if is null return null.
     * @param uri     uri of the image source to get orientation information, if is null return null.
     * @return correct bmp
     */
    public static Bitmap applyOrientationCorrection(final Context context, final Bitmap bmp, final Uri uri) {
        if (context == null || uri == null || bmp == null) {
            return null;
        }

        Bitmap bitmap = bmp;
        InputStream is = null;

        // If the stream cannot be opened, the IOException is swallowed and the bitmap is returned
        // unrotated.
        try {
            is = context.getContentResolver().openInputStream(uri);
            // The stream stays owned by this method and is closed in the finally block.
            final int rotation = getRotationFromInputStream(is);
            // Only positive angles (90, 180, 270) produce a rotated copy. Otherwise the same
            // instance passed in is returned.
            if (rotation > 0) {
                Matrix matrixRotate = new Matrix();
                matrixRotate.postRotate(rotation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrixRotate, true);
            }

        } catch (IOException ignored) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
        return bitmap;
    }

    /**
     * Cleans entry in lru cache.<br>
     *
     * @param context context, if is null nothing is cleaned.
     */
    public static void cleanBitmap(final Context context) {
        // Both caches are emptied: BMP for raw bitmaps and VIEW for view bitmaps.
        if (context == null) {
            return;
        }
        // Clean raw bitmap
        {
            final LruCache<String, Bitmap> cache = getBmpCache(context, BmpCacheType.BMP);
            cache.evictAll();
        }
        // Clean bitmap for view
        {
            final LruCache<String, Bitmap> cache = getBmpCache(context, BmpCacheType.VIEW);
            cache.evictAll();
        }
    }

    /**
     * Gets bitmap that resized specified URI with aspect ratio of kept.<br>
     * Note that:<br>
     * size of bitmap obtained by this method is specified size <= size <= specified size * 2.<br>
     * If want exactly specified size, you should be call {@link Bitmap#createScaledBitmap(Bitmap, int, int, boolean)} after obtaining.
     *
     * @param context   context, if is null return null.
     * @param uri       uri, if is null return null.
     * @param maxWidth  maximum width, width 0 return null.
     * @param maxHeight maximum height, if 0 return null.
     * @return bitmap image, is returned a null if an error occurs
     */
    public static Bitmap getBitmap(final Context context, final Uri uri, final int maxWidth, final int maxHeight) {
        if (context == null || uri == null || maxWidth <= 0 || maxHeight <= 0) {
            return null;
        }

        Bitmap bmpFull = null;
        final BitmapFactory.Options bfo = new BitmapFactory.Options();
        InputStream input = null;

        // The sample size comes from its own bounds pass over a separately opened stream. A result
        // of 0 means invalid input.
        final int scale = getBitmapSampleSize(uri, maxWidth, maxHeight, context);
        String.format("getBitmap maxWidth:%d maxHeight:%d scale:%d", maxWidth, maxHeight, scale);

        try {
            input = context.getContentResolver().openInputStream(uri);
            // A bounds-only decode reads the header for outMimeType, outWidth and outHeight
            // without allocating pixels. It consumes the stream, which is why it is closed and
            // reopened below.
            bfo.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, bfo);
            if (input != null) {
                input.close();
                input = null;
            }

            // GIFs are rendered through Movie at the sampled size. scale > 0 keeps the division
            // from dividing by zero, and -1 dimensions mean the header could not be read.
            if ("image/gif".equals(bfo.outMimeType) && scale > 0 && bfo.outWidth != -1 && bfo.outHeight != -1) {
                bmpFull = getBitmapUsingMovie(uri, bfo.outWidth / scale, bfo.outHeight / scale, context);
            }

            // A null from the GIF path, or any non-GIF image, falls through to a normal decode.
            if (bmpFull == null) {
                input = context.getContentResolver().openInputStream(uri);
                // With scale 1 the default decode is used. Reusing bfo here would still have
                // inJustDecodeBounds set and would yield no bitmap.
                if (scale == 1) {
                    bmpFull = BitmapFactory.decodeStream(input);
                } else {
                    bfo.inSampleSize = scale;
                    bfo.inMutable = true;
                    // Must be reset, because bfo was last used for the bounds-only pass.
                    bfo.inJustDecodeBounds = false;
                    bmpFull = BitmapFactory.decodeStream(input, null, bfo);
                }
            }

            String.format("Image bitmap decoded from %s: %s", uri.getPath(), bmpFull == null ? "null" : bmpFull.getWidth() + "x" + bmpFull.getHeight());
        } catch (IOException ignored) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }

        return bmpFull;
    }

    /**
     * Gets bitmap from lru cache that obtained according to the specified cache type and object(key).<br>
     *
     * @param context  context, if is null return null.
     * @param key      image key, value cannot be null.
     * @param cacheTyp the flag of cache type see {@link BmpCacheType}
     */
    public static Bitmap getBitmap(final Context context, final BmpCacheType cacheTyp, final String key) {
        if (context == null || key == null || cacheTyp == null) {
            return null;
        }

        final LruCache<String, Bitmap> cache = getBmpCache(context, cacheTyp);
        return cache.get(key);
    }

    /**
     * Gets bitmap from lru cache that obtained according to the cacheable item.<br>
     *
     * @param context  context, if is null return null.
     * @param item     item of bitmap, if is null return null.
     * @param cacheTyp the flag of cache type see {@link BmpCacheType}
     */
    public static Bitmap getBitmap(final Context context, final BmpCacheType cacheTyp, final BmpCacheInterface item) {
        if (item == null) {
            return null;
        }

        return getBitmap(context, cacheTyp, item.getCacheKey());
    }

    /**
     * Gets bitmap that resized specified file path with aspect ratio of kept.<br>
     * Note that:<br>
     * size of bitmap obtained by this method is specified size <= size <= specified size * 2.<br>
     * If want exactly specified size, you should be call {@link Bitmap#createScaledBitmap(Bitmap, int, int, boolean)} after obtaining.
     *
     * @param filePath  file path, if is null return null.
     * @param maxWidth  maximum width, width 0 return null.
     * @param maxHeight maximum height, if 0 return null.
     * @return bitmap image, is returned a null if an error occurs
     */
    public static Bitmap getBitmap(final String filePath, final int maxWidth, final int maxHeight) {
        if (!StringUtils.isValidString(filePath) || maxWidth <= 0 || maxHeight <= 0) {
            return null;
        }
        Bitmap bmpFull = null;

        final File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }

        final int scale = getBitmapSampleSize(file, maxWidth, maxHeight);
        String.format("getBitmap maxWidth:%d maxHeight:%d scale:%d", maxWidth, maxHeight, scale);

        final BitmapFactory.Options bfo = new BitmapFactory.Options();
        bfo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, bfo);

        String mimeType = bfo.outMimeType;
        int outWidth = bfo.outWidth;
        int outHeight = bfo.outHeight;

        // Same guard as the URI variant: a 0 scale or an unreadable header (-1) skips the Movie
        // path.
        if ("image/gif".equals(mimeType) && scale > 0 && outWidth != -1 && outHeight != -1) {
            bmpFull = getBitmapUsingMovie(file, outWidth / scale, outHeight / scale);
        }

        if (bmpFull == null) {
            if (scale == 1) {
                bmpFull = BitmapFactory.decodeFile(filePath);
            } else {
                bfo.inSampleSize = scale;
                bfo.inMutable = true;
                bfo.inJustDecodeBounds = false;
                bmpFull = BitmapFactory.decodeFile(filePath, bfo);
            }
        }

        String.format("Image bitmap decoded from %s: %s", filePath, bmpFull == null ? "null" : bmpFull.getWidth() + "x" + bmpFull.getHeight());

        return bmpFull;
    }
    /**
     * Gets bitmap from specified byte data.<br>
     *
     * @param image the byte data of image, not null
     * @return bitmap, or null if the byte data is unreadable.
     */
    public static Bitmap getBitmapFromByteArray(final byte[] image) {
        // A scale of 1 leaves only the EXIF rotation applied.
        return getBitmapFromByteArray(image, 1f);
    }

    /**
     * Gets bitmap from specified byte data and retry is scale.<br>
     *
     * @param image      the byte data of image, not null
     * @param scale      the scale factor applied to the bitmap
     * @return bitmap, or null if the byte data is unreadable.
     */
    public static Bitmap getBitmapFromByteArray(final byte[] image, final float scale) {
        if (image == null) {
            return null;
        }

        // Reads rotate information
        final float rotate = getJpegRotation(image);

        // Gets the bitmap
        final Bitmap bmpOriginal = BitmapFactory.decodeByteArray(image, 0, image.length);
        if (bmpOriginal == null) {
            return null;
        }

        final int w = bmpOriginal.getWidth();
        final int h = bmpOriginal.getHeight();
        final Matrix m = new Matrix();
        m.setScale(scale, scale);
        // Scaling is applied first, then rotation about the original centre. Example: 800x600
        // gives a pivot of (400, 300).
        m.postRotate(rotate, w >> 1, h >> 1);

        final Bitmap bmpResult = Bitmap.createBitmap(bmpOriginal, 0, 0, w, h, m, true);
        // createBitmap may return the source itself when the matrix changes nothing. Recycling it
        // then would destroy the result.
        if (bmpOriginal != bmpResult) {
            bmpOriginal.recycle();
        }

        return bmpResult;
    }

    /**
     * Gets bitmap from specified byte data and retry is resize with keepAscpectRatio.<br>
     * If want exactly specified size, you should be call {@link Bitmap#createScaledBitmap(Bitmap, int, int, boolean)} after obtaining.
     *
     * @param image           the byte data of image, not null
     * @param maxWidth        bitmap maximum width, not <=0
     * @param maxHeight       bitmap maximum height, not <=0
     * @param keepAscpectRatio keep aspect ratio
     * @return bitmap, or null if the byte data is unreadable.
     */
    public static Bitmap getBitmapFromByteArray(final byte[] image, final int maxWidth, final int maxHeight, final boolean keepAscpectRatio) {
        if (image == null || maxWidth <= 0 || maxHeight <= 0) {
            return null;
        }

        // Reads rotate information
        final int rotate = getJpegRotation(image);

        int maxWidthLocal = maxWidth, maxHeightLocal = maxHeight;
        if (rotate == 90 || rotate == 270) {
            maxWidthLocal = maxHeight;
            maxHeightLocal = maxWidth;
        }

        // Sets option to resize the bitmap
        final int scale = getBitmapSampleSize(image, maxWidthLocal, maxHeightLocal);
        final BitmapFactory.Options bfo = new BitmapFactory.Options();
        bfo.inSampleSize = scale;

        final Bitmap bmpOriginal = BitmapFactory.decodeByteArray(image, 0, image.length, bfo);
        if (bmpOriginal == null) {
            return null;
        }

        // Calculation of resizing rate
        final int width = bmpOriginal.getWidth();
        final int height = bmpOriginal.getHeight();
        // With keepAscpectRatio, both axes use the smaller of the two bound ratios, so neither
        // bound is exceeded. Example: bound 300x300, bitmap 800x600: min(300/800, 300/600) =
        // 0.375, giving 300x225. Without it, each axis is stretched to its own bound
        // independently.
        final float fitScale = Math.min((float) maxWidthLocal / width, (float) maxHeightLocal / height);
        final float scalewidth = keepAscpectRatio ? fitScale : ((float) maxWidthLocal / width);
        final float scaleheight = keepAscpectRatio ? fitScale : ((float) maxHeightLocal / (float) height);

        // Rotates and resize the bitmap
        final Matrix m = new Matrix();
        m.setScale(scalewidth, scaleheight);
        m.postRotate(rotate, width >> 1, height >> 1);
        final Bitmap bmpResult = Bitmap.createBitmap(bmpOriginal, 0, 0, width, height, m, true);

        if (bmpOriginal != bmpResult) {
            bmpOriginal.recycle();
        }

        return bmpResult;
    }
	
	/**
	 * Gets bitmap from specified byte data of UIImage and retry is resize according to the specified rectangle.<br>
	 * size of bitmap obtained by this method is specified size <= size <= specified size * (2^n).<br>
	 * If want exactly specified size, you should be call {@link Bitmap#createScaledBitmap(Bitmap, int, int, boolean)} after obtaining.
	 * 
	 * @param imageCaptured the byte data of image, <b>not null</b>.
	 * @param rectangle     the rectangle to extract the captured image, <b>not null</b>.
	 * @return bitmap, or null if the byte data is unreadable.
	 */
	public static Bitmap getBitmapFromByteArray(final byte[] imageCaptured, final Rect rectangle) {

		if (imageCaptured == null || rectangle == null) {
			return null;
		}

		//Calculation of resizing rate

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The full-size dimensions from this bounds pass are what the crop rectangle's coordinates
		// are measured against.
		BitmapFactory.decodeByteArray(imageCaptured, 0, imageCaptured.length,
				options);
		int bmpWidth = options.outWidth;
		int bmpHeight = options.outHeight;
		
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		// Sampling with a 256x256 minimum keeps both sides at least 256 px whenever the source is
		// that large.
		bfo.inSampleSize = getBitmapSampleSize(imageCaptured, 256, 256);
        final Bitmap bmpOriginal = BitmapFactory.decodeByteArray(imageCaptured, 0, imageCaptured.length, bfo);
        if (bmpOriginal == null) {
            return null;
        }
		Bitmap scaledDownBmp = bmpOriginal;

		new StringBuilder("scaledDownBmp.getWidth() ").append(scaledDownBmp.getWidth());
		new StringBuilder("scaledDownBmp.getHeight() ").append(scaledDownBmp.getHeight());

		// Converts the rectangle from full-image to sampled-bitmap coordinates by dividing by the
		// sample ratio. Example: 4000 px sampled to 1000 px gives ratio 4, so left 800 becomes
		// 200. The caller's Rect is modified in place.
		rectangle.left = (int) (rectangle.left /(bmpWidth /(float) scaledDownBmp.getWidth()));
		rectangle.right = (int) (rectangle.right /(bmpWidth/(float) scaledDownBmp.getWidth()));
		rectangle.top = (int) (rectangle.top /(bmpHeight /(float) scaledDownBmp.getHeight()));
		rectangle.bottom = (int) (rectangle.bottom /(bmpHeight /(float) scaledDownBmp.getHeight()));

		rectangle.toShortString();

		// Calculation of cropped image size
		int croppedBmpWidth = rectangle.right - rectangle.left;
		int croppedBmpHeight = rectangle.bottom - rectangle.top;

		// createBitmap throws IllegalArgumentException if the converted rectangle has zero or
		// negative width or height. RGB_565 drops any alpha.
		Bitmap croppedBmp = Bitmap.createBitmap(croppedBmpWidth,
				croppedBmpHeight, Bitmap.Config.RGB_565);

		Rect cropedRect = new Rect(0, 0, croppedBmpWidth, croppedBmpHeight);

		Canvas canvas = new Canvas(croppedBmp);

		canvas.drawBitmap(scaledDownBmp, rectangle,
				cropedRect, new Paint());

		// The sampled bitmap is recycled after drawing; only the crop is returned.
		scaledDownBmp.recycle();

		return croppedBmp;
	}

    /**
     * Calculates the sample size of the uri.<br>
     * Note that:<br>
     * size of bitmap obtained by this method is specified size <= size <= specified size * (2^n).<br>
     * If want exactly specified size, you should be call {@link Bitmap#createScaledBitmap(Bitmap, int, int, boolean)} after obtaining.
     *
     * @param uri         the uri of image to be sampled, if is null return 0.
     * @param mimimWidth  the minimum width, if <=0 return 0.
     * @param mimimHeight the minimum height, if <=0 return 0.
     * @param context     context, not null.
     * @return the sample size
     */
    public static int getBitmapSampleSize(final Uri uri, final int mimimWidth, final int mimimHeight, final Context context) {
        if (uri == null || mimimWidth <= 0 || mimimHeight <= 0) {
            return 0;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        InputStream input = null;
        try {
            input = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(input, null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        int bmpWidth = options.outWidth;
        int bmpHeight = options.outHeight;
        // Halves both dimensions until either would drop below its minimum, doubling the sample
        // size each time. Example: 4000x3000 with minimum 1000x1000 gives 2000x1500 (scale 2).
        // Then 1000 is still >= 1000, but 750 < 1000, so the result is 2. If the bounds decode
        // failed, outWidth is -1, -1/2 is 0, and scale stays 1.
        int scale = 1;
        while (true) {
            // Short-circuit: the height is halved only when the width check passed, but both
            // values are discarded once the loop breaks.
            if ((bmpWidth /= 2) < mimimWidth || (bmpHeight /= 2) < mimimHeight) {
                break;
            }
            scale *= 2;
        }

        return scale;
    }

    /**
     * Gets the sample size according to the specified file.<br>
     * size of bitmap obtained by this method is specified size <= size <= specified size * (2^n).<br>
     * If want exactly specified size, you should be call {@link Bitmap#createScaledBitmap(Bitmap, int, int, boolean)} after obtaining.
     *
     * @param file  the image file size to be obtained, if is null return 0.
     * @param minW  the minimum width, if <=0 return 0.
     * @param minH  the minimum height, if <=0 return 0.
     * @return the sample size
     */
    public static int getBitmapSampleSize(final File file, final int minW, final int minH) {
        if (file == null || minW <= 0 || minH <= 0) {
            return 0;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int bmpWidth = options.outWidth;
        int bmpHeight = options.outHeight;
        // Same halving rule as the URI variant: the result is the largest power of two that keeps
        // both sides at or above the minimums.
        int scale = 1;
        while (true) {
            if ((bmpWidth /= 2) < minW || (bmpHeight /= 2) < minH) {
                break;
            }
            scale *= 2;
        }
        return scale;
    }

    /**
     * Calculates the sample size of the specified byte data.<br>
     * Note that:<br>
     * size of bitmap obtained by this method is specified size <= size <= specified size * (2^n).<br>
     * If want exactly specified size, you should be call {@link Bitmap#createScaledBitmap(Bitmap, int, int, boolean)} after obtaining.
     *
     * @param imageData   byte data of image, not null
     * @param mimimWidth  the minimum width, if <=0 return 0.
     * @param mimimHeight the minimum height, if <=0 return 0.
     * @return the sample size
     */
    public static int getBitmapSampleSize(final byte[] imageData, final int mimimWidth, final int mimimHeight) {
        if (imageData == null|| mimimWidth <= 0 || mimimHeight <= 0) {
            return 0;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
        int bmpWidth = options.outWidth;
        int bmpHeight = options.outHeight;
        // Same halving rule. Unreadable data leaves outWidth at -1, which yields 1.
        int scale = 1;
        while (true) {
            if ((bmpWidth /= 2) < mimimWidth || (bmpHeight /= 2) < mimimHeight) {
                break;
            }
            scale *= 2;
        }
        return scale;
    }

    /**
     * Obtain a gif decoded image bitmap from uri.
     *
     * @param uri             uri
     * @param preWidthForGif  expectant width of the bitmap, must be greater than 0.
     * @param preHeightForGif expectant height of the bitmap, must be greater than 0.
     * @param context         context, if is null return null.
     * @return bitmap
     * @see #getBitmapUsingMovieFromStream(InputStream, int, int)
     */
    private static Bitmap getBitmapUsingMovie(final Uri uri, final int preWidthForGif, final int preHeightForGif, final Context context) {
        if (preWidthForGif <= 0 || preHeightForGif <= 0 || uri == null || context == null) {
            return null;
        }

        Bitmap result = null;

        try {
            InputStream is = context.getContentResolver().openInputStream(uri);
            // getBitmapUsingMovieFromStream closes the stream, so it is not closed here.
            result = getBitmapUsingMovieFromStream(is, preWidthForGif, preHeightForGif);
        } catch (IOException ignored) {
        }
        return result;
    }

    /**
     * Obtain a gif decoded image bitmap from file.
     *
     * @param file            the gif file, if file not exists or is null, return null
     * @param preWidthForGif  expectant width of the bitmap, must be greater than 0.
     * @param preHeightForGif expectant height of the bitmap, must be greater than 0.
     * @return bitmap
     * @see #getBitmapUsingMovieFromStream(InputStream, int, int)
     */
    private static Bitmap getBitmapUsingMovie(final File file, final int preWidthForGif, final int preHeightForGif) {
        if (preWidthForGif <= 0 || preHeightForGif <= 0 || file == null || !file.exists()) {
            return null;
        }

        Bitmap result = null;

        try {
            InputStream is = new FileInputStream(file);
            result = getBitmapUsingMovieFromStream(is, preWidthForGif, preHeightForGif);
        } catch (IOException ignored) {
        }
        return result;
    }

    /**
     * Gets bitmap image that resized GIF file data of the specified input stream by software rendering.<br>
     * The scaling in the specified expectant width and height. Performs in accordance with the smaller scaling factor.<br>
     * Data of the input stream is closed after reading.  (Calls internal {@link InputStream#close()})<br>
     * An {@link OutOfMemoryError} is rethrown only if it occurs after the movie has been decoded.
     *
     * @param input           the input stream from the file
     * @param preWidthForGif  expectant width of the bitmap, must be greater than 0.
     * @param preHeightForGif expectant height of the bitmap, must be greater than 0.
     * @return bitmap
     */
    private static Bitmap getBitmapUsingMovieFromStream(final InputStream input, final int preWidthForGif, final int preHeightForGif) {
        ByteArrayOutputStream bos = null;
        Bitmap bitmap = null;
        // An OutOfMemoryError is held until after the finally block so the streams are closed
        // before it is rethrown.
        OutOfMemoryError ooe = null;
        Movie gifMovie = null;
        try {
            // Saves the input steam to byte array
            bos = new ByteArrayOutputStream(1024);
            byte[] buffer = new byte[1024];
            int len;
            // read returns -1 at end of stream; 0 is only possible with an empty buffer, so the
            // loop ends on EOF.
            while ((len = input.read(buffer)) >= 0) {
                bos.write(buffer, 0, len);
            }

            // Obtains a gif movie data
            byte[] bytes = bos.toByteArray();
            gifMovie = Movie.decodeByteArray(bytes, 0, bytes.length);

            // Creates the bitmap with the specified width and height
            if (gifMovie != null) {
                bitmap = Bitmap.createBitmap(preWidthForGif, preHeightForGif, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);

                // One uniform factor, the smaller of the two, keeps the GIF's aspect ratio. Any
                // leftover area of the new ARGB_8888 bitmap stays transparent. The frame drawn is
                // the one at the Movie's current time, which is never set here.
                float scaleX = (float) preWidthForGif / gifMovie.width();
                float scaleY = (float) preHeightForGif / gifMovie.height();
                float scale = Math.min(scaleX, scaleY);

                canvas.scale(scale, scale);
                gifMovie.draw(canvas, 0, 0);
            }
        } catch (IOException ignored) {
        } catch (OutOfMemoryError e) {
            ooe = e;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException ignored) {
                }
            }

            // An OOM raised before the movie was decoded is dropped and null is returned. An OOM
            // raised after decoding is rethrown.
            if (ooe != null) {
                if (gifMovie == null) {
                    ooe = null;
                }
            }
        }

        if (ooe != null) {
            throw ooe;
        }

        return bitmap;
    }

    /**
     * Gets LruCache<String, Bitmap> instance<br>
     *
     * @param context  context, if is null return null.
     * @param cacheTyp the flag of cache type see {@link BmpCacheType}
     */
    public static LruCache<String, Bitmap> getBmpCache(final Context context, final BmpCacheType cacheTyp) {
        if (context == null || cacheTyp == null) {
            return null;
        }

        // Any type other than VIEW, including BMP, maps to the bitmap cache.
        if (cacheTyp == BmpCacheType.VIEW) {
            return BookmarkClicker.getViewCache();
        } else {
            return BookmarkClicker.getBmpCache();
        }
    }

    /**
     * Gets JPEG rotation angle data.
     *
     * @param data the image byte data, if is null return 0.
     */
    public static int getJpegRotation(byte[] data) {
        if (data == null) {
            return 0;
        }

        // Reads rotate information
        return getRotationFromInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Gets image rotation angle from the input stream that has been set Exif.
     *
     * @param input InputStream has been set Exif, if is null return 0.
     */
    public static int getRotationFromInputStream(final InputStream input) {
        // Returns 0 when there is no EXIF data, when the reader fails with
        // JpegProcessingException, or when no orientation tag is present. The stream is not closed
        // here; the caller owns it.
        int rotate = 0;
        if (input == null) {
            return rotate;
        }

        ExifReader exifReader = null;
        try {
            exifReader = new ExifReader(input);
        } catch (JpegProcessingException e) {
            e.getLocalizedMessage();
        }

        if (exifReader != null) {
            ExifDirectory exifDirectory = (ExifDirectory) exifReader.extract().getDirectory(ExifDirectory.class);
            String orientation = exifDirectory.getString(ExifDirectory.TAG_ORIENTATION);

            if (orientation != null) {
                // A non-numeric orientation value throws NumberFormatException to the caller.
                int oriInt = Integer.parseInt(orientation);
                // EXIF orientation 1, 3, 6 and 8 map to 0, 180, 90 and 270 degrees. The mirrored
                // values 2, 4, 5 and 7, and any other value, leave the rotation at 0.
                switch (oriInt) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        rotate = 0;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                }
            }
        }
        return rotate;
    }

    public static byte[] imageToByteArray(Image image) {
        // A JPEG Image holds the compressed bytes in its single plane, and the whole buffer
        // capacity is copied. YUV_420_888 is re-encoded to JPEG. Any other format returns null.
        if (image.getFormat() == ImageFormat.JPEG) {
            ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
            byte[] imageBytes = new byte[byteBuffer.capacity()];
            byteBuffer.get(imageBytes);

            return imageBytes;
        } else if (image.getFormat() == ImageFormat.YUV_420_888) {
            return NV21toJPEG(
                    YUV_420_888toNV21(image),
                    image.getWidth(),
                    image.getHeight()
            );
        } else {
            return null;
        }
    }

    /**
     * data must be in a format BitmapFactory can decode, otherwise null is returned. The rotated
     * result is re-encoded as JPEG at quality 60.
     */
    public static byte[] rotateYUVImage(byte[] data, int oriWidth, int oriHeight, int rotate) {
        if (data == null || oriWidth <= 0 || oriHeight <= 0) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(
                data, 0, data.length);
        if(bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Matrix matrix = new Matrix();
        // Rotation is about the origin; createBitmap then shifts the result into positive
        // coordinates. filter is false, so no smoothing is applied.
        matrix.postRotate(rotate);
        Bitmap bitmapRotated = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                oriWidth,
                oriHeight,
                matrix,
                false);
        bitmapRotated.compress(
                Bitmap.CompressFormat.JPEG,
                60,
                baos);
        byte[] ba = baos.toByteArray();
        bitmapRotated.recycle();
        return ba;
    }
}
