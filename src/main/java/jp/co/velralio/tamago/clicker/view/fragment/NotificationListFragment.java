package jp.co.velralio.tamago.clicker.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.NotificationListActivity;
import jp.co.velralio.tamago.clicker.view.custom.NotificationListView;

/**
 * Shows the notification list held by the host activity. Several methods cast getActivity() to
 * NotificationListActivity, so it must be hosted there.
 */
public class NotificationListFragment extends Fragment {

    final static String TAG = "NotificationListFragment";

    private final static String NOTIF_TAB_TITLE_STRING_ID = "zclicker_ids_lbl_title_notifications";

    private final static String NOTIF_LIST_VIEW_ID = "zclicker_notificationList";

    private static final String NOTIF_LIST_FRAGMENT_LAYOUT_ID = "zclicker_fragment_notificationlist";

    /**
     * Optional. It is only read in initUI, so it must be set before onCreateView to take effect.
     */
    private MainTabsActivity mainTabs;

    public NotificationListView listView;

    /**
     * The {@link TextView} that is displayed when there are no notifications available.
     */
    private TextView noNotificationsText;

    /**
     * Initiate all Notification elements.
     */
    protected void initNotificationElements() {
        populateContent();
        NotificationListActivity notifActivity = (NotificationListActivity) getActivity();
        // This notifies the adapter even when the list is empty, unlike populateContent, which
        // notifies only when there is data.
        notifActivity.getNotificationsArrayAdapter().notifyDataSetChanged();
    }

    /**
     * Initiate all UI elements.
     * 
     * @param fragmentLayout
     *            the layout of this fragment containing the views to initialise
     */
    protected void initUI(View fragmentLayout) {
        NotificationListActivity notifActivity = (NotificationListActivity) getActivity();

        noNotificationsText =
                (TextView) fragmentLayout.findViewById(ResourceUtils.getResourceId(getActivity(),
                        "zclicker_no_notifications", ResourceType.VIEW));

        listView =
                (NotificationListView) fragmentLayout.findViewById(ResourceUtils.getResourceId(
                        notifActivity, NOTIF_LIST_VIEW_ID, ResourceType.VIEW));

        // The adapter and its data belong to the activity. This view only displays them.
        listView.setAdapter(notifActivity.notificationsArrayAdapter);

        if (mainTabs != null) {
            listView.setTopOffset(mainTabs);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FrameLayout fragmentLayout = (FrameLayout) inflater.inflate(ResourceUtils.getResourceId(getActivity(),
                        NOTIF_LIST_FRAGMENT_LAYOUT_ID, ResourceType.LAYOUT), container, false);

        // initUI must run first, so that the adapter is attached and the placeholder view is
        // found. Otherwise populateContent's visibility toggle is silently skipped.
        initUI(fragmentLayout);
        initNotificationElements();

        return fragmentLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        setNotificationBarTitle();
        // Repopulating on every resume keeps the placeholder visibility in step with changes made
        // while the fragment was in the background.
        populateContent();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle bundle = getArguments();
        // Adds Handling Notification from Background or when Application is Not Running.
        if (bundle != null && !bundle.isEmpty() && bundle.containsKey("growthpush")
                && bundle.containsKey("message")) {
            ((NotificationListActivity) getActivity()).showNotificationDetailsFromBackground(bundle);

            // Clear the Bundle, to Prevent Coming Back From Notification Details to Trigger
            // the Notification Details Screen Again
            getArguments().clear();
        }
    }

    /**
     * Populate the notification list with content.
     */
    public void populateContent() {
        NotificationListActivity notificationListActivity = (NotificationListActivity) getActivity();

        // A null list and an empty list are treated alike: both show the placeholder text.
        boolean hasNotifications =
                notificationListActivity.notificationList != null && !notificationListActivity.notificationList
                        .isEmpty();

        toggleNoNotificationTextVisibility(!hasNotifications);

        if (hasNotifications) {
            notificationListActivity.getNotificationsArrayAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Set the MainTabsActivity reference for this fragment.
     * 
     * @param mainTabs
     *            the MainTabsActivity reference
     */
    public void setMainTabsActivity(MainTabsActivity mainTabs) {
        this.mainTabs = mainTabs;
    }

    /**
     * set tab bar title.
     */
    protected void setNotificationBarTitle() {
        Activity currentActivity = getActivity();

        currentActivity.setTitle(currentActivity.getString(ResourceUtils.getResourceId(currentActivity,
                NOTIF_TAB_TITLE_STRING_ID, ResourceType.STRING)));
    }

    /**
     * Toggles the visibility of the no notifications {@link TextView}.
     *
     * @param visible
     *            - if {@code true}, sets the {@link TextView} to
     *            {@link View#VISIBLE} visibility. Otherwise, sets to
     *            {@link View#GONE} visibility.
     */
    public void toggleNoNotificationTextVisibility(boolean visible) {
        // The view is null until initUI has run, so calls made before the view exists do nothing.
        if (noNotificationsText != null) {
            noNotificationsText.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
