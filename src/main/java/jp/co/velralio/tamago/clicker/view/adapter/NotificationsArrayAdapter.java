/*
 * Binds notification items to list rows showing a title, unread marker, date, link icon and delete
 * button, and caps the list at MAX_NOTIFICATION rows. getView stores the item being bound in a
 * shared field that the initialize methods read, so those methods only make sense during getView.
 * Row taps are detected with a touch listener and delete taps with a click listener. Both read the
 * row position from the view's tag and report to the registered OnNotificationsArrayClickListener,
 * if one is set.
 */
package jp.co.velralio.tamago.clicker.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.velralio.tamago.clicker.controller.push.NotificationsConstants;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.model.NotificationItem;

public class NotificationsArrayAdapter extends ArrayAdapter<NotificationItem> implements View.OnClickListener, View.OnTouchListener {
    static final int MAX_NOTIFICATION = 100;

    private static final String NOTIF_LINK_ICON_VIEW_ID = "zclicker_notification_item_link_icon";
    private static final String NOTIF_DATE_VIEW_ID = "zclicker_notificationDate";
    private static final String NOTIF_TITLE_VIEW_ID = "zclicker_notificationTitle";
    private static final String NOTIF_DATE_COLOR_ID = "zclicker_notification_date_fg";
    private static final String NOTIF_BG_COLOR_ID = "zclicker_notification_item_bg";
    private static final String NOTIF_UNREAD_LABEL_ID = "zclicker_unreadNotification";
    private static final String NOTIF_LAYOUT_ID = "zclicker_notificationLayout";
    private static final String NOTIF_ITEM_LAYOUT_ID = "zclicker_view_notification_item";

    private static final String NOTIFICATION_DATE_DISPLAY_FORMAT = "yyyy-MM-dd";
    private static final String NOTIF_ITEM_DELETE_BUTTON_ID = "zclicker_deleteButton";

    private static final SimpleDateFormat NOTIFICATION_DATE_FORMATTER;

    static {
        // One formatter is shared by all rows. Locale.US keeps digits and separators fixed
        // whatever the device language, while the time zone is the device default.
        NOTIFICATION_DATE_FORMATTER = new SimpleDateFormat(NOTIFICATION_DATE_DISPLAY_FORMAT, Locale.US);
        NOTIFICATION_DATE_FORMATTER.setTimeZone(TimeZone.getDefault());
    }

    private Context mContext;

    private OnNotificationsArrayClickListener listener;
    private NotificationItem notificationItem;


    public NotificationsArrayAdapter(Context context, int resource, List<NotificationItem> objects) {
        super(context, resource, objects);
        this.mContext = context;
    }

    // Display at most 100 items in the listView
    @Override
    public int getCount() {
        // Example: with 150 items the list shows only the first 100 positions.
        int count = super.getCount();
        if (count > MAX_NOTIFICATION) {
            return MAX_NOTIFICATION;
        }
        return count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Kept in a field because initializeTitle, initializeDate, initializeLinkIcon and
        // initializeRead read it instead of taking it as a parameter, so it must be set before
        // they run.
        notificationItem = getItem(position);

        // Inflate the layout
        if (convertView == null) {
            // Recycled rows are rebound in full below, so every view state that differs between
            // items is reset on each call.
            convertView = initializeView();
        }

        // Initialise views
        initializeTitle(convertView);
        initializeDate(convertView);
        initializeLinkIcon(convertView);

        // Default background colour
        final Resources resources = mContext.getResources();
        // The background is reset on every bind, so a recycled row does not keep a color from its
        // earlier use.
        convertView.setBackgroundColor(resources.getColor(ResourceUtils.getResourceId(mContext, NOTIF_BG_COLOR_ID, ResourceType.COLOR)));

        // Touch event handler
        View itemLayout = convertView.findViewById(ResourceUtils.getResourceId(getContext(), NOTIF_LAYOUT_ID, ResourceType.VIEW));
        if (itemLayout != null) {
            // The position is stored in the tag because one listener instance serves every row;
            // onTouch reads it back on ACTION_UP.
            itemLayout.setTag(position);
            itemLayout.setOnTouchListener(this);
        }

        initializeDeleteButton(convertView, position);

        return convertView;
    }

    protected void initializeDate(View baseView) {
        TextView textView;
        textView = (TextView) baseView.findViewById(ResourceUtils.getResourceId(mContext, NOTIF_DATE_VIEW_ID, ResourceType.VIEW));
        // getNotifDate is passed to Date as milliseconds since the epoch.
        Date date = new Date(notificationItem.getNotifDate());
        textView.setText(NOTIFICATION_DATE_FORMATTER.format(date));
        textView.setTextColor(mContext.getResources().getColor(ResourceUtils.getResourceId(mContext, NOTIF_DATE_COLOR_ID, ResourceType.COLOR)));
    }

    protected void initializeDeleteButton(View baseView, int position) {
        Button deleteButton = (Button) baseView.findViewById(ResourceUtils.getResourceId(getContext(), NOTIF_ITEM_DELETE_BUTTON_ID, ResourceType.VIEW));
        if (deleteButton != null) {
            deleteButton.setOnClickListener(this);
            // The tag holds the row position for onClick. It is set on every bind because recycled
            // rows move between positions.
            deleteButton.setTag(position);

            // Area that consumes the click event
            int adjustSize = NotificationsConstants.DELETE_BUTTON_TOUCH_AREA_EXTENSION;

            // Create touch delegate
            Rect rect = new Rect();
            // The button's hit rectangle is grown by adjustSize pixels on each side and handed to
            // the row as a TouchDelegate, so taps just outside the button still reach it.
            deleteButton.getHitRect(rect);
            rect.top -= adjustSize;
            rect.left -= adjustSize;
            rect.right += adjustSize;
            rect.bottom += adjustSize;

            // Set TouchDelegate
            TouchDelegate touchDelegate = new TouchDelegate(rect, deleteButton);
            baseView.setTouchDelegate(touchDelegate);
        }
    }

    protected void initializeLinkIcon(View baseView) {
        ImageView imageView = (ImageView) baseView.findViewById(ResourceUtils.getResourceId(mContext, NOTIF_LINK_ICON_VIEW_ID, ResourceType.VIEW));
        // URL valid to show the icon
        imageView.setVisibility(StringUtils.isValidString(notificationItem.getUrl()) ? View.VISIBLE : View.INVISIBLE);
    }

    protected void initializeRead(ImageView imageIcon) {
        // The unread marker is visible only for items not yet read.
        imageIcon.setVisibility(notificationItem.isRead() ? View.INVISIBLE : View.VISIBLE);
    }

    protected void initializeTitle(View baseView) {
        // Title
        TextView textView = (TextView) baseView.findViewById(ResourceUtils.getResourceId(mContext, NOTIF_TITLE_VIEW_ID, ResourceType.VIEW));
        textView.setText(notificationItem.getTitle());
        // Unread icon
        ImageView imageIcon = (ImageView) baseView.findViewById(ResourceUtils.getResourceId(mContext, NOTIF_UNREAD_LABEL_ID, ResourceType.VIEW));
        initializeRead(imageIcon);
    }

    protected View initializeView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // The row is inflated without a parent, so its layout params come from the list when the
        // row is attached.
        return inflater.inflate(ResourceUtils.getResourceId(mContext, NOTIF_ITEM_LAYOUT_ID, ResourceType.LAYOUT), null);
    }

    @Override
    public void onClick(View v) {
        // Only the delete button is handled here; with no listener registered, the tap is ignored.
        if (v.getId() == ResourceUtils.getResourceId(getContext(), NOTIF_ITEM_DELETE_BUTTON_ID, ResourceType.VIEW)) {
            if (listener != null) {
                int position = (int) v.getTag();
                listener.onDeleteClick(getItem(position), position);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int motionAction = event.getAction();
        // Masking removes the pointer index bits. Pointer down and up events still differ from the
        // handled cases, so they fall to the default case and are not consumed.
        int action = motionAction & MotionEvent.ACTION_MASK;

        // Returning true for down, move, up and cancel keeps the rest of the gesture coming to
        // this view. The pressed state gives visual feedback between down and up.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                v.setPressed(true);
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            // Lifting the finger counts as an item tap even after movement. A gesture taken over
            // by the scrolling list arrives as ACTION_CANCEL and only clears the pressed state.
            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                if (listener != null) {
                    int position = (int) v.getTag();
                    listener.onItemClick(getItem(position), position);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setPressed(false);
                break;
            default:
                return false;
        }
        return true;
    }


    /**
     * Both callbacks receive the item and its adapter position.
     */
    public interface OnNotificationsArrayClickListener {
        void onItemClick(NotificationItem notification, int position);

        void onDeleteClick(NotificationItem notification, int position);
    }

    /**
     * Replaces any earlier listener; passing null stops the callbacks.
     */
    public void setOnNotificationsArrayClickListener(OnNotificationsArrayClickListener listener) {
        this.listener = listener;
    }

}
