/*
 * Shows stored notifications in a NotificationListFragment and pushes a NotificationDetailFragment
 * for the chosen item into the same container, with the back stack returning to the list. The
 * activity keeps notificationList, currentPosition and currentNotificationItem.
 * changeCurrentPosition keeps them consistent and sets the parent tab activity's prev/next buttons
 * from them. Deletes and read flags go to NotificationsManager, followed by a local
 * "notification_read" broadcast. Local "notifications_updated", "notifications_nav_next" and
 * "notifications_nav_prev" broadcasts drive reloads and paging, but only between onResume and
 * onPause. The list, position, item and list fragment are saved in onSaveInstanceState and
 * restored in onCreateContent.
 */
package jp.co.velralio.tamago.clicker.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.model.NotificationItem;
import jp.co.velralio.tamago.clicker.sdk.NotificationsManager;
import jp.co.velralio.tamago.clicker.view.adapter.NotificationsArrayAdapter;
import jp.co.velralio.tamago.clicker.view.base.BaseActivity;
import jp.co.velralio.tamago.clicker.view.base.BaseTabActivity;
import jp.co.velralio.tamago.clicker.view.fragment.NotificationDetailFragment;
import jp.co.velralio.tamago.clicker.view.fragment.NotificationListFragment;

public class NotificationListActivity extends BaseActivity implements NotificationsArrayAdapter.OnNotificationsArrayClickListener {

    static final String TAG = NotificationListActivity.class.getSimpleName();
    /**
     * The adapter is built on this list object in onCreate, and populateListFromDatabase refills
     * it in place, so the adapter reads the refreshed contents.
     */
    public ArrayList<NotificationItem> notificationList = new ArrayList<>();
    public NotificationsArrayAdapter notificationsArrayAdapter;
    /**
     * Matches the -1 that List.indexOf returns for a missing item, and is also compared with the
     * id from getIdFromNotifJSON.
     */
    private static final int INVALID_INDEX = -1;
    /**
     * A position above this value marks the current item as no longer in the list.
     * changeCurrentPosition then disables "next", and refreshCurrentPosition uses this value plus
     * one when the item is not found.
     */
    private static final int NOTIF_LIST_LIMIT = 99;
    private static final String NOTIFICATION_LIST_FRAGMENT_BUNDLE_ID = "notificationListFragment";
    private static final String CURRENT_POSITION_BUNDLE_ID = "currentPosition";
    private static final String CURRENT_NOTIFICATION_ITEM_BUNDLE_ID = "currentNotificationItem";
    private static final String NOTIFICATION_LIST_BUNDLE_ID = "notificationList";

    private NotificationListFragment notificationListFragment;

    private BroadcastReceiver notificationUpdateReceiver;

    /**
     * Not always a valid index: it can be -1 or NOTIF_LIST_LIMIT + 1, and then
     * currentNotificationItem is null.
     */
    private int currentPosition = INVALID_INDEX;
    private NotificationItem currentNotificationItem = null;

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest one rather than the
        // one that started the activity.
        setIntent(intent);

    }

    /**
     * Find the FragmentManager for this activity to find the instance of NotificationDetailFragment
     *
     * @return the instance of NotificationDetailFragment
     */
    @Nullable
    private NotificationDetailFragment getNotificationDetailFragmentFromManager() {
        // Returns the first NotificationDetailFragment among the added fragments, or null when
        // only the list is showing.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        Iterator<Fragment> iterator = fragments.iterator();
        NotificationDetailFragment fragment = null;
        while (iterator.hasNext()) {
            Fragment temp = iterator.next();
            if (temp instanceof NotificationDetailFragment) {
                fragment = (NotificationDetailFragment) temp;
                break;
            }
        }
        return fragment;
    }

    /**
     * Start the file storage task in the NotificationDetailFragment, if it is present.
     */
    public void startNotificationFileStorageTask() {
        NotificationDetailFragment fragment = getNotificationDetailFragmentFromManager();
        if (fragment != null)
            fragment.startFileStorageTask();
    }

    /**
     * Reset the file upload variables in the NotificationDetailFragment, if it is present.
     */
    public void resetFileUploadVariables() {
        NotificationDetailFragment fragment = getNotificationDetailFragmentFromManager();
        if (fragment != null)
            fragment.resetFileUploadVariables();
    }

    /**
     * Turn off full screen mode in the NotificationDetailFragment, if it is present.
     */
    private void setFullScreen() {
        // Called from onBackPressed after the back stack pop has been requested.
        NotificationDetailFragment fragment = getNotificationDetailFragmentFromManager();
        if (fragment != null)
            fragment.setFullScreen(false);
    }

    @Override
    public void onDeleteClick(NotificationItem notificationItem, int index) {
        // Returns without touching the database when the list, adapter or list view is missing.
        if (notificationList == null || notificationsArrayAdapter == null || notificationListFragment.listView == null) {
            return;
        }
        //remove from database
        NotificationsManager.sharedInstance().deleteNotificationItem(notificationItem.getId());

        //remove from array adapter
        notificationList.remove(notificationItem);
        // List.remove(Object) removes by equality, so the index argument plays no part in which
        // row goes.
        notificationsArrayAdapter.notifyDataSetChanged();

        //notify listeners that a notification was read
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("notification_read"));
        //exit delete mode
        notificationListFragment.listView.endDeleteMode(false);
        // The "no notifications" text is only switched on here, when the last item was just
        // deleted.
        boolean notificationListEmpty = notificationList.isEmpty();
        if (notificationListEmpty) {
            notificationListFragment.toggleNoNotificationTextVisibility(notificationListEmpty);
        }
    }

    @Override
    public void onItemClick(NotificationItem notificationItem, int index) {
        // Taps are ignored while the list view is in delete mode, so a tap there does not open
        // details.
        if (notificationListFragment != null && !notificationListFragment.listView.isDeleteMode()) {
            showNotificationDetails(index);
        }
    }

    @Override
    public Class<?> getCurrentFragmentClass() {
        Fragment startedFragment = getSupportFragmentManager().findFragmentById(ResourceUtils.getResourceId(this, "zclicker_notificationLayout", ResourceType.VIEW));
        return startedFragment.getClass();
    }

    @Override
    public void pushFragment(Fragment detailsFragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Replaces the list fragment in the shared container and adds the change to the back
        // stack, so popBackStack in tabButtonClicked brings the list back.
        fragmentTransaction.replace(ResourceUtils.getResourceId(this, "zclicker_notificationLayout", ResourceType.VIEW), detailsFragment);
        fragmentTransaction.addToBackStack(null);
        // FragmentTransaction.commit throws IllegalStateException after the state has been saved;
        // the exception is swallowed here, so the detail screen is then not shown.
        try {
            fragmentTransaction.commit();
        } catch (IllegalStateException e) {
        }
    }

    public NotificationsArrayAdapter getNotificationsArrayAdapter() {
        return notificationsArrayAdapter;
    }

    /**
     * Persists the read flag, mirrors it on the in-memory item so the adapter redraws it as read,
     * then broadcasts "notification_read".
     */
    protected void setNotificationAsRead(NotificationItem notificationItem) {
        //set the notification as read
        NotificationsManager.sharedInstance().setNotificationItemRead(notificationItem.getId());
        notificationItem.setRead(true);

        //refresh the adapter
        notificationsArrayAdapter.notifyDataSetChanged();

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(new Intent("notification_read"));
    }


    /**
     * Clamps only the upper end: with 5 items, index 7 becomes 4. A negative index, or any index
     * on an empty list (lastIndex -1), leaves currentNotificationItem null and shows nothing.
     */
    public void showNotificationDetails(int index) {
        int lastIndex = notificationList.size() - 1;
        final int newIndex = index > lastIndex ? lastIndex : index;
        changeCurrentPosition(newIndex);

        if (currentNotificationItem != null) {
            //set notification as read
            setNotificationAsRead(currentNotificationItem);
            showNotificationDetails(currentNotificationItem);

        }
    }

    /**
     * The "growthpush" extra holds the notification payload; an id equal to INVALID_INDEX means
     * none could be read, and nothing is shown.
     */
    public void showNotificationDetailsFromBackground(Bundle bundle) {
        int notificationId = NotificationsManager.sharedInstance().getIdFromNotifJSON(bundle.getString("growthpush"));
        //re-populate the list in case a new notification came in while backgrounded.
        populateListFromDatabase();
        if (notificationId != INVALID_INDEX) {
            NotificationItem notifItem = NotificationsManager.sharedInstance().getNotificationItem(notificationId);
            //if the notification is not in the database, save it from the bundle so it can still be shown.
            if (notifItem == null) {
                // If the saved item still cannot be found after the reload, indexOf gives -1
                // below, but the item is still marked read and shown.
                notifItem = NotificationsManager.sharedInstance().saveNotificationItem(bundle, true);
                //reload so the newly saved notification is part of the list
                populateListFromDatabase();
            }

            if (notifItem != null) {
                //change the current position to the correct list placeholder for use of the prev/next buttons
                changeCurrentPosition(notificationList.indexOf(notifItem));
                //set notification as read
                setNotificationAsRead(notifItem);
                //start the fragment
                showNotificationDetails(notifItem);
            }
        }
    }

    /**
     * The detail fragment receives only the title and url. The position is then re-derived with
     * indexOf, so an item not in the list gives -1.
     */
    public void showNotificationDetails(NotificationItem notificationItem) {
        Bundle bundle = new Bundle();
        Fragment notificationDetailFragment = new NotificationDetailFragment();

        bundle.putString("title", notificationItem.getTitle());
        bundle.putString("url", notificationItem.getUrl());
        notificationDetailFragment.setArguments(bundle);
        pushFragment(notificationDetailFragment);
        int pos = notificationList.indexOf(notificationItem);
        changeCurrentPosition(pos);
    }

    /**
     * Stores pos even when it is out of range. Button updates only run when there is a parent
     * BaseTabActivity. With 5 items (lastIndex 4), pos 2 enables both buttons, 4 disables next,
     * and 0 disables prev. Pos -1 enables next and leaves prev unchanged. Pos 100 enables prev,
     * broadcasts "notifications_nav_deleted" and disables next.
     */
    public void changeCurrentPosition(int pos) {
        int lastIndex = notificationList.size() - 1;
        this.currentPosition = pos;
        if (this.currentPosition >= 0 && this.currentPosition <= lastIndex) {
            this.currentNotificationItem = notificationList.get(pos);
        } else {
            this.currentNotificationItem = null;
        }

        BaseTabActivity mainTabsActivity = (BaseTabActivity) getParent();
        if (mainTabsActivity != null) {
            if (pos < lastIndex) {
                mainTabsActivity.toggleNextButtonState(true);
            } else if (pos == lastIndex) {
                mainTabsActivity.toggleNextButtonState(false);
            }
            if (pos > 0) {
                mainTabsActivity.togglePrevButtonState(true);
            } else if (pos == 0) {
                mainTabsActivity.togglePrevButtonState(false);
            }

            if (pos > NotificationListActivity.NOTIF_LIST_LIMIT) {
                //restrict user from navigating past current pos and broadcast the fact that some notifs have been deleted.
                NotificationsManager.sharedInstance().broadcast("notifications_nav_deleted");
                mainTabsActivity.toggleNextButtonState(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is the adapter's click listener, so row taps arrive in onItemClick and
        // delete taps in onDeleteClick.
        notificationsArrayAdapter = new NotificationsArrayAdapter(this, android.R.layout.simple_list_item_1, notificationList);
        notificationsArrayAdapter.setOnNotificationsArrayClickListener(this);

        notificationUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts arriving before the list fragment exists are dropped.
                if (notificationListFragment == null)
                    return;
                if ("notifications_updated".equals(intent.getAction())) {
                    hideDeleteButton();
                    populateListFromDatabase();
                    notificationListFragment.populateContent();
                    // Shifts the stored position by one instead of looking up the item again, e.g.
                    // 2 becomes 3, then recomputes the item and buttons against the reloaded list.
                    changeCurrentPosition(currentPosition + 1);
                } else if ("notifications_nav_next".equals(intent.getAction()) && currentPosition < notificationList.size()) {
                    showNotificationDetails(currentPosition + 1);
                } else if ("notifications_nav_prev".equals(intent.getAction()) && currentPosition > 0) {
                    showNotificationDetails(currentPosition - 1);
                }
            }
        };
    }

    /**
     * First time onCreate is called, the fragment is null but when an orientation change happens,
     * the fragment was saved in onSaveInstanceState and restored here with the appropriate item
     * position.
     *
     * @param savedInstanceState the instance state bundle
     */
    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        // The layout must be set before the container id is used by the fragment transactions
        // below.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(ResourceUtils.getResourceId(this, "zclicker_activity_notificationlist", ResourceType.LAYOUT));

        // On a fresh start the list fragment gets the launch intent's extras as arguments. On a
        // restore, the fragment and the navigation state come back from the bundle keys written in
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            notificationListFragment = new NotificationListFragment();
            notificationListFragment.setArguments(getIntent().getExtras());
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(ResourceUtils.getResourceId(this, "zclicker_notificationLayout", ResourceType.VIEW), notificationListFragment);
            fragmentTransaction.commit();
            // The parent is cast to MainTabsActivity here, while changeCurrentPosition only needs
            // BaseTabActivity.
            MainTabsActivity mainTabsActivity = (MainTabsActivity) getParent();
            notificationListFragment.setMainTabsActivity(mainTabsActivity);
        } else {
            notificationListFragment = (NotificationListFragment) getSupportFragmentManager().getFragment(savedInstanceState, NOTIFICATION_LIST_FRAGMENT_BUNDLE_ID);
            currentPosition = savedInstanceState.getInt(CURRENT_POSITION_BUNDLE_ID);
            currentNotificationItem = savedInstanceState.getParcelable(CURRENT_NOTIFICATION_ITEM_BUNDLE_ID);
            notificationList = savedInstanceState.getParcelableArrayList(NOTIFICATION_LIST_BUNDLE_ID);
        }
    }

    /**
     * Pop the fragment back stack.
     */
    @Override
    public void tabButtonClicked() {
        // Pops one back stack entry; from the detail screen this returns to the list.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back only pops the fragment stack and leaves full
        // screen.
        tabButtonClicked();
        setFullScreen();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //store the list of notifications and the current position in case the screen orientation changes
        getSupportFragmentManager().putFragment(outState, NOTIFICATION_LIST_FRAGMENT_BUNDLE_ID, notificationListFragment);
        outState.putInt(CURRENT_POSITION_BUNDLE_ID, currentPosition);
        outState.putParcelable(CURRENT_NOTIFICATION_ITEM_BUNDLE_ID, currentNotificationItem);
        outState.putParcelableArrayList(NOTIFICATION_LIST_BUNDLE_ID, notificationList);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs before the receiver is registered, so the list and position are fresh before
        // broadcasts are handled.
        refreshCurrentPosition();

        IntentFilter intentFilter = new IntentFilter("notifications_updated");
        intentFilter.addAction("notifications_nav_next");
        intentFilter.addAction("notifications_nav_prev");
        // Paired with the unregister in onPause, so paging and update broadcasts only act while
        // the activity is resumed.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(notificationUpdateReceiver,
                intentFilter);

        /**
         * When a background notification has been received, reset the flag and hide the
         * delete button.
         */
        if (NotificationsManager.sharedInstance().isBgNotificationReceived()) {
            // The flag is cleared first so the delete mode is ended only once per background
            // notification.
            NotificationsManager.sharedInstance().setBgNotificationReceived(false);
            hideDeleteButton();
        }

    }

    /**
     * End delete mode in the list view if it is active.
     */
    public void hideDeleteButton() {
        // Ends delete mode only when the fragment, its list view and an active delete mode are all
        // present.
        if (notificationListFragment != null && notificationListFragment.listView != null && notificationListFragment.listView.isDeleteMode()) {
            notificationListFragment.listView.endDeleteMode(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must match the registration in onResume, so the receiver is not left registered while
        // paused.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(notificationUpdateReceiver);
    }

    /**
     * Make a copy of the notification list from the database to display in the list view.
     */
    public void populateListFromDatabase() {
        final ArrayList<NotificationItem> notifications = NotificationsManager.sharedInstance().getLatestNotificationsFromDatabase();
        // Clearing and refilling keeps the adapter's list reference valid. Callers redraw
        // separately, e.g. populateContent in the update receiver.
        notificationList.clear();
        notificationList.addAll(notifications);
    }

    /**
     * Reset the index position of the list based on current notification for use of the back and
     * next buttons.
     */
    private void refreshCurrentPosition() {
        populateListFromDatabase();

        // Stays INVALID_INDEX when there is no current item or it no longer equals any reloaded
        // item.
        int indexOfItem = INVALID_INDEX;
        if (currentNotificationItem != null) {
            indexOfItem = notificationList.indexOf(currentNotificationItem);
        }

        // A missing item becomes position 100 (NOTIF_LIST_LIMIT + 1). changeCurrentPosition then
        // broadcasts "notifications_nav_deleted" and disables "next", so paging cannot continue
        // from a deleted item.
        indexOfItem = indexOfItem == INVALID_INDEX ? NotificationListActivity.NOTIF_LIST_LIMIT + 1 : indexOfItem;
        changeCurrentPosition(indexOfItem);
    }

    public void performTransitionToScanTab() {
        // Assumes the activity is embedded in a MainTabsActivity; the "camera" tag selects the tab
        // to switch to.
        MainTabsActivity mainTabsActivity = ((MainTabsActivity) getParent());
        mainTabsActivity.switchToTabWithTag("camera");
    }
}
