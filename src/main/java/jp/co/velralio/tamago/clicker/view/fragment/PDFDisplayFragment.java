/*
 * Shows one page of a local PDF file at a time in a zoomable image view, with previous and next
 * buttons, a page-number toast and an action button that opens an ActionDialog. onCreate opens the
 * file named by the activity intent's data URI, or by the saved path, as a read-only descriptor
 * and PdfRenderer; any failure sets isError, so onViewCreated shows an error dialog instead of
 * rendering. Every page change goes through renderPage, which starts at most one RenderPageTask at
 * a time. The task draws the page into a bitmap off the main thread while holding a lock on the
 * renderer, then on the main thread sets the image, scale type, button states and page toast.
 * Category dialog callbacks update pdfLink and hand it back to the calling activity as the result.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.AlertUtils;
import jp.co.velralio.tamago.clicker.debug.DebugKey;
import jp.co.velralio.tamago.clicker.debug.DebugTrace;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.view.PDFDisplayActivity;
import jp.co.velralio.tamago.clicker.view.custom.ZoomableImageView;
import jp.co.velralio.tamago.clicker.view.dialog.ActionDialog;
import jp.co.velralio.tamago.clicker.view.dialog.CategoryDialog;

/**
 * Fragment class to display a PDF using the Pdf Renderer API
 */
public class PDFDisplayFragment extends Fragment implements DialogInterface.OnClickListener, View.OnClickListener,
        CategoryDialog.CategoryDialogListener {
    static final String TAG = "PDFDisplayFragment";

    /**
     * Intent extra key under which onCreate reads the Link parcelable on first creation.
     */
    public static final String EXTRA_KEY_PDF_LINK = "pdfLink";

    /**
     * Keys for the state bundle written in onSaveInstanceState and read back in onCreate when the
     * fragment is recreated.
     */
    private static final String KEY_PAGE_NO = "pageNo";
    private static final String KEY_FILE_PATH = "filePath";
    private static final String KEY_PDF_LINK = "pdfLink";
    private static final String KEY_ERROR = "isError";

    /**
     * Filled with the one-based page number and the page count, so index 2 of a 10-page file shows
     * "3 of 10".
     */
    private static final String PAGE_NO_FORMAT = "%d of %d";

    private ZoomableImageView pdfView;
    private ProgressBar progress;
    private ImageButton previous;
    private ImageButton next;
    private ImageButton action;

    /**
     * The renderer and its descriptor are opened together in onCreate and closed in onDetach; the
     * renderer object also serves as the lock between the render thread and onDetach.
     */
    private PdfRenderer renderer = null;
    private ParcelFileDescriptor parcelFD = null;
    /**
     * Non-null while a render is in flight, which makes renderPage ignore further requests; it is
     * cleared in displayBitmap and onDestroyView.
     */
    private RenderPageTask renderPageTask;
    /**
     * Zero-based index of the page being shown, kept across recreation through the state bundle.
     */
    private int pageNo = 0;
    /**
     * One toast is reused, so quick page changes replace its text instead of queueing several
     * toasts.
     */
    private Toast toast;
    private File pdfFile;
    private Link pdfLink;
    private int highlightColor;

    private AlertDialog alertDialog;
    /**
     * Set when the file cannot be opened or a page cannot be rendered, and saved so a recreated
     * fragment shows the error again instead of rendering.
     */
    private boolean isError = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout, view and other resources are looked up by name through ResourceUtils, not
        // through generated IDs.
        View view = inflater.inflate(ResourceUtils.getResourceId(getActivity(), "zclicker_fragment_pdfdisplay", ResourceType.LAYOUT), container, false);

        pdfView = (ZoomableImageView) view.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_main_content", ResourceType.VIEW));
        pdfView.setShouldAlwaysFitToWidth(true);
        pdfView.setImageBitmap(null);

        pdfView.setMaxZoom(13.0F);

        progress = (ProgressBar) view.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_progressBar", ResourceType.VIEW));

        previous = (ImageButton) view.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_pdfPreviousIcon", ResourceType.VIEW));
        previous.setOnClickListener(this);
        // Navigation starts disabled; updateDisplay enables it once the first page has been drawn
        // and the page count is known.
        setButtonEnabled(previous, false);

        next = (ImageButton) view.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_pdfNextIcon", ResourceType.VIEW));
        next.setOnClickListener(this);
        setButtonEnabled(next, false);

        action = (ImageButton) view.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_pdfActionIcon", ResourceType.VIEW));
        // pdfLink must already be set by onCreate here. INVISIBLE hides the action button but
        // keeps its space in the layout.
        if (pdfLink.isDisabledAll(getActivity())) {
            action.setVisibility(View.INVISIBLE);
        } else {
            action.setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs once the views exist, so either the error dialog appears or the saved page, which
        // is 0 on first creation, is rendered.
        if (isError) {
            displayErrorAlert();
        } else {
            renderPage(pageNo);
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling before the view goes away lets doInBackground return null without rendering
        // if it has not yet taken the renderer lock.
        if (renderPageTask != null) {
            renderPageTask.cancel(true);
            renderPageTask = null;
        }

        // The error dialog is dismissed with the view so it does not outlive it; pressing its
        // button clears isError first.
        if (isError) {
            alertDialog.dismiss();
        }

        super.onDestroyView();
    }

    @SuppressLint("NewApi")
    @Override
    public void onDetach() {
        // The renderer is closed before the file descriptor it reads from, and only once a page
        // render still running in RenderPageTask has ended.
        if (renderer != null) {
            // Waits for any page render holding this lock to finish before the renderer is closed.
            synchronized (renderer) {
                renderer.close();
            }
        }

        try {
            if (parcelFD != null) {
                parcelFD.close();
            }
        }
        catch (IOException ex) {
            ex.getLocalizedMessage();
        }

        super.onDetach();
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugTrace.logEventWithLabel(getActivity(), DebugKey.LINK_HANDLER_PDF, "Displaying Internal PDF Viewer");

        // Collects the restored error flag first; the open attempt below can then only raise it,
        // never clear it.
        boolean isError = false;

        // First creation reads the file path from the intent's data URI and the Link from its
        // extras; recreation reads the values saved in onSaveInstanceState.
        if (savedInstanceState == null) {
            Uri uri = getActivity().getIntent().getData();
            pdfFile = new File(uri.getPath());
            pdfLink = getActivity().getIntent().getExtras().getParcelable(EXTRA_KEY_PDF_LINK);
            pageNo = 0;
        } else {
            pageNo = savedInstanceState.getInt(KEY_PAGE_NO);
            // The path is saved only while the file existed, so a file removed before saving
            // reaches the existence check below without a saved path.
            pdfFile = new File(savedInstanceState.getString(KEY_FILE_PATH, ""));
            pdfLink = savedInstanceState.getParcelable(KEY_PDF_LINK);
            isError = savedInstanceState.getBoolean(KEY_ERROR);
        }

        this.isError = isError;

        highlightColor = getResources().getColor(ResourceUtils.getResourceId(getActivity(), "zclicker_highlight_transparent", ResourceType.COLOR));

        // A missing file is marked as an error without any attempt to open it.
        if (!pdfFile.exists()) {
            this.isError = true;
        } else {
            try {
                // If opening fails in any of the three caught ways, isError is set and renderer
                // may stay null; renderPage then also reports the error.
                parcelFD = ParcelFileDescriptor.open(pdfFile,
                        ParcelFileDescriptor.MODE_READ_ONLY);
                renderer = new PdfRenderer(parcelFD);
            } catch (FileNotFoundException ex) {
                this.isError = true;
                ex.getLocalizedMessage();
            } catch (IOException ex) {
                this.isError = true;
                ex.getLocalizedMessage();
            } catch (SecurityException ex) {
                this.isError = true;
                ex.getLocalizedMessage();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(KEY_PAGE_NO, pageNo);
        // The path is stored only for a file that still exists at save time.
        if (pdfFile != null && pdfFile.exists()) {
            outState.putString(KEY_FILE_PATH, pdfFile.getPath());
        }
        outState.putParcelable(KEY_PDF_LINK, pdfLink);
        outState.putBoolean(KEY_ERROR, isError);
    }

    /*
     * Keeps the current image values of the PDF view before the screen changes.
     */
    public void changeScreen() {
        pdfView.savePreviousImageValues();
    }

    @Override
    public void onResume() {
        super.onResume();

        // An optional "KEY_CUSTOM_TITLE" extra becomes the host's title; the casts require the
        // host activity to be a PDFDisplayActivity.
        if (getActivity().getIntent() != null) {
            Intent intent = getActivity().getIntent();
            String title = intent.getStringExtra("KEY_CUSTOM_TITLE");
            if (intent != null && title != null) {
                ((PDFDisplayActivity) getActivity()).setPDFDisplayTitle(title);
            }
        }

        ((PDFDisplayActivity) getActivity()).setFullScreen(pdfLink.isFullscreen(getActivity()));

        DebugTrace.logEvent(getActivity(), DebugKey.LINK_HANDLER_PDF);
        DebugTrace.logEvent(getActivity(), DebugKey.TAPPED_LINK);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The error dialog's button dismisses it and clears isError, so onDestroyView does not try
        // to dismiss it again.
        alertDialog.dismiss();
        isError = false;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is matched by resolving each resource name at click time.
        if (v.getId() == ResourceUtils.getResourceId(getActivity(), "zclicker_pdfPreviousIcon", ResourceType.VIEW)) {
            // The page index changes before rendering; navigation is disabled while a render runs,
            // and renderPage rejects a negative index with the error dialog.
            pageNo--;

            renderPage(pageNo);

        } else if (v.getId() == ResourceUtils.getResourceId(getActivity(), "zclicker_pdfNextIcon", ResourceType.VIEW)) {
            pageNo++;

            renderPage(pageNo);

        } else if (v.getId() == ResourceUtils.getResourceId(getActivity(), "zclicker_pdfActionIcon", ResourceType.VIEW)) {
            action();
        }
    }

    /**
     * Disabled buttons are tinted with highlightColor, and enabling removes the tint.
     */
    private void setButtonEnabled(ImageButton button, boolean isEnabled) {
        if (!isEnabled) {
            button.setColorFilter(highlightColor);
        } else {
            button.setColorFilter(null);
        }
        button.setEnabled(isEnabled);
    }

    /**
     * Shows progress first. With an open renderer and a non-negative index, a task starts only
     * when none is running; otherwise the error dialog is shown and progress hidden. The upper
     * page bound is kept by updateDisplay disabling next on the last page.
     */
    private void renderPage(int pageNo) {
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }

        if (renderer != null && pageNo >= 0) {
            if (renderPageTask == null) {
                setButtonEnabled(previous, false);
                setButtonEnabled(next, false);

                // Create a new pdf and bitmap in another thread
                renderPageTask = new RenderPageTask(renderer);
                renderPageTask.execute(pageNo);
            }
        } else {
            isError = true;
            displayErrorAlert();

            if (progress != null) {
                progress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inner task that reads the fragment's resources and views and clears the fragment's
     * renderPageTask when it finishes.
     */
    class RenderPageTask extends AsyncTask<Integer, Void, Bitmap> {
        PdfRenderer renderer;

        private long startTime;

        public RenderPageTask(PdfRenderer renderer) {
            super();
            this.renderer = renderer;
        }

        /**
         * Free heap in MB is the maximum heap minus the heap in use (total minus free), each
         * divided by AppConstants.FACTOR_MB.
         */
        private double getAvailableMemory() {
            Runtime info = Runtime.getRuntime();

            double allocatedMemInMB = (info.totalMemory() - info.freeMemory()) / AppConstants.FACTOR_MB;
            double maxMemInMB = ((double) info.maxMemory() / AppConstants.FACTOR_MB);

            return maxMemInMB - allocatedMemInMB;
        }

        /**
         * Formats the seconds since startTime, so 1500 ms gives 1.500, together with the heap
         * still available.
         */
        private void logTiming(String event) {
            long now = System.currentTimeMillis();
            float duration = (now - startTime)*1.0f/1000;

            String.format("%s - duration (since task is started): %.3f; memory available: %.3f",
                    event, duration, getAvailableMemory());
        }

        /**
         * Takes the largest EGL_MAX_PBUFFER_WIDTH over all configs of the default display. The
         * first eglGetConfigs call only obtains the config count used to size the array for the
         * second. The result is at least 2048, so configs reporting 4096 and 8192 give 8192, and
         * none at all give 2048.
         */
        private int getMaxTextureSize() {
            int maxSize = 0;

            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            int[] vers = new int[2];
            egl.eglInitialize(dpy, vers);

            int[] numConfig = new int[1];
            egl.eglGetConfigs(dpy, null, 0, numConfig);
            int configSize = numConfig[0];

            EGLConfig[] configs = new EGLConfig[configSize];
            egl.eglGetConfigs(dpy, configs, configSize, numConfig);

            int[] value = new int[1];
            for (int i = 0; i < numConfig[0]; i++) {
                EGLConfig config = configs[i];
                egl.eglGetConfigAttrib(dpy, config, EGL10.EGL_MAX_PBUFFER_WIDTH, value);
                if (maxSize < value[0]) {
                    maxSize = value[0];
                }
            }

            egl.eglTerminate(dpy);

            maxSize = Math.max(maxSize, 2048);
            return maxSize;
        }

        @Override
        @SuppressLint("NewApi")
        protected Bitmap doInBackground(Integer... params) {
            // onDetach closes the renderer under the same lock, after onDestroyView cancelled this task.
            synchronized (renderer) {
                // A task cancelled before it got the lock returns null, which displayBitmap treats
                // as no image.
                return isCancelled() ? null : renderPageToBitmap(params);
            }
        }

        @SuppressLint("NewApi")
        protected Bitmap renderPageToBitmap(Integer... params) {
            startTime = System.currentTimeMillis();

            // Opens the page only after the renderer lock is taken, so a render never overlaps the
            // renderer being closed.
            int pageNo = params[0];
            PdfRenderer.Page page = renderer.openPage(pageNo);
            int targetDpi = 72;
            int currentDpi = getResources().getDisplayMetrics().densityDpi;
            // Integer division truncates the scale to whole multiples of 72 dpi, for example 480
            // dpi gives 6 and 160 dpi gives 2.
            int densityFactor = currentDpi / targetDpi;
            int width = getResources().getDisplayMetrics().heightPixels;
            Bitmap bitmap = null;

            try {
                // Make width and height multiple of target DPI
                int maxTextureSizeOpenGL = getMaxTextureSize();
                // The size cap is the smaller of the GL limit and twice the screen's heightPixels
                // value.
                int maxTextureSizeDevice = width*2;

                // Example: a 612 x 792 page at factor 6 is 3672 x 4752; with heightPixels 1920 and
                // a GL limit of 4096 the cap is 3840, width fits, and height becomes 3840 with
                // width 3840 * 0.7727 = 2967.
                int maxTextureSize = Math.min(maxTextureSizeOpenGL, maxTextureSizeDevice);

                int widthScaled = page.getWidth()*densityFactor;
                int heightScaled = page.getHeight()*densityFactor;
                float widthHeightRatio = page.getWidth() * 1.0f / page.getHeight();

                // if width or height is greater than max texture size that device/OpenGL can render,
                // adjust it while keeping the width:height ratio +++
                if (widthScaled > maxTextureSize) {
                    widthScaled = maxTextureSize;
                    heightScaled = (int) (widthScaled / widthHeightRatio);
                }

                if (heightScaled > maxTextureSize) {
                    heightScaled = maxTextureSize;
                    widthScaled = (int) (heightScaled * widthHeightRatio);
                }
                // --- if width or height is greater than max texture size that device/OpenGL can render,
                // adjust it while keeping the width:height ratio

                bitmap = Bitmap.createBitmap(widthScaled, heightScaled, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError ex) {
                // If the scaled bitmap cannot be allocated, this retries at the page's unscaled
                // size, with a density factor of 1.
                bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            }

            // say we render for showing on the screen
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // The page is closed after drawing because the renderer allows only one open page at a
            // time, and the next render must open another.
            if (page != null) {
                page.close();
            }

            logTiming("PDF Page is rendered to Bitmap");
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread, so the views can be changed here.
            displayBitmap(result);
        }

        /**
         * Even when the bitmap is null the display is updated and renderPageTask cleared, so
         * navigation becomes usable again.
         */
        protected void displayBitmap(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // Display the bitmap on the screen
            if (bitmap != null) {
                pdfView.setImageBitmap(bitmap);

                // Example: a 1080 x 1920 view (0.5625) showing a 2967 x 3840 bitmap (0.7727) uses
                // FIT_CENTER, while a 1920 x 1080 landscape view (1.78) uses CENTER_CROP.
                float widthHeightRatioPdfView = pdfView.getWidth() * 1.0f / pdfView.getHeight();
                float widthHeightRatioImage = bitmap.getWidth() * 1.0f / bitmap.getHeight();

                // if the width:height ratio of PdfView is greater than the width:height ratio of Bitmap so vertical part will be clipped;
                // so we display CENTER_CROP, otherwise we display FIT_CENTER
                if (widthHeightRatioPdfView > widthHeightRatioImage) {
                    pdfView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    // after CENTER_CROP, the top of the view may be clipped so we scroll it to top-left
                    pdfView.post(new Runnable() {
                        @Override
                        public void run() {
                            pdfView.scrollToTopLeft();
                        }
                    });
                } else {
                    pdfView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                logTiming("Bitmap is loaded in ImageView");
            }

            updateDisplay();
            // Clearing the task lets the next renderPage call start a new render.
            renderPageTask = null;
        }
    }

    @SuppressLint({ "NewApi", "DefaultLocale" })
    private void updateDisplay() {
        // Reads the page count from the renderer, which is non-null here because a task only
        // starts with an open renderer.
        int pageCount = renderer.getPageCount();

        if (progress != null) {
            progress.setVisibility(View.GONE);
        }

        // Set enabled (make visible) buttons for prev and next
        setButtonEnabled(previous, pageNo != 0);
        setButtonEnabled(next, (pageNo + 1) < pageCount);

        // Display page numbers
        String msg = String.format(PAGE_NO_FORMAT, pageNo+1, pageCount);

        if (toast == null) {
            toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
        }

        toast.show();
    }

    /**
     * Passes the link, its URL, whether it has a category and the PDF flags to an ActionDialog,
     * with this fragment set as its target.
     */
    private void action() {
        boolean isPDF = true;

        Bundle arguments = new Bundle();
        arguments.putBoolean("isExtAppEnabled", true);
        arguments.putBoolean("isPDF", isPDF);
        arguments.putBoolean("isBookmarked", pdfLink.hasCategory());
        arguments.putParcelable("link", pdfLink);
        arguments.putString("currentUrl", pdfLink.getUrl());

        ActionDialog actionDialog = new ActionDialog();
        actionDialog.setPdfFile(pdfFile);
        actionDialog.setArguments(arguments);
        actionDialog.setTargetFragment(this, 0);
        actionDialog.show(getFragmentManager(), ActionDialog.TAG);
    }

    /**
     * Hides progress and builds a new dialog only when none is showing, so repeated errors do not
     * stack dialogs; its button is handled by onClick(DialogInterface, int).
     */
    private void displayErrorAlert() {
        progress.setVisibility(View.GONE);
        if (alertDialog == null || !alertDialog.isShowing()) {
            setButtonEnabled(previous, false);
            setButtonEnabled(next, false);

            alertDialog = AlertUtils.createErrorDialog(getActivity(), this,
                    null,
                    getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_err_msg_cannot_open_page", ResourceType.STRING)));

            if(alertDialog != null) {
                alertDialog.show();
            }
        }
    }

    /**
     * Copies the chosen category and the link's saved URL into pdfLink, then reports the updated
     * link to the calling activity.
     */
    @Override
    public void onSaveCategoryLink(Link link, String category) {
        pdfLink.setCategory(category);
        pdfLink.setSavedUrl(link.getSavedUrl());

        setUpdatedLinkAsActivityResult();
    }

    @Override
    public void onRemoveCategoryLink(Link link, String category) {
        // Keeps the category passed in but clears the saved URL before reporting the updated link.
        pdfLink.setCategory(category);

        pdfLink.setSavedUrl(null);

        setUpdatedLinkAsActivityResult();
    }

    @Override
    public void onDisplayConfirmationAlert(String message, String alertMsg) {
    }

    /**
     * Sets RESULT_UPDATED with the current link on every change, so the last change before the
     * activity finishes is what the caller receives.
     */
    private void setUpdatedLinkAsActivityResult() {
        Intent resultDataIntent = new Intent();
        resultDataIntent.putExtra("link", pdfLink);
        getActivity().setResult(AppConstants.RESULT_UPDATED, resultDataIntent);
    }
}
