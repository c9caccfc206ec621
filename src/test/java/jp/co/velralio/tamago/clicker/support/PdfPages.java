/*
 * Backs PdfRenderer with Apache PDFBox under Robolectric. The constructor loads every byte from
 * the file descriptor into one PDDocument. openPage builds a real PdfRenderer.Page by reflection
 * and gives its PdfPage shadow that document and this renderer. render draws the page into an AWT
 * image and copies its pixels into the bitmap. Pages must be closed before the renderer, since
 * close() throws while current is set.
 */
package jp.co.velralio.tamago.clicker.support;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Shadows for the platform's {@link PdfRenderer} (which Robolectric lacks): the document is read and its pages
 * drawn by Apache PDFBox, so PDF pages really render in runs. Listed in robolectric.properties.
 */
@Implements(PdfRenderer.class)
public class PdfPages {

    /** While above 0, a page render waits this long once begun, heedless of interrupts as the platform's native one. */
    public static volatile long renderMillis;

    /** Page renders begun so far. */
    public static final AtomicInteger rendersBegun = new AtomicInteger();

    @RealObject
    private PdfRenderer real;

    private PDDocument document;

    /**
     * Holds only the page opened last; closing any page clears it, because PdfPage.close sets it
     * to null without checking which page it is.
     */
    private PdfRenderer.Page current;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            // The whole file, from the descriptor's current position, is held in memory before
            // PDFBox parses it.
            document = Loader.loadPDF(in.readAllBytes());
        }
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // The constructor call runs PdfPage.__constructor__, which stores only the index; document
        // and renderer stay null until the two lines below set them.
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        PdfPage shadow = Shadow.extract(page);
        shadow.document = document;
        shadow.renderer = this;
        current = page;
        return page;
    }

    /** As the platform's, refused while a page is open. */
    @Implementation
    protected void close() throws IOException {
        if (current != null) {
            throw new IllegalStateException("Current page not closed");
        }
        document.close();
    }

    /**
     * Does nothing on collection; the PDDocument is released only through close().
     */
    @Implementation
    protected void finalize() {
    }

    /** A page: its size in points, drawn into the bitmap as the platform does (page fills it without a matrix). */
    @Implements(PdfRenderer.Page.class)
    public static class PdfPage {

        private PDDocument document;
        private PdfPages renderer;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.index = index;
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            // The media box is in points and the cast truncates, so an A4 width of 595.28 becomes
            // 595.
            return (int) box().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) box().getHeight();
        }

        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) throws IOException {
            rendersBegun.incrementAndGet();
            // With renderMillis at 0 or below, the loop body never runs. Otherwise the thread
            // sleeps in 10 ms steps until the time has passed, and an interrupt ends only the
            // current sleep.
            for (long end = System.currentTimeMillis() + renderMillis; System.currentTimeMillis() < end; ) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                    // the native render goes on
                }
            }
            BufferedImage image = new BufferedImage(destination.getWidth(), destination.getHeight(),
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            if (transform == null) {
                // Without a matrix the page is stretched to fill the bitmap; for example, a 1190 x
                // 1684 bitmap and a 595 x 842 box scale by 2 each way.
                g.scale(destination.getWidth() / box().getWidth(), destination.getHeight() / box().getHeight());
            } else {
                float[] m = new float[9];
                transform.getValues(m);
                // Android's matrix values are mapped to AWT's order (scaleX, shearY, shearX,
                // scaleY, translateX, translateY); the perspective row is not carried over.
                g.transform(new AffineTransform(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y], m[Matrix.MSKEW_X],
                        m[Matrix.MSCALE_Y], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]));
            }
            // Any clear through this graphics uses transparent, matching the ARGB image, which
            // starts fully transparent.
            g.setBackground(new Color(0, 0, 0, 0));
            new PDFRenderer(document).renderPageToGraphics(index, g);
            g.dispose();
            // getRGB returns non-premultiplied ARGB ints, the form Bitmap.setPixels takes; both
            // calls use the image width as the row stride.
            int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
            destination.setPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        }

        @Implementation
        protected void close() {
            renderer.current = null;
        }

        @Implementation
        protected void finalize() {
        }

        /**
         * Page size is read from the media box on every call, not cached.
         */
        private PDRectangle box() {
            return document.getPage(index).getMediaBox();
        }
    }
}
