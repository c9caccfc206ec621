/*
 * Shows the links saved under one category, as a list on phones or a grid on tablets, and opens,
 * removes or re-categorizes them and can delete the whole category. A tap on a row is routed by
 * link type: shortened URLs are first expanded by RetrieveLongURLTask; PDF, calendar and contact
 * links are downloaded to files, behind a storage-permission check on Marshmallow and above;
 * camera links fetch an image for the AR viewer; other links go to LinkIntentFactory or to the SDK
 * load-url listener. Download callbacks post a message to a PauseableHandler, and processMessage
 * turns the downloaded file into an intent. targetLink and targetPosition carry the tapped link
 * from the click to that later callback. linkPosition ties row actions and dialog results back to
 * one entry of links, and most outcomes, success or failure, are reported through the static
 * setters of RVSSendLogs.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.db.CategoryHelper;
import jp.co.velralio.tamago.clicker.controller.db.HotspotHelper;
import jp.co.velralio.tamago.clicker.controller.db.LinkCategoryHelper;
import jp.co.velralio.tamago.clicker.controller.db.LinkHelper;
import jp.co.velralio.tamago.clicker.controller.db.PageHelper;
import jp.co.velralio.tamago.clicker.controller.download.DownloadARImage;
import jp.co.velralio.tamago.clicker.controller.download.DownloadCalendarTask;
import jp.co.velralio.tamago.clicker.controller.download.DownloadContactTask;
import jp.co.velralio.tamago.clicker.controller.download.DownloadPDFTask;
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
import jp.co.velralio.tamago.clicker.controller.util.ui.DimensionUtils;
import jp.co.velralio.tamago.clicker.controller.util.url.URLUtils;
import jp.co.velralio.tamago.clicker.debug.DebugKey;
import jp.co.velralio.tamago.clicker.debug.DebugTrace;
import jp.co.velralio.tamago.clicker.model.Hotspot;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.model.Url;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.sdk.ProgressDialogManager;
import jp.co.velralio.tamago.clicker.sdk.UrlType;
import jp.co.velralio.tamago.clicker.view.ARViewerActivity;
import jp.co.velralio.tamago.clicker.view.MediaPlayerActivity;
import jp.co.velralio.tamago.clicker.view.PDFDisplayActivity;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;
import jp.co.velralio.tamago.clicker.view.adapter.BookmarksArrayAdapter;
import jp.co.velralio.tamago.clicker.view.base.BaseActivity;
import jp.co.velralio.tamago.clicker.view.base.BaseTabActivity;
import jp.co.velralio.tamago.clicker.view.custom.BookmarksGridView;
import jp.co.velralio.tamago.clicker.view.custom.BookmarksListView;
import jp.co.velralio.tamago.clicker.view.custom.PauseableHandler;
import jp.co.velralio.tamago.clicker.view.custom.PauseableHandlerCallback;
import jp.co.velralio.tamago.clicker.view.dialog.ActionDialog;
import jp.co.velralio.tamago.clicker.view.dialog.CategoryDialog;

/**
 * Implements every listener it needs itself, so dialog buttons, the delete-category button, the
 * completion, error and cancel callbacks of each background task, adapter row actions, handler
 * messages and category dialog results all arrive on this one instance and share its fields.
 */
public final class BookmarksFragment extends Fragment implements DialogInterface.OnClickListener,
        View.OnClickListener, DownloadARImage.DownloadARImageListener,
        DownloadCalendarTask.DownloadCalendarTaskCompletedListener,
        DownloadContactTask.DownloadContactTaskCompletedListener,
        DownloadPDFTask.TaskCompletedListener, RetrieveLongURLTask.RetrieveTaskCompletedListener,
        BookmarksArrayAdapter.OnBookmarkActionClickListener, PauseableHandlerCallback,
        CategoryDialog.CategoryDialogListener {

    /**
     * Bundle key used twice: in the handler message sent by OnDownloadImageCompleted, and as the
     * extra put on the AR viewer intent in processMessage.
     */
    public static final String AR_URL = "ar_url";

    /**
     * Read in onCreate from the fragment arguments or, if there are none, from the hosting
     * activity's intent extras.
     */
    public static final String EXTRA_KEY_CATEGORY = "category";

    /**
     * Read with a default of false when the key is absent; the value is passed to
     * LinkIntentFactory.createIntent in launchIntent.
     */
    public static final String EXTRA_KEY_ALL_BOOKMARKS = "allBookmarks";

    static final String TAG = BookmarksFragment.class.getSimpleName();

    /**
     * Saved-state key for the links list; onCreate restores the list from it instead of reading
     * the database when savedInstanceState is non-null.
     */
    static final String KEY_BOOKMARK_PARCELS = "bookmarkParcels";

    /**
     * Saved-state key for linkPosition, so a dialog result that arrives after recreation still
     * targets the same row.
     */
    private static final String KEY_LINK_POSITION = "linkPosition";

    /**
     * Key in the handler message bundle that carries the absolute path of the downloaded file;
     * processMessage rebuilds a File from it.
     */
    private static final String KEY_DOWNLOAD_FILE_PATH = "filePath";

    /**
     * The four message codes are the only values processMessage acts on; each download kind posts
     * its own code so a single handler can tell PDF, AR image, calendar and contact completions
     * apart.
     */
    private static final int MSG_END_PDF_DOWNLOAD = 1;

    private static final int MSG_END_AR_DOWNLOAD = 2;

    private static final int MSG_END_CALENDAR_DOWNLOAD = 3;

    private static final int MSG_END_CONTACT_DOWNLOAD = 4;
    // The name of the category
    String categoryName;
    // Boolean to check if its in category or bookmarks mode
    boolean allBookmarks;
    // Array of bookmarked links
    List<Link> links = new ArrayList<>();
    // Listview to display links
    BookmarksListView listView;
    // Gridview to display links(tablet)
    BookmarksGridView gridView;
    // Adapter to set custom UI for links
    BookmarksArrayAdapter adapter;

    /**
     * Shown instead of the list or grid whenever links is empty; updateDisplayedView toggles the
     * two views together.
     */
    TextView emptyBookmarksLabel;

    /**
     * Created in onCreate, paused in onPause, resumed in onResume and emptied in onDestroy.
     * Download completions are posted here rather than acted on directly, so the viewer activity
     * is started from processMessage.
     */
    private PauseableHandler downloadHandler;

    /**
     * Only dismisses the dialog; used for input errors such as an empty link, which leave no error
     * state behind.
     */
    private DialogInterface.OnClickListener alertDialogClass = new DismissDialogClickListener();

    /**
     * Used with cancelDialogClass for task errors: dismissing or cancelling the dialog clears
     * isError, isErrorDisplayed and errorMessage, so onResume does not show the same error again.
     */
    private DialogInterface.OnClickListener errorDialogClass = new ErrorDismissClickListener();

    private DialogInterface.OnCancelListener cancelDialogClass = new ErrorCancelListener();

    /**
     * Non-null only while an AR image download is running; onItemClick checks it so a second
     * camera tap does not start another download.
     */
    private DownloadARImage downloadImgTask;
    // Deletes a category
    Button deleteCategoryButton;
    // Button temporarily set for bookmarking link
    ImageView bookmarkButton;
    // For error handling during retrieving long url
    String errorMessage;

    /**
     * Set by every task error callback; together with isErrorDisplayed it lets onResume show an
     * error that arrived while the fragment was paused or detached.
     */
    boolean isError;

    /**
     * True once the current error dialog has been shown; reset only by the error dialog listeners.
     */
    boolean isErrorDisplayed;

    /**
     * True between onPause and onResume; the error callbacks check it before showing a dialog.
     */
    boolean isPaused;

    /**
     * Index into links of the row last acted on through onActionClick or onDeleteClick.
     * onSaveCategoryLink, onRemoveCategoryLink and removeOrUpdateLinkAtPosition read it, so it
     * must still be a valid index when those run.
     */
    int linkPosition;

    Intent phoneIntent;
    //The link to be downloaded
    Link targetLink = null;
    //Position of the link in the collection
    int targetPosition = -1;
    // For retrieving the long url
    RetrieveLongURLTask retrieveTask;
    // Overlay shown while retrieving the long url
    FrameLayout overlay = null;

    /**
     * Built in onItemClick as pageId_linkId.ics (page 12, link 7 gives 12_7.ics) and read later by
     * startDownloadTask, which may run only after a permission prompt.
     */
    private String calendarFileName;

    /**
     * Same scheme as calendarFileName with a .vcf suffix, such as 12_7.vcf; startDownloadTask
     * sends an error log instead of downloading if it is still null.
     */
    private String contactFileName;

    /**
     * Resolved download URL stored by onItemClick, because startDownloadTask may be called later,
     * after a permission prompt, with no arguments.
     */
    private String downloadUrl;
    // For displaying downloaded pdf
    DownloadPDFTask downloadTask;
    // For displaying downloaded calendar
    DownloadCalendarTask downloadCalendarTask;
    // For displaying downloaded contact
    DownloadContactTask downloadContactTask;

    /**
     * Last URL handed to the SDK load-url listener; it is saved and restored only while such a
     * listener is registered.
     */
    private Url loadedUrl = null;

    /**
     * Limits external links that carry pass info to one extra retrieval round: set when that round
     * starts, checked in OnRetrieveTaskCompleted, and reset in launchIntent.
     */
    private boolean isExternalRedirected = false;

    /**
     * Short URL of a download-type link that is waiting for storage permission; startDownloadTask
     * expands it before downloading. onItemClick and OnRetrieveTaskCompleted clear it so a later
     * download does not re-expand a stale URL.
     */
    private String downloadShortUrl;

    /**
     * Callers pass the parent activity of the hosting activity. If storage permission is already
     * granted the download starts at once; otherwise AlertUtils requests it with the shared
     * request code, and msg decides whether an explanation is shown.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void askStoragePermission(Activity activity) {
        boolean isAlreadyGranted =
                activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED;

        if (isAlreadyGranted) {
            startDownloadTask();
            return;
        }

        SharedPreferences pref = SharedPreferencesUtils.getSharedPref(activity);
        // contains is checked first, so a missing preference gives false even though getBoolean
        // defaults to true; in that case msg stays null and the request is made without the
        // formatted explanation.
        boolean shouldShowRationale =
                pref.contains("pref_should_show_storage_rationale") &&
                        pref.getBoolean("pref_should_show_storage_rationale", true);

        String appName = ResourceUtils.getShortAppName(activity);
        String msg = null;
        // The explanation text is a string resource formatted with the app's short name.
        if (shouldShowRationale) {
            msg = String.format(getString(ResourceUtils.getResourceId(activity,
                    "zclicker_ids_err_msg_write_external_storage_permission_not_granted",
                    ResourceType.STRING), appName));
        }

        AlertUtils.askPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, AppConstants.WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE, msg, activity);
    }

    /**
     * These cleanup helpers only drop the task reference. The null checks in onItemClick,
     * OnRetrieveTaskCompleted and onResume rely on that, so a finished task never blocks the next
     * download of its kind.
     */
    private void cleanUpAsyncTask() {
        if (downloadTask != null) {
            downloadTask = null;
        }
    }

    private void cleanUpDownloadCalendarTask() {
        if (downloadCalendarTask != null) {
            downloadCalendarTask = null;
        }
    }

    private void cleanUpDownloadContactTask() {
        if (downloadContactTask != null) {
            downloadContactTask = null;
        }
    }

    private void cleanUpImageAsyncTask() {
        if (downloadImgTask != null) {
            downloadImgTask = null;
        }
    }

    /**
     * Besides dropping the task, this undoes what starting a retrieval did: it hides the overlay
     * and re-enables screen switching and the category back button. The activity check matters
     * because the callback can arrive after the fragment is detached.
     */
    private void cleanUpRetrieveAsyncTask() {
        if (retrieveTask != null) {
            retrieveTask = null;
        }
        if (overlay != null) {
            overlay.setVisibility(View.GONE);
        }
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.setSwitchScreenDisabled(false);
            ((BaseTabActivity) activity.getParent()).enableCategoryBackButton(true);
        }
    }

    /**
     * Creates the intent and starts the activity for displaying link.
     *
     * @param link     link object
     * @param url      url for retrieved long url
     * @param position position in the collection
     */
    private void launchIntent(Link link, String url, int position) {
        // Cleared on every launch so the next external link may again get one extra retrieval
        // round in OnRetrieveTaskCompleted.
        isExternalRedirected = false;
        FragmentActivity activity = getActivity();

        // Nothing is launched once the fragment is detached or while the clicker is closing.
        if (activity == null || BookmarkClicker.isClosing()) {
            return;
        }

        // The factory is given the four viewer activity classes and picks among them by link type.
        LinkIntentFactory intentFactory = new LinkIntentFactory(activity, WebDisplayActivity.class,
                MediaPlayerActivity.class, PDFDisplayActivity.class, ARViewerActivity.class);

        Intent intent =
                intentFactory.createIntent(link, url, allBookmarks, links, position, Boolean.TRUE);

        // There are three outcomes: a null intent or empty URL shows the empty-link error, an
        // invalid URL shows the cannot-open error, and only a valid URL starts an activity. Each
        // error branch marks the log ERROR_REPLY before sending it.
        if (intent != null && !intentFactory.isEmptyUrl()) {
            if (intentFactory.isValidUrl()) {
                intent.putExtra("KEY_CUSTOM_TITLE", StringUtils
                        .formatCaretWithNewLine(link.getLocalizedTitle()));
                try {
                    // Internal viewers are started for result with request code 1, the code
                    // onActivityResult checks, so a viewer that returns RESULT_UPDATED makes this
                    // list reload from the database.
                    if (LinkIntentFactory.isOpenedInInternalViewer(link.getType())) {
                        startActivityForResult(intent, 1);
                        RVSSendLogs.setIsInfo(
                                LinkIntentFactory.isViewableInternally(link.getType()));
                        RVSSendLogs.setRVSContext(getActivity());
                        // Logs are sent for every internal viewer link type except info
                        if (link.getType() != Link.LinkType.INFO) {
                            new RVSSendLogs.HTTPAsyncTask()
                                    .execute("https://rvs.example/logs/link");
                        }

                    } else {
                        // Links handled outside the internal viewers are started without a result;
                        // the log is sent only when the type is not viewable internally.
                        startActivity(intent);
                        RVSSendLogs.setIsInfo(
                                LinkIntentFactory.isViewableInternally(link.getType()));
                        if (!LinkIntentFactory.isViewableInternally(link.getType())) {
                            RVSSendLogs.setRVSContext(getActivity());
                            new RVSSendLogs.HTTPAsyncTask()
                                    .execute("https://rvs.example/logs/link");
                        }
                    }
                } catch (ActivityNotFoundException e) {
                    // Reached when no installed activity can handle the intent; the user gets the
                    // cannot-open message and an error log is sent.
                    AlertUtils.showErrorDialog(activity, alertDialogClass, null, getString(
                            ResourceUtils.getResourceId(activity,
                                    "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING)));
                    RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
                    RVSSendLogs.setIsInfo(LinkIntentFactory.isViewableInternally(link.getType()));
                    RVSSendLogs.setRVSContext(getActivity());
                    new RVSSendLogs.HTTPAsyncTask().execute("https://rvs.example/logs/link");
                }

            } else {
                AlertUtils.showErrorDialog(activity, alertDialogClass, null, getString(
                        ResourceUtils.getResourceId(activity, "zclicker_ids_err_msg_cannot_open_link",
                                ResourceType.STRING)));
                RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
                RVSSendLogs.setIsInfo(LinkIntentFactory.isViewableInternally(link.getType()));
                RVSSendLogs.setRVSContext(getActivity());
                new RVSSendLogs.HTTPAsyncTask().execute("https://rvs.example/logs/link");
            }
        } else {
            AlertUtils.showErrorDialog(activity, alertDialogClass, null, getString(ResourceUtils
                    .getResourceId(activity, "zclicker_ids_err_msg_empty_link",
                            ResourceType.STRING)));
            RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
            RVSSendLogs.setIsInfo(LinkIntentFactory.isViewableInternally(link.getType()));
            RVSSendLogs.setRVSContext(getActivity());
            new RVSSendLogs.HTTPAsyncTask().execute("https://rvs.example/logs/link");
        }
    }

    /**
     * Gets the Camera AR url.
     *
     * @param url link url
     * @return url
     */
    private String parseCameraURL(String url) {
        // Parseable URLs are replaced by the link_url entry of the parsed camera parameters. A
        // null or blank result shows the empty-link dialog and returns null, and the caller then
        // sends an error log and stops.
        if (RVSLinkUrlParser.isParseable(url)) {
            url = RVSLinkUrlParser.parseCameraUrl(url).get("link_url");
        }

        if (url != null && !url.trim().isEmpty()) {
            return url;
        } else {
            AlertUtils.showErrorDialog(getActivity(), alertDialogClass, null, getString(
                    ResourceUtils.getResourceId(getActivity(), "zclicker_ids_err_msg_empty_link",
                            ResourceType.STRING)));
        }
        return null;
    }

    /**
     * Gets the PDF url.
     *
     * @param url link url
     * @return url
     */
    private String parsePDFURL(String url) {
        // Same contract as parseCameraURL, but parseable URLs are read with the info-URL parser; a
        // null return always means the dialog has already been shown.
        if (RVSLinkUrlParser.isParseable(url)) {
            url = RVSLinkUrlParser.parseInfoUrl(url).get("link_url");
        }

        if (url == null || url.trim().isEmpty()) {
            AlertUtils.showErrorDialog(getActivity(), alertDialogClass, null, getString(
                    ResourceUtils.getResourceId(getActivity(), "zclicker_ids_err_msg_empty_link",
                            ResourceType.STRING)));
            return null;
        }

        return url;
    }

    /**
     * Builds the logging context for one link. The map always holds page, which is null if the
     * page is missing; it holds link and num only when the clicked id is among the page's links
     * and at least one hotspot exists. As a side effect the page gets only its hotspots that have
     * at least one link.
     */
    private Map<String, Object> prepareRVSLogsData(Link link) {

        Map<String, Object> map = new HashMap<>();
        int linkId = link.getId();
        int pageId = link.getPageId();

        Page page = PageHelper.getPage(getActivity(), pageId);
        List<Hotspot> hotspots = HotspotHelper.getHotspots(getActivity(), pageId);
        // This local list shadows the links field; it holds every link of the page, not the
        // category's bookmarks.
        List<Link> links = LinkHelper.getAllLinks(getActivity(), pageId);

        if (page != null && hotspots != null && links != null) {
            for (int i = 0; i < hotspots.size(); i++) {
                Hotspot hotspot = hotspots.get(i);
                for (Link l : links) {
                    // num is rewritten on every hotspot pass while the clicked link is still
                    // unclaimed. Example: hotspots [3, 5], clicked link on hotspot 5: pass 0 sets
                    // num 1, pass 1 sets num 2 and claims it. An unclaimed link ends with num
                    // equal to the hotspot count.
                    if (l.getId() == linkId) {
                        map.put("link", l);
                        map.put("num", i + 1);
                    }
                    if (l.getHotspotNum() == hotspot.getNum()) {
                        hotspot.getLinks().add(l);
                    }
                }
                // Claimed links are removed so a later hotspot cannot claim them again and so num
                // stops changing once the clicked link has its hotspot.
                links.removeAll(hotspot.getLinks());
            }
            for (int i = 0; i < hotspots.size(); i++) {
                if (hotspots.get(i).getLinks().isEmpty()) {
                    // Stepping i back after a removal keeps the loop from skipping the element
                    // that shifted into slot i.
                    hotspots.remove(i);
                    i--;
                }
            }
            page.setHotspots(hotspots);
        }

        map.put("page", page);
        return map;
    }

    /**
     * Reads the bookmarks of the category from the database.
     */
    private void readBookmarksFromDatabase() {
        // Clears and refills the existing list object instead of assigning a new one; that object
        // is the one passed to the adapter in onCreateView, so notifyDataSetChanged sees the new
        // rows.
        clearBookmarks();
        // Sets the values of links to those that are under the category
        List<Link> retrievedLinks =
                LinkCategoryHelper.getAllLinksByCategory(getActivity(), categoryName);
        if (retrievedLinks != null) {
            new StringBuilder().append("All links ").append(retrievedLinks.size());
            links.addAll(retrievedLinks);
        }
        // Notify adapter of changes
        if (adapter != null) {
            // The adapter exists only after onCreateView, and onCreate calls this method earlier,
            // so the view update is skipped then.
            updateDisplayedView();
        }
    }

    /**
     * Removes the link at the current position if it no longer belongs to this category.
     */
    private void removeOrUpdateLinkAtPosition() {
        // Removes the link if it has no category or another category
        String category = links.get(linkPosition).getCategory();
        // The row is dropped when its category is null, empty or not this fragment's category.
        // Moving a link from Work to Travel while Work is shown removes it, and saving it again
        // under Work keeps it with its updated fields.
        if (category == null || category.equals("") || !links.get(linkPosition).getCategory()
                .equals(categoryName)) {
            links.remove(linkPosition);
        }

        // Notifies adapter of changes
        if (adapter != null) {
            updateDisplayedView();
        }
    }

    /**
     * Updates the view to display the gridview/listview depending on tablet/phone device.
     */
    private void updateDisplayedView() {
        // The adapter is refreshed first, then the visibility choice is made from the same links
        // size. Only the view that onCreateView created for this device class is touched, because
        // the other one is never assigned.
        adapter.notifyDataSetChanged();
        if (DimensionUtils.isTablet(getActivity())) {
            if (links.size() > 0) {
                gridView.setVisibility(View.VISIBLE);
                emptyBookmarksLabel.setVisibility(View.GONE);
            } else {
                gridView.setVisibility(View.GONE);
                emptyBookmarksLabel.setVisibility(View.VISIBLE);
            }
        } else {
            if (links.size() > 0) {
                listView.setVisibility(View.VISIBLE);
                emptyBookmarksLabel.setVisibility(View.GONE);
            } else {
                listView.setVisibility(View.GONE);
                emptyBookmarksLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void OnDownloadCalendarCancelled() {
        cleanUpDownloadCalendarTask();
    }

    @Override
    public void OnDownloadCalendarCompleted(File result) {
        // The reference is dropped before posting, so a new calendar download can start even while
        // this message waits in a paused handler.
        cleanUpDownloadCalendarTask();
        Message msg = new Message();
        msg.what = MSG_END_CALENDAR_DOWNLOAD;
        Bundle data = new Bundle();
        data.putString(KEY_DOWNLOAD_FILE_PATH, result.getAbsolutePath());
        msg.setData(data);
        // The activity is not started here; the path travels in a Message so processMessage starts
        // it once the PauseableHandler is running.
        downloadHandler.sendMessage(msg);
    }

    @Override
    public void OnDownloadCalendarError(String error) {
        cleanUpDownloadCalendarTask();
        // The error is stored before the pause check, so a failure that arrives while paused is
        // shown later by onResume. The error log is sent only from the branch below.
        errorMessage = error;
        isError = true;

        FragmentActivity activity = getActivity();
        if (!isPaused && activity != null) {
            AlertUtils
                    .showErrorDialog(activity, errorDialogClass, cancelDialogClass, errorMessage);
            isErrorDisplayed = true;
            RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
            RVSSendLogs.setIsInfo(false);
            RVSSendLogs.setRVSContext(getActivity());
            new RVSSendLogs.HTTPAsyncTask().execute("https://rvs.example/logs/link");
        }
    }

    @Override
    public void OnDownloadContactsCancelled() {
        cleanUpDownloadContactTask();
    }

    @Override
    public void OnDownloadContactsCompleted(File result) {
        // Same flow as the calendar completion, using the contact message code and the path of the
        // downloaded .vcf file.
        cleanUpDownloadContactTask();
        Message msg = new Message();
        msg.what = MSG_END_CONTACT_DOWNLOAD;
        Bundle data = new Bundle();
        data.putString(KEY_DOWNLOAD_FILE_PATH, result.getAbsolutePath());
        msg.setData(data);
        downloadHandler.sendMessage(msg);
    }

    @Override
    public void OnDownloadContactsError(String error) {
        cleanUpDownloadContactTask();
        errorMessage = error;
        isError = true;

        FragmentActivity activity = getActivity();
        if (!isPaused && activity != null) {
            AlertUtils
                    .showErrorDialog(activity, errorDialogClass, cancelDialogClass, errorMessage);
            isErrorDisplayed = true;
            RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
            RVSSendLogs.setIsInfo(false);
            RVSSendLogs.setRVSContext(getActivity());
            new RVSSendLogs.HTTPAsyncTask().execute("https://rvs.example/logs/link");
        }
    }

    @Override
    public void OnDownloadImageCancelled() {
        cleanUpImageAsyncTask();
    }

    @Override
    public void OnDownloadImageCompleted(File result, String arUrl) {
        // The AR completion also carries the source URL under AR_URL, which processMessage copies
        // onto the viewer intent.
        cleanUpImageAsyncTask();
        Message msg = new Message();
        msg.what = MSG_END_AR_DOWNLOAD;
        Bundle data = new Bundle();
        data.putString(KEY_DOWNLOAD_FILE_PATH, result.getAbsolutePath());
        data.putString(AR_URL, arUrl);
        msg.setData(data);
        downloadHandler.sendMessage(msg);
    }

    @Override
    public void OnDownloadImageError(String error) {
        // Same pattern as the other error callbacks: record the error, then show it and log it
        // only while resumed and attached.
        cleanUpImageAsyncTask();
        errorMessage = error;
        isError = true;

        if (!isPaused && getActivity() != null) {
            AlertUtils.showErrorDialog(getActivity(), errorDialogClass, cancelDialogClass,
                    errorMessage);
            isErrorDisplayed = true;
            RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
            RVSSendLogs.setIsInfo(false);
            RVSSendLogs.setRVSContext(getActivity());
            new RVSSendLogs.HTTPAsyncTask().execute("https://rvs.example/logs/link");
        }
    }

    /*
        For RetrieveTaskCompleteListener from RetrieveLongURLTask dealing with long url
        replacement.
    */
    @Override
    public void OnRetrieveTaskCancelled() {
        cleanUpRetrieveAsyncTask();
    }

    /**
     * Starts the appropriate activity depending on link type
     */
    @Override
    public void OnRetrieveTaskCompleted(String longUrl) {
        // Runs when a short URL has been expanded. The UI lock is released first, then the long
        // URL goes through the same replacement steps as a direct click before being dispatched by
        // the stored targetLink type.
        cleanUpRetrieveAsyncTask();
        downloadShortUrl = null;
        ClickerSDK.OnLoadUrlListener onLoadUrlListener = BookmarkClicker.getOnLoadUrlListener();
        String replacedUrl = LinkUtils.replaceUrl(getActivity(), targetLink, longUrl);
        replacedUrl = LinkUtils.replacePushTagValueInUrl(getActivity(), replacedUrl);
        // Dismiss the progress dialog since it is already shown
        if (ProgressDialogManager.isDialogFromShortUrl) {
            ProgressDialogManager.clearProgressDialogOnly();
        }
        // A PDF link whose expanded URL is not a PDF URL falls through to the final branch and is
        // launched like a normal link.
        if (targetLink.getType() == Link.LinkType.PDF && URLUtils.isURLForPDF(replacedUrl)) {
            // If link is pdf, pdfdownload task is initiated.
            if (downloadTask == null && replacedUrl != null) {
                downloadTask = new DownloadPDFTask(getActivity(), this);
                downloadTask.execute(replacedUrl,
                        ExternalDataUtils.getDownloadPdfStorageDirectory(getActivity()));
            }
        } else if (targetLink.getType() == Link.LinkType.CALENDAR) {
            // If link is calendar, calendar download task is initiated
            if (downloadCalendarTask == null && replacedUrl != null) {
                // The file name is built from the target link's ids, as onItemClick does, since
                // the short-URL path skips onItemClick's calendar branch.
                String filename = String.format(Locale.getDefault(),
                        "%d_%d.ics", targetLink.getPageId(),
                        targetLink.getId());
                downloadCalendarTask = new DownloadCalendarTask(getActivity(), this);
                downloadCalendarTask.execute(replacedUrl,
                        ExternalDataUtils.getDownloadCalendarStorageDirectory(getActivity()),
                        filename);
            }
        } else if (targetLink.getType() == Link.LinkType.CONTACT) {
            // If link is contact, contact download task is initiated
            if (downloadContactTask == null && replacedUrl != null) {
                String filename = String.format(Locale.getDefault(),
                        "%d_%d.vcf", targetLink.getPageId(),
                        targetLink.getId());
                downloadContactTask = new DownloadContactTask(getActivity(), this);
                downloadContactTask.execute(replacedUrl,
                        ExternalDataUtils.getDownloadContactStorageDirectory(getActivity()),
                        filename);
            }
        } else if (onLoadUrlListener != null &&
                targetLink.getType() == Link.LinkType.EXTERNAL) {
            // If link is external, external link callback is invoked and passed the long url.
            onLoadUrlListener.onLoadUrl(UrlType.EXTERNAL_LINK, replacedUrl);
            // Remembering the handed-over URL lets it be saved in onSaveInstanceState.
            loadedUrl = new Url(replacedUrl, UrlType.EXTERNAL_LINK);
        } else {
            // An external link whose long URL carries pass info gets one more retrieval round on
            // the replaced URL. isExternalRedirected allows only one such round until launchIntent
            // clears it, and the UI is locked again exactly as for the first round.
            if (targetLink.getType() == Link.LinkType.EXTERNAL &&
                    Link.hasPassInfoInUrl(getActivity(), longUrl) && !isExternalRedirected) {
                isExternalRedirected = true;
                retrieveTask =
                        new RetrieveLongURLTask(getActivity(), this, targetLink.getType());
                retrieveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, replacedUrl);
                ((BaseActivity) getActivity()).setSwitchScreenDisabled(true);
                ((BaseTabActivity) getActivity().getParent()).enableCategoryBackButton(false);
                if (overlay != null) {
                    overlay.setVisibility(View.VISIBLE);
                }
                return;
            }

            // If link is not PDF, Calendar or Contact, starts appropriate activity
            launchIntent(targetLink, longUrl, targetPosition);
            // Reseting targetLink back to null
            targetLink = null;
            targetPosition = -1;
        }
    }

    @Override
    public void OnRetrieveTaskError(String error) {
        // Releases the retrieval UI lock before recording the error, so the screen is usable even
        // when the dialog waits for onResume.
        cleanUpRetrieveAsyncTask();
        errorMessage = error;
        isError = true;
        // Only shows the error dialog while the fragment is active
        FragmentActivity activity = getActivity();
        if (!isPaused && activity != null) {
            AlertUtils
                    .showErrorDialog(activity, errorDialogClass, cancelDialogClass, errorMessage);
            isErrorDisplayed = true;
            RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
            RVSSendLogs.setIsInfo(false);
            RVSSendLogs.setRVSContext(getActivity());
            new RVSSendLogs.HTTPAsyncTask().execute("https://rvs.example/logs/link");
        }
    }

    /**
     * For TaskCompleteListener from download task dealing with pdf display functionality.
     */
    @Override
    public void OnTaskCancelled() {
        cleanUpAsyncTask();
    }

    @Override
    public void OnTaskCompleted(File result) {
        cleanUpAsyncTask();
        Message msg = new Message();
        msg.what = MSG_END_PDF_DOWNLOAD;
        Bundle data = new Bundle();
        data.putString(KEY_DOWNLOAD_FILE_PATH, result.getAbsolutePath());
        msg.setData(data);
        downloadHandler.sendMessage(msg);
    }

    @Override
    public void OnTaskError(String error) {
        // Error path for the PDF download; the error is recorded, then shown and logged only while
        // resumed and attached, as in the other task callbacks.
        cleanUpAsyncTask();
        errorMessage = error;
        isError = true;

        FragmentActivity activity = getActivity();
        if (!isPaused && activity != null) {
            AlertUtils
                    .showErrorDialog(activity, errorDialogClass, cancelDialogClass, errorMessage);
            isErrorDisplayed = true;
            RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
            RVSSendLogs.setIsInfo(false);
            RVSSendLogs.setRVSContext(getActivity());
            new RVSSendLogs.HTTPAsyncTask().execute("https://rvs.example/logs/link");
        }
    }

    /**
     * Clears the list of bookmarks.
     */
    public void clearBookmarks() {
        // Clears the list in place, so the adapter's list stays the same object.
        links.clear();
    }

    public Url getLoadedUrl() {
        return loadedUrl;
    }

    /*
       For BookmarkActionListener from BookmarksArrayAdapter.
       Displays the action dialog for the link.
    */
    @Override
    public void onActionClick(Link link, View v, int position) {
        // A pending load-url request is cancelled first so it cannot open a link over the dialog.
        // linkPosition and bookmarkButton are recorded before the dialog opens, because its
        // results come back later through the category callbacks.
        BookmarkClicker.onLoadUrlCancelled();
        // Determines which bookmark item is being clicked for
        linkPosition = position;
        // Sets which button that was clicked
        bookmarkButton = (ImageView) v;
        Bundle bundle = new Bundle();
        // The dialog is told whether the link is bookmarked, gets the link itself, and gets the
        // saved URL when valid or the link's own URL otherwise.
        bundle.putBoolean("isBookmarked", link.hasCategory());
        bundle.putParcelable("link", link);
        // Retrieves savedurl or else the stored url
        bundle.putString("currentUrl", StringUtils.isValidString(link.getSavedUrl()) ?
                link.getSavedUrl() :
                link.getUrl());

        ActionDialog actionDialog = new ActionDialog();
        actionDialog.setArguments(bundle);
        // The target fragment lets the dialog reach this fragment's callbacks when it closes.
        actionDialog.setTargetFragment(this, 0);

        actionDialog.show(getFragmentManager(), ActionDialog.TAG);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps running tasks, the handler and state such as targetLink
        // across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the only code this fragment starts activities with. RESULT_UPDATED
        // reloads from the database, and every result refreshes the visible list.
        if (requestCode == 1) {
            if (resultCode == AppConstants.RESULT_UPDATED) {
                if (categoryName != null) {
                    readBookmarksFromDatabase();
                    if (adapter != null) {
                        updateDisplayedView();
                    }
                }
            }
            if (adapter != null) {
                updateDisplayedView();
            }
        }
    }

    /**
     * For click listener for dialog Dialog for deleting a category.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Positive deletes the category from the database and removes this fragment;
        // executePendingTransactions makes the removal happen at once instead of on a later frame.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Deletes the category and removes this fragment
                CategoryHelper.deleteCategoryByName(getActivity(), categoryName);
                FragmentManager fm = getFragmentManager();
                fm.beginTransaction().remove(this).commit();
                fm.executePendingTransactions();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            default:
                String.format("(%s) action not supported",
                        BookmarksFragment.class.getSimpleName());
        }
    }

    /*
        For click listener for button deleting a category
    */
    @Override
    public void onClick(View v) {
        // For deleting the category, pops up a confirm dialog
        if (v.getId() == ResourceUtils
                .getResourceId(getActivity(), "zclicker_deleteButton", ResourceType.VIEW)) {
            // On Pie and above the dialog uses a custom style and is resized to wrap its content
            // after create; setLayout needs the window that create produces.
            AlertDialog.Builder builder = null;
            if (AppUtils.isDeviceRunningPieAndAbove()) {
                builder = new AlertDialog.Builder(getActivity(),
                        ResourceUtils
                                .getResourceId(getActivity(), "zclicker_AlertStyle", ResourceType.STYLE));
            } else {
                builder = new AlertDialog.Builder(getActivity());
            }

            // Title and message are string resources formatted with the category name, and both
            // buttons report back to onClick(DialogInterface, int).
            builder.setTitle(String.format(getString(ResourceUtils.getResourceId(getActivity(),
                    "zclicker_ids_lbl_title_delete_category", ResourceType.STRING)), categoryName));
            builder.setMessage(String.format(getString(ResourceUtils.getResourceId(getActivity(),
                    "zclicker_ids_conf_delete_category", ResourceType.STRING)), categoryName));
            builder.setPositiveButton(ResourceUtils
                            .getResourceId(getActivity(), "zclicker_ids_lbl_delete",
                                    ResourceType.STRING),
                    // OnClick yes, deletes the category
                    this);
            builder.setNegativeButton(ResourceUtils
                            .getResourceId(getActivity(), "zclicker_ids_lbl_cancel",
                                    ResourceType.STRING),
                    // Return back to normal page
                    this);
            AlertDialog confirmDialog = builder.create();
            // Touching outside cannot dismiss the confirmation; only the two buttons close it.
            confirmDialog.setCanceledOnTouchOutside(false);
            if (AppUtils.isDeviceRunningPieAndAbove()) {
                confirmDialog.getWindow()
                        .setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            confirmDialog.show();
        } else {
            String.format("(%s) action not supported",
                    BookmarksFragment.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Arguments take priority; without them the hosting activity's intent extras supply the
        // category and mode, which requires the fragment to be attached already.
        Bundle arguments = getArguments();
        if (arguments == null) {
            Intent intent = getActivity().getIntent();
            arguments = intent.getExtras();
        }

        if (arguments != null) {
            categoryName = arguments.getString(EXTRA_KEY_CATEGORY);
            allBookmarks = arguments.getBoolean(EXTRA_KEY_ALL_BOOKMARKS, false);
        }
        // Sets bookmarks links from incoming bundle
        if (categoryName != null) {
            // A fresh start reads the category from the database; a recreation restores the saved
            // list and linkPosition instead. onResume reloads from the database either way when a
            // category is set.
            if (savedInstanceState == null) {
                readBookmarksFromDatabase();
            } else {
                links = savedInstanceState.getParcelableArrayList(KEY_BOOKMARK_PARCELS);
                linkPosition = savedInstanceState.getInt(KEY_LINK_POSITION);
            }
        }
        // If onloadurl listener is set, retrieves the loadedUrl
        if (BookmarkClicker.getOnLoadUrlListener() != null) {
            // With a load-url listener registered, loadedUrl is restored from saved state or
            // starts as a Url with a null address and the external-link type.
            loadedUrl = savedInstanceState != null ?
                    (Url) savedInstanceState.getParcelable("loadedUrl") :
                    new Url(null, UrlType.EXTERNAL_LINK);
        }

        // The handler is created here, so every message callback and lifecycle method that touches
        // it assumes onCreate has run.
        downloadHandler = new PauseableHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater
                .inflate(ResourceUtils
                        .getResourceId(getActivity(), "zclicker_fragment_bookmarks", ResourceType.LAYOUT), container,
                        false);
        // Initializes and sets list view
        adapter =
                new BookmarksArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, links);
        // Sets action listeners for the listener
        adapter.setListener(this);
        // Status bar offset
        Rect rectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        // The top of the visible frame is taken as the status bar height. The content view's top
        // minus that height becomes the list or grid top offset; for example 144 minus 48 gives
        // 96.
        int statusBarHeight = rectangle.top;
        int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        // Uses a grid view on tablets and a list view on phones
        if (DimensionUtils.isTablet(getActivity())) {
            gridView = (BookmarksGridView) view.findViewById(ResourceUtils
                    .getResourceId(getActivity(), "zclicker_gridView", ResourceType.VIEW));
            gridView.setAdapter(adapter);
            gridView.setTopOffset(contentViewTop - statusBarHeight);
        } else {
            listView = (BookmarksListView) view.findViewById(ResourceUtils
                    .getResourceId(getActivity(), "zclicker_listView", ResourceType.VIEW));
            listView.setAdapter(adapter);
            listView.setTopOffset(contentViewTop - statusBarHeight);
        }
        emptyBookmarksLabel = (TextView) view.findViewById(ResourceUtils
                .getResourceId(getActivity(), "zclicker_emptyBookmarksLabel", ResourceType.VIEW));
        emptyBookmarksLabel
                .setTextColor(SharedPreferencesUtils.getCustomFontColor(getActivity()));

        deleteCategoryButton = (Button) view.findViewById(ResourceUtils
                .getResourceId(getActivity(), "zclicker_deleteButton", ResourceType.VIEW));
        // The button is wired to onClick(View) but hidden straight away.
        deleteCategoryButton.setOnClickListener(this);
        deleteCategoryButton.setVisibility(View.GONE);
        overlay = (FrameLayout) view.findViewById(ResourceUtils
                .getResourceId(getActivity(), "zclicker_overlayFrame", ResourceType.VIEW));
        // Updates the view
        updateDisplayedView();

        return view;
    }

    /*
        For OnBookmarkActionClickListener.
        Deletes bookmark item from the list.
    */
    @Override
    public void onDeleteClick(Link link, int position) {
        // The link-category row is deleted in the database first. onRemoveCategoryLink then clears
        // the in-memory category, so removeOrUpdateLinkAtPosition drops the row because its
        // category is now null.
        BookmarkClicker.onLoadUrlCancelled();
        // Deletes clicked item from list
        linkPosition = position;
        LinkCategoryHelper.deleteLinkCategory(getActivity(), link);
        onRemoveCategoryLink(link, null);
        // Exits delete confirmation mode
        if (DimensionUtils.isTablet(getActivity())) {
            // After the delete, the grid or list leaves its delete mode, again chosen by device
            // class.
            gridView.endDeleteMode(false);
        } else {
            listView.endDeleteMode(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending completion messages are removed so processMessage cannot start a viewer after
        // the fragment is gone; downloaded files are then cleaned up and the list emptied.
        downloadHandler.removeCallbacksAndMessages(null);
        ExternalDataUtils.cleanDownloadedFiles(getActivity());
        clearBookmarks();
    }

    @Override
    public void onDestroyView() {
        // The progress dialog is cleared before the view goes away. The PDF, calendar and contact
        // downloads are cancelled and their references dropped.
        ProgressDialogManager.clearProgressDialogOnly();
        super.onDestroyView();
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
    public void onDisplayConfirmationAlert(String title, String message) {

    }

    /*
        For OnBookmarkActionClickListener.
        Opens the clicked link depending on its type.
    */
    @Override
    public void onItemClick(Link link, int position) {

        // Any pending load-url request is cancelled before the new tap is handled.
        BookmarkClicker.onLoadUrlCancelled();
        DebugTrace.logEventWithLabel(getActivity(), DebugKey.TAPPED_LINK, "Tapped Link");

        // The link is read from links at the given position; some branches below use the link
        // argument instead.
        Link clickedLink = links.get(position);
        Link.LinkType type = clickedLink.getType();

        // Logging context is gathered before any branching, so every outcome below logs against
        // the same link, page and hotspot number.
        Map<String, Object> m = prepareRVSLogsData(clickedLink);
        Link rvsLink = (Link) m.get("link");
        Page rvsPage = (Page) m.get("page");
        // "num" is absent when prepareRVSLogsData did not find the clicked link; 0 is used then.
        Integer num = (Integer) m.get("num");
        int rvsHotSpotNum = num != null ? num : 0;
        downloadShortUrl = null;
        RVSSendLogs.setRVSLink(rvsLink);
        RVSSendLogs.setRVSPage(rvsPage);
        RVSSendLogs.setRVSHotSpotNum(rvsHotSpotNum);
        // The requester is also persisted in shared preferences, so the value is still available
        // outside this fragment.
        RVSSendLogs.setRvsRequester("collection");

        SharedPreferences pref = SharedPreferencesUtils.getSharedPref(getActivity());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("pref_rvs_log_recent_requester", "collection");
        editor.apply();

        // The saved URL takes priority; the link's own URL is used when the saved one is not a
        // valid string.
        String url = clickedLink.getSavedUrl();
        //If the link has savedUrl use it instead of the target url
        if (!StringUtils.isValidString(url)) {
            url = clickedLink.getUrl();
        }

        // Check if short URL should be retrieved and download(PDF/Calendar/Contact)
        if (Link.sRetrieveLongUrlLinkTypes.contains(type)) {
            if (type == Link.LinkType.PDF) {
                url = parsePDFURL(url);
                if (url == null) {
                    RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
                    RVSSendLogs.setIsInfo(false);
                    RVSSendLogs.setRVSContext(getActivity());
                    new RVSSendLogs.HTTPAsyncTask().execute("https://rvs.example/logs/link");
                    return;
                }
            }

            // Short urls are expanded before the link is opened
            if (RetrieveLongURLTask.isGoogleShortenedUrl(url)) {
                // Checks if there is internet connection
                if (!NetworkUtil.isNetworkAvailable(getActivity())) {
                    AlertUtils.showErrorDialog(getActivity(), alertDialogClass, null, getString(
                            ResourceUtils.getResourceId(getActivity(),
                                    "zclicker_ids_err_msg_failed_to_connect_to_server",
                                    ResourceType.STRING)));
                } else if (retrieveTask == null) {
                    targetPosition = position;
                    targetLink = clickedLink;

                    // Set download target when PDF(external only)/Calendar/Contact.
                    if (((type == Link.LinkType.PDF && URLUtils.isURLForPDF(url)) ||
                            type == Link.LinkType.CALENDAR ||
                            type == Link.LinkType.CONTACT) &&
                            AppUtils.isDeviceRunningMarshmallowAndAbove()) {
                        // Download types on Marshmallow and above first go through the permission
                        // check. downloadShortUrl makes startDownloadTask expand the URL once
                        // permission is granted instead of downloading it directly.
                        downloadShortUrl = url;
                        askStoragePermission(getActivity().getParent());
                    } else {
                        // Other types, or older platforms, start retrieval at once on the
                        // thread-pool executor, lock screen switching and the category back
                        // button, and show the overlay until a retrieve callback releases them.
                        retrieveTask =
                                new RetrieveLongURLTask(getActivity(), this,
                                        targetLink.getType());
                        retrieveTask
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                        ((BaseActivity) getActivity()).setSwitchScreenDisabled(true);
                        ((BaseTabActivity) getActivity().getParent())
                                .enableCategoryBackButton(false);
                        if (overlay != null) {
                            overlay.setVisibility(View.VISIBLE);
                        }
                    }
                }
                return;
            }
        }

        ClickerSDK.OnLoadUrlListener linkListener = BookmarkClicker.getOnLoadUrlListener();

        // A PDF link whose URL points at a PDF is downloaded; PDF links with other URLs are
        // handled by the INFO branch further down.
        if (type == Link.LinkType.PDF && URLUtils.isURLForPDF(url)) {
            if (downloadTask == null) {
                //If the link has savedUrl use it instead of the target url
                downloadUrl = LinkUtils.replaceUrl(getActivity(), clickedLink);
                downloadUrl = LinkUtils.replacePushTagValueInUrl(getActivity(), downloadUrl);
                downloadUrl = parsePDFURL(downloadUrl);
                if (downloadUrl == null) {
                    RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
                    RVSSendLogs.setIsInfo(false);
                    RVSSendLogs.setRVSContext(getActivity());
                    new RVSSendLogs.HTTPAsyncTask().execute("https://rvs.example/logs/link");
                    return;
                }
                targetLink = clickedLink;

                // On Marshmallow and above the download waits on the storage permission;
                // askStoragePermission starts it at once if permission was already granted.
                if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
                    askStoragePermission(getActivity().getParent());
                } else {
                    startDownloadTask();
                }
            }
        } else if (type == Link.LinkType.CALENDAR) {
            // The calendar branch uses the replaced URL as it is, with no push-tag substitution or
            // parsing; only a null URL is rejected.
            if (downloadCalendarTask == null) {
                //If the link has savedUrl use it instead of the target url
                downloadUrl = LinkUtils.replaceUrl(getActivity(), clickedLink);

                if (downloadUrl == null) {
                    RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
                    RVSSendLogs.setIsInfo(false);
                    RVSSendLogs.setRVSContext(getActivity());
                    new RVSSendLogs.HTTPAsyncTask().execute("https://rvs.example/logs/link");
                    return;
                }
                targetLink = clickedLink;

                // The file name is fixed here, before the permission check, because
                // startDownloadTask reads calendarFileName and logs an error if it is null.
                calendarFileName = String.format(Locale.getDefault(),
                        "%d_%d.ics", targetLink.getPageId(),
                        targetLink.getId());
                if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
                    askStoragePermission(getActivity().getParent());
                } else {
                    startDownloadTask();
                }
            }
        } else if (type == Link.LinkType.CONTACT) {
            if (downloadContactTask == null) {
                //If the link has savedUrl use it instead of the target url
                downloadUrl = LinkUtils.replaceUrl(getActivity(), clickedLink);
                // If no URL, sends the error log
                if (downloadUrl == null) {
                    RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
                    RVSSendLogs.setIsInfo(false);
                    RVSSendLogs.setRVSContext(getActivity());
                    new RVSSendLogs.HTTPAsyncTask().execute("https://rvs.example/logs/link");
                    return;
                }
                targetLink = clickedLink;
                // Builds the file name of the contact to be saved
                contactFileName = String.format(Locale.getDefault(),
                        "%d_%d.vcf", targetLink.getPageId(),
                        targetLink.getId());
                if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
                    askStoragePermission(getActivity().getParent());
                } else {
                    startDownloadTask();
                }
            }
        } else if (type == Link.LinkType.CAMERA) {
            if (downloadImgTask == null) {
                // The camera branch resolves from the link argument and sets targetLink to it; the
                // image is saved as tempARImage.png in the temporary image directory, and
                // processMessage opens the AR viewer when the download finishes.
                String replacedUrl = LinkUtils.replaceUrl(getActivity(), link);
                replacedUrl = LinkUtils.replacePushTagValueInUrl(getActivity(), replacedUrl);

                url = parseCameraURL(replacedUrl);
                if (url == null) {
                    RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
                    RVSSendLogs.setIsInfo(false);
                    RVSSendLogs.setRVSContext(getActivity());
                    new RVSSendLogs.HTTPAsyncTask().execute("https://rvs.example/logs/link");
                    return;
                }

                // Sets target link
                targetLink = link;

                // Downloading image only and send and AR viewer intent once complete
                downloadImgTask = new DownloadARImage(getActivity(), this);
                downloadImgTask.startDownload(url,
                        InternalDataUtils.getTemporaryImageDirectory(getActivity()),
                        "tempARImage.png", targetLink);
            }
        } else if (type == Link.LinkType.INFO ||
                (type == Link.LinkType.PDF && !URLUtils.isURLForPDF(url))) {
            // Displays link on info scroller page if local Url
            targetPosition = position;
            targetLink = link;

            if (!StringUtils.isValidStringTrimmed(link.getUrl())) {
                AlertUtils.showErrorDialog(getActivity(), alertDialogClass, null,
                        getString(ResourceUtils
                                .getResourceId(getActivity(), "zclicker_ids_err_msg_empty_link",
                                        ResourceType.STRING)));
                RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
                RVSSendLogs.setIsInfo(true);
                RVSSendLogs.setRVSContext(getActivity());
                new RVSSendLogs.HTTPAsyncTask().execute("https://rvs.example/logs/link");
                return;
            }

            // Checking if there is an intent that is available to handle app
            if (!URLUtils.canOpenUrl(getContext(), link.getUrl())) {
                AlertUtils.showErrorDialog(getActivity(), alertDialogClass, null,
                        getString(ResourceUtils
                                .getResourceId(getActivity(), "zclicker_ids_err_msg_cannot_open_link",
                                        ResourceType.STRING)));
                RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
                RVSSendLogs.setIsInfo(true);
                RVSSendLogs.setRVSContext(getActivity());
                new RVSSendLogs.HTTPAsyncTask().execute("https://rvs.example/logs/link");
                return;
            }

            launchIntent(clickedLink, url, position);
        } else if (linkListener != null && type == Link.LinkType.EXTERNAL) {
            RVSSendLogs.setIsInfo(false);
            RVSSendLogs.setRVSContext(getActivity());
            new RVSSendLogs.HTTPAsyncTask().execute("https://rvs.example/logs/link");

            // Passes the link to the external listener after a short delay
            final Link finalClickedLink = clickedLink;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    String url = LinkUtils.replaceUrl(getActivity(), finalClickedLink);
                    url = LinkUtils.replacePushTagValueInUrl(getActivity(), url);
                    linkListener.onLoadUrl(UrlType.EXTERNAL_LINK, url);
                    loadedUrl = new Url(url, UrlType.EXTERNAL_LINK);
                    targetLink = finalClickedLink;
                    targetPosition = position;
                }
            }, AppConstants.ON_LOAD_URL_DELAY);
        } else if (type == Link.LinkType.EXTERNAL &&
                link.hasPassInfoInUrl(getActivity())) {
            isExternalRedirected = true;
            targetLink = clickedLink;
            targetPosition = position;
            String replacedUrl = LinkUtils.replaceUrl(getActivity(), targetLink, targetLink.getUrl());

            retrieveTask = new RetrieveLongURLTask(getActivity(), this, targetLink.getType());
            retrieveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, replacedUrl);
            ((BaseActivity) getActivity()).setSwitchScreenDisabled(true);
            ((BaseTabActivity) getActivity().getParent()).enableCategoryBackButton(false);
            if (overlay != null) {
                overlay.setVisibility(View.VISIBLE);
            }
        } else {
            // Every remaining type is launched directly with the resolved URL.
            launchIntent(clickedLink, url, position);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // isPaused is set first, so error callbacks that arrive from here on store their error for
        // onResume instead of showing it.
        isPaused = true;

        // Download tasks are detached from the fragment and reattached in onResume.
        if (downloadTask != null) {
            downloadTask.detach();
        }
        if (downloadImgTask != null) {
            downloadImgTask.detach();
        }
        if (retrieveTask != null) {
            // A running retrieval is cancelled outright rather than detached, and its overlay and
            // UI lock are undone; a tapped short URL has to be tapped again after a pause.
            retrieveTask.cancelTask();
            cleanUpRetrieveAsyncTask();
        }
        if (downloadCalendarTask != null) {
            downloadCalendarTask.detach();
        }
        if (downloadContactTask != null) {
            downloadContactTask.detach();
        }

        // The handler is paused last, so a completion message posted from now on waits until
        // onResume resumes it.
        downloadHandler.pause();
    }

    @Override
    public void onRemoveCategoryLink(Link data, String category) {
        // Clearing both the category and the saved URL on the row at linkPosition makes
        // setBookmarked remove it from this category's list.
        links.get(linkPosition).setCategory(category);
        links.get(linkPosition).setSavedUrl(null);
        setBookmarked(false);
    }

    /*
        Method for onresume initializations. Sets button, title and reattaches the
        download tasks
    */
    @Override
    public void onResume() {
        super.onResume();
        // The title and the back-button label are set on every resume, since the tab host activity
        // is shared with other screens.
        isPaused = false;
        // Sets the title to the category name and displays the back button
        getActivity().setTitle(categoryName);
        ((BaseTabActivity) getActivity().getParent()).displayBackButton(getString(ResourceUtils
                .getResourceId(getActivity(), "zclicker_ids_lbl_title_collection",
                        ResourceType.STRING)));

        // An error that arrived while paused or detached is shown now, once; isErrorDisplayed
        // stays true until the dialog is dismissed or cancelled.
        if (isError && !isErrorDisplayed) {
            AlertUtils
                    .showErrorDialog(getActivity(), errorDialogClass, cancelDialogClass, errorMessage);
            isErrorDisplayed = true;
        }

        // Tasks are reattached before the handler resumes, so their callbacks and the queued
        // messages reach a fully attached fragment.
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

        // Reloads the links of the category
        if (categoryName != null) {
            // The category is reloaded on every resume, so changes made in viewers or dialogs show
            // up even without an activity result.
            readBookmarksFromDatabase();
        }

        // Resuming the handler delivers any completion message queued during the pause, which then
        // starts the viewer through processMessage.
        downloadHandler.resume();
        DebugTrace.logEvent(getActivity(), DebugKey.TAB_SWITCH_CATEGORY_LINKS);
    }

    @Override
    public void onSaveCategoryLink(Link link, String category) {
        // Gets the link you are trying to add to category

        links.get(linkPosition).setCategory(category);
        links.get(linkPosition).setSavedUrl(link.getSavedUrl());
        setBookmarked(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast to ArrayList holds because links is only ever assigned an ArrayList, either its
        // initializer or the restored parcel list.
        outState.putParcelableArrayList(KEY_BOOKMARK_PARCELS, (ArrayList<Link>) links);
        outState.putInt(KEY_LINK_POSITION, linkPosition);
        if (BookmarkClicker.getOnLoadUrlListener() != null) {
            outState.putParcelable("loadedUrl", loadedUrl);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // CleanUp
        if (!PageHelper.cleanPagesUnused(getActivity())) {
            String.format("(%s) Error cleaning unused pages",
                    BookmarksFragment.class.getSimpleName());
        }
    }

    @Override
    public void processMessage(Message msg) {
        // Runs when the paused handler delivers a completion message. The file path from the
        // message is rebuilt into a File, and an intent is created for the message code.
        FragmentActivity activity = getActivity();
        File src = new File(msg.getData().getString(KEY_DOWNLOAD_FILE_PATH));

        LinkIntentFactory intentFactory = new LinkIntentFactory(activity, WebDisplayActivity.class,
                MediaPlayerActivity.class, PDFDisplayActivity.class, ARViewerActivity.class);
        RVSSendLogs.HTTPAsyncTask RVSTask;

        // Proceed only if activity still exists
        if (activity != null) {
            try {
                switch (msg.what) {
                    case MSG_END_PDF_DOWNLOAD:
                        Intent pdfIntent = intentFactory.createPdfIntent(src, targetLink);
                        pdfIntent.putExtra("KEY_CUSTOM_TITLE",
                                StringUtils.formatCaretWithNewLine(targetLink.getLocalizedTitle()));
                        // On Lollipop and above the PDF viewer is started for result with code 1,
                        // so onActivityResult can refresh the list.
                        if (AppUtils.isDeviceRunningLollipopAndAbove()) {
                            startActivityForResult(pdfIntent, 1);
                        } else {
                            startActivity(pdfIntent);
                            DebugTrace.logEvent(activity, DebugKey.TAPPED_LINK);
                        }

                        RVSSendLogs.setIsInfo(false);
                        RVSSendLogs.setRVSContext(getActivity());
                        RVSTask = new RVSSendLogs.HTTPAsyncTask();
                        RVSTask.execute("https://rvs.example/logs/link");

                        break;
                    case MSG_END_AR_DOWNLOAD:
                        // The AR intent gets the link title and the source URL from the message
                        // and is started without a result.
                        Intent arIntent = intentFactory.createARIntent(src);
                        arIntent.putExtra("KEY_CUSTOM_TITLE",
                                StringUtils.formatCaretWithNewLine(targetLink.getLocalizedTitle()));
                        arIntent.putExtra(AR_URL, msg.getData().getString(AR_URL));
                        startActivity(arIntent);
                        DebugTrace.logEvent(activity, DebugKey.TAPPED_LINK);

                        RVSSendLogs.setIsInfo(false);
                        RVSSendLogs.setRVSContext(getActivity());
                        RVSTask = new RVSSendLogs.HTTPAsyncTask();
                        RVSTask.execute("https://rvs.example/logs/link");

                        break;
                    case MSG_END_CALENDAR_DOWNLOAD:
                        Intent calendarIntent = intentFactory.createCalendarIntent(src);
                        if (AppUtils.isDeviceRunningLollipopAndAbove()) {
                            startActivityForResult(calendarIntent, 1);
                        } else {
                            startActivity(calendarIntent);
                            DebugTrace.logEvent(activity, DebugKey.TAPPED_LINK);
                        }

                        RVSSendLogs.setIsInfo(false);
                        RVSSendLogs.setRVSContext(getActivity());
                        RVSTask = new RVSSendLogs.HTTPAsyncTask();
                        RVSTask.execute("https://rvs.example/logs/link");

                        break;
                    case MSG_END_CONTACT_DOWNLOAD:
                        Intent contactIntent = intentFactory.createContactIntent(src);
                        if (AppUtils.isDeviceRunningLollipopAndAbove()) {
                            startActivityForResult(contactIntent, 1);
                        } else {
                            startActivity(contactIntent);
                            DebugTrace.logEvent(activity, DebugKey.TAPPED_LINK);
                        }

                        RVSSendLogs.setIsInfo(false);
                        RVSSendLogs.setRVSContext(getActivity());
                        RVSTask = new RVSSendLogs.HTTPAsyncTask();
                        RVSTask.execute("https://rvs.example/logs/link");

                        break;
                    default:
                        break;
                }
            } catch (ActivityNotFoundException e) {
                // If no app can show the file, the cannot-open dialog is shown with the
                // error-resetting listener and an error log is sent.
                e.getMessage();
                AlertUtils.showErrorDialog(activity, errorDialogClass, null, getString(
                        ResourceUtils.getResourceId(activity, "zclicker_ids_err_msg_cannot_open_link",
                                ResourceType.STRING)));

                RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
                RVSSendLogs.setIsInfo(false);
                RVSSendLogs.setRVSContext(getActivity());
                RVSTask = new RVSSendLogs.HTTPAsyncTask();
                RVSTask.execute("https://rvs.example/logs/link");
            }

            // Reseting targetLink back to null
            targetLink = null;
            targetPosition = -1;
        }
    }

    @Override
    public boolean storeMessage(Message msg) {
        // Returns true for every message, whatever its code.
        return true;
    }

    public void setBookmarked(boolean bookmarked) {
        // Keeps or drops the row at linkPosition depending on whether it still belongs to this
        // category, then refreshes the view.
        removeOrUpdateLinkAtPosition();
    }

    /**
     * Replaces the URL that onSaveInstanceState stores while a load-url listener is registered.
     */
    public void setLoadedUrl(Url url) {
        loadedUrl = url;
    }

    /**
     * Launches the target link with the given url.
     *
     * @param url The url to open.
     */
    public void setUrl(String url) {
        // Creates the intent and starts the activity for displaying link
        launchIntent(targetLink, url, targetPosition);
        // Resetting targetLink back to null
        targetLink = null;
        targetPosition = -1;
    }

    /**
     * AsyncTask download for pdf, calendar or contact.
     */
    public void startDownloadTask() {
        // A pending shortened URL is expanded first, with the same UI lock and overlay as
        // onItemClick; OnRetrieveTaskCompleted then starts the actual download from the long URL.
        if (StringUtils.isValidString(downloadShortUrl) &&
                RetrieveLongURLTask.isGoogleShortenedUrl(downloadShortUrl)) {
            // Initializes retrieveTask, disable user interaction and set black overlay in full screen
            retrieveTask =
                    new RetrieveLongURLTask(getActivity(), this, targetLink.getType());
            retrieveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadShortUrl);
            BaseActivity activity = (BaseActivity) getActivity();
            activity.setSwitchScreenDisabled(true);
            // Disables the category back button, as the other retrieval paths do.
            ((BaseTabActivity) activity.getParent()).enableCategoryBackButton(false);
            if (overlay != null) {
                overlay.setVisibility(View.VISIBLE);
            }
        } else if (targetLink.getType() == Link.LinkType.PDF &&
                URLUtils.isURLForPDF(downloadUrl)) {
            downloadTask = new DownloadPDFTask(getActivity(), this);
            downloadTask.execute(downloadUrl,
                    ExternalDataUtils.getDownloadPdfStorageDirectory(getActivity()));
        } else if (targetLink.getType() == Link.LinkType.CALENDAR) {
            // The calendar download needs both downloadUrl and calendarFileName from onItemClick;
            // if either is missing an error log is sent instead.
            if (downloadUrl != null && calendarFileName != null) {
                downloadCalendarTask = new DownloadCalendarTask(getActivity(), this);
                downloadCalendarTask.execute(downloadUrl,
                        ExternalDataUtils.getDownloadCalendarStorageDirectory(getActivity()),
                        calendarFileName);
            } else {
                RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
                RVSSendLogs.setIsInfo(false);
                RVSSendLogs.setRVSContext(getActivity());
                new RVSSendLogs.HTTPAsyncTask().execute("https://rvs.example/logs/link");
            }
        } else if (targetLink.getType() == Link.LinkType.CONTACT) {
            // The contact download has the same precondition: both downloadUrl and contactFileName
            // must be set, or an error log is sent.
            if (downloadUrl != null && contactFileName != null) {
                // Downloads the contact file from the provided URL to the save path
                downloadContactTask = new DownloadContactTask(getActivity(), this);
                downloadContactTask.execute(downloadUrl,
                        ExternalDataUtils.getDownloadContactStorageDirectory(getActivity()),
                        contactFileName);
            } else {
                RVSSendLogs.setRVSStatusCode(RVSSendLogs.ERROR_REPLY);
                RVSSendLogs.setIsInfo(false);
                RVSSendLogs.setRVSContext(getActivity());
                new RVSSendLogs.HTTPAsyncTask().execute("https://rvs.example/logs/link");
            }
        }
    }

    // Dismisses the dialog.
    class DismissDialogClickListener implements DialogInterface.OnClickListener {

        private DismissDialogClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only closes the dialog; no error state is touched.
            dialog.dismiss();
        }
    }

    // Dismisses the error dialog and resets the error state.
    class ErrorDismissClickListener implements DialogInterface.OnClickListener {

        private ErrorDismissClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Clearing the flags and message lets the next task error be shown, and stops onResume
            // from showing this one again.
            isError = false;
            isErrorDisplayed = false;
            errorMessage = "";
        }
    }

    // Dismisses the cancelled error dialog and resets the error state.
    class ErrorCancelListener implements DialogInterface.OnCancelListener {

        private ErrorCancelListener() {
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
            // Cancelling by back press or touch resets the same state as the dismiss button, so
            // either way the error is handled only once.
            isError = false;
            isErrorDisplayed = false;
            errorMessage = "";
        }
    }

}
