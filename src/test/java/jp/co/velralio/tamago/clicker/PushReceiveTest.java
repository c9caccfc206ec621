package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.growthpush.model.ClientV4;

import jp.co.velralio.tamago.clicker.controller.push.NotificationsReceiveHandler;
import jp.co.velralio.tamago.clicker.hostapp.activities.LauncherActivity;
import jp.co.velralio.tamago.clicker.sdk.NotificationsManager;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.PushService;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.NotificationListActivity;
import jp.co.velralio.tamago.clicker.view.NotificationsHandlerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A push reaches the running app: it is stored, and shown in the list and badge, or as a notification in the background. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiveTest {

    /** The id of the app's notification while it is in the background. */
    private static final int BACKGROUND_NOTIF_ID = 1;

    @Test
    public void aPushIsStoredAndShownInTheForegroundAndInTheBackground() {
        ClickerRun.server();
        ClickerRun run = new ClickerRun().grantPermissions().user(ClickerRun::firstStartUser);
        run.start(LauncherActivity.class, new Intent(Intent.ACTION_MAIN), () -> run.isTop(MainTabsActivity.class));
        TabActivity tabs = (TabActivity) run.top();

        // set-up: the splash's server check answered push on, so this device registered with the push service
        SharedPreferences push = ClickerRun.app().getSharedPreferences("growthpush", Context.MODE_PRIVATE);
        assertEquals("clicker-demo-application", ClientV4.load().getApplicationId());
        assertEquals(1, push.getInt("event.Launch", 0));
        assertEquals(BookmarkClicker.getDeviceUUID().toString(), push.getString("tag.userId", null));

        // foreground, on the notifications tab: the list and the badge show it at once
        ClickerRun.tap(tabs.getTabWidget().getChildTabViewAt(3).findViewById(ClickerRun.id("zclicker_imageButton")));
        ClickerRun.idle();
        PushService.deliver(PushService.message(101, "Spring sale", "https://rvs.example/static/shop.html"));
        NotificationListActivity list = (NotificationListActivity) tabs.getCurrentActivity();
        assertEquals("Spring sale", ClickerRun.texts(ClickerRun.find(list, "zclicker_notificationList")).get(0));
        TextView badge = tabs.getTabWidget().findViewWithTag("notifications_badge");
        assertTrue(badge.isShown());
        assertEquals("1", badge.getText().toString());
        Notification banner = PushService.posted(NotificationsReceiveHandler.FOREGROUND_NOTIF_ID);
        assertEquals("Spring sale", shadowOf(banner).getContentText().toString());

        // background: a notification in the status bar that opens the handler screen
        run.home();
        PushService.deliver(PushService.message(102, "Autumn sale", "https://rvs.example/static/info.html"));
        Notification notification = PushService.posted(BACKGROUND_NOTIF_ID);
        assertEquals("Autumn sale", shadowOf(notification).getContentText().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationsHandlerActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("{\"notificationId\":102}", opens.getStringExtra("growthpush"));
        assertNull(PushService.posted(NotificationsReceiveHandler.FOREGROUND_NOTIF_ID));
        assertEquals(2, NotificationsManager.sharedInstance().getUnreadNotificationCount());

        // a message without text is dropped; one without a notification id is not stored
        PushService.deliver(PushService.message(103, "", "https://rvs.example/static/info.html"));
        assertEquals("Autumn sale", shadowOf(PushService.posted(BACKGROUND_NOTIF_ID)).getContentText().toString());
        Intent noId = PushService.message(104, "No id", "https://rvs.example/static/info.html");
        noId.putExtra("growthpush", "{}");
        PushService.deliver(noId);
        assertEquals(2, NotificationsManager.sharedInstance().getLatestNotificationsFromDatabase().size());
    }
}
