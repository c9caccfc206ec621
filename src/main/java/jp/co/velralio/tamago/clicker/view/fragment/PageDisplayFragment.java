/*
 * Shows one page's hotspots and their links through PageHotspotsView, and acts when a link is
 * tapped. Depending on the link, it opens a viewer activity, hands the URL to an SDK load
 * listener, resolves a shortened or pass-info URL first, or downloads a PDF, calendar, contact or
 * AR image file. Taps arrive in onItemClick, which autoOpenLink also calls. Each path records the
 * link in targetHotspot, targetLink and targetIdx, and asynchronous tasks report back through the
 * listener callbacks. Finished downloads post a Message to a PauseableHandler that onPause pauses
 * and onResume resumes, so processMessage starts the activity. closeScreen finishes the host
 * activity only when shouldCloseScreen was set; after an external launch it waits for the next
 * onResume.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.db.HotspotHelper;
import jp.co.velralio.tamago.clicker.controller.db.LinkCategoryHelper;
import jp.co.velralio.tamago.clicker.controller.db.LinkHelper;
import jp.co.velralio.tamago.clicker.controller.db.PageHelper;
import jp.co.velralio.tamago.clicker.controller.download.DownloadARImage;
import jp.co.velralio.tamago.clicker.controller.download.DownloadCalendarTask;
import jp.co.velralio.tamago.clicker.controller.download.DownloadContactTask;
import jp.co.velralio.tamago.clicker.controller.download.DownloadPDFTask;
import jp.co.velralio.tamago.clicker.controller.location.LocationRetriever;
import jp.co.velralio.tamago.clicker.controller.location.LocationRetrieverListener;
import jp.co.velralio.tamago.clicker.controller.rvs.RVSLinkUrlParser;
import jp.co.velralio.tamago.clicker.controller.rvs.RVSSendLogs;
import jp.co.velralio.tamago.clicker.controller.url.RetrieveLongURLTask;
import jp.co.velralio.tamago.clicker.controller.util.NetworkUtil;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.link.LinkIntentFactory;
import jp.co.velralio.tamago.clicker.controller.util.link.LinkUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ExternalDataUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.InternalDataUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.AlertUtils;
import jp.co.velralio.tamago.clicker.controller.util.url.URLUtils;
import jp.co.velralio.tamago.clicker.debug.DebugKey;
import jp.co.velralio.tamago.clicker.debug.DebugTrace;
import jp.co.velralio.tamago.clicker.model.Hotspot;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.model.PageCaptureLocation;
import jp.co.velralio.tamago.clicker.model.Url;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.sdk.ProgressDialogManager;
import jp.co.velralio.tamago.clicker.sdk.UrlType;
import jp.co.velralio.tamago.clicker.view.ARViewerActivity;
import jp.co.velralio.tamago.clicker.view.MediaPlayerActivity;
import jp.co.velralio.tamago.clicker.view.PDFDisplayActivity;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;
import jp.co.velralio.tamago.clicker.view.base.BaseActivity;
import jp.co.velralio.tamago.clicker.view.custom.HotspotLinksView;
import jp.co.velralio.tamago.clicker.view.custom.PageHotspotsView;
import jp.co.velralio.tamago.clicker.view.custom.PauseableHandler;
import jp.co.velralio.tamago.clicker.view.custom.PauseableHandlerCallback;
import jp.co.velralio.tamago.clicker.view.dialog.ActionDialog;
import jp.co.velralio.tamago.clicker.view.dialog.CategoryDialog;

/**
 * Handles display of hotspots and links of a page
 */
public final class PageDisplayFragment extends Fragment implements DialogInterface.OnClickListener,
        View.OnClickListener, AdapterView.OnItemClickListener, DownloadARImage.DownloadARImageListener,
        DownloadCalendarTask.DownloadCalendarTaskCompletedListener,
        DownloadContactTask.DownloadContactTaskCompletedListener, DownloadPDFTask.TaskCompletedListener,
        LocationRetrieverListener, RetrieveLongURLTask.RetrieveTaskCompletedListener,
        HotspotLinksView.OnActionClickListener, PageHotspotsView.PageHotspotsViewListener, PauseableHandlerCallback, CategoryDialog.CategoryDialogListener {

    /** Logging tag */
    static final String TAG = "PageDisplayFragment";

    /** Key to store page parcel in fragment arguments */
    public static final String EXTRA_KEY_PAGE_PARCEL = "pageParcel";

    /** Key to store DB page id in fragment arguments */
    public static final String EXTRA_KEY_DB_PAGE_ID = "dbPageId";

    /** Key to store page history flag in fragment arguments */
    public static final String EXTRA_KEY_PAGE_HISTORY = "pageHistory";

    /** Key to store page parcel in bundle state */
    static final String KEY_PAGE_PARCEL = "pageParcel";

    /**
     * Saved-state key for the id of the link last given to the action dialog. It is restored into
     * linkId so onCreateView can find that link's bookmark button again.
     */
    private static final String KEY_LINK_ID = "linkId";

    /**
     * Saved-state key for the selected hotspot number, read back into selectedHotspot. A missing
     * key gives -1, meaning none.
     */
    private static final String KEY_SELECTED_HOTSPOT = "selectedHotspot";

    /**
     * Bundle key under which the download callbacks pass the absolute path of the finished file to
     * processMessage.
     */
    private static final String KEY_DOWNLOAD_FILE_PATH = "filePath";

    /** Database ID of the displayed page */
    int pageId = Integer.MIN_VALUE;

    /** Message codes sent when a download has finished */
    private static final int MSG_END_PDF_DOWNLOAD = 1;
    /**
     * processMessage picks the PDF, AR, calendar or contact intent by these values. A value
     * outside them starts nothing but still clears the target fields.
     */
    private static final int MSG_END_AR_DOWNLOAD = 2;
    private static final int MSG_END_CALENDAR_DOWNLOAD = 3;
    private static final int MSG_END_CONTACT_DOWNLOAD = 4;

    /**
     * Built as page id and link id in onItemClick, for example page 12 and link 7 give 12_7.ics or
     * 12_7.vcf. startDownloadTask refuses to start the matching download while the name is null.
     */
    private String calendarFileName;
    private String contactFileName;

    /**
     * Created in onCreate with this fragment as its callback. It is paused in onPause, resumed in
     * onResume and emptied of pending messages in onDestroy.
     */
    private PauseableHandler downloadHandler;

    /** Page history state */
    boolean isHistoryEnabled = true;

    /** Page data */
    Page page = null;

    /** Short url to verify */
    private String downloadShortUrl;

    /** Click listener for alerts to close page */
    private DialogInterface.OnClickListener alertDialogClass = new CloseOnClickListener();

    /**
     * Cancel counterpart of alertDialogClass. Both dismiss and call closeScreen, which finishes
     * only when shouldCloseScreen is set.
     */
    private DialogInterface.OnCancelListener alertDialogCancelClass = new CloseOnCancelListener();

    /** Click listener for errors to close page */
    private DialogInterface.OnClickListener errorDialogClass = new ErrorClickListener();
    /**
     * Used for download and retrieval error dialogs. Both clear the error flags and close the
     * screen unless the message is the cannot-open-link text.
     */
    private DialogInterface.OnCancelListener cancelDialogClass = new ErrorCancelListener();

    /** Restored dB link ID */
    int linkId = Integer.MIN_VALUE;

    /** Display view */
    PageHotspotsView pageHotspotsView;
    /** Overlay frame shown while a URL is retrieved */
    FrameLayout overlay = null;

    /**
     * An error that arrives while paused is stored here with isError true and isErrorDisplayed
     * false. onResume then shows it once and sets isErrorDisplayed; the error dialog listeners
     * reset all three.
     */
    String errorMessage;
    boolean isError;
    boolean isErrorDisplayed;
    /**
     * Hotspot number restored from saved state. Only onCreateView reads it, together with linkId,
     * to reselect the hotspot and find the link's bookmark button; -1 means none.
     */
    private int selectedHotspot = -1;

    /**
     * True between onPause and onResume. The error callbacks check it and show no dialog while it
     * is set.
     */
    boolean isPaused;

    /** Retrieve URL handler */
    RetrieveLongURLTask retrieveTask;

    /** Last URL passed to the load URL listener */
    private Url loadedUrl = null;

    int height;

    /** URL to download */
    private String downloadUrl;

    /** AR image download task handler */
    private DownloadARImage downloadImgTask;

    /** Whether the screen is closed after a link is opened */
    private boolean shouldCloseScreen = false;

    /** Delayed close indicator up for execution after onResume */
    private boolean shouldDelayClose = false;

    /** Internal redirected until final external link */
    private boolean isExternalRedirected = false;

    /** Location renewal */
    private ProgressDialog mRenewLocationProgress;
    /**
     * Set when location retrieval starts and cleared in retrieverStopped. The progress dialog's
     * click and cancel listeners use it to stop retrieval.
     */
    private LocationRetriever mLocationRetriever;
    /**
     * Latest fix from locationRetrieved. When it is still null at the end,
     * updatePageWithNewLocation shows the page errors again instead of saving.
     */
    private Location mRenewedLocation;
    /**
     * Set by displayPageErrors when the view reports an error, and cleared whenever a page is set
     * on the view. onActivityCreated does not auto-open a link while it is true.
     */
    private boolean pageHasErrors;

    /**
     * View whose background setBookmarked swaps. It comes from onActionClick, or after recreation
     * from the view whose tag is the restored link.
     */
    ImageView bookmarkButton;

    /**
     * Link the action dialog works on. The save and remove category callbacks update this object
     * rather than the link they receive.
     */
    Link link;

    /**
     * The link being opened across asynchronous steps: retrieval, download, or the delayed
     * listener call. launchIntent, startDownloadTask, OnRetrieveTaskCompleted and processMessage
     * read these, and they are reset to null and -1 after a launch.
     */
    Hotspot targetHotspot = null;

    Link targetLink = null;
    int targetIdx = -1;

    /**
     * At most one task of each kind runs. onItemClick starts one only while its field is null, and
     * the completion, error and cancel callbacks null the field again.
     */
    DownloadPDFTask downloadTask;
    DownloadCalendarTask downloadCalendarTask;
    DownloadContactTask downloadContactTask;

    /**
     * Starts the pending download at once when WRITE_EXTERNAL_STORAGE is already granted;
     * otherwise it asks for it with the AppConstants request code. The rationale text is passed
     * only when pref_should_show_storage_rationale exists and is true; a missing key counts as
     * false despite the getBoolean default. Every caller here guards the call with
     * AppUtils.isDeviceRunningMarshmallowAndAbove, matching the annotation.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void askStoragePermission(final Activity activity) {
        boolean isGranted = (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        if (isGranted) {
            startDownloadTask();
        } else {
            boolean shouldShowRequestPermissionRationale = false;
            SharedPreferences sp = SharedPreferencesUtils.getSharedPref(activity);
            if (sp.contains("pref_should_show_storage_rationale") && sp.getBoolean("pref_should_show_storage_rationale", true)) {
                shouldShowRequestPermissionRationale = true;
            }

            String appName = ResourceUtils.getShortAppName(activity);
            AlertUtils.askPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, AppConstants.WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE,
                    shouldShowRequestPermissionRationale ? (String.format(getString(ResourceUtils.getResourceId(activity, "zclicker_ids_err_msg_write_external_storage_permission_not_granted", ResourceType.STRING), appName))) : null, activity, alertDialogClass, alertDialogCancelClass);
        }
    }

    /**
     * Opens the link automatically if the primary hotspot has exactly one
     * normal or near link and automatic opening is enabled.
     */
    private void autoOpenLink() {
        int count = 0;
        int index = 0;

        if (page.getPrimaryHotspot() != null) {
            List<Link> links = page.getPrimaryHotspot().getLinks();

            // Counts normal or near links and keeps the index of the last one. For links [normal,
            // other, near] the count is 2 and nothing opens; for [other, normal] the count is 1
            // with index 1.
            for (int i = 0; i < links.size(); i++) {
                Link link = links.get(i);
                if (link.isNormalLink() || link.isNear()) {
                    count += 1;
                    index = i;
                }
            }
            if (isAutomaticallyOpenLinksEnabled() && count == 1) {
                // A close after opening is requested only when the page has exactly one hotspot
                // and history is disabled. closeScreen later reads this flag.
                if ((page.getHotspots().size() == 1) && !isHistoryEnabled) {
                    shouldCloseScreen = true;
                } else {
                    shouldCloseScreen = false;
                }
                // Goes through the normal tap path with null view arguments. onItemClick takes the
                // link from the hotspot selected in pageHotspotsView, while the index here was
                // counted over the primary hotspot's links.
                onItemClick(null, null, index, 0);
            } else {
                shouldCloseScreen = false;
            }
        }
    }

    /**
     * Cleans up PDF download task.
     */
    private void cleanUpAsyncTask() {
        // Only drops the reference so onItemClick can start another PDF download. The task itself
        // is not cancelled here; onDestroyView does that.
        if (downloadTask != null) {
            downloadTask = null;
        }
    }

    /**
     * Same as for the PDF task: clearing the field lets a new calendar download start.
     */
    private void cleanUpDownloadCalendarTask() {
        if (downloadCalendarTask != null) {
            downloadCalendarTask = null;
        }
    }

    /**
     * Same pattern for the contact download task.
     */
    private void cleanUpDownloadContactTask() {
        if (downloadContactTask != null) {
            downloadContactTask = null;
        }
    }

    /**
     * Same pattern for the AR image download task.
     */
    private void cleanUpImageAsyncTask() {
        if (downloadImgTask != null) {
            downloadImgTask = null;
        }
    }

    /**
     * Clean up retrieve url task display
     */
    private void cleanUpRetrieveAsyncTask() {
        if (retrieveTask != null) {
            retrieveTask = null;
        }
        // Hides the overlay and re-enables the screen switching and page button that were disabled
        // when a retrieval started. getActivity is null once detached, hence the check.
        if (overlay != null) {
            overlay.setVisibility(View.GONE);
        }
        BaseActivity baseActivity = (BaseActivity) getActivity();
        if (baseActivity != null) {
            // restore screen switching
            baseActivity.setSwitchScreenDisabled(false);
            // restore page button
            baseActivity.enablePageButton(true);
        }
    }

    /**
     * Reads pref_key_item_links. Both a missing key and missing preferences mean automatic opening
     * is enabled.
     */
    private boolean isAutomaticallyOpenLinksEnabled() {
        SharedPreferences sharedPref = SharedPreferencesUtils.getSharedPref(getActivity());

        if (sharedPref != null) {
            return sharedPref.getBoolean("pref_key_item_links", true);
        } else {
            return true;
        }
    }

    /**
     * Starts activity to display link
     * @param hotspot the hotspot from which link originates
     * @param link the link to start
     * @param url if provided, the url to load the link with (instead
     *            of the url which the link holds)
     * @param idx the index of the link in the hotspot
     */
    private void launchIntent(Hotspot hotspot, Link link, String url, int idx) {
        // Cleared so a later EXTERNAL link with pass info may again take one extra retrieval in
        // OnRetrieveTaskCompleted.
        isExternalRedirected = false;
        Intent intent = null;

        FragmentActivity activity = getActivity();
        // Nothing is launched, shown or logged when detached or while BookmarkClicker reports it
        // is closing.
        if (activity == null || BookmarkClicker.isClosing()) {
            return;
        }

        LinkIntentFactory factory = new LinkIntentFactory(activity, WebDisplayActivity.class, MediaPlayerActivity.class, PDFDisplayActivity.class, ARViewerActivity.class);
        // The whole link list of the hotspot and idx go to the factory, so hotspot must not be
        // null. Callers pass either the tapped hotspot or targetHotspot.
        intent = factory.createIntent(link, url, false, hotspot.getLinks(), idx, false);

        // Three failure kinds share one handling: an empty URL, an invalid URL, and no activity
        // found. Each shows an error dialog, clears shouldCloseScreen and logs ERROR_REPLY through
        // RVSSendLogs.
        if (intent != null && !factory.isEmptyUrl()) {
            if (factory.isValidUrl()) {
                intent.putExtra("KEY_CUSTOM_TITLE", StringUtils.formatCaretWithNewLine(link.getLocalizedTitle()));
                try {
                    // Internal viewers start for result with request code 1 so onActivityResult
                    // can copy a saved category back, and closeScreen(null) closes at once.
                    // External apps use closeScreen(intent), which only defers the close until
                    // this fragment resumes.
                    if (LinkIntentFactory.isOpenedInInternalViewer(link.getType())) {
                        startActivityForResult(intent, 1);
                        RVSSendLogs.setIsInfo(LinkIntentFactory.isViewableInternally(link.getType()));
                        RVSSendLogs.setRVSContext(getActivity());
                        // INFO links opened in an internal viewer send no log on this path.
                        if (link.getType() != Link.LinkType.INFO) {
                            RVSSendLogs.HTTPAsyncTask task = new RVSSendLogs.HTTPAsyncTask();
                            task.execute("https://linklog.example/logs/link");
                        }
                        closeScreen(null);
                    } else {
                        startActivity(intent);
                        RVSSendLogs.setIsInfo(LinkIntentFactory.isViewableInternally(link.getType()));
                        RVSSendLogs.setRVSContext(getActivity());
                        // PDF links opened in an external app send no log on this path.
                        if (link.getType() != Link.LinkType.PDF) {
                            RVSSendLogs.HTTPAsyncTask task = new RVSSendLogs.HTTPAsyncTask();
                            task.execute("https://linklog.example/logs/link");
                        }
                        closeScreen(intent);
                    }
                } catch (ActivityNotFoundException e) {
                    AlertUtils.showErrorDialog(activity, alertDialogClass, null, getString(ResourceUtils.getResourceId(activity, "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING)));
                    shouldCloseScreen = false;
                    RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
                    RVSSendLogs.setIsInfo(LinkIntentFactory.isViewableInternally(link.getType()));
                    RVSSendLogs.setRVSContext(getActivity());
                    RVSSendLogs.HTTPAsyncTask task = new RVSSendLogs.HTTPAsyncTask();
                    task.execute("https://linklog.example/logs/link");
                }
            } else {
                AlertUtils.showErrorDialog(activity, alertDialogClass, null, getString(ResourceUtils.getResourceId(activity, "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING)));
                shouldCloseScreen = false;
                RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
                RVSSendLogs.setIsInfo(LinkIntentFactory.isViewableInternally(link.getType()));
                RVSSendLogs.setRVSContext(getActivity());
                RVSSendLogs.HTTPAsyncTask task = new RVSSendLogs.HTTPAsyncTask();
                task.execute("https://linklog.example/logs/link");
            }
        } else {
            AlertUtils.showErrorDialog(activity, alertDialogClass, null, getString(ResourceUtils.getResourceId(activity, "zclicker_ids_err_msg_empty_link", ResourceType.STRING)));
            shouldCloseScreen = false;
            RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
            RVSSendLogs.setIsInfo(LinkIntentFactory.isViewableInternally(link.getType()));
            RVSSendLogs.setRVSContext(getActivity());
            RVSSendLogs.HTTPAsyncTask task = new RVSSendLogs.HTTPAsyncTask();
            task.execute("https://linklog.example/logs/link");
        }
    }

    /**
     * When RVSLinkUrlParser can parse the URL, the target is the link_url parameter from
     * parseCameraUrl; otherwise the URL is kept as is. A null or blank result shows the empty-link
     * dialog, clears shouldCloseScreen and returns null, so callers only log and return.
     */
    private String parseCameraURL(String linkUrl) {
        Map<?, ?> params;
        String paramName = "link_url";
        if (RVSLinkUrlParser.isParseable(linkUrl)) {
            params = RVSLinkUrlParser.parseCameraUrl(linkUrl);
            linkUrl = (String) params.get(paramName);
        }
        if (linkUrl == null || linkUrl.trim().isEmpty()) {
            AlertUtils.showErrorDialog(getActivity(), alertDialogClass, null, getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_err_msg_empty_link", ResourceType.STRING)));
            shouldCloseScreen = false;
            return null;
        }
        return linkUrl;
    }

    /**
     * Same as parseCameraURL, except that parseInfoUrl is used to extract link_url. onItemClick
     * and the direct PDF path rely on its null result to stop.
     */
    private String parsePDFURL(String linkUrl) {
        Map<?, ?> params;
        String paramName = "link_url";
        if (RVSLinkUrlParser.isParseable(linkUrl)) {
            params = RVSLinkUrlParser.parseInfoUrl(linkUrl);
            linkUrl = (String) params.get(paramName);
        }
        if (linkUrl == null || linkUrl.trim().isEmpty()) {
            AlertUtils.showErrorDialog(getActivity(), alertDialogClass, null, getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_err_msg_empty_link", ResourceType.STRING)));
            shouldCloseScreen = false;
            return null;
        }
        return linkUrl;
    }

    /**
     * Without location authorization it re-shows the page errors instead. That dialog has this
     * fragment as listener, so its positive button leads back here.
     */
    private void startLocationRetrieval() {
        if (LocationRetriever.isAuthorized(getActivity()) == LocationRetriever.AuthorizationStatus.STATUS_AUTHORIZED) {
            mRenewedLocation = null;
            mLocationRetriever = LocationRetriever.getInstance(getActivity());
            // Results arrive through locationRetrieved and retrieverStopped. mRenewedLocation is
            // cleared first so only a fix from this run is applied.
            mLocationRetriever.startLocationRetrieval(PageDisplayFragment.this);
            // The progress dialog's button and its cancel both clear the fix and stop retrieval.
            mRenewLocationProgress = AlertUtils.createProgressDialog(getActivity(),
                    new RenewLocationClickListener(), new RenewLocationCancelListener(), null,
                    "zclicker_ids_lbl_renew_location", "zclicker_ids_lbl_cancel");
            if (mRenewLocationProgress != null) {
                mRenewLocationProgress.show();
            }
        } else {
            displayPageErrors();
        }
    }

    /**
     * Runs when retrieval stops. The progress dialog is dismissed first so it does not stay over
     * the redrawn page or the error dialog.
     */
    private void updatePageWithNewLocation() {
        if (mRenewLocationProgress != null && mRenewLocationProgress.isShowing()) {
            mRenewLocationProgress.dismiss();
            mRenewLocationProgress = null;
        }

        if (mRenewedLocation != null) {
            // The new fix replaces the page's capture location and is saved through PageHelper.
            // Clearing pageHasErrors lets displayPageErrors set it again if the redrawn page still
            // reports an error.
            page.setLocation(new PageCaptureLocation(mRenewedLocation.getLatitude(), mRenewedLocation.getLongitude(),
                    mRenewedLocation.getAccuracy()));
            PageHelper.savePage(getActivity(), page);
            pageHasErrors = false;
            pageHotspotsView.setPage(page, this, this, this);
        } else {
            displayPageErrors();
        }
    }

    /**
     * A cancelled download closes the screen only when shouldCloseScreen was set, like the other
     * cancel callbacks.
     */
    @Override
    public final void OnDownloadCalendarCancelled() {
        cleanUpDownloadCalendarTask();
        closeScreen(null);
    }

    /**
     * The file is not opened here. Its path is posted to downloadHandler, which is paused between
     * onPause and onResume, and processMessage starts the calendar intent.
     */
    @Override
    public final void OnDownloadCalendarCompleted(File downloadedFile) {

        cleanUpDownloadCalendarTask();

        Message openFile = new Message();
        openFile.what = MSG_END_CALENDAR_DOWNLOAD;
        Bundle b = new Bundle();
        b.putString(KEY_DOWNLOAD_FILE_PATH, downloadedFile.getAbsolutePath());
        openFile.setData(b);
        downloadHandler.sendMessage(openFile);
    }

    /**
     * The error is stored first so onResume can show it if it came while paused. The dialog and
     * the ERROR_REPLY log happen only when resumed and attached.
     */
    @Override
    public final void OnDownloadCalendarError(String error) {

        cleanUpDownloadCalendarTask();
        this.errorMessage = error;
        this.isError = true;

        FragmentActivity activity = getActivity();
        if (!isPaused && activity != null) {
            AlertUtils.showErrorDialog(activity, errorDialogClass, cancelDialogClass, error);
            isErrorDisplayed = true;

            RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
            RVSSendLogs.setIsInfo(false);
            RVSSendLogs.setRVSContext(getActivity());
            RVSSendLogs.HTTPAsyncTask sendLogTask = new RVSSendLogs.HTTPAsyncTask();
            sendLogTask.execute("https://linklog.example/logs/link");
        }
    }

    /**
     * Cancelled contact download: the task reference is dropped and the screen closes if a close
     * was requested.
     */
    @Override
    public final void OnDownloadContactsCancelled() {

        cleanUpDownloadContactTask();
        closeScreen(null);
    }

    /**
     * Like the calendar case: the vCard path is passed to processMessage through downloadHandler.
     */
    @Override
    public final void OnDownloadContactsCompleted(File downloadedFile) {

        cleanUpDownloadContactTask();

        Message openFile = new Message();
        openFile.what = MSG_END_CONTACT_DOWNLOAD;
        Bundle b = new Bundle();
        b.putString(KEY_DOWNLOAD_FILE_PATH, downloadedFile.getAbsolutePath());
        openFile.setData(b);
        downloadHandler.sendMessage(openFile);
    }

    /**
     * Stored and shown the same way as the calendar download error.
     */
    @Override
    public final void OnDownloadContactsError(String error) {

        cleanUpDownloadContactTask();
        this.errorMessage = error;
        this.isError = true;

        FragmentActivity activity = getActivity();
        if (!isPaused && activity != null) {
            AlertUtils.showErrorDialog(activity, errorDialogClass, cancelDialogClass, error);
            isErrorDisplayed = true;

            RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
            RVSSendLogs.setIsInfo(false);
            RVSSendLogs.setRVSContext(getActivity());
            RVSSendLogs.HTTPAsyncTask sendLogTask = new RVSSendLogs.HTTPAsyncTask();
            sendLogTask.execute("https://linklog.example/logs/link");
        }
    }


    /**
     * Cancelled AR image download closes the screen only if a close was requested.
     */
    @Override
    public final void OnDownloadImageCancelled() {

        cleanUpImageAsyncTask();
        closeScreen(null);
    }

    /**
     * Besides the image path, the AR URL is put under ar_url so processMessage can add it to the
     * AR viewer intent.
     */
    @Override
    public final void OnDownloadImageCompleted(File downloadedImageFile, String arURL) {
        cleanUpImageAsyncTask();

        Message openFile = new Message();
        openFile.what = MSG_END_AR_DOWNLOAD;
        Bundle b = new Bundle();
        b.putString(KEY_DOWNLOAD_FILE_PATH, downloadedImageFile.getAbsolutePath());
        b.putString("ar_url", arURL);
        openFile.setData(b);
        downloadHandler.sendMessage(openFile);
    }

    /**
     * Stored and, when resumed and attached, shown and logged like the other download errors.
     */
    @Override
    public final void OnDownloadImageError(String error) {

        cleanUpImageAsyncTask();
        this.errorMessage = error;
        this.isError = true;

        if (!isPaused && getActivity() != null) {
            AlertUtils.showErrorDialog(getActivity(), errorDialogClass, cancelDialogClass, error);
            isErrorDisplayed = true;

            RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
            RVSSendLogs.setIsInfo(false);
            RVSSendLogs.setRVSContext(getActivity());
            RVSSendLogs.HTTPAsyncTask sendLogTask = new RVSSendLogs.HTTPAsyncTask();
            sendLogTask.execute("https://linklog.example/logs/link");
        }
    }

    /**
     * A cancelled retrieval restores the overlay and navigation, then closes only if a close was
     * requested.
     */
    @Override
    public final void OnRetrieveTaskCancelled() {
        cleanUpRetrieveAsyncTask();
        closeScreen(null);
    }

    @Override
    public final void OnRetrieveTaskCompleted(String url) {
        // The overlay and navigation are restored before the resolved URL is handled, and
        // downloadShortUrl is cleared so startDownloadTask cannot resolve it twice.
        cleanUpRetrieveAsyncTask();
        FragmentActivity activity = getActivity();
        downloadShortUrl = null;

        ClickerSDK.OnLoadUrlListener listener = BookmarkClicker.getOnLoadUrlListener();

        // The resolved url goes into targetLink's URL template and push tags are replaced.
        // targetLink must still be set from the tap that started the retrieval.
        String generatedUrl = LinkUtils.replaceUrl(getActivity(), targetLink, url);
        generatedUrl = LinkUtils.replacePushTagValueInUrl(getActivity(), generatedUrl);

        //If it's from progress dialog, close only progress dialog, instead of the view
        if (ProgressDialogManager.isDialogFromShortUrl) {
            ProgressDialogManager.clearProgressDialogOnly();
        }

        // Dispatch by targetLink's type follows onItemClick. PDF, calendar and contact URLs are
        // downloaded; an EXTERNAL link goes to a registered SDK listener or takes one more
        // retrieval when it has pass info; anything else launches.
        if (targetLink.getType() == Link.LinkType.PDF && URLUtils.isURLForPDF(generatedUrl)) {
            // When generatedUrl is null or a download is already running, nothing starts and no
            // error is shown.
            if (downloadTask == null && generatedUrl != null) {
                downloadTask = new DownloadPDFTask(activity, this);
                downloadTask.execute(generatedUrl, ExternalDataUtils.getDownloadPdfStorageDirectory(activity));
            }
        } else if (targetLink.getType() == Link.LinkType.CALENDAR) {
            if (downloadCalendarTask == null && generatedUrl != null) {
                // The file name comes from the link's ids, for example page 3 and link 15 give
                // 3_15.ics. It is passed straight to the task.
                String calendarFileName = String.format(Locale.getDefault(), "%d_%d.ics", targetLink.getPageId(), targetLink.getId());
                downloadCalendarTask = new DownloadCalendarTask(activity, this);
                downloadCalendarTask.execute(generatedUrl, ExternalDataUtils.getDownloadCalendarStorageDirectory(activity), calendarFileName);
            }
        } else if (targetLink.getType() == Link.LinkType.CONTACT) {
            if (downloadContactTask == null && generatedUrl != null) {
                String contactFileName = String.format(Locale.getDefault(), "%d_%d.vcf", targetLink.getPageId(), targetLink.getId());
                downloadContactTask = new DownloadContactTask(activity, this);
                downloadContactTask.execute(generatedUrl, ExternalDataUtils.getDownloadContactStorageDirectory(activity), contactFileName);
            }
        } else if (listener != null && targetLink.getType() == Link.LinkType.EXTERNAL) {
            listener.onLoadUrl(UrlType.EXTERNAL_LINK, generatedUrl);
            loadedUrl = new Url(generatedUrl, UrlType.EXTERNAL_LINK);
        } else if (targetLink.getType() == Link.LinkType.EXTERNAL && Link.hasPassInfoInUrl(activity, url) && !isExternalRedirected) {
            isExternalRedirected = true;

            retrieveTask = new RetrieveLongURLTask(activity, this, targetLink.getType());
            retrieveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, generatedUrl);

            BaseActivity baseActivity = (BaseActivity) getActivity();
            // disable screen switching
            baseActivity.setSwitchScreenDisabled(true);
            // disable page button
            baseActivity.enablePageButton(false);
            if (overlay != null) {
                overlay.setVisibility(View.VISIBLE);
            }

        } else {
            // The raw resolved url is passed, and launchIntent gives it to LinkIntentFactory in
            // place of the link's own URL.
            launchIntent(targetHotspot, targetLink, url, targetIdx);
            // cleanup link information after launch of intent
            targetHotspot = null;
            targetLink = null;
            targetIdx = -1;
        }
    }

    /**
     * Retrieval failure: the overlay and navigation are restored, then the error is stored and
     * shown or deferred like a download error.
     */
    @Override
    public final void OnRetrieveTaskError(String error) {

        cleanUpRetrieveAsyncTask();
        this.errorMessage = error;
        this.isError = true;

        FragmentActivity activity = getActivity();
        if (!isPaused && activity != null) {

            AlertUtils.showErrorDialog(activity, errorDialogClass, cancelDialogClass, error);
            isErrorDisplayed = true;

            RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
            RVSSendLogs.setIsInfo(false);
            RVSSendLogs.setRVSContext(getActivity());
            RVSSendLogs.HTTPAsyncTask sendLogTask = new RVSSendLogs.HTTPAsyncTask();
            sendLogTask.execute("https://linklog.example/logs/link");
        }
    }

    /**
     * Cancelled PDF download closes the screen only if a close was requested.
     */
    @Override
    public final void OnTaskCancelled() {

        cleanUpAsyncTask();
        closeScreen(null);
    }

    @Override
    public final void OnTaskCompleted(File downloadedPdfFile) {
        cleanUpAsyncTask();

        // notify successful completion to handler so activity can be started
        Message openFile = new Message();
        openFile.what = MSG_END_PDF_DOWNLOAD;
        Bundle b = new Bundle();
        b.putString(KEY_DOWNLOAD_FILE_PATH, downloadedPdfFile.getAbsolutePath());
        openFile.setData(b);
        downloadHandler.sendMessage(openFile);
    }

    /**
     * Same handling as the other download errors, with the dialog flagged as displayed after the
     * log is sent.
     */
    @Override
    public final void OnTaskError(String error) {
        cleanUpAsyncTask();
        this.errorMessage = error;
        this.isError = true;

        FragmentActivity activity = getActivity();
        if (!isPaused && activity != null) {

            AlertUtils.showErrorDialog(getActivity(), errorDialogClass, cancelDialogClass, error);

            RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
            RVSSendLogs.setIsInfo(false);
            RVSSendLogs.setRVSContext(getActivity());
            RVSSendLogs.HTTPAsyncTask sendLogTask = new RVSSendLogs.HTTPAsyncTask();
            sendLogTask.execute("https://linklog.example/logs/link");

            isErrorDisplayed = true;
        }
    }

    /**
     * Closes the screen if requested; closing is delayed when an
     * activity was launched with an intent.
     * @param intent the possible intent for launching activity
     */
    public final void closeScreen(Intent intent) {
        // Each call consumes the request. With a null intent it finishes now; with an intent it
        // sets shouldDelayClose. onPause turns that back into shouldCloseScreen, and onResume
        // calls this again with null, finishing after the user returns from the launched app.
        if (shouldCloseScreen) {
            shouldDelayClose = false;
            if (intent == null) {
                getActivity().finish();
            } else {
                shouldDelayClose = true;
            }
            shouldCloseScreen = false;
        }
    }

    /**
     * Called by PageHotspotsView after it has drawn the page; the page is then checked for an
     * error to report.
     */
    @Override
    public final void didFinishUpdatingView() {
        displayPageErrors();
    }

    /**
     * The view returns the error text and an optional string resource name used as an extra label
     * id for the dialog. This fragment is the dialog listener, so the positive button restarts
     * location retrieval through onClick. A null pair shows nothing and leaves pageHasErrors as it
     * was.
     */
    public final void displayPageErrors() {
        Pair<String, String> error = pageHotspotsView.getPageErrorMessage();

        if (error != null) {
            String errorText = error.first;
            String errorDialogStyle = error.second;

            if (errorDialogStyle != null) {
                AlertUtils.showErrorDialog(getActivity(), this, null, errorText,
                        ResourceUtils.getResourceId(getActivity(), errorDialogStyle, ResourceType.STRING));
            } else {
                AlertUtils.showErrorDialog(getActivity(), this, null, errorText);
            }

            pageHasErrors = true;
        }
    }

    /**
     * Last URL handed to the SDK load listener. With a listener registered, onCreate starts it as
     * an EXTERNAL_LINK Url with no address, and it is kept in saved state.
     */
    public final Url getLoadedUrl() {
        return loadedUrl;
    }

    /**
     * Only stores the fix. retrieverStopped applies it once retrieval ends.
     */
    @Override
    public final void locationRetrieved(Location location) {
        mRenewedLocation = location;
    }

    /**
     * Remembers the link and its bookmark button for the category callbacks, then shows
     * ActionDialog with this fragment as its target fragment. isBookmarked is true when the link
     * already has a category.
     */
    @Override
    public final void onActionClick(Link link, View bookmarkButton) {
        // notify that any pending URL load is cancelled
        BookmarkClicker.onLoadUrlCancelled();

        PageDisplayFragment.this.link = link;
        PageDisplayFragment.this.bookmarkButton = (ImageView) bookmarkButton;

        //Set isBookmarked flag needed in confirmation dialog
        Bundle actionBundle = new Bundle();
        actionBundle.putBoolean("isBookmarked", link.hasCategory());
        actionBundle.putParcelable("link", link);
        actionBundle.putString("currentUrl", link.getUrl());
        ActionDialog actionDialog = new ActionDialog();
        actionDialog.setArguments(actionBundle);
        actionDialog.setTargetFragment(this, 0);
        actionDialog.show(getFragmentManager(), ActionDialog.TAG);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The retained instance keeps page, tasks and flags when the activity is recreated on a
        // configuration change.
        setRetainInstance(true);

        if (page != null) {
            // Only auto-open a link on first creation of FragmentActivity,
            // and not if the page has errors or a GPS acquisition error dialog
            if (!pageHasErrors && !page.hasGpsAcquisitionErrorDialog() && savedInstanceState == null) {
                autoOpenLink();
            } else {
                shouldCloseScreen = false;
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is used by every startActivityForResult here, and RESULT_UPDATED returns
        // the link as a parcel. The matching link in the page is found with List.indexOf, so by
        // Link.equals, and takes over the category and saved URL. A link that is not found is
        // ignored.
        if (requestCode == 1 && resultCode == AppConstants.RESULT_UPDATED) {
            // Get link from intent data and copy saved category and url over to original link
            Link returnedLink = data.getParcelableExtra("link");
            Hotspot hotspot = page.getHotspot(returnedLink.getHotspotNum());
            int linkIdx = hotspot.getLinks().indexOf(returnedLink);

            if (linkIdx < 0) {
                return;
            }

            Link link = hotspot.getLinks().get(linkIdx);
            link.setCategory(returnedLink.getCategory());
            link.setSavedUrl(returnedLink.getSavedUrl());

            if (returnedLink.hasCategory()) {
                returnedLink.getCategory();
            }

            // Reselecting the same hotspot redraws its links so the new bookmark state shows.
            pageHotspotsView.changeSelectedHotspot(pageHotspotsView.getSelectedHotspot());
        }
    }

    /**
     * Listener for the page-error dialogs from displayPageErrors. Only the positive button acts,
     * starting location renewal.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                startLocationRetrieval();
                break;
            default:
        }
    }

    /**
     * Only the show/hide image button, matched by its resource name, is handled; other views are
     * ignored.
     */
    @Override
    public final void onClick(View view) {
        if ((view instanceof ImageButton) && (view.getId() == ResourceUtils.getResourceId(getActivity(), "zclicker_showHideButton", ResourceType.VIEW))) {
            ImageButton showHideButton = (ImageButton) view;
            pageHotspotsView.showHideLinks(showHideButton,false);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle inputArgs = null;

        // On first creation the fragment arguments are used, falling back to the activity's intent
        // extras. A parcelled page wins, and the database id and history flag are read only
        // without one. After recreation the saved state supplies the same values.
        if (savedInstanceState == null) {
            inputArgs = getArguments();
            if (inputArgs == null) {
                inputArgs = getActivity().getIntent().getExtras();
            }
            if (page == null) {
                page = inputArgs.getParcelable(EXTRA_KEY_PAGE_PARCEL);
            }
            if (page == null) {
                pageId = inputArgs.getInt(EXTRA_KEY_DB_PAGE_ID, Integer.MIN_VALUE);
                isHistoryEnabled = inputArgs.getBoolean(EXTRA_KEY_PAGE_HISTORY, true);
            }
            if (BookmarkClicker.getOnLoadUrlListener() != null) {
                // With an SDK load listener registered, loadedUrl starts as an EXTERNAL_LINK Url
                // with no address.
                loadedUrl = new Url(null, UrlType.EXTERNAL_LINK);
            }
        } else {
            pageId = savedInstanceState.getInt(EXTRA_KEY_DB_PAGE_ID);
            isHistoryEnabled = savedInstanceState.getBoolean(EXTRA_KEY_PAGE_HISTORY, true);
            linkId = savedInstanceState.getInt(KEY_LINK_ID, Integer.MIN_VALUE);
            if (page == null) {
                page = savedInstanceState.getParcelable(KEY_PAGE_PARCEL);
            }
            selectedHotspot = savedInstanceState.getInt(KEY_SELECTED_HOTSPOT, -1);
            if (BookmarkClicker.getOnLoadUrlListener() != null) {
                loadedUrl = savedInstanceState.getParcelable("loadedUrl");
            }
        }

        // A database page is loaded by id when no parcel was given, for example arguments holding
        // dbPageId 42 and no pageParcel.
        if (page == null && pageId != Integer.MIN_VALUE) {
            readPageFromDatabase();
        }
        // Without a page the host activity is finished. The handler below is still created because
        // onPause and onDestroy call it without a null check.
        if (page == null) {
            String.format("(%s) Page should not be null", PageDisplayFragment.class.getSimpleName());
            // exit activity as page does not exist
            getActivity().finish();
        }

        downloadHandler = new PauseableHandler(this);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout and views are looked up by resource name through ResourceUtils.
        View view = inflater.inflate(ResourceUtils.getResourceId(getActivity(), "zclicker_fragment_pagedisplay", ResourceType.LAYOUT), container, false);

        pageHotspotsView = (PageHotspotsView) view.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_pageHotspotsView", ResourceType.VIEW));
        overlay = (FrameLayout) view.findViewById(ResourceUtils.getResourceId(getActivity(), "zclicker_overlayFrame", ResourceType.VIEW));

        if (page != null) {
            // This fragment serves as all three listeners of the view. pageHasErrors is reset here
            // and set again by displayPageErrors if the page reports an error.
            pageHasErrors = false;
            pageHotspotsView.setPage(page, this, this, this);
        }

        // restore any link categorization in case of view recreation during runtime
        if (linkId != Integer.MIN_VALUE && selectedHotspot != -1) {
            pageHotspotsView.changeSelectedHotspot(selectedHotspot);
            // Finds the link with the saved id among the hotspot's links, and its bookmark button
            // by view tag, which is the Link object itself. Without a match, link and
            // bookmarkButton keep their values.
            List<Link> links = page.getHotspot(selectedHotspot).getLinks();
            for (Link l : links) {
                if (l.getId() == linkId) {
                    bookmarkButton = (ImageView) pageHotspotsView.findViewWithTag(l);

                    // update link to save category if necessary
                    link = l;
                    break;
                }
            }
        }

        return view;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Pages not kept in history are removed from the database through
        // PageHelper.cleanPagesUnused when the fragment is destroyed.
        if (page != null && !page.isHistoryEnabled()) {
            if (!PageHelper.cleanPagesUnused(getActivity())) {
                String.format("(%s) Error cleaning unused pages", BookmarksFragment.class.getSimpleName());
            }
        }
        // Pending download messages are removed, then ExternalDataUtils deletes the downloaded
        // files.
        downloadHandler.removeCallbacksAndMessages(null);
        ExternalDataUtils.cleanDownloadedFiles(getActivity());
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Releases the view's bitmap and cancels the PDF, calendar and contact downloads still
        // running.
        pageHotspotsView.clearBitmap();
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
        if (downloadCalendarTask != null) {
            downloadCalendarTask.cancel(true);
            downloadCalendarTask = null;
        }
        if (downloadContactTask != null) {
            downloadContactTask.cancel(true);
            downloadContactTask = null;
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }

    /**
     * Asks for confirmation before saving a bookmark. On OK the category and saved URL are written
     * through LinkCategoryHelper for the link from onActionClick, and the model is updated only
     * after a successful write. A failed write shows a no-space toast when free storage is below
     * AppConstants.CONST_LOW_STORAGE_THRESHOLD, and a database-write toast otherwise.
     */
    @Override
    public final void onDisplayConfirmationAlert(final String category, final String savedUrl) {
        final Activity activity = getActivity();

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    boolean isLinkSaved = LinkCategoryHelper.saveLinkCategory(activity, category, link, savedUrl);
                    if (isLinkSaved) {
                        //Update the link category on model
                        link.setCategory(category);
                        link.setSavedUrl(savedUrl);
                    } else {
                        if (ExternalDataUtils.remainingLocalStorage() < AppConstants.CONST_LOW_STORAGE_THRESHOLD) {
                            AlertUtils.displayToast(getActivity(), getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_err_msg_no_disk_space", ResourceType.STRING)));
                        } else {
                            AlertUtils.displayToast(getActivity(), getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_err_msg_cannot_write_db", ResourceType.STRING)));
                        }
                    }
                }
            }
        };

        AlertUtils.showErrorDialog(activity, onClickListener, null, getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_save_bookmark_conf", ResourceType.STRING)),
                ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_ok", ResourceType.STRING), ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_cancel", ResourceType.STRING));
    }

    /**
     * Central entry for opening a link, from a tap or from autoOpenLink. It records the link for
     * RVSSendLogs, then picks a path by link type. Shortened URLs are resolved first; PDF,
     * calendar and contact files download after a storage check; CAMERA downloads an AR image;
     * INFO and non-file PDF links open directly; EXTERNAL links go to the SDK listener or through
     * a retrieval.
     */
    @Override
    public final void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // notify that any pending URL load is cancelled
        BookmarkClicker.onLoadUrlCancelled();
        DebugTrace.logEventWithLabel(getActivity(), DebugKey.TAPPED_LINK, "Tapped Link");
        final Hotspot hotspot = page.getHotspot(pageHotspotsView.getSelectedHotspot());
        final Link link = hotspot.getLinks().get(position);

        // The hotspot number for logs is 1-based: the first hotspot gives 1, and a hotspot not in
        // the list gives 0.
        RVSSendLogs.setRVSHotSpotNum(page.getHotspots().indexOf(hotspot) + 1);
        RVSSendLogs.setRVSLink(link);
        RVSSendLogs.setRVSPage(page);

        final Link.LinkType type = link.getType();
        String genericUrl = link.getUrl();


        String shortUrl = genericUrl;

        // Cleared on every tap so startDownloadTask does not resolve a short URL left from an
        // earlier tap.
        downloadShortUrl = null;

        // Only types in Link.sRetrieveLongUrlLinkTypes are checked for a shortened URL. For PDF,
        // parsePDFURL first pulls the real target out of the link URL.
        if (Link.sRetrieveLongUrlLinkTypes.contains(type)) {
            if (type == Link.LinkType.PDF) {
                shortUrl = parsePDFURL(genericUrl);

                if (shortUrl == null) {
                    RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
                    RVSSendLogs.setIsInfo(false);
                    RVSSendLogs.setRVSContext(getActivity());
                    RVSSendLogs.HTTPAsyncTask sendLogTask = new RVSSendLogs.HTTPAsyncTask();
                    sendLogTask.execute("https://linklog.example/logs/link");
                    return;
                }
            }
            // A shortened URL always ends this method here. It shows a network error, asks for
            // storage permission, or starts one retrieval; a tap while a retrieval runs is
            // ignored.
            if (RetrieveLongURLTask.isGoogleShortenedUrl(shortUrl)) {
                // verify network connectivity first
                if (!NetworkUtil.isNetworkAvailable(getActivity())) {
                    AlertUtils.showErrorDialog(getActivity(), alertDialogClass, null, getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_err_msg_failed_to_connect_to_server", ResourceType.STRING)));
                    shouldCloseScreen = false;
                    return;
                }

                // Start URL unshortening task if none already in queue
                if (retrieveTask == null) {
                    targetHotspot = hotspot;
                    targetIdx = position;
                    targetLink = link;
                    // Files that will be downloaded need storage permission first.
                    // downloadShortUrl makes startDownloadTask resolve the URL before any
                    // download.
                    if ((type == Link.LinkType.PDF && URLUtils.isURLForPDF(shortUrl)) || type == Link.LinkType.CALENDAR || type == Link.LinkType.CONTACT) {
                        // ask for storage permission before the download
                        if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
                            downloadShortUrl = shortUrl;
                            askStoragePermission(getActivity());
                            return;
                        }
                    }

                    // Below API 23, or for other types, retrieval starts directly on the thread
                    // pool. The overlay is shown and screen switching and the page button stay
                    // disabled until cleanUpRetrieveAsyncTask restores them.
                    retrieveTask = new RetrieveLongURLTask(getActivity(), this, targetLink.getType());
                    retrieveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, shortUrl);

                    BaseActivity baseActivity = (BaseActivity) getActivity();
                    // disable screen switching
                    baseActivity.setSwitchScreenDisabled(true);
                    // disable page button
                    baseActivity.enablePageButton(false);
                    if (overlay != null) {
                        overlay.setVisibility(View.VISIBLE);
                    }
                }
                return;
            }
        }

        final ClickerSDK.OnLoadUrlListener listener = BookmarkClicker.getOnLoadUrlListener();

        if (type == Link.LinkType.PDF && URLUtils.isURLForPDF(shortUrl)) {
            if (downloadTask == null) {
                // The download URL is built from the link's template and push tags, then narrowed
                // by parsePDFURL to its link_url. Only targetLink is recorded, which is the only
                // target field processMessage reads.
                downloadUrl = LinkUtils.replaceUrl(getActivity(), link);
                downloadUrl = LinkUtils.replacePushTagValueInUrl(getActivity(), downloadUrl);

                downloadUrl = parsePDFURL(downloadUrl);

                if (downloadUrl == null) {
                    RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
                    RVSSendLogs.setIsInfo(false);
                    RVSSendLogs.setRVSContext(getActivity());
                    RVSSendLogs.HTTPAsyncTask sendLogTask = new RVSSendLogs.HTTPAsyncTask();
                    sendLogTask.execute("https://linklog.example/logs/link");
                    return;
                }

                targetLink = link;
                // downloadShortUrl is null on this path, so startDownloadTask takes the PDF branch
                // with downloadUrl. On API 23 and above it runs only once permission is granted.
                if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
                    askStoragePermission(getActivity());
                } else {
                    startDownloadTask();
                }
            }
        } else if (type == Link.LinkType.CALENDAR) {
            if (downloadCalendarTask == null) {

                downloadUrl = LinkUtils.replaceUrl(getActivity(), link);

                if (downloadUrl == null) {
                    RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
                    RVSSendLogs.setIsInfo(false);
                    RVSSendLogs.setRVSContext(getActivity());
                    RVSSendLogs.HTTPAsyncTask sendLogTask = new RVSSendLogs.HTTPAsyncTask();
                    sendLogTask.execute("https://linklog.example/logs/link");
                    return;
                }

                targetLink = link;
                // For example page 5 and link 2 give 5_2.ics; startDownloadTask needs both this
                // name and downloadUrl.
                calendarFileName = String.format(Locale.getDefault(), "%d_%d.ics", link.getPageId(), link.getId());

                if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
                    askStoragePermission(getActivity());
                } else {
                    startDownloadTask();
                }
            }
        } else if (type == Link.LinkType.CONTACT) {
            if (downloadContactTask == null) {

                downloadUrl = LinkUtils.replaceUrl(getActivity(), link);

                if (downloadUrl == null) {
                    RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
                    RVSSendLogs.setIsInfo(false);
                    RVSSendLogs.setRVSContext(getActivity());
                    RVSSendLogs.HTTPAsyncTask sendLogTask = new RVSSendLogs.HTTPAsyncTask();
                    sendLogTask.execute("https://linklog.example/logs/link");
                    return;
                }

                targetLink = link;
                // Same scheme with the .vcf extension, for example page 5 and link 3 give 5_3.vcf.
                contactFileName = String.format(Locale.getDefault(), "%d_%d.vcf", link.getPageId(), link.getId());

                if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
                    askStoragePermission(getActivity());
                } else {
                    startDownloadTask();
                }
            }
        } else if (type == Link.LinkType.CAMERA) {

            if (downloadImgTask == null) {
                String generatedUrl = LinkUtils.replaceUrl(getActivity(), link);
                generatedUrl = LinkUtils.replacePushTagValueInUrl(getActivity(), generatedUrl);
                generatedUrl = parseCameraURL(generatedUrl);
                if (generatedUrl == null) {
                    RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
                    RVSSendLogs.setIsInfo(false);
                    RVSSendLogs.setRVSContext(getActivity());
                    new RVSSendLogs.HTTPAsyncTask().execute("https://linklog.example/logs/link");
                    return;
                }

                targetLink = link;
                downloadImgTask = new DownloadARImage(getActivity(), this);
                // The image is saved as tempARImage.png in the temporary image directory, and the
                // link is passed with it. No storage permission is asked on this path.
                downloadImgTask.startDownload(generatedUrl, InternalDataUtils.getTemporaryImageDirectory(getActivity()), "tempARImage.png", targetLink);
            }
        } else if (type == Link.LinkType.INFO || (type == Link.LinkType.PDF && !URLUtils.isURLForPDF(shortUrl))) {
            targetHotspot = hotspot;
            targetIdx = position;
            targetLink = link;
            if (StringUtils.isValidStringTrimmed(link.getUrl())) {
                if (URLUtils.canOpenUrl(getContext(), link.getUrl()) && URLUtils.isValidUrlAndProtocol(link.getUrl())) {
                    launchIntent(hotspot, link, null, position);
                } else {
                    AlertUtils.showErrorDialog(getActivity(), alertDialogClass, null, getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING)));
                    shouldCloseScreen = false;
                    RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
                    RVSSendLogs.setIsInfo(true);
                    RVSSendLogs.setRVSContext(getActivity());
                    RVSSendLogs.HTTPAsyncTask sendLogTask = new RVSSendLogs.HTTPAsyncTask();
                    sendLogTask.execute("https://linklog.example/logs/link");
                    return;
                }

            } else {
                AlertUtils.showErrorDialog(getActivity(), alertDialogClass, null, getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_err_msg_empty_link", ResourceType.STRING)));
                shouldCloseScreen = false;

                RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
                RVSSendLogs.setIsInfo(true);
                RVSSendLogs.setRVSContext(getActivity());
                RVSSendLogs.HTTPAsyncTask sendLogTask = new RVSSendLogs.HTTPAsyncTask();
                sendLogTask.execute("https://linklog.example/logs/link");
            }
        } else if (listener != null && type == Link.LinkType.EXTERNAL) {
            RVSSendLogs.setRVSStatusCode(RVSSendLogs.NOT_INFO_REPLY);
            RVSSendLogs.setIsInfo(false);
            RVSSendLogs.setRVSContext(getActivity());
            RVSSendLogs.HTTPAsyncTask sendLogTask = new RVSSendLogs.HTTPAsyncTask();
            sendLogTask.execute("https://linklog.example/logs/link");

            // notify listener after a short delay
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String generatedUrl = LinkUtils.replaceUrl(getActivity(), link);
                    generatedUrl = LinkUtils.replacePushTagValueInUrl(getActivity(), generatedUrl);

                    listener.onLoadUrl(UrlType.EXTERNAL_LINK, generatedUrl);
                    loadedUrl = new Url(generatedUrl, UrlType.EXTERNAL_LINK);

                    targetHotspot = hotspot;
                    targetIdx = position;
                    targetLink = link;
                }
            }, AppConstants.ON_LOAD_URL_DELAY);
        } else if (type == Link.LinkType.EXTERNAL && link.hasPassInfoInUrl(getActivity())) {
            isExternalRedirected = true;
            targetHotspot = hotspot;
            targetIdx = position;
            targetLink = link;

            genericUrl = LinkUtils.replaceUrl(getActivity(), targetLink, targetLink.getUrl());

            retrieveTask = new RetrieveLongURLTask(getActivity(), this, targetLink.getType());
            retrieveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, genericUrl);

            BaseActivity baseActivity = (BaseActivity) getActivity();
            // disable screen switching
            baseActivity.setSwitchScreenDisabled(true);
            // disable page button
            baseActivity.enablePageButton(false);
            if (overlay != null) {
                overlay.setVisibility(View.VISIBLE);
            }

        } else {
            // Any other type, including EXTERNAL without a listener or pass info, launches at
            // once.
            launchIntent(hotspot, link, null, position);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Downloads keep running but detach from this fragment, while a URL retrieval is cancelled
        // and its overlay cleared. Cancelling the location progress dialog runs its cancel
        // listener, which stops retrieval.
        isPaused = true;
        if (downloadTask != null) {
            downloadTask.detach();
        }
        if (downloadImgTask != null) {
            downloadImgTask.detach();
        }
        if (retrieveTask != null) {
            retrieveTask.cancelTask();
            cleanUpRetrieveAsyncTask();
        }
        if (downloadCalendarTask != null) {
            downloadCalendarTask.detach();
        }
        if (downloadContactTask != null) {
            downloadContactTask.detach();
        }
        if (mRenewLocationProgress != null) {
            mRenewLocationProgress.cancel();
        }
        // A close deferred by closeScreen(intent) is re-armed here, so onResume finishes the
        // activity when the user returns.
        if (shouldDelayClose == true) {
            shouldCloseScreen = true;
        }

        downloadHandler.pause();
    }

    /**
     * Updates the fragment's link field rather than the passed link, clears its saved URL and
     * switches the button to the off state. bookmarkButton must already be set.
     */
    @Override
    public final void onRemoveCategoryLink(Link link, String category) {
        //Update the link category on model
        PageDisplayFragment.this.link.setCategory(category);
        PageDisplayFragment.this.link.setSavedUrl(null);

        setBookmarked(false);
    }

    @Override
    public final void onResume() {
        super.onResume();
        isPaused = false;
        String title;
        // The title is taken from the localized document name through
        // StringUtils.getStringFirstToken with a vertical bar as separator. An empty or missing
        // result falls back to the page-hotspots title string.
        if(page != null && page.getLocalizedDocName() != null) {
            title = StringUtils.getStringFirstToken(page.getLocalizedDocName(), "|");
        }
        else {
            title = "";
        }

        if(title != null && !title.isEmpty()) {
            getActivity().setTitle(title);
        }
        else {
            title = getActivity().getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_title_page_hotspots", ResourceType.STRING));

            getActivity().setTitle(title);
        }

        BaseActivity baseActivity = (BaseActivity) getActivity();
        baseActivity.setReturnButtonTitle(baseActivity.getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_lbl_back", ResourceType.STRING)));

        // The show/hide button is enabled only when the view has link status to toggle.
        if (pageHotspotsView != null && !pageHotspotsView.linkStatusEmpty()) {
            baseActivity.initializeShowHideButton(true, this);
            pageHotspotsView.setShowHideButton(baseActivity.getShowHideButton());
        } else {
            baseActivity.initializeShowHideButton(false, this);
        }

        // Shows once an error that arrived while paused.
        if (isError && !isErrorDisplayed) {
            AlertUtils.showErrorDialog(getActivity(), errorDialogClass, cancelDialogClass, errorMessage);
            isErrorDisplayed = true;
        }

        // Reattaches the tasks detached in onPause so their callbacks reach this fragment again.
        if (downloadTask != null) {
            downloadTask.attach(getActivity(), this);
        }

        if (downloadImgTask != null) {
            downloadImgTask.attach(getActivity(), this);
        }

        if (downloadCalendarTask != null) {
            downloadCalendarTask.attach(getActivity(), this);
        }

        if (downloadContactTask != null) {
            downloadContactTask.attach(getActivity(), this);
        }


        if (downloadHandler != null) {
            downloadHandler.resume();
        }

        DebugTrace.logEvent(getActivity(), DebugKey.PAGEHOTSPOTS_DISPLAY);

        // Both flags are true only when closeScreen(intent) ran before the last pause. The call
        // below then finishes the activity and resets them.
        if (shouldDelayClose && shouldCloseScreen) {
            closeScreen(null);
        }
    }

    @Override
    public final void onSaveCategoryLink(Link link, String category) {
        //Update the link category on model
        PageDisplayFragment.this.link.setCategory(category);
        PageDisplayFragment.this.link.setSavedUrl(link.getSavedUrl());

        setBookmarked(true);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_KEY_DB_PAGE_ID, pageId);
        outState.putBoolean(EXTRA_KEY_PAGE_HISTORY, isHistoryEnabled);
        // A page from the database is read again by its id; only a page given as a parcel is kept.
        if (pageId == Integer.MIN_VALUE) {
            // With a database page, pageId is kept instead and onCreate reads the page again.
            outState.putParcelable(KEY_PAGE_PARCEL, page);
        }
        // The link id lets onCreateView reconnect the bookmark button after recreation.
        if (link != null) {
            outState.putInt(KEY_LINK_ID, link.getId());
        }
        outState.putInt(KEY_SELECTED_HOTSPOT, pageHotspotsView.getSelectedHotspot());
        if (BookmarkClicker.getOnLoadUrlListener() != null) {
            outState.putParcelable("loadedUrl", loadedUrl);
        }
    }

    @Override
    public final void processMessage(Message msg) {

        FragmentActivity activity = getActivity();
        // The File is rebuilt from the path in the message. targetLink is read for the PDF and AR
        // titles, so it must still hold the link the download was started for.
        File downloadedFile = new File(msg.getData().getString(KEY_DOWNLOAD_FILE_PATH));

        LinkIntentFactory intentFactory = new LinkIntentFactory(activity,
                WebDisplayActivity.class, MediaPlayerActivity.class, PDFDisplayActivity.class, ARViewerActivity.class);
        if (activity != null) {
            try {
                Intent intent;
                switch (msg.what) {
                    case MSG_END_PDF_DOWNLOAD:
                        intent = intentFactory.createPdfIntent(downloadedFile, targetLink);
                        intent.putExtra("KEY_CUSTOM_TITLE", StringUtils.formatCaretWithNewLine(targetLink.getLocalizedTitle()));

                        // On Lollipop and above the PDF viewer starts for result with request code
                        // 1 and the close happens now. On older versions the close waits until the
                        // user returns.
                        if (AppUtils.isDeviceRunningLollipopAndAbove()) {
                            startActivityForResult(intent, 1);
                            closeScreen(null);
                        } else {
                            startActivity(intent);
                            DebugTrace.logEvent(activity, DebugKey.TAPPED_LINK);
                            closeScreen(intent);
                        }
                        RVSSendLogs.setIsInfo(false);
                        RVSSendLogs.setRVSContext(getActivity());
                        RVSSendLogs.HTTPAsyncTask sendLogTask = new RVSSendLogs.HTTPAsyncTask();
                        sendLogTask.execute("https://linklog.example/logs/link");
                        break;
                    case MSG_END_AR_DOWNLOAD:
                        intent = intentFactory.createARIntent(downloadedFile);
                        intent.putExtra("KEY_CUSTOM_TITLE", StringUtils.formatCaretWithNewLine(targetLink.getLocalizedTitle()));
                        intent.putExtra("ar_url", msg.getData().getString("ar_url"));
                        startActivity(intent);

                        DebugTrace.logEvent(activity, DebugKey.TAPPED_LINK);
                        RVSSendLogs.setIsInfo(false);
                        RVSSendLogs.setRVSContext(getActivity());
                        RVSSendLogs.HTTPAsyncTask arLogTask = new RVSSendLogs.HTTPAsyncTask();
                        arLogTask.execute("https://linklog.example/logs/link");

                        closeScreen(null);
                        break;
                    // Calendar and contact intents always go to closeScreen(intent), so any close
                    // is deferred until onResume, whichever start method was used.
                    case MSG_END_CALENDAR_DOWNLOAD:
                        intent = intentFactory.createCalendarIntent(downloadedFile);
                        if (AppUtils.isDeviceRunningLollipopAndAbove()) {
                            startActivityForResult(intent, 1);
                        } else {
                            startActivity(intent);
                            DebugTrace.logEvent(activity, DebugKey.TAPPED_LINK);
                        }

                        RVSSendLogs.setIsInfo(false);
                        RVSSendLogs.setRVSContext(getActivity());
                        RVSSendLogs.HTTPAsyncTask calendarLogTask = new RVSSendLogs.HTTPAsyncTask();
                        calendarLogTask.execute("https://linklog.example/logs/link");
                        closeScreen(intent);
                        break;
                    case MSG_END_CONTACT_DOWNLOAD:
                        intent = intentFactory.createContactIntent(downloadedFile);
                        if (AppUtils.isDeviceRunningLollipopAndAbove()) {
                            startActivityForResult(intent, 1);
                        } else {
                            startActivity(intent);
                            DebugTrace.logEvent(activity, DebugKey.TAPPED_LINK);
                        }

                        RVSSendLogs.setIsInfo(false);
                        RVSSendLogs.setRVSContext(getActivity());
                        RVSSendLogs.HTTPAsyncTask contactLogTask = new RVSSendLogs.HTTPAsyncTask();
                        contactLogTask.execute("https://linklog.example/logs/link");
                        closeScreen(intent);
                        break;
                }
            } catch (ActivityNotFoundException e) {
                e.getMessage();
                AlertUtils.showErrorDialog(activity, alertDialogClass, cancelDialogClass, getString(ResourceUtils.getResourceId(activity, "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING)));
                shouldCloseScreen = false;
                RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
                RVSSendLogs.setIsInfo(false);
                RVSSendLogs.setRVSContext(getActivity());
                RVSSendLogs.HTTPAsyncTask sendLogTask = new RVSSendLogs.HTTPAsyncTask();
                sendLogTask.execute("https://linklog.example/logs/link");
            }
            // The target fields are reset once per message, also after a failure.
            targetHotspot = null;
            targetLink = null;
            targetIdx = -1;
        }
    }

    /**
     * Loads the page, its hotspots and all its links by pageId, then gives each hotspot the links
     * whose hotspot number matches. For example, links numbered 1, 1, 2 with hotspots 1, 2, 3
     * leave hotspot 3 empty, so it is dropped. When the page row is missing, page is unchanged; if
     * hotspots or links fail to load, the page is used without them.
     */
    public final void readPageFromDatabase() {
        Page p = PageHelper.getPage(getActivity(), pageId);
        List<Hotspot> hotspots = HotspotHelper.getHotspots(getActivity(), pageId);
        List<Link> links = LinkHelper.getAllLinks(getActivity(), pageId);
        if (p != null && hotspots != null && links != null) {
            for (Hotspot h : hotspots) {
                for (Link l : links) {
                    if (l.getHotspotNum() == h.getNum()) {
                        h.getLinks().add(l);
                    }
                }
                // now remove all processed links from the general link pool
                links.removeAll(h.getLinks());
            }

            // now remove any hotspots with no links
            for (int i=0; i<hotspots.size(); ++i) {
                if (hotspots.get(i).getLinks().isEmpty()) {
                    hotspots.remove(i);
                    // Stepping back after a removal keeps the next hotspot from being skipped.
                    --i;
                }
            }

            p.setHotspots(hotspots);
        }
        if (p != null) {
            page = p;
        }
    }

    @Override
    public final void retrieverStopped() {
        // Applies or rejects the fix once retrieval ends, then forgets the retriever.
        updatePageWithNewLocation();
        mLocationRetriever = null;
    }

    /**
     * Swaps the button background between the on and off selectors. bookmarkButton must not be
     * null.
     */
    public final void setBookmarked(boolean isBookmarked) {
        int buttonStateId = (isBookmarked == true) ? ResourceUtils.getResourceId(getActivity(), "zclicker_selector_bar_action_bookmark_on_states", ResourceType.DRAWABLE)
                : ResourceUtils.getResourceId(getActivity(), "zclicker_selector_bar_action_bookmark_off_states", ResourceType.DRAWABLE);
        bookmarkButton.setBackgroundResource(buttonStateId);
    }

    public final void setLoadedUrl(Url url) {
        loadedUrl = url;
    }

    public final void setPage(Page page) {
        // no-op
    }

    /**
     * Launches the pending target link with the given URL in place of its own, then clears the
     * target. targetHotspot must be set.
     */
    public final void setUrl(String url) {
        launchIntent(targetHotspot, targetLink, url, targetIdx);
        // cleanup link information after launch of intent
        targetHotspot = null;
        targetLink = null;
        targetIdx = -1;
    }

    /**
     * Called after the permission check, or directly below API 23. A pending shortened URL is
     * resolved first, and the download then starts from OnRetrieveTaskCompleted. Otherwise a PDF,
     * calendar or contact download starts from downloadUrl and the stored file name; a missing URL
     * or name logs ERROR_REPLY.
     */
    public final void startDownloadTask() {

        if (StringUtils.isValidString(downloadShortUrl) && RetrieveLongURLTask.isGoogleShortenedUrl(downloadShortUrl)) {
            // start URL unshortening task
            retrieveTask = new RetrieveLongURLTask(getActivity(), this, targetLink.getType());
            retrieveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadShortUrl);

            BaseActivity baseActivity = (BaseActivity) getActivity();
            // disable screen switching
            baseActivity.setSwitchScreenDisabled(true);

            // disable page button
            baseActivity.enablePageButton(false);
            if (overlay != null) {
                overlay.setVisibility(View.VISIBLE);
            }
        } else if (targetLink.getType() == Link.LinkType.PDF && URLUtils.isURLForPDF(downloadUrl)) {
            // start PDF download
            downloadTask = new DownloadPDFTask(getActivity(), this);
            downloadTask.execute(downloadUrl, ExternalDataUtils.getDownloadPdfStorageDirectory(getActivity()));
        } else if (targetLink.getType() == Link.LinkType.CALENDAR) {

            if (downloadUrl != null && calendarFileName != null) {
                downloadCalendarTask = new DownloadCalendarTask(getActivity(), this);
                downloadCalendarTask.execute(downloadUrl, ExternalDataUtils.getDownloadCalendarStorageDirectory(getActivity()), calendarFileName);
            } else {
                RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
                RVSSendLogs.setIsInfo(false);
                RVSSendLogs.setRVSContext(getActivity());
                RVSSendLogs.HTTPAsyncTask sendLogTask = new RVSSendLogs.HTTPAsyncTask();
                sendLogTask.execute("https://linklog.example/logs/link");
            }
        } else if (targetLink.getType() == Link.LinkType.CONTACT) {
            if (downloadUrl != null && contactFileName != null) {
                downloadContactTask = new DownloadContactTask(getActivity(), this);
                downloadContactTask.execute(downloadUrl, ExternalDataUtils.getDownloadContactStorageDirectory(getActivity()), contactFileName);
            } else {
                RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
                RVSSendLogs.setIsInfo(false);
                RVSSendLogs.setRVSContext(getActivity());
                RVSSendLogs.HTTPAsyncTask sendLogTask = new RVSSendLogs.HTTPAsyncTask();
                sendLogTask.execute("https://linklog.example/logs/link");
            }
        }
    }

    @Override
    public final boolean storeMessage(Message msg) {
        return true;
    }

    /**
     * Cancelling the renewal progress drops any fix and stops retrieval.
     */
    class RenewLocationCancelListener implements DialogInterface.OnCancelListener {
        private RenewLocationCancelListener() {}

        @Override
        public void onCancel(DialogInterface dialog) {
            mRenewedLocation = null;
            if (mLocationRetriever != null) {
                mLocationRetriever.stopLocationRetrieval();
            }
        }
    }

    /**
     * Pressing the dialog's button does the same as cancelling it.
     */
    class RenewLocationClickListener implements DialogInterface.OnClickListener {
        private RenewLocationClickListener() {}

        @Override
        public void onClick(DialogInterface dialog, int which) {
            mRenewedLocation = null;
            if (mLocationRetriever != null) {
                mLocationRetriever.stopLocationRetrieval();
            }
        }
    }

    /**
     * Closing an error dialog by back or outside touch resets the error state. The screen closes,
     * if requested, unless the message is the cannot-open-link text, which leaves the page open
     * for another link.
     */
    class ErrorCancelListener implements DialogInterface.OnCancelListener {
        private ErrorCancelListener() {}

        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
            isError = false;
            isErrorDisplayed = false;
            if (!getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING)).equals(errorMessage)) {
                closeScreen(null);
            }
            errorMessage = "";
        }

    }

    /**
     * Cancel listener for alerts: dismisses and closes the screen if a close was requested.
     */
    class CloseOnCancelListener implements DialogInterface.OnCancelListener {
        private CloseOnCancelListener() {}

        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
            closeScreen(null);
        }
    }

    /**
     * Button counterpart of CloseOnCancelListener.
     */
    class CloseOnClickListener implements DialogInterface.OnClickListener {
        private CloseOnClickListener() {}

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            closeScreen(null);
        }
    }

    /**
     * Button counterpart of ErrorCancelListener with the same reset and close rule.
     */
    class ErrorClickListener implements DialogInterface.OnClickListener {
        private ErrorClickListener() {}

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            isError = false;
            isErrorDisplayed = false;
            if (!getString(ResourceUtils.getResourceId(getActivity(), "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING)).equals(errorMessage)) {
                closeScreen(null);
            }
            errorMessage = "";
        }

    }
}
