package jp.co.velralio.tamago.clicker.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.growthpush.GrowthPush;

/**
 * The push service's part in a run: delivers push messages to the handler the app registered with the push SDK,
 * reads the notifications the app posted and taps them; and the gestures of the notification screens.
 */
public final class PushService {

    private PushService() {
    }

    /** A push message as the push service hands it over: its id in the "growthpush" JSON, the text and a page. */
    public static Intent message(int notificationId, String message, String url) {
        Intent push = new Intent();
        push.putExtra("growthpush", "{\"notificationId\":" + notificationId + "}");
        push.putExtra("message", message);
        push.putExtra("url", url);
        return push;
    }

    /** Hands the message to the receive handler the app registered, as the push service's receiver does. */
    public static void deliver(Intent push) {
        GrowthPush.getInstance().getReceiveHandler().onReceive(ClickerRun.app(), push);
        ClickerRun.idle();
    }

    /** The notification the app shows in the status bar under its tag with that id, or null. */
    public static Notification posted(int id) {
        NotificationManager manager =
                (NotificationManager) ClickerRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification("GrowthPush" + ClickerRun.app().getPackageName(), id);
    }

    /** The user taps the notification: the system sends its content intent. */
    public static void tap(Notification notification) {
        try {
            notification.contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
    }

    /** The first web view under {@code view}, or null. */
    public static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger's swipe to the right across the row, given to the window as the screen would. */
    public static void swipe(View row) {
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        float y = at[1] + row.getHeight() / 2f;
        View window = row.getRootView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 20, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, at[0] + 200, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, at[0] + 200, y, 0));
        ClickerRun.idle();
    }
}
