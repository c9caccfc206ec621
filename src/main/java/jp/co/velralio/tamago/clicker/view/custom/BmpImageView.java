package jp.co.velralio.tamago.clicker.view.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import jp.co.velralio.tamago.clicker.controller.util.image.ImageUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;

/**
 * Simple ImageView drawing a Bitmap directly on its canvas.
 * 
 * Some layout values are cached and the image is accessed only via its
 * dimensions.
 * 
 */
public final class BmpImageView extends View {
	/**
	 * Layout fields are cached. reLayout recomputes the view* fields, draw* fields and pos* fields
	 * from mainWidth/mainHeight, imgWidth/imgHeight and scaleType.
	 */
	static final String TAG = BmpImageView.class.getSimpleName();
	private Paint paint = null;
	float drawHeight;
	float drawWidth;
	float viewHeight;
	float viewWidth;
	float viewX;
	float viewY;
	float mainWidth;
	float mainHeight;
	float imgWidth;
	float imgHeight;
	ScaleType scaleType = ScaleType.FILL;
	float posX;
	float posY;
	boolean margin = false;

	Context context;

	public static interface OnSizeChangedListener {
		public void onSizeChanged(int newWidth, int newHeight);
	}

	/** different types of scaling.
	 * 
	 *  
	 *
	 */
	public enum ScaleType {
		/** Scale the image height and width indepently. (Will not keep aspect ratio
		 * and will fill the whole view)
		 */
		FILL,
		/**
		 * Scale the image uniformally (maintain the image's aspect ratio).
		 */
		FIT_XY,
		/**
		 * Scale the image uniformally so that the whole view is filled, centered.
		 */
		CROP_CENTER,
		/**
		 * Scale the image uniformally so that the whole view is filled.
		 * The image is aligned to the top of the view.
		 */
		CROP_TOP
	}

	Bitmap immutableBitmap;
	OnSizeChangedListener sizeChangedListener;

	/**
	 * Returns the factor by which the image height must be multiplied to be
	 * drawn in the view, according to the current scale type.
	 * 
	 * This uses the <b>current</b> image dimensions (so setImgDimensions must
	 * be called before)
	 * 
	 * @return Ratio between view and image (height)
	 */
	private float getHeightRatio() {
		// FILL scales each axis on its own. The crop types use the larger factor so the view is
		// covered, and FIT_XY uses the smaller one so the whole image fits. Example: area 200x100,
		// image 100x100 gives xScale 2 and yScale 1, so crop gives 2 and FIT_XY gives 1.
		float xScale = viewWidth / imgWidth;
		float yScale = viewHeight / imgHeight;
		float scale = yScale;
		switch (scaleType) {
		case FILL:
			scale = yScale;
			break;
		case CROP_CENTER:
			scale = Math.max(xScale, yScale);
			break;
		case CROP_TOP:
			scale = Math.max(xScale, yScale);
			break;
		case FIT_XY:
			scale = Math.min(xScale, yScale);
			break;
		}
		return scale;
	}

	private float getWidthRatio() {
		float xScale = viewWidth / imgWidth;
		float yScale = viewHeight / imgHeight;
		float scale = xScale;
		switch (scaleType) {
		case FILL:
			scale = xScale;
			break;
		case CROP_CENTER:
			scale = Math.max(xScale, yScale);
			break;
		case CROP_TOP:
			scale = Math.max(xScale, yScale);
			break;
		case FIT_XY:
			scale = Math.min(xScale, yScale);
			break;
		}
		return scale;
	}

	/**
	 * Sets up the paint used for drawing the bitmap.
	 */
	private void init() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		setBlackAndWhite(false);
	}

	/**
	 * Recomputes the drawing position and size of the bitmap.
	 */
	private void reLayout() {
		// The available area must be current before the ratios are read.
		computeViewSize();
		if (immutableBitmap != null) {
			posX = 0;
			posY = 0;
			final float xScale = getWidthRatio();
			final float yScale = getHeightRatio();
			drawWidth = imgWidth * xScale;
			drawHeight = imgHeight * yScale;
			// The image is centered in the available area and may overflow it when cropping.
			// Example: area 200x100 at (0,0), drawn 200x200 under CROP_CENTER gives posY = 50 -
			// 100 = -50.
			posX = viewX + viewWidth / 2 - drawWidth / 2;
			posY = viewY + viewHeight / 2 - drawHeight / 2;
			if (scaleType == ScaleType.CROP_TOP) {
				// Pins the image top to the area top, so any overflow is cut only at the bottom.
				posY = viewY;
			}
			invalidate();

			if (sizeChangedListener != null) {
				// Reports the whole view size, not the image area.
				sizeChangedListener.onSizeChanged((int) mainWidth,
						(int) mainHeight);
			}
		}
	}

	/**
	 * Will recycle and delete any bitmap that is in use. You <b>should</b> call
	 * this method whenever you want to squeeze extra recources (just after the
	 * view is invisible or before the application is closed)
	 */
	public final void clearBitmap() {
		// Nulling after recycle makes draw skip the bitmap and keeps a recycled bitmap from being
		// drawn.
		if (immutableBitmap != null) {
			immutableBitmap.recycle();
			immutableBitmap = null;
		}
	}

	/**
	 * Computes the area of the view available for the image, taking the
	 * margins into account when they are enabled.
	 */
	public final void computeViewSize() {
		final Resources resources = context.getResources();
		float margin_leftright = 0;
		float offset_y = 0;
		float offset_x = 0;
		float margin_topbottom = 0;
		// Values read before a failed lookup are kept. The rest stay 0.
		if (resources != null) {
			try {
				margin_leftright = resources
						.getDimensionPixelSize(ResourceUtils.getResourceId(
								getContext(),
								"zclicker_page_display_margin_leftright",
								ResourceType.DIMENSION));
				offset_y = resources
						.getDimensionPixelSize(ResourceUtils.getResourceId(
								getContext(),
								"zclicker_page_display_link_bg_width",
								ResourceType.DIMENSION));
				// The right side reserves the link background width on top of the normal margin.
				offset_x = margin_leftright + offset_y;

				margin_topbottom = resources
						.getDimensionPixelSize(ResourceUtils.getResourceId(
								getContext(),
								"zclicker_page_display_margin_topbottom",
								ResourceType.DIMENSION));

			} catch (final Exception e) {
				e.getLocalizedMessage();
			}
		}

		if (!margin) {
			// When margin is false, not to set margin
			margin_topbottom = 0;
			margin_leftright = 0;
			offset_y = 0;
			offset_x = 0;
		}

		// The left/right margin is subtracted twice, plus the link width on the right. Example:
		// width 1000, margin 20, link 40 gives viewWidth 920 and viewX 20.
		viewWidth = mainWidth - (offset_x + margin_leftright);
		viewHeight = mainHeight - margin_topbottom * 2;
		// This always reduces to margin_leftright, since viewWidth already removed the same
		// amounts.
		viewX = (mainWidth - offset_x - margin_leftright - viewWidth) / 2
				+ margin_leftright;
		viewY = (mainHeight - viewHeight) / 2;

	}

	@Override
	public final void draw(Canvas canvas) {
		super.draw(canvas);

		if (immutableBitmap != null) {
			final Rect source = new Rect(0, 0, immutableBitmap.getWidth(),
					immutableBitmap.getHeight());
			// The whole bitmap is stretched into the computed rectangle. Coordinates are truncated
			// to int.
			final Rect dest = new Rect((int) (posX), (int) (posY),
					(int) (posX + drawWidth), (int) (posY + drawHeight));
			canvas.drawBitmap(immutableBitmap, source, dest, paint);
		}

	}

	/**
	 * A getter for the Bitmap which is set into the view (may return null)
	 * 
	 * @return Immutable bitmap, do not modify it. Make a mutable copy
	 *         before modifying.
	 */
	public final Bitmap getBitmap() {
		return immutableBitmap;
	}

	/**
	 * Return ratio between the real bitmap height and the image height set by
	 * setImgDimensions.
	 * 
	 * @param screenToImg
	 *            true for bitmap/image , false for image/bitmap
	 * @return ratio between the heights, 0 when no bitmap is set
	 */
	public final float getImgHeightRatio(boolean screenToImg) {
		if (immutableBitmap == null) {
			return 0;
		}
		float result = 0;
		// Example: a bitmap 2000 px tall with imgHeight 1000 gives 2 for true and 0.5 for false.
		if (screenToImg)
			result = immutableBitmap.getHeight() / imgHeight;
		else
			result = imgHeight / immutableBitmap.getHeight();
		return result;
	}

	/**
	 * Return ratio between the real bitmap width and the image width set by
	 * setImgDimensions.
	 * 
	 * @param screenToImg
	 *            true for bitmap/image , false for image/bitmap
	 * @return ratio between the widths, 0 when no bitmap is set
	 */
	public final float getImgWidthRatio(boolean screenToImg) {
		if (immutableBitmap == null) {
			return 0;
		}
		float result = 0;

		if (screenToImg)
			result = immutableBitmap.getWidth() / imgWidth;
		else
			result = imgWidth / immutableBitmap.getWidth();

		return result;
	}

	/**
	 * Converts a rectangle given in image coordinates into view coordinates,
	 * after clamping it to the image bounds.
	 * 
	 * @param margin
	 *            Rectangle in image coordinates. Top-left is (0, 0).
	 * @return The rectangle in view coordinates.
	 */
	public final Rect getLayoutMargin(Rect margin) {
		final float xScale = getWidthRatio();
		final float yScale = getHeightRatio();
		final Rect ret = new Rect(margin);
		// Clamps to the image bounds before scaling, so the result never leaves the drawn image.
		// Rect fields are int, so each compound step truncates.
		ret.left = Math.max(ret.left, 0);
		ret.top = Math.max(ret.top, 0);
		ret.right = (int) Math.min(ret.right, imgWidth);
		ret.bottom = (int) Math.min(ret.bottom, imgHeight);

		ret.left *= xScale;
		ret.right *= xScale;
		ret.top *= yScale;
		ret.bottom *= yScale;

		ret.left += posX;
		ret.top += posY;
		ret.right += posX;
		ret.bottom += posY;
		return ret;
	}

	public final float getMainHeight() {
		return mainHeight;
	}

	public final float getMainWidth() {
		return mainWidth;
	}

	/**
	 * Return a point in pixels on the view of the middle of the paper.
	 * 
	 * @return Point of middle of the paper according to current screen position
	 *         (so scrolling will matter)
	 */
	public final Point getMidPoint() {
		final Point ret = new Point();
		ret.x = (int) (getScrollX() + viewWidth / 2);
		ret.y = (int) (getScrollY() + viewHeight / 2);
		return ret;
	}

	/**
	 * @return the onSizeChangedListener
	 */
	public final OnSizeChangedListener getOnSizeChangedListener() {
		return sizeChangedListener;
	}

	/**
	 * Converts a position in image coordinates into view coordinates.
	 * 
	 * @param x
	 *            x-coord
	 * @param y
	 *            y-coord
	 * @return Position on the view.
	 */
	public final Point getPosition(int x, int y) {
		final float xScale = getWidthRatio();
		final float yScale = getHeightRatio();
		// Unlike getLayoutMargin, nothing is clamped, so points outside the image map outside the
		// drawn area.
		final Point point = new Point(x, y);
		point.x *= xScale;
		point.y *= yScale;
		point.x += posX;
		point.y += posY;
		return point;
	}

	/**
	 * Returns informatoin about current scale type. You can altern behaviour of
	 * the VIEW accroding to this.
	 * 
	 * @return this.scaleType
	 */
	public final ScaleType getScaleType() {
		return scaleType;
	}

	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Must be stored before reLayout, because computeViewSize derives the available area from
		// these.
		mainWidth = w;
		mainHeight = h;

		reLayout();
	}

	/**
	 * Set an immutable bitmap to this view and adjust dimensions accordingly.
	 * The previously set bitmap is recycled, unless it is the one given.
	 * 
	 * @param bitmap
	 *            New bitmap.
	 */
	public final void setBitmap(Bitmap bitmap) {
		setBitmap(bitmap, 0);
	}

	/**
	 * Set an immutable bitmap and scale its dimensions to the given width.
	 * 
	 * @param bitmap
	 * @param resize_width
	 *            New image width, 0 to keep the bitmap's size
	 */
	public final void setBitmap(Bitmap bitmap, int resize_width) {
		// Recycles the previous bitmap before replacing it, unless the same one is set again.
		if (bitmap != immutableBitmap) {
			clearBitmap();
		}
		this.immutableBitmap = Bitmap.createBitmap(bitmap);
		// Image dimensions must be set before reLayout, because the ratios divide by them.
		setImgDimensions(resize_width);
		reLayout();
		invalidate();
	}

	/**
	 * Set an immutable bitmap decoded from the given bytes and adjust
	 * dimensions accordingly. The previously set bitmap is recycled.
	 * 
	 * @param bitmap
	 *            Encoded image data.
	 */
	public final void setBitmap(byte[] bitmap) {
		setBitmap(bitmap, 0);
	}

	/**
	 * Set a bitmap decoded from the given bytes and scale its dimensions to
	 * the given width.
	 * 
	 * @param bitmap
	 * @param resize_width
	 *            New image width, 0 to keep the bitmap's size
	 */
	public final void setBitmap(byte[] bitmap, int resize_width) {
		clearBitmap();
		this.immutableBitmap = ImageUtils.getBitmapFromByteArray(bitmap);
		setImgDimensions(resize_width);
		reLayout();
		invalidate();
	}

	/**
	 * Set image background using a color matrix (we can only set black and
	 * white on the image)
	 * 
	 * @param val
	 *            Whether to set the image in grayscale
	 */
	public final void setBlackAndWhite(boolean val) {
		final float scaleB = 0.33f;
		// A 4x5 ColorMatrix in row-major order. The R, G and B rows each take an equal share of
		// all three channels, so the output is gray. Alpha is passed through.
		final float m[] = new float[] { scaleB, scaleB, scaleB, 0, 0.4f, scaleB,
				scaleB, scaleB, 0, 0.4f, scaleB, scaleB, scaleB, 0, 0.4f, 0, 0,
				0, 1, 0 };
		if (val) {
			final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(m);
			paint.setColorFilter(filter);
		} else {
			paint.setColorFilter(null);
		}
	}

	/**
	 * Sets the image dimensions (imgWidth, imgHeight) used for layout without
	 * changing the real bitmap dimensions. Must be called again every time the
	 * bitmap changes.
	 * 
	 * @param resize_width
	 *            New image width (height scales proportionally), 0 to use the
	 *            bitmap's own size
	 */
	protected final void setImgDimensions(int resize_width) {

		if (immutableBitmap == null) {
			// Zero sizes mark "no image". reLayout does nothing without a bitmap.
			imgWidth = imgHeight = 0;
			return;
		}

		if (immutableBitmap.getHeight() == 0) {
			imgWidth = imgHeight = 0;
			return;
		}

		if (resize_width == 0) {
			imgWidth = immutableBitmap.getWidth();
			imgHeight = immutableBitmap.getHeight();
		} else {
			imgWidth = resize_width;
			// Integer arithmetic keeps the aspect ratio with truncation. Example: width 500 on a
			// 2000x3000 bitmap gives 750, and on a 2000x1001 bitmap gives 250.
			imgHeight = resize_width * immutableBitmap.getHeight()
					/ immutableBitmap.getWidth();
		}
	}

	public final void setMargin(boolean margin) {
		// Takes effect only on the next reLayout (size change, new bitmap or scale type).
		this.margin = margin;
	}

	/**
	 * @param sizeChangedListener
	 *            the onSizeChangedListener to set
	 */
	public final void setOnSizeChangedListener(
			OnSizeChangedListener sizeChangedListener) {
		this.sizeChangedListener = sizeChangedListener;
	}

	/**
	 * Sets scaling and cropping alogithm of the image and relayouts the view.
	 * 
	 * @param scaleType
	 *            Scaling which should be used for this view.
	 */
	public final void setScaleType(ScaleType scaleType) {
		this.scaleType = scaleType;
		reLayout();
	}

	public BmpImageView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public BmpImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		init();
	}

	public BmpImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;

		init();
	}

}
