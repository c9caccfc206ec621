/*
 * Starts the app for a first-start user, sends it to the background and delivers three push
 * messages, then opens the fourth tab to check the list. Titles, unread marks and the badge are
 * read from the views. Opening a row and stepping with next and previous are checked through the
 * URL that the detail's web view last loaded. An SSL error dialog is then checked to close when
 * the tab activity is recreated. After that, back is tapped until the list returns, and a swiped
 * row is deleted both from the screen and from the database. The helpers read from the ListView's
 * laid-out children.
 */
package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.hostapp.activities.LauncherActivity;
import jp.co.velralio.tamago.clicker.model.NotificationItem;
import jp.co.velralio.tamago.clicker.sdk.NotificationsManager;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.PushService;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.NotificationListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The notifications tab: newest first with unread marks and badge, detail with previous/next, delete by swipe. */
@RunWith(RobolectricTestRunner.class)
public class NotificationListTest {

    /**
     * The prefix of the URLs the messages carry; page() is compared against it plus a file name.
     */
    private static final String STATIC = "https://rvs.example/static/";

    @Test
    public void theListStepsThroughAndDeletesNotifications() {
        ClickerRun.server();
        ClickerRun run = new ClickerRun().grantPermissions().user(ClickerRun::firstStartUser);
        run.start(LauncherActivity.class, new Intent(Intent.ACTION_MAIN), () -> run.isTop(MainTabsActivity.class));
        TabActivity tabs = (TabActivity) run.top();
        // The messages arrive while the app is in the background and are seen only after comeBack.
        run.home();
        PushService.deliver(PushService.message(1, "First", STATIC + "info.html"));
        PushService.deliver(PushService.message(2, "Second", STATIC + "shop.html"));
        PushService.deliver(PushService.message(3, "Third", STATIC + "faq.html"));
        run.comeBack();
        // The notifications tab is the tab child at index 3.
        ClickerRun.tap(tabs.getTabWidget().getChildTabViewAt(3).findViewById(ClickerRun.id("zclicker_imageButton")));
        ClickerRun.idle();
        // In a TabActivity the list is the tab's current activity, not run.top().
        NotificationListActivity list = (NotificationListActivity) tabs.getCurrentActivity();
        TextView badge = tabs.getTabWidget().findViewWithTag("notifications_badge");

        // newest first, all unread
        assertEquals(List.of("Third", "Second", "First"), titles(list));
        // A true mark means the row's unread view is shown.
        assertEquals(List.of(true, true, true), unreadMarks(list));
        assertEquals("3", badge.getText().toString());

        // a row opens its detail, which is then read; next steps to the older one, up to the last
        ClickerRun.tap(row(list, 1).findViewById(ClickerRun.id("zclicker_notificationLayout")));
        ClickerRun.idle();
        assertEquals(STATIC + "shop.html", page(list));
        View next = ClickerRun.find(tabs, "zclicker_nav_notif_next");
        View prev = ClickerRun.find(tabs, "zclicker_nav_notif_prev");
        // Next moves to the older item: from Second to First (info.html). First is the oldest, so
        // next is disabled.
        ClickerRun.tap(next);
        ClickerRun.idle();
        assertEquals(STATIC + "info.html", page(list));
        assertFalse(next.isEnabled());
        // Two steps back go from First to Second to Third, the newest, so previous is disabled.
        ClickerRun.tap(prev);
        ClickerRun.tap(prev);
        ClickerRun.idle();
        assertEquals(STATIC + "faq.html", page(list));
        assertFalse(prev.isEnabled());
        // All three notifications have now been opened, so the badge is hidden.
        assertFalse(badge.isShown());

        // a page that cannot be opened shows an error, which goes away with the screen (e.g. on a configuration change)
        WebView web = PushService.webView(list.getWindow().getDecorView());
        // The SSL error is reported through the web view client by hand, with a null certificate.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler(),
                new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, STATIC + "faq.html"));
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        // Recreating the tabs destroys the screen that showed the dialog, and the dialog must
        // close with it instead of outliving it.
        tabs.recreate();
        ClickerRun.idle();
        assertFalse(error.isShowing());

        // back in the list, everything read; a swipe shows the row's delete button, which deletes it
        tabs = (TabActivity) run.top();
        ClickerRun.tap(tabs.getTabWidget().getChildTabViewAt(3).findViewById(ClickerRun.id("zclicker_imageButton")));
        ClickerRun.idle();
        list = (NotificationListActivity) tabs.getCurrentActivity();
        // The recreated tab may come back on a detail, so back is tapped until the list view
        // exists again.
        while (ClickerRun.find(list, "zclicker_notificationList") == null) {
            ClickerRun.tap(ClickerRun.find(tabs, "zclicker_backButton"));
            ClickerRun.idle();
        }
        // Every row is now shown as read.
        assertEquals(List.of(false, false, false), unreadMarks(list));
        // Row 1 is Second again, and the swipe reveals its delete button.
        PushService.swipe(row(list, 1));
        View delete = row(list, 1).findViewById(ClickerRun.id("zclicker_deleteButton"));
        assertTrue(delete.isShown());
        ClickerRun.tap(delete);
        ClickerRun.idle();
        assertEquals(List.of("Third", "First"), titles(list));
        // The database is read too, so the deletion is checked beyond the list's views.
        List<String> stored = new ArrayList<>();
        for (NotificationItem item : NotificationsManager.sharedInstance().getLatestNotificationsFromDatabase()) {
            stored.add(item.getTitle());
        }
        assertEquals(List.of("Third", "First"), stored);
    }

    private static ListView listView(NotificationListActivity list) {
        return (ListView) ClickerRun.find(list, "zclicker_notificationList");
    }

    /**
     * The index counts the ListView's child views, which are only the rows it has laid out.
     */
    private static View row(NotificationListActivity list, int index) {
        return listView(list).getChildAt(index);
    }

    /**
     * Returns the titles in on-screen order, one per laid-out row.
     */
    private static List<String> titles(NotificationListActivity list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < listView(list).getChildCount(); i++) {
            titles.add(((TextView) row(list, i).findViewById(ClickerRun.id("zclicker_notificationTitle"))).getText()
                    .toString());
        }
        return titles;
    }

    private static List<Boolean> unreadMarks(NotificationListActivity list) {
        List<Boolean> marks = new ArrayList<>();
        for (int i = 0; i < listView(list).getChildCount(); i++) {
            // isShown is false if the view or any of its parents is hidden, so the mark reflects
            // what is on screen.
            marks.add(row(list, i).findViewById(ClickerRun.id("zclicker_unreadNotification")).isShown());
        }
        return marks;
    }

    /** The page the detail's web view shows. */
    private static String page(NotificationListActivity list) {
        // The last URL the detail's web view was asked to load, read through its Robolectric
        // shadow.
        return shadowOf(PushService.webView(list.getWindow().getDecorView())).getLastLoadedUrl();
    }
}
