/*
 * Builds grid cells for categories, each showing a name, a page count and a thumbnail made of up
 * to three page images stacked like tilted cards. getView looks the composite up in the view
 * cache. On a miss it starts a StackedImageTask, which decodes page thumbnails off the main thread
 * and composes them through createStackedImage, drawStackedImage, drawBitmap and getFittedBitmap.
 * The task then stores the result in the cache and shows it. Thumbnails are only handled once
 * setViewWidth has given a positive width, since that width sets both the cell size and the
 * composite size.
 */
package jp.co.velralio.tamago.clicker.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.controller.db.PageHelper;
import jp.co.velralio.tamago.clicker.controller.util.image.BmpCacheType;
import jp.co.velralio.tamago.clicker.controller.util.image.ImageUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;
import jp.co.velralio.tamago.clicker.model.Category;
import jp.co.velralio.tamago.clicker.model.Page;

public class CategoriesArrayAdapter extends ArrayAdapter<Category> {

    /**
     * Shorter-to-longer side ratio of every card: a landscape card gets height = width * 0.75 and
     * a portrait one gets width = height * 0.75, so cards are 4:3 either way.
     */
    static final float IMAGE_RATIO = 0.75f;

    /**
     * Cell width in pixels. It is zero until setViewWidth is called, and while it is zero getView
     * skips the image part entirely.
     */
    int viewWidth = 0;

    public CategoriesArrayAdapter(Context context, int resource,
                                  List<Category> objects) {
        super(context, resource, objects);
    }

    public CategoriesArrayAdapter(Context context, int resource,
                                  Category[] objects) {
        super(context, resource, objects);
    }

    /**
     * Draws one card. It sizes a 4:3 frame inside the canvas less fitSize and letterboxes the
     * bitmap into it with a white border. It then centers the card on the canvas and rotates it by
     * rotateDeg about the card's own center.
     */
    private void drawBitmap(Canvas canvas, Bitmap bitmap, float rotateDeg,
                            boolean filter, int fitSize, int borderSize, boolean isVerticalImg) {
        // Color matrix in the 4x5 layout used by ColorMatrix. Every output R, G and B is the same
        // mix of the input channels, so when filter is set the card draws in gray.
        float[] mtxArray = {0.33f, 0.33f, 0.33f, 0, 0.4f,
                0.33f, 0.33f, 0.33f, 0, 0.4f,
                0.33f, 0.33f, 0.33f, 0, 0.4f,
                0, 0, 0, 1, 0
        };

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        if (filter) {
            paint.setColorFilter(new ColorMatrixColorFilter(mtxArray));
        }

        int width, height;
        // Example: a 300x300 canvas with fitSize 20 gives a portrait frame of 210x280 (280 * 0.75
        // = 210), or a landscape frame of 280x210.
        if (isVerticalImg) {
            width = (int) ((float) (canvas.getHeight() - fitSize) * IMAGE_RATIO);
            height = canvas.getHeight() - fitSize;
        } else {
            width = canvas.getWidth() - fitSize;
            height = (int) ((float) (canvas.getWidth() - fitSize) * IMAGE_RATIO);
        }

        Bitmap fitBitmap = getFittedBitmap(bitmap, width, height, borderSize);
        // Re-read from the fitted bitmap, so the centering below works from its real pixel size.
        width = fitBitmap.getWidth();
        height = fitBitmap.getHeight();
        // Offsets are computed with integer division before the float conversion. For a 210x280
        // card on a 300x300 canvas, dx = 150 - 105 = 45 and dy = 150 - 140 = 10.
        float dx = canvas.getWidth() / 2 - width / 2;
        float dy = canvas.getHeight() / 2 - height / 2;

        Matrix mtx = new Matrix();
        mtx.reset();
        mtx.setTranslate(dx, dy);
        // The pivot is the card's center after translation, so tilted cards stay centered on the
        // canvas.
        mtx.postRotate(rotateDeg, dx + (float) width / 2.0f, dy + (float) height / 2.0f);
        canvas.drawBitmap(fitBitmap, mtx, paint);
        // The fitted copy is only needed for this one draw, so its pixels are released at once;
        // the caller's source bitmap is left intact.
        fitBitmap.recycle();
    }

    /**
     * Draws back to front so the first image ends up on top. A third card tilted +5 degrees is
     * drawn when size exceeds 2, and a second at -5 degrees when size exceeds 1; the first is
     * drawn last, unrotated. A missing second or third bitmap repeats the first. All cards take
     * portrait or landscape framing from the first image alone.
     */
    private void drawStackedImage(Canvas canvas, Bitmap[] bitmap, int size, int fitSize, int borderSize) {
        boolean isVerticalImg = (bitmap[0].getHeight() >= bitmap[0].getWidth()) ? true : false;
        if (size > 2)
            drawBitmap(canvas, (bitmap[2] != null) ? bitmap[2] : bitmap[0], 5.0f, false, fitSize, borderSize, isVerticalImg);
        if (size > 1)
            drawBitmap(canvas, (bitmap[1] != null) ? bitmap[1] : bitmap[0], -5.0f, false, fitSize, borderSize, isVerticalImg);
        drawBitmap(canvas, bitmap[0], 0.0f, false, fitSize, borderSize, isVerticalImg);
    }

    /**
     * Returns a new opaque dstWidth x dstHeight bitmap filled white. src is scaled into it keeping
     * its aspect ratio, inset by borderSize on every side, and a white stroke is drawn around the
     * edge.
     */
    private Bitmap getFittedBitmap(Bitmap src, int dstWidth, int dstHeight, int borderSize) {
        // Source image size
        int sWidth = src.getWidth();
        int sHeight = src.getHeight();

        // Create bitmap
        Bitmap dstBmp = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.RGB_565);
        dstBmp.eraseColor(0xffffffff);

        // Calculate source aspect ratio
        float ratio = (float) sWidth / (float) sHeight;

        // Calculate draw rectangle
        int width, height;
        int bWidth = borderSize * 2;
        // Picks the limiting side: a source relatively narrower than the free area fills the
        // height, otherwise it fills the width. Example: a 210x280 frame with borderSize 4 leaves
        // 202x272 (ratio 0.74). A 600x900 source (ratio 0.67) then gets height 272 and width 181,
        // placed at dx 15, dy 4.
        if (ratio <= (float) (dstWidth - bWidth) / (float) (dstHeight - bWidth)) {
            height = dstHeight - bWidth;
            width = (int) ((float) height * ratio);
        } else {
            width = dstWidth - bWidth;
            height = (int) ((float) width * ((float) sHeight / (float) sWidth));
        }

        // Calculate offset position
        int dx = (dstWidth / 2) - (width / 2);
        int dy = (dstHeight / 2) - (height / 2);

        // Create drawing bitmap
        Rect src_rc = new Rect(0, 0, sWidth, sHeight);
        Rect dst_rc = new Rect(dx, dy, dx + width, dy + height);
        Canvas canvas = new Canvas(dstBmp);

        Paint paint = new Paint();

        // Draw image
        canvas.drawBitmap(src, src_rc, dst_rc, paint);

        // Draw border
        paint = new Paint();
        paint.setColor(0xffffffff);
        // The stroke is centered on the bitmap edge, so only half its width, borderSize pixels,
        // lands inside the bitmap and covers the inset margin.
        paint.setStrokeWidth((float) bWidth);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(new Rect(0, 0, dstWidth, dstHeight), paint);
        return dstBmp;
    }

    /**
     * Creates a transparent ARGB_8888 bitmap of width x height and draws the stack into it, so the
     * corners left around the tilted cards stay see-through. Returns null when there is no first
     * bitmap or either size is not positive. borderSize is passed on as the frame inset (fitSize)
     * and lineSize as the card border.
     */
    protected Bitmap createStackedImage(
            Bitmap[] bitmap, int size, int width, int height, int borderSize, int lineSize) {
        if (bitmap != null && bitmap[0] != null && width > 0 && height > 0) {
            Bitmap dstBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            dstBmp.eraseColor(0);
            drawStackedImage(new Canvas(dstBmp), bitmap, size, borderSize, lineSize);
            return dstBmp;
        } else {
            return null;
        }
    }

    /**
     * Does the same drawing into a caller-supplied bitmap, which is first cleared to transparent.
     * Does nothing when there is no target bitmap or no first image.
     */
    protected void createStackedImage(
            Bitmap dstBmp, Bitmap[] bitmap, int size, int width, int height, int borderSize, int lineSize) {
        if (dstBmp != null && bitmap != null && bitmap[0] != null) {
            dstBmp.eraseColor(0);
            drawStackedImage(new Canvas(dstBmp), bitmap, size, borderSize, lineSize);
        }
    }

    /**
     * Inflates a fresh row on every call rather than reusing convertView, so each image task only
     * writes into views that belong to the one category it was started for.
     */
    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Category chapter = getItem(position);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(ResourceUtils.getResourceId(getContext(), "zclicker_view_category", ResourceType.LAYOUT), null);

        if (viewWidth > 0) {
            rowView.setLayoutParams(new AbsListView.LayoutParams(viewWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            ImageView imageView = (ImageView) rowView.findViewById(ResourceUtils.getResourceId(getContext(), "zclicker_imageView", ResourceType.VIEW));
            ImageView emptyImageView = (ImageView) rowView.findViewById(ResourceUtils.getResourceId(getContext(), "zclicker_emptyImageView", ResourceType.VIEW));
            ProgressBar progressBar = (ProgressBar) rowView.findViewById(ResourceUtils.getResourceId(getContext(), "zclicker_progressBar", ResourceType.VIEW));
            // Show thumbnail images
            if (chapter.getSize() == 0) {
                imageView.setVisibility(View.GONE);
                emptyImageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                emptyImageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                // A cached composite is shown immediately. On a miss, the task hides the image,
                // shows the spinner and fills the image in later.
                Bitmap bitmap = ImageUtils.getBitmap(getContext(), BmpCacheType.VIEW, chapter);
                if (bitmap == null) {
                    new StackedImageTask(imageView, progressBar).execute(chapter);
                } else {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }

        // Get Customised information
        int textColor = SharedPreferencesUtils.getCustomFontColor(getContext());

        TextView textView = (TextView) rowView.findViewById(ResourceUtils.getResourceId(getContext(), "zclicker_titleLabel", ResourceType.VIEW));
        textView.setText(String.format(Locale.getDefault(), "%s", chapter.getName()));
        textView.setTextColor(textColor);

        textView = (TextView) rowView.findViewById(ResourceUtils.getResourceId(getContext(), "zclicker_countLabel", ResourceType.VIEW));
        // Shows the page count in parentheses, e.g. "(3)". The title and count labels are set for
        // every row, even while viewWidth is still zero.
        textView.setText(String.format(Locale.getDefault(), "(%d)", chapter.getSize()));
        textView.setTextColor(textColor);

        return rowView;
    }

    /**
     * Must be called with a positive width before thumbnails appear; rows built while it was zero
     * get no thumbnail handling.
     */
    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    /**
     * Builds one category's composite on a background thread and hands it to that row's image
     * view. The views are held through weak references, so a pending task does not keep a
     * discarded row in memory.
     */
    class StackedImageTask extends AsyncTask<Category, Void, Bitmap> {

        private final WeakReference<ImageView> imageViewRef;
        private final WeakReference<ProgressBar> progressBarRef;
        private Category category = null;

        public StackedImageTask(ImageView imageView, ProgressBar progressBar) {
            // Runs on the thread that creates the task. INVISIBLE keeps the image's space in the
            // layout while the spinner shows.
            imageView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            imageViewRef = new WeakReference<>(imageView);
            progressBarRef = new WeakReference<>(progressBar);
        }


        @Override
        protected Bitmap doInBackground(Category... params) {
            return buildStackedImage(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }

        protected Bitmap buildStackedImage(Category... params) {
            category = params[0];
            final int MAX_BITMAP_COUNT = AppConstants.CONST_STACK_MAX;

            // Use image size converted from density-independent pixel
            Resources res = getContext().getResources();
            int BORDER_SIZE = res.getDimensionPixelSize(ResourceUtils.getResourceId(getContext(), "zclicker_categories_image_padding_size", ResourceType.DIMENSION));
            int LINE_SIZE = res.getDimensionPixelSize(ResourceUtils.getResourceId(getContext(), "zclicker_categories_image_border_size", ResourceType.DIMENSION));

            // The composite is square at three quarters of the cell width; for example, a
            // viewWidth of 400 gives 300x300.
            int width = viewWidth * 3 / 4;
            int height = width;
            Page[] page = new Page[MAX_BITMAP_COUNT];
            Bitmap[] bitmap = new Bitmap[MAX_BITMAP_COUNT];
            // Each slot up to CONST_STACK_MAX looks up the page with the category's page id at
            // that index, and a missing page leaves its slot null. Thumbnail bytes are decoded
            // with a sample size chosen for the composite size, to keep memory down.
            for (int i = 0; i < MAX_BITMAP_COUNT; i++) {
                page[i] = PageHelper.getPage(getContext(), category.getPageId(i));
                bitmap[i] = null;
                if (page[i] != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = ImageUtils.getBitmapSampleSize(page[i].getThumbnail(), width, height);
                    bitmap[i] = BitmapFactory.decodeByteArray(page[i].getThumbnail(), 0, page[i].getThumbnail().length, options);
                }
            }
            // Always draws into a new bitmap, since a cached one for this category may be on screen.
            Bitmap dstBmp = createStackedImage(bitmap, category.getSize(), width, height, BORDER_SIZE, LINE_SIZE);

            // The composite is stored in the view cache under the category, so later getView calls
            // skip this work. It may be null when the first slot has no decoded image.
            ImageUtils.addBitmap(getContext(), BmpCacheType.VIEW, category, dstBmp);

            // Decoded page bitmaps are released once the composite is drawn, so only the composite
            // stays in memory.
            for (int i = 0; i < MAX_BITMAP_COUNT; i++) {
                if (page[i] != null) {
                    if (bitmap[i] != null) {
                        bitmap[i].recycle();
                        bitmap[i] = null;
                    }
                }
                page[i] = null;
            }

            return dstBmp;
        }

        /**
         * Runs on the main thread through onPostExecute. A view that has already been collected is
         * skipped, and a null result clears the image.
         */
        protected void showBitmap(Bitmap result) {
            if (imageViewRef != null && progressBarRef != null) {
                ImageView imageView = imageViewRef.get();
                ProgressBar progressBar = progressBarRef.get();
                if (imageView != null) {
                    imageView.setImageBitmap(result);
                    imageView.setVisibility(View.VISIBLE);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }
}
